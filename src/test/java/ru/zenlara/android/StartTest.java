/*
 * Checks what the app shows at launch: the welcome screen without access, home with it, and a
 * support fallback when stored state cannot be parsed. It also checks that the free screens work
 * without access and send their external intents. With no @Before, each test starts without access
 * unless it calls Ui.paid itself.
 */
package ru.zenlara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void opensOnWelcomeWithoutAccessAndOnHomeWithIt() {
        MainActivity activity = Ui.start();
        assertTrue(Ui.texts(activity).contains("Выбрать тариф на сайте"));
        // Access is written to storage, and a new activity reads it on start.
        Ui.paid();
        activity = Ui.start();
        assertTrue(Ui.texts(activity).contains("Мой щенок"));
        assertTrue(Ui.texts(activity).contains("Задачи текущего возраста"));
    }

    @Test
    public void unreadableStateShowsSupportFallback() throws Exception {
        // Writing malformed JSON into the store's file before launch makes loading fail, and the
        // app shows the fallback screen.
        Files.writeString(new File(RuntimeEnvironment.getApplication().getFilesDir(), "puppy-store.json").toPath(), "{broken");
        MainActivity activity = Ui.start();
        assertTrue(Ui.texts(activity).contains("Не удалось открыть программу"));
        Ui.click(activity, "Связаться с поддержкой");
        // The support button starts a mailto intent, which the shadow records instead of
        // launching.
        assertEquals("mailto:support@dogcompanion.example", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void freeScreensOpenWithoutAccess() {
        MainActivity activity = Ui.start();
        Ui.click(activity, "Экстренная помощь — бесплатно");
        assertTrue(Ui.texts(activity).contains("Экстренная помощь"));
        Ui.click(activity, "Поддержка проекта");
        Ui.click(activity, "Написать на support@dogcompanion.example");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        // Only the scheme is checked here.
        assertEquals("mailto", mail.getData().getScheme());
        Ui.click(activity, "Политика конфиденциальности");
        // The privacy button opens the policy page through a view intent.
        assertEquals("https://dogcompanion.example/privacy/", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
