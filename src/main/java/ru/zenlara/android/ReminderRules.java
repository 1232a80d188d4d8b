package ru.zenlara.android;

import java.time.LocalDate;

final class ReminderRules {
    private ReminderRules() {}

    /**
     * The follow-up date of a completed event, or null for none: a vaccination's planned next date
     * first, otherwise done plus a repeat interval above 0.
     */
    static LocalDate nextDate(String category, LocalDate done, int repeatDays, LocalDate plannedVaccine) {
        if ("vaccine".equals(category) && plannedVaccine != null) return plannedVaccine;
        return repeatDays > 0 ? done.plusDays(repeatDays) : null;
    }
}
