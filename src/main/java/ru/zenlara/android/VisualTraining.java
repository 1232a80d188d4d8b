/*
 * Builds the lesson illustration screens from a JSON asset of guides and images. guide loads that
 * asset once into the activity's trainingVisuals field, and illustration reads images from the
 * same field, so a guide lookup must come first for art to show. render lays out a lesson page
 * around a step card that renderStep rebuilds in place whenever the learner picks a step, and
 * details adds a collapsible card of written instructions. Failures while reading art or guides
 * hide the picture or return null rather than throwing.
 */
package ru.zenlara.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

final class VisualTraining {
    private VisualTraining() {}

    /** Returns the guide for a lesson, or null when it is absent or the asset can't be read. */
    static JSONObject guide(MainActivity activity, String lesson) {
        try {
            // The parsed asset is cached on the activity; if loading throws, the field stays null
            // and the next call tries again.
            if (activity.trainingVisuals == null) {
                activity.trainingVisuals = PuppyStore.asset(activity, "training-visuals.json");
            }
            var lessons = activity.trainingVisuals.optJSONObject("lessons");
            return lessons == null ? null : lessons.optJSONObject(lesson);
        } catch (Exception ignored) { return null; }
    }

    /** Decodes packaged art into a fixed-height frame; the view is hidden when the art is missing or invalid. */
    static ImageView illustration(MainActivity activity, String imageId, int heightDp, boolean preview) {
        var view = new ImageView(activity);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setBackground(activity.background(MainActivity.CREAM, 14));
        view.setClipToOutline(true);
        view.setAdjustViewBounds(false);
        // -1 is MATCH_PARENT, so the frame fills the parent's width at a fixed height whatever the
        // picture's aspect ratio, and FIT_CENTER letterboxes the art inside it.
        view.setLayoutParams(new LinearLayout.LayoutParams(-1, activity.dp(heightDp)));
        try {
            // Reads the cache filled by guide; if it is still null, the resulting exception is
            // caught below and the view is hidden.
            var metadata = activity.trainingVisuals.getJSONObject("images").getJSONObject(imageId);
            var path = metadata.getString("file");
            // Only lowercase letters and hyphens directly under training/ with a .jpg suffix are
            // accepted, so the metadata cannot point at assets elsewhere.
            if (!path.matches("training/[a-z-]+\\.jpg")) throw new IllegalArgumentException("Invalid art path");
            try (var input = activity.getAssets().open(path)) {
                var options = new BitmapFactory.Options();
                // RGB_565 stores two bytes per pixel instead of four and drops alpha, which JPEG
                // has none of; previews also decode at half width and height.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                if (preview) options.inSampleSize = 2;
                var bitmap = BitmapFactory.decodeStream(input, null, options);
                if (bitmap == null) throw new IllegalStateException("Missing illustration");
                var viewport = metadata.optJSONArray("viewport");
                // viewport holds four fractions of the decoded size: left, top, width, height.
                // Example: on a 1000×800 bitmap, [0.1, 0.25, 0.5, 0.5] gives left 100, top 200,
                // width min(900, 500) = 500 and height min(600, 400) = 400; the min keeps the crop
                // inside the bitmap.
                if (viewport != null && viewport.length() == 4) {
                    int left = (int) (bitmap.getWidth() * viewport.optDouble(0));
                    int top = (int) (bitmap.getHeight() * viewport.optDouble(1));
                    var cropped = Bitmap.createBitmap(bitmap, left, top,
                            Math.min(bitmap.getWidth() - left, (int) (bitmap.getWidth() * viewport.optDouble(2))),
                            Math.min(bitmap.getHeight() - top, (int) (bitmap.getHeight() * viewport.optDouble(3))));
                    // createBitmap can return the source itself when the crop covers all of it, so
                    // the original is recycled only when a new bitmap was made.
                    if (cropped != bitmap) bitmap.recycle();
                    bitmap = cropped;
                }
                view.setImageBitmap(bitmap);
            }
            view.setContentDescription(activity.tr(metadata.getString("alt")));
        } catch (Exception ignored) {
            view.setVisibility(ImageView.GONE);
        }
        // Preview thumbnails are skipped by screen readers even though their alt text was set
        // above.
        if (preview) view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    static void thumbnail(MainActivity activity, LinearLayout parent, String lesson) {
        var guide = guide(activity, lesson);
        if (guide == null) return;
        // Shows the first step's image as a 108 dp, half-resolution preview; nothing is added when
        // the lesson has no guide.
        parent.addView(illustration(activity, guide.optJSONArray("steps").optJSONObject(0).optString("image"), 108, true));
    }

    static void render(MainActivity activity, LinearLayout page, JSONObject lesson,
                       JSONObject guide, String label) {
        activity.text(page, label + " · "
                + String.join(", ", activity.displayStrings(lesson.optJSONArray("venues"))),
                13, MainActivity.MUTED, false);

        var steps = activity.card(page);
        // The step card opens on the first step without an announcement; later navigation inside
        // renderStep announces.
        renderStep(activity, steps, guide, 0, false);

        var safety = activity.card(page);
        activity.text(safety, activity.tr("Бережно к щенку"), 13, MainActivity.CLAY, true);
        activity.text(safety, guide.optString("tip"), 14, MainActivity.FOREST, false);
        activity.text(safety, activity.tr("Детям — вместе со взрослым. Если щенок уходит или напрягается, сделайте паузу."),
                13, MainActivity.MUTED, false);
        activity.text(page, activity.tr("Получается: ") + activity.tr(guide.optString("success")), 15,
                MainActivity.FOREST, true);
        activity.text(page, activity.tr("Если трудно: ") + activity.tr(guide.optString("easier")), 14,
                MainActivity.MUTED, false);
    }

    static void renderStep(MainActivity activity, LinearLayout page, JSONObject guide, int index, boolean announce) {
        var instructions = guide.optJSONArray("steps");
        var step = instructions.optJSONObject(index);
        // The whole card is rebuilt on every call, so the buttons below capture page, guide and a
        // fixed index rather than keeping state.
        page.removeAllViews();
        activity.text(page, activity.tr("ШАГ ") + (index + 1) + activity.tr(" ИЗ ") + instructions.length(),
                12, MainActivity.CLAY, true);

        var numbers = new LinearLayout(activity);
        numbers.setPadding(0, 0, 0, activity.dp(8));
        page.addView(numbers);
        for (int i = 0; i < instructions.length(); i += 1) {
            int target = i;
            boolean last = i + 1 == instructions.length();
            var number = activity.button(numbers, String.valueOf(i + 1), () -> renderStep(activity, page, guide, target, true), i == index);
            // Zero width with weight 1 splits the row equally among the number buttons; the last
            // one gets no end margin so the row ends flush.
            var params = new LinearLayout.LayoutParams(0, activity.dp(44), 1f);
            params.setMarginEnd(activity.dp(last ? 0 : 8));
            number.setLayoutParams(params);
            number.setMinHeight(activity.dp(44));
            number.setPadding(0, 0, 0, 0);
            number.setSelected(i == index);
            number.setContentDescription(activity.tr("Шаг ") + (i + 1) + ": "
                    + instructions.optJSONObject(i).optString("title"));
        }

        var picture = new FrameLayout(activity);
        page.addView(picture, new LinearLayout.LayoutParams(-1, activity.dp(228)));
        picture.addView(illustration(activity, step.optString("image"), 228, false),
                new FrameLayout.LayoutParams(-1, -1));
        var caption = new TextView(activity);
        caption.setText(activity.tr(step.optString("cue")));
        caption.setTextSize(12);
        caption.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        caption.setTextColor(MainActivity.PAPER);
        caption.setPadding(activity.dp(8), activity.dp(5), activity.dp(8), activity.dp(5));
        caption.setMaxWidth(activity.dp(220));
        caption.setBackground(activity.background(MainActivity.FOREST, 9));
        // -2 is WRAP_CONTENT, so the cue badge sizes to its text, capped at 220 dp wide, and
        // floats over the picture's top-start corner.
        var badge = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START);
        badge.topMargin = activity.dp(8);
        badge.setMarginStart(activity.dp(8));
        picture.addView(caption, badge);

        activity.text(page, activity.tr(step.optString("title")), 22, MainActivity.FOREST, true);
        activity.text(page, step.optString("caption"), 16, MainActivity.FOREST, false);

        var controls = new LinearLayout(activity);
        page.addView(controls);
        var previous = activity.button(controls, activity.tr("← Назад"),
                () -> renderStep(activity, page, guide, index - 1, true), false);
        // On the first step Back is disabled and dimmed, so its index - 1 callback is not
        // triggered by a tap with -1.
        previous.setEnabled(index > 0);
        previous.setAlpha(index > 0 ? 1f : 0.35f);
        var previousParams = new LinearLayout.LayoutParams(0, -2, 1f);
        previousParams.setMarginEnd(activity.dp(8));
        previous.setLayoutParams(previousParams);

        // On the last step Next becomes a repeat button that returns to step 0.
        boolean finished = index == instructions.length() - 1;
        var next = activity.button(controls, activity.tr(finished ? "↻ Ещё раз" : "Дальше →"),
                () -> renderStep(activity, page, guide, finished ? 0 : index + 1, true), true);
        next.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));

        // Speaks the new step only on user navigation, because the initial render passes false.
        if (announce) {
            page.announceForAccessibility(activity.tr("Шаг ") + (index + 1) + activity.tr(" из ")
                    + instructions.length() + ". " + activity.tr(step.optString("title")));
        }
    }

    static void details(MainActivity activity, LinearLayout page, JSONObject lesson) {
        var card = activity.card(page);
        card.setVisibility(View.GONE);
        activity.text(card, lesson.optString("goal"), 16, MainActivity.FOREST, true);
        int number = 1;
        for (var step : activity.strings(lesson.optJSONArray("steps"))) {
            activity.text(card, number++ + ". " + activity.tr(step), 16, MainActivity.FOREST, false);
        }
        activity.text(card, activity.tr("Как понять результат"), 18, MainActivity.FOREST, true);
        activity.text(card, lesson.optString("success"), 15, MainActivity.MUTED, false);
        activity.text(card, activity.tr("Если пока трудно"), 18, MainActivity.FOREST, true);
        activity.text(card, lesson.optString("easier"), 15, MainActivity.MUTED, false);
        activity.text(card, activity.tr("Для уверенного навыка нужны самостоятельные выполнения в разные дни. "
                + "Несколько записей за сегодня считаются одним днём."), 14, MainActivity.MUTED, false);
        activity.text(card, activity.tr("Иллюстрации созданы ИИ в стилистике рилсов ZENLARA.RU."),
                12, MainActivity.MUTED, false);
        var toggle = activity.button(page, activity.tr("Подробно и важные условия ▾"), () -> {}, false);
        // The button is taken out and reinserted at the card's index, which places it directly
        // above the card; its placeholder no-op action is replaced next.
        page.removeView(toggle);
        page.addView(toggle, page.indexOfChild(card));
        toggle.setOnClickListener(view -> {
            // Each tap flips the card between VISIBLE and GONE and swaps the label to match.
            boolean open = card.getVisibility() != View.VISIBLE;
            card.setVisibility(open ? View.VISIBLE : View.GONE);
            toggle.setText(activity.tr(open ? "Свернуть объяснение ▴" : "Подробно и важные условия ▾"));
        });
    }
}
