/*
 * Launches whichever activity the manifest marks as launcher, with a local site server running and
 * the app's site address pointed at it. It prints every visible text line and saves the window as
 * target/start.png. It asserts nothing. Native graphics mode makes draw produce real pixels.
 */
package ru.zenlara.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The app's start here: the manifest's launcher activity in Robolectric, beside the site's stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // Ui.site sets the site address before the activity is built, so the app's calls reach
        // this server.
        HttpServer site = Ui.site();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The cast fails unless the launcher is MainActivity; setup() runs create, start and
        // resume.
        MainActivity activity = (MainActivity) Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // This waits for queued site calls and their answers, so the picture shows the settled
        // screen.
        Ui.settle(activity);
        Ui.texts(activity).forEach(System.out::println);
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (var output = new FileOutputStream("target/start.png")) { picture.compress(Bitmap.CompressFormat.PNG, 100, output); }
        site.stop(0);
    }
}
