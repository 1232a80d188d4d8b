package ru.zenlara.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import site.SiteStandIn;

/** Starts the app as Robolectric hosts it, and finds and clicks its views by their text. */
final class Ui {
    private Ui() {}

    /** Paid access set by the test itself; the site is then out of reach, so no check revokes it. */
    static void paid() {
        System.setProperty("site.url", "http://127.0.0.1:9");
        new PuppyStore(RuntimeEnvironment.getApplication()).access("paid-token", "2099-12-31");
    }

    /** The site's stand-in from stubs/, with SiteApi pointed at it; the caller stops it. */
    static HttpServer site() throws IOException {
        HttpServer site = SiteStandIn.start(0);
        System.setProperty("site.url", "http://127.0.0.1:" + site.getAddress().getPort());
        return site;
    }

    static MainActivity start() { return start(new Intent(Intent.ACTION_MAIN)); }

    static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Lets queued site calls and photo jobs finish and their answers reach the screen. */
    static void settle(MainActivity activity) {
        // Answers may queue further work, such as a confirmed order's token check.
        for (int round = 0; round < 3; round++) {
            try { activity.io.submit(() -> {}).get(); } catch (Exception e) { throw new AssertionError(e); }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static List<TextView> views(View view, List<TextView> found) {
        if (view instanceof TextView text && view.isShown()) found.add(text);
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) views(group.getChildAt(i), found);
        return found;
    }

    static List<String> texts(MainActivity activity) {
        List<String> result = new ArrayList<>();
        for (TextView view : views(activity.getWindow().getDecorView(), new ArrayList<>())) result.add(view.getText().toString());
        return result;
    }

    static List<TextView> all(MainActivity activity, String text) {
        List<TextView> found = new ArrayList<>();
        for (TextView view : views(activity.getWindow().getDecorView(), new ArrayList<>())) if (view.getText().toString().equals(text)) found.add(view);
        if (found.isEmpty()) throw new AssertionError("No view reads \"" + text + "\" in " + texts(activity));
        return found;
    }

    static TextView find(MainActivity activity, String text) { return all(activity, text).get(0); }

    /** Picks an entry of the spinner that follows the label. */
    static void pick(MainActivity activity, String label, int position) {
        View title = find(activity, label);
        ViewGroup parent = (ViewGroup) title.getParent();
        ((Spinner) parent.getChildAt(parent.indexOfChild(title) + 1)).setSelection(position);
        settle(activity);
    }

    /** The input that the form's label names. */
    static EditText field(MainActivity activity, String label) {
        return activity.findViewById(find(activity, label).getLabelFor());
    }

    static void click(MainActivity activity, String text) {
        find(activity, text).performClick();
        settle(activity);
    }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestDialog(); }
}
