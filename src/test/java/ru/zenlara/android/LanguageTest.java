/*
 * Robolectric tests of the RU and EN switch. Switching redraws visible labels, adds the language
 * to the privacy link, keeps the training month picker working, and replaces a Russian message
 * from the site with a generic English one.
 */
package ru.zenlara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    @Test
    public void switchRedrawsTheScreenInEnglishAndBack() {
        MainActivity activity = Ui.start();
        Ui.click(activity, "EN");
        assertTrue(Ui.texts(activity).contains("Choose a plan on the website"));
        Ui.click(activity, "Privacy policy");
        // In English the privacy link gets ?lang=en.
        assertEquals("https://dogcompanion.example/privacy/?lang=en", shadowOf(activity).getNextStartedActivity().getDataString());
        Ui.click(activity, "RU");
        assertTrue(Ui.texts(activity).contains("Выбрать тариф на сайте"));
        // After switching back to Russian, the EN button is offered again.
        assertTrue(Ui.texts(activity).contains("EN"));
    }

    @Test
    public void trainingMonthPickerWorksInEnglish() {
        Ui.paid();
        MainActivity activity = Ui.start();
        Ui.click(activity, "◎\nТренировки");
        Ui.click(activity, "EN");
        // Index 4 of the English picker must set trainingMonth to 6 and show "6 mo.".
        Ui.pick(activity, "Plan by age", 4);
        assertEquals(6, activity.trainingMonth);
        assertTrue(Ui.texts(activity).contains("6 mo."));
        assertTrue(Ui.texts(activity).contains("Mat in a new place"));
    }

    @Test
    public void russianSiteMessageShowsTheGenericEnglishOne() throws Exception {
        HttpServer site = Ui.site();
        MainActivity activity = Ui.start();
        Ui.click(activity, "EN");
        Ui.field(activity, "Full access promo code").setText("kennel");
        Ui.click(activity, "Activate access");
        // The site's refusal text is Russian, so in English it is replaced by the generic message.
        assertEquals("The website could not complete this request. Check the details or contact support.", Ui.toast());
        site.stop(0);
    }
}
