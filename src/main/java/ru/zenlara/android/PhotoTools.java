/*
 * Imports photos, builds a monthly photo collage and saves images to the device gallery.
 * importPhoto and collage both decode through load, which subsamples a file and turns it upright
 * by its EXIF orientation. collage reads the file names of photos stored in the shared folder.
 * copy moves bytes for both import and gallery saving, and every user-facing error message passes
 * through PuppyLanguage.tr.
 */
package ru.zenlara.android;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public final class PhotoTools 
{
    /**
     * Resolves a name inside a "shared" folder under the app's private files directory, creating
     * the folder first; the file itself is not created.
     */
    public static File shared(Context context, String name)
    {
        File folder = new File(context.getFilesDir(), "shared");
        folder.mkdirs();
        return new File(folder, name);
    }

    /**
     * Pumps bytes in 8 KB chunks until end of stream; neither stream is closed or flushed here, so
     * the caller owns both.
     */
    public static void copy(InputStream input, OutputStream output) throws IOException
    {
        byte[] buffer = new byte[8192];

        for (int read = input.read(buffer); read != -1; read = input.read(buffer)) output.write(buffer, 0, read);
    }

    /**
     * Returns a bitmap whose longer side is at most about limit, or null if the file cannot be
     * decoded. The first decode reads only dimensions: a 4000x3000 file with limit 1600 goes 4000,
     * then 2000, then 1000, giving scale 4 and a roughly 1000x750 bitmap.
     */
    public static Bitmap load(File file, int limit)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        // Halve the decoded size until the longer side fits the limit
        int scale = 1;

        while (Math.max(options.outWidth, options.outHeight) / scale > limit) scale *= 2;

        options.inSampleSize = scale;
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        if (bitmap == null) return null;

        // Apply the EXIF orientation so the photo is shown upright
        try 
        {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Matrix matrix = new Matrix();

            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) matrix.postRotate(180);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) matrix.postRotate(90);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) matrix.postRotate(270);
            if (orientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL) matrix.postScale(-1, 1);
            if (orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL) matrix.postScale(1, -1);

            if (orientation == ExifInterface.ORIENTATION_TRANSPOSE) 
            {
                matrix.postRotate(90);
                matrix.postScale(-1, 1);
            }

            if (orientation == ExifInterface.ORIENTATION_TRANSVERSE) 
            {
                matrix.postRotate(270);
                matrix.postScale(-1, 1);
            }

            // createBitmap may return the same object, so the source is recycled only when a new
            // bitmap was made; any EXIF read failure falls through to the unrotated bitmap.
            if (!matrix.isIdentity()) 
            {
                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                if (rotated != bitmap) bitmap.recycle();
                return rotated;
            }
        } 
        catch (Exception ignored) 
        {
        }

        return bitmap;
    }

    /**
     * Writes a downscaled, upright JPEG of the picked image to destination. The bytes first go to
     * a uniquely named cache file because load and ExifInterface read from a path, and the outer
     * finally deletes that file on success or failure.
     */
    public static void importPhoto(Context context, Uri uri, File destination) throws IOException
    {
        File raw = new File(context.getCacheDir(), "photo-import-" + UUID.randomUUID());
        
        try
        {
            try (InputStream input = context.getContentResolver().openInputStream(uri);
                 OutputStream output = new FileOutputStream(raw)) 
            {
                if (input == null) throw new IOException(PuppyLanguage.tr(context, "Не удалось прочитать фото"));
                copy(input, output);
            }

            // The orientation is baked into the pixels here, so the rewritten JPEG displays
            // upright on its own.
            Bitmap bitmap = load(raw, 1600);

            if (bitmap == null) throw new IOException(PuppyLanguage.tr(context, "Файл не является фотографией"));

            try (OutputStream output = new FileOutputStream(destination)) { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output); }
            finally { bitmap.recycle(); }
        }
        finally { raw.delete(); }
    }

    /**
     * Returns a new JPEG in the shared folder; input needs a photos object mapping month numbers 2
     * to 18, as string keys, to file names in that folder, plus an optional name for the title.
     */
    public static File collage(Context context, JSONObject input) throws IOException
    {
        JSONObject paths = input.optJSONObject("photos");
        List<Integer> months = new ArrayList<>();

        // Missing or empty entries are skipped, and paths is non-null whenever months is
        // non-empty, so the later lookups need no null check.
        for (int month = 2; month <= 18; month++) 
            if (paths != null && !paths.optString(String.valueOf(month)).isEmpty()) months.add(month);

        if (months.size() < 2) 
            throw new IOException(PuppyLanguage.tr(context, "Добавьте фотографии хотя бы за два месяца"));

        // Each row is a 590-unit band below a 170-unit header; three months give 2 rows and a
        // height of 170 + 1180 = 1350.
        int rows = (months.size() + 1) / 2;
        int height = 170 + rows * 590;
        // Render smaller on low-memory devices
        float outputScale = Runtime.getRuntime().maxMemory() < 128L * 1024L * 1024L? 0.7f : 1f;
        Bitmap collage = Bitmap.createBitmap(Math.round(1140 * outputScale),
                Math.round(height * outputScale), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(collage);
        // Scaling the canvas keeps all drawing in 1140-wide layout units, so at 0.7 a 1140x1350
        // layout lands on a 798x945 bitmap.
        canvas.scale(outputScale, outputScale);
        canvas.drawColor(Color.rgb(247, 243, 233));

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(23, 75, 61));
        paint.setTypeface(Typeface.create("serif", Typeface.BOLD));
        paint.setTextSize(43);
        canvas.drawText(PuppyLanguage.tr(context, "Как растёт ") + input.optString("name", PuppyLanguage.tr(context, "щенок")), 30, 68, paint);
        paint.setTextSize(22);
        paint.setTypeface(Typeface.DEFAULT);
        canvas.drawText(PuppyLanguage.tr(context, "Щенок дома • история по месяцам"), 30, 108, paint);

        // Two columns of square, center-cropped photos with the month caption below each
        for (int index = 0; index < months.size(); index++) 
        {
            // Even indexes go to the left column at x 30, odd ones to the right at x 580; index 3
            // sits at x 580, y 730.
            int x = 30 + index % 2 * 550;
            int y = 140 + index / 2 * 590;
            File photoFile = shared(context, paths.optString(String.valueOf(months.get(index))));
            Bitmap photo = load(photoFile, 800);

            // A photo that fails to decode leaves its cell as background, but its caption is still
            // drawn.
            if (photo != null) 
            {
                // Takes the centered largest square so the 520-unit cell is filled without
                // distortion.
                int side = Math.min(photo.getWidth(), photo.getHeight());
                int left = (photo.getWidth() - side) / 2;
                int top = (photo.getHeight() - side) / 2;
                canvas.drawBitmap(photo, new Rect(left, top, left + side, top + side), new Rect(x, y, x + 520, y + 520), paint);
                photo.recycle();
            }

            paint.setTextSize(28);
            canvas.drawText(PuppyLanguage.month(context, months.get(index)), x, y + 560, paint);
        }

        File output = shared(context, "collage-" + System.currentTimeMillis() + ".jpg");

        try (OutputStream stream = new FileOutputStream(output)) { collage.compress(Bitmap.CompressFormat.JPEG, 94, stream); }
        finally 
        {
            collage.recycle();
        }

        return output;
    }

    /**
     * Copies an existing JPEG file into a fixed subfolder of Pictures. Below API 29, where
     * RELATIVE_PATH and IS_PENDING do not exist, it throws at once with a message asking the user
     * to choose a folder.
     */
    public static void saveToGallery(Context context, File source) throws IOException
    {
        if (Build.VERSION.SDK_INT < 29) 
            throw new IOException(PuppyLanguage.tr(context, "Выберите папку для сохранения"));

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, source.getName());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/ZenlaRa");
        // IS_PENDING 1 keeps the new entry hidden from other apps until it is cleared after the
        // copy.
        values.put(MediaStore.Images.Media.IS_PENDING, 1);

        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) throw new IOException(PuppyLanguage.tr(context, "Не удалось открыть галерею"));

        try 
        {
            try 
            (
                InputStream input = new FileInputStream(source);
                OutputStream output = context.getContentResolver().openOutputStream(uri)
            ) 
            {
                if (output == null) throw new IOException(PuppyLanguage.tr(context, "Не удалось сохранить фото"));
                copy(input, output);
            }

            // Publish the entry once the data is written and the streams are closed
            values.clear();
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            context.getContentResolver().update(uri, values, null, null);
        } 
        catch (Exception exception) 
        {
            // Any failure, including a null output stream or a failed publish, removes the pending
            // row and rethrows with the original cause attached.
            context.getContentResolver().delete(uri, null, null);
            throw new IOException(PuppyLanguage.tr(context, "Не удалось сохранить коллаж"), exception);
        }
    }
}
