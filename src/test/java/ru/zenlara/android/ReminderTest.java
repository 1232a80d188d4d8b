/*
 * Drives the vet passport screen to check three things: how completed and planned events produce
 * follow-up entries, how the repeat interval and the planned vaccination date are validated, and
 * how the per-dog reminder switch schedules alarms whose notification reopens that dog's screen.
 * Every test starts with paid access and reaches the screen through vet(). Views are found by
 * their visible text, so any change to these labels breaks the lookups.
 */
package ru.zenlara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.time.LocalDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    /**
     * The constants are form labels, and Ui.field turns each one into its input through the
     * label's labelFor id.
     */
    static final String NAME = "Название прививки, обработки или визита";
    static final String REPEAT = "Интервал обработки в днях — только по назначению (0 = без повтора)";
    /**
     * Expected dates are built as offsets from this one value and formatted with
     * activity.dateText, so they match what the list shows.
     */
    final LocalDate today = LocalDate.now();

    /**
     * Without paid access the app opens on the welcome screen, and the profile tab used by vet()
     * is not there.
     */
    @Before
    public void paid() { Ui.paid(); }

    /**
     * The tab's text includes a symbol and a newline before the word, and Ui.find needs the exact
     * text.
     */
    MainActivity vet() {
        MainActivity activity = Ui.start();
        Ui.click(activity, "○\nПрофиль");
        Ui.click(activity, "Ветеринарный паспорт и календарь");
        return activity;
    }

    @Test
    public void completedTreatmentKeepsItsFollowUpOnlyWhileDone() {
        MainActivity activity = vet();
        Ui.field(activity, "Номер паспорта").setText("RU 123");
        Ui.click(activity, "Сохранить данные паспорта");
        assertEquals("Паспорт сохранён", Ui.toast());
        Ui.click(activity, "Добавить запись из истории");
        Ui.pick(activity, "Вид события", 1);
        Ui.field(activity, NAME).setText("От глистов");
        Ui.field(activity, REPEAT).setText("30");
        Ui.click(activity, "Сохранить событие");
        String followUp = activity.dateText(today.plusDays(30).toString()) + " • По плану";
        assertTrue(Ui.texts(activity).contains(followUp));
        assertTrue(Ui.texts(activity).contains(activity.dateText(today.toString()) + " • Выполнено"));
        // Index 1 picks the second of the two entries' open buttons.
        Ui.all(activity, "Открыть запись").get(1).performClick();
        Ui.find(activity, "Уже выполнено").performClick();
        Ui.click(activity, "Сохранить событие");
        assertFalse(Ui.texts(activity).contains(followUp));
        // Checking the stored events array shows that the follow-up was removed, not just hidden.
        assertEquals(1, activity.passport().optJSONArray("events").length());
    }

    @Test
    public void vaccinationFollowsThePlannedDateWhichMustBeLater() {
        MainActivity activity = vet();
        Ui.click(activity, "Добавить запись из истории");
        Ui.field(activity, REPEAT).setText("731");
        Ui.click(activity, "Сохранить событие");
        assertEquals("От 0 до 730 дней", Ui.field(activity, REPEAT).getError().toString());
        Ui.field(activity, REPEAT).setText("0");
        var planned = Ui.find(activity, "Следующая прививка по плану врача: не указана");
        // The test sets the date by writing an ISO string into the date button's tag, with no
        // picker; a date equal to the completed one is refused.
        planned.setTag(today.toString());
        Ui.click(activity, "Сохранить событие");
        assertEquals("Следующая прививка должна быть позже выполненной", Ui.toast());
        planned.setTag(today.plusDays(21).toString());
        Ui.click(activity, "Сохранить событие");
        assertTrue(Ui.texts(activity).contains(activity.dateText(today.plusDays(21).toString()) + " • По плану"));
    }

    @Test
    public void remindersScheduleThreeAlarmsWhoseNotificationOpensThatDogsVetScreen() {
        MainActivity activity = vet();
        Ui.click(activity, "Добавить запланированное событие");
        Ui.find(activity, "Дата: " + activity.dateText(today.toString())).setTag(today.plusDays(10).toString());
        Ui.field(activity, NAME).setText("Осмотр");
        Ui.click(activity, "Сохранить событие");
        Ui.find(activity, "Напоминать о событиях этой собаки").performClick();
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        assertEquals(3, alarms.getScheduledAlarms().size());
        // The alarm clock never fires in Robolectric, so the test takes the intent saved in the
        // alarm's PendingIntent and hands it to the receiver itself.
        new ReminderReceiver().onReceive(activity, shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent());
        Notification notification = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Осмотр", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Через неделю", notification.extras.getString(Notification.EXTRA_TEXT));
        String dog = activity.dog().optString("id");
        // Adding a second dog makes it active, so the check below shows that the tap intent
        // carries the first dog's id.
        activity.store.addDog("Рекс");
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        MainActivity opened = Ui.start(tap);
        assertEquals(dog, opened.dog().optString("id"));
        assertTrue(Ui.texts(opened).contains("Ветеринарный паспорт"));
        // Switching reminders off from the reopened activity cancels all three alarms.
        Ui.find(opened, "Напоминать о событиях этой собаки").performClick();
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}
