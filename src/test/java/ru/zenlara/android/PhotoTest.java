/*
 * Robolectric photo tests run in native graphics mode, so JPEG encoding, EXIF and decoding are
 * real. They cover a camera capture written through a ShareProvider URI, a gallery pick that has
 * to decode as an image, and a two-month collage that is checked, saved and shared. turnedPhoto
 * writes the test images straight into the shared folder.
 */
package ru.zenlara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {
    @Before
    public void paid() { Ui.paid(); }

    /** A 40x20 JPEG whose EXIF asks for a quarter turn, so it stands 20x40 upright. */
    static File turnedPhoto(Activity activity, String name) throws Exception {
        File file = PhotoTools.shared(activity, name);
        // The bitmap is blank, 40 by 20, saved as a JPEG at quality 90.
        try (OutputStream output = new FileOutputStream(file)) { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, output); }
        ExifInterface exif = new ExifInterface(file.getPath());
        // Only the EXIF tag turns the image. The pixels stay 40x20, so an upright 20x40 result
        // shows the tag was honoured.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        return file;
    }

    Intent choose(MainActivity activity, String button, int source) {
        Ui.click(activity, button);
        // Item 0 of the source dialog is the gallery and item 1 is the camera, as these tests use
        // them.
        shadowOf(Ui.dialog()).clickOnItem(source);
        // Returns the launched intent, so the test can answer it as the other app would.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void cameraPhotoLandsUprightInItsMonth() throws Exception {
        MainActivity activity = Ui.start();
        Ui.click(activity, "▧\nАльбом");
        Intent camera = choose(activity, "Добавить фотографию", 1);
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        // Writes the capture through the content resolver into the output URI, the same path a
        // camera app would take.
        try (OutputStream stream = activity.getContentResolver().openOutputStream(output)) { stream.write(Files.readAllBytes(turnedPhoto(activity, "shot.jpg").toPath())); }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        Ui.settle(activity);
        // The photo is stored under key "2", the month it belongs to, by a file name that resolves
        // in the shared folder.
        Bitmap stored = BitmapFactory.decodeFile(PhotoTools.shared(activity, activity.dog().optJSONObject("photos").optString("2")).getPath());
        // Width 20 and height 40 mean the EXIF quarter turn was applied to the pixels.
        assertEquals(20, stored.getWidth());
        assertEquals(40, stored.getHeight());
        Ui.find(activity, "Заменить фотографию");
    }

    @Test
    public void galleryPickMustBeAPhoto() throws Exception {
        MainActivity activity = Ui.start();
        Ui.click(activity, "○\nПрофиль");
        Ui.click(activity, "Ветеринарный паспорт и календарь");
        // ShareProvider reports this file as image/jpeg too, so only decoding can reject it.
        Files.writeString(PhotoTools.shared(activity, "note.txt").toPath(), "not a photo");
        Intent pick = choose(activity, "Фото страницы паспорта", 0);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ShareProvider.uri("note.txt")));
        Ui.settle(activity);
        assertTrue(Ui.toast(), Ui.toast().startsWith("Не удалось сохранить фото"));
        // A failed pick leaves the passport photo empty.
        assertTrue(activity.passport().optString("photo").isEmpty());
        turnedPhoto(activity, "page.jpg");
        shadowOf(activity).receiveResult(choose(activity, "Фото страницы паспорта", 0), Activity.RESULT_OK, new Intent().setData(ShareProvider.uri("page.jpg")));
        Ui.settle(activity);
        assertEquals("Фото сохранено", Ui.toast());
        assertFalse(activity.passport().optString("photo").isEmpty());
    }

    @Test
    public void collageOfTwoMonthsIsBuiltSavedAndShared() throws Exception {
        MainActivity activity = Ui.start();
        turnedPhoto(activity, "a.jpg");
        turnedPhoto(activity, "b.jpg");
        // Photos for months 2 and 5 give the two-photo collage the button label counts.
        activity.dog().put("photos", new JSONObject().put("2", "a.jpg").put("5", "b.jpg"));
        Ui.click(activity, "▧\nАльбом");
        Ui.click(activity, "Собрать коллаж из 2 фотографий");
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(activity.collage.getPath(), size);
        assertEquals("image/jpeg", size.outMimeType);
        // The expected size, 1140 by 170 plus 590, is fixed and does not depend on the 20x40
        // inputs.
        assertEquals(1140, size.outWidth);
        assertEquals(170 + 590, size.outHeight);
        Ui.click(activity, "Сохранить в галерею");
        assertEquals("Коллаж сохранён в Фото: папка ZenlaRa", Ui.toast());
        Ui.click(activity, "Поделиться коллажем");
        // The started activity is a chooser, and the real share intent sits in its EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        try (InputStream input = activity.getContentResolver().openInputStream(share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class))) {
            // The shared stream must decode as a bitmap, read back through ShareProvider.
            assertNotNull(BitmapFactory.decodeStream(input));
        }
    }
}
