/*
 * Robolectric UI tests of the paid content: home summary, roadmap, first-days checklist, training
 * filters and lesson recording. Each test drives MainActivity through its visible labels and
 * asserts the texts it shows. Some tests prepare data by editing the saved store or the activity's
 * dog objects directly.
 */
package ru.zenlara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import java.time.LocalDate;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContentTest {
    @Before
    public void paid() { Ui.paid(); }

    @Test
    public void homeShowsStageNextStepAndNearestVetDate() throws Exception {
        PuppyStore store = new PuppyStore(RuntimeEnvironment.getApplication());
        // The nearer event, 20 days ahead, is listed second after one 40 days ahead, so the home
        // screen must choose by date, not by position.
        String near = LocalDate.now().plusDays(20).toString();
        store.active().put("passport", new JSONObject().put("events", new JSONArray()
                .put(new JSONObject().put("name", "Осмотр").put("date", LocalDate.now().plusDays(40).toString()))
                .put(new JSONObject().put("name", "Вторая прививка").put("date", near))));
        // MainActivity loads its own store from the file, so edits made here must be written
        // first.
        store.save();
        MainActivity activity = Ui.start();
        List<String> texts = Ui.texts(activity);
        assertTrue(texts.contains("Первые знакомства"));
        assertTrue(texts.contains("Вторая прививка"));
        // The expected date is built with the activity's own formatter, so the test does not
        // depend on the date format.
        assertTrue(texts.contains(activity.dateText(near)));
        assertTrue(texts.contains("Отклик на кличку"));
        assertTrue(texts.contains("Доступ открыт до 31 декабря 2099"));
    }

    @Test
    public void roadmapListsEveryMonthAndADoneTaskCountsAtHome() {
        MainActivity activity = Ui.start();
        // The label includes the icon and a line break, exactly as the navigation button text
        // reads.
        Ui.click(activity, "↗\nВзросление");
        // Months 2 to 18 are the same range that PuppyStore.stage clamps ages into.
        for (int month = 2; month <= 18; month++) {
            String prefix = month + "-й месяц • ";
            assertTrue(Ui.texts(activity).stream().anyMatch(text -> text.startsWith(prefix)));
        }
        // Month 3 is also what stage() gives when age() falls back to its default of 3 months.
        assertTrue(Ui.texts(activity).contains("3-й месяц • Сейчас"));
        Ui.all(activity, "Открыть рекомендации").get(0).performClick();
        Ui.all(activity, "Как это сделать").get(0).performClick();
        assertTrue(Ui.texts(activity).contains("Как понять, что получилось"));
        Ui.click(activity, "Отметить выполненным");
        Ui.find(activity, "Снять отметку");
        Ui.click(activity, "⌂\nСегодня");
        // One ticked task out of the roadmap's 34 counts on the home screen.
        assertTrue(Ui.texts(activity).contains("1 из 34 задач отмечено"));
    }

    @Test
    public void firstDaysKeepTheirTicksPerStage() {
        MainActivity activity = Ui.start();
        Ui.click(activity, "Первые 72 часа вместе");
        // Picks stage index 1, so the tick is stored for that stage only.
        Ui.pick(activity, "Этап адаптации", 1);
        assertTrue(Ui.texts(activity).contains("Спим рядом"));
        Ui.find(activity, "Сделано").performClick();
        Ui.click(activity, "Привыкание к рукам");
        assertTrue(Ui.texts(activity).contains("ПАМЯТКА"));
        // A new activity reloads the saved state, showing that the tick survived and stayed with
        // stage 1 rather than the default stage.
        activity = Ui.start();
        Ui.click(activity, "Первые 72 часа вместе");
        assertFalse(((CheckBox) Ui.find(activity, "Сделано")).isChecked());
        Ui.pick(activity, "Этап адаптации", 1);
        assertTrue(((CheckBox) Ui.find(activity, "Сделано")).isChecked());
    }

    @Test
    public void trainingListFollowsModeSkillAndPlace() {
        MainActivity activity = Ui.start();
        Ui.click(activity, "◎\nТренировки");
        assertFalse(Ui.texts(activity).contains("Поворот на свободном поводке"));
        // Age mode hides skills that "show all" then reveals.
        Ui.click(activity, "Режим: по возрасту — показать все навыки");
        assertTrue(Ui.texts(activity).contains("Поворот на свободном поводке"));
        // Index 3 of the direction picker keeps the mat lesson and drops the leash skill.
        Ui.pick(activity, "Направление", 3);
        assertTrue(Ui.texts(activity).contains("Коврик в новом месте"));
        assertFalse(Ui.texts(activity).contains("Поворот на свободном поводке"));
        // Place index 4 leaves no lesson, so the empty-list message appears.
        Ui.pick(activity, "Место занятий", 4);
        assertTrue(Ui.texts(activity).contains("Для выбранных условий занятий нет. Попробуйте другое место или направление."));
    }

    @Test
    public void missingBasicsBlockRecordingAndLinkToTheIllustratedBasic() {
        MainActivity activity = Ui.start();
        Ui.click(activity, "◎\nТренировки");
        Ui.all(activity, "Открыть занятие").get(1).performClick();
        // The second lesson starts with recording disabled because a basic it needs is missing.
        assertFalse(Ui.find(activity, "Записать результат занятия").isEnabled());
        Ui.click(activity, "Отклик на кличку →");
        // The basic opens as a three-step illustrated guide, and the test walks forward and back
        // through it.
        assertTrue(Ui.texts(activity).contains("ШАГ 1 ИЗ 3"));
        Ui.click(activity, "Дальше →");
        assertTrue(Ui.texts(activity).contains("ШАГ 2 ИЗ 3"));
        Ui.click(activity, "← Назад");
        assertTrue(Ui.texts(activity).contains("ШАГ 1 ИЗ 3"));
        // After the basic has been viewed and the guide left, recording is enabled.
        assertTrue(Ui.find(activity, "Записать результат занятия").isEnabled());
    }

    void record(MainActivity activity, String note) {
        Ui.click(activity, "Записать результат занятия");
        // Every recorded result uses outcome index 2 of the "Как получилось" picker.
        Ui.pick(activity, "Как получилось", 2);
        Ui.field(activity, "Заметка (необязательно)").setText(note);
        Ui.click(activity, "Сохранить результат");
    }

    @Test
    public void independentOnTwoDaysMakesTheLessonReadyAndEarnsItsReward() throws Exception {
        MainActivity activity = Ui.start();
        Ui.click(activity, "◎\nТренировки");
        Ui.click(activity, "Начать посильный шаг");
        record(activity, "первый раз");
        assertTrue(Ui.texts(activity).contains("Повторить в другой день · Дома, В зале"));
        // Moves the first session to yesterday on the activity's in-memory dog, so the two results
        // fall on two different days.
        activity.dog().optJSONArray("sessions").optJSONObject(0).put("day", LocalDate.now().minusDays(1).toString());
        record(activity, "второй раз");
        assertTrue(Ui.texts(activity).contains("Получается уверенно · Дома, В зале"));
        Ui.click(activity, "◎\nТренировки");
        assertTrue(Ui.texts(activity).contains("Уровень 2 • Нашли общий язык"));
        Ui.click(activity, "Достижения");
        assertTrue(Ui.texts(activity).contains("★ Первая ступень"));
        assertTrue(Ui.texts(activity).contains("☆ Ко мне!"));
        Ui.click(activity, "←");
        Ui.click(activity, "Журнал результатов");
        // The journal lists notes newest first.
        assertEquals(List.of("второй раз", "первый раз"), Ui.texts(activity).stream().filter(text -> text.endsWith(" раз")).toList());
        // Both journal entries name the same basic lesson.
        assertEquals(2, Ui.all(activity, "Отклик на кличку").size());
    }
}
