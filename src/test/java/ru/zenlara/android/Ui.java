package ru.zenlara.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the app as Robolectric hosts it, and finds and clicks its views by their text. */
final class Ui {
    private Ui() {}

    /** Paid access set by the test itself; the site is then out of reach, so no check revokes it. */
    static void paid() {
        System.setProperty("site.url", "http://127.0.0.1:9");
        new PuppyStore(RuntimeEnvironment.getApplication()).access("paid-token", "2099-12-31");
    }

    static MainActivity start() { return start(new Intent(Intent.ACTION_MAIN)); }

    static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Lets queued site calls and photo jobs finish and their answers reach the screen. */
    static void settle(MainActivity activity) {
        try { activity.io.submit(() -> {}).get(); } catch (Exception e) { throw new AssertionError(e); }
        shadowOf(Looper.getMainLooper()).idle();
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

    static TextView find(MainActivity activity, String text) {
        for (TextView view : views(activity.getWindow().getDecorView(), new ArrayList<>())) if (view.getText().toString().equals(text)) return view;
        throw new AssertionError("No view reads \"" + text + "\" in " + texts(activity));
    }

    static void click(MainActivity activity, String text) {
        find(activity, text).performClick();
        settle(activity);
    }

    static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestDialog(); }
}
