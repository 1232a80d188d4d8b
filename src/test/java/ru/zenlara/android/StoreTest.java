/*
 * Tests what the store keeps and refuses: the profile card, several dogs, travel checklist ticks,
 * back navigation over an unsaved form, the copied access link, age and stage arithmetic, and
 * access expiry. A restart is a fresh Ui.start, which builds a new activity that reads the same
 * files, so anything still shown after it was persisted.
 */
package ru.zenlara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.CheckBox;
import android.window.WindowOnBackInvokedDispatcher;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * Each test starts with paid access; the site address points at a closed port, so no check
     * revokes it.
     */
    @Before
    public void paid() { Ui.paid(); }

    @Test
    public void profileCardSurvivesARestartAndRefusesAFutureBirthday() {
        MainActivity activity = Ui.start();
        Ui.click(activity, "○\nПрофиль");
        Ui.field(activity, "Имя").setText("Буся");
        var birthday = Ui.find(activity, "Дата рождения: не указана");
        // The birthday is set through the button's tag, not a picker.
        birthday.setTag(LocalDate.now().plusDays(2).toString());
        Ui.click(activity, "Сохранить карточку");
        assertEquals("Дата рождения не может быть в будущем", Ui.toast());
        birthday.setTag(LocalDate.now().minusMonths(5).toString());
        Ui.click(activity, "Сохранить карточку");
        activity = Ui.start();
        assertTrue(Ui.texts(activity).contains("Буся"));
        assertTrue(Ui.texts(activity).contains("Возраст: 5 мес. • "));
    }

    @Test
    public void addedDogBecomesActiveAndSwitchingBackRestoresTheFirst() {
        MainActivity activity = Ui.start();
        Ui.click(activity, "○\nПрофиль");
        Ui.click(activity, "Мои собаки — выбрать или добавить");
        Ui.click(activity, "Добавить собаку");
        assertEquals("Введите имя", Ui.field(activity, "Имя новой собаки").getError().toString());
        Ui.field(activity, "Имя новой собаки").setText("Рекс");
        Ui.click(activity, "Добавить собаку");
        assertTrue(Ui.texts(activity).contains("Рекс • данные хранятся на этом телефоне."));
        Ui.click(activity, "Мои собаки — выбрать или добавить");
        Ui.click(activity, " • 3 мес.");
        assertTrue(Ui.texts(activity).contains("Мой щенок • данные хранятся на этом телефоне."));
    }

    @Test
    public void travelTickSurvivesARestart() {
        MainActivity activity = Ui.start();
        Ui.click(activity, "Поездки с собакой");
        Ui.find(activity, "Взять воду, корм, поводок и привычную подстилку").performClick();
        activity = Ui.start();
        Ui.click(activity, "Поездки с собакой");
        assertTrue(((CheckBox) Ui.find(activity, "Взять воду, корм, поводок и привычную подстилку")).isChecked());
    }

    @Test
    public void backByKeyArrowAndGestureAsksFirstWhenAFormIsUnsaved() {
        // Debian's aapt cannot compile android:enableOnBackInvokedCallback, so the test sets it.
        RuntimeEnvironment.getApplication().getApplicationInfo().setEnableOnBackInvokedCallback(true);
        MainActivity activity = Ui.start();
        Ui.click(activity, "Поездки с собакой");
        activity.onBackPressed();
        Ui.click(activity, "Первые 72 часа вместе");
        Ui.click(activity, "←");
        assertTrue(Ui.texts(activity).contains("Задачи текущего возраста"));
        Ui.click(activity, "○\nПрофиль");
        Ui.click(activity, "Ветеринарный паспорт и календарь");
        Ui.field(activity, "Клиника").setText("Айболит");
        ((WindowOnBackInvokedDispatcher) activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher()).getTopCallback().onBackInvoked();
        // The gesture callback above opens this dialog; its positive button confirms leaving.
        AlertDialog ask = Ui.dialog();
        assertTrue(ask.isShowing());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // settle runs the queued screen change before the texts are read.
        Ui.settle(activity);
        assertTrue(Ui.texts(activity).contains("Профиль"));
    }

    @Test
    public void copiedAccessLinkIsMarkedSensitive() {
        MainActivity activity = Ui.start();
        Ui.click(activity, "○\nПрофиль");
        Ui.click(activity, "Скопировать личную ссылку входа");
        var clip = ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        assertEquals("https://dogcompanion.example/mini/?access=paid-token", clip.getItemAt(0).getText().toString());
        assertTrue(clip.getDescription().getExtras().getBoolean(ClipDescription.EXTRA_IS_SENSITIVE));
    }

    @Test
    public void ageComesFromTheBirthdayOrThePickerAndStageStaysWithinTwoToEighteen() throws Exception {
        PuppyStore store = new PuppyStore(RuntimeEnvironment.getApplication());
        JSONObject dog = new JSONObject();
        assertEquals(3, store.age(dog));
        dog.put("months", 7).put("birthday", LocalDate.now().minusMonths(4).minusDays(20).toString());
        assertEquals(4, store.age(dog));
        dog.put("birthday", "");
        assertEquals(7, store.age(dog));
        assertEquals(7, store.stage(dog));
        dog.put("birthday", LocalDate.now().minusWeeks(5).toString());
        assertEquals(2, store.stage(dog));
        dog.put("birthday", LocalDate.now().minusYears(3).toString());
        assertEquals(36, store.age(dog));
        assertEquals(18, store.stage(dog));
    }

    @Test
    public void accessNeedsATokenAndAnExpiryStillAhead() {
        PuppyStore store = new PuppyStore(RuntimeEnvironment.getApplication());
        store.access("token", LocalDate.now().minusDays(1).toString());
        assertFalse(store.hasAccess());
        store.access("token", "2099-01-01T00:00:00Z");
        assertTrue(store.hasAccess());
        store.access("token", "next year");
        assertFalse(store.hasAccess());
        store.access("", "2099-01-01");
        assertFalse(store.hasAccess());
    }
}
