/*
 * Single activity that draws every screen of the puppy companion in code. Screens include the
 * paid-access gate, the month-by-month roadmap, training lessons, the vet passport, the album and
 * the profile. Each show method rebuilds the whole view tree through page() and records itself in
 * renderer; open() pushes the current renderer onto stack, so back() re-runs the previous screen
 * instead of restoring views. Per-dog data lives in the JSON held by PuppyStore and is written
 * through store.save(). Site calls, photo imports and collage work run one at a time on the io
 * executor and return to the UI thread only while the activity is alive.
 */
package ru.zenlara.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Palette as ARGB ints with a fully opaque alpha byte; every view below takes its colours from
     * these constants.
     */
    static final int FOREST = 0xff174b3d;
    static final int CREAM = 0xfff7f3e9;
    static final int PAPER = 0xfffffdf7;
    static final int SAGE = 0xffe1ede1;
    static final int MUTED = 0xff5b7163;
    static final int CLAY = 0xffad593c;
    /**
     * Request codes that onActivityResult and onRequestPermissionsResult use to tell gallery,
     * camera, collage-save and notification results apart.
     */
    static final int PICK_PHOTO = 100;
    static final int CAMERA = 101;
    static final int SAVE_COLLAGE = 102;
    static final int NOTIFY = 103;

    /**
     * Assigned first in onCreate; onResume and checkAccess test it for null because a failed
     * startup leaves it unset.
     */
    PuppyStore store;
    JSONObject content;
    JSONArray roadmap;
    JSONObject guides;
    JSONObject trainingVisuals;
    /**
     * Lesson catalog keyed by id in catalog order; the skill filter list in showTraining and the
     * all-lessons fallback in monthLessons both inherit this order.
     */
    final Map<String, JSONObject> lessons = new LinkedHashMap<>();
    /**
     * Same ids as lessons, holding only id, skill and prerequisite ids, which is what
     * TrainingRules needs to judge progress.
     */
    final Map<String, TrainingRules.Lesson> lessonRules = new LinkedHashMap<>();
    LinearLayout root;
    LinearLayout body;
    /**
     * Re-runnable builder of the screen on display; open() pushes it before switching and language
     * changes re-run it.
     */
    Runnable renderer;
    /**
     * Selected bottom tab id; back() uses it to decide between returning home and finishing.
     */
    String tab = "today";
    /**
     * Builders of earlier screens, newest on top; tab taps and access changes clear it so each tab
     * starts a fresh history.
     */
    final Deque<Runnable> stack = new ArrayDeque<>();
    /**
     * A single worker thread, so network calls, photo imports and collage jobs run strictly in
     * submission order and never overlap.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Filter sentinels: these exact untranslated values mean no skill or venue filter in
     * showTraining.
     */
    String trainingSkill = "Все направления";
    String trainingVenue = "Любое место";
    boolean allTraining = false;
    /**
     * Month whose lesson plan showTraining lists; reset from the active dog's stage at startup, on
     * profile save and on dog switch.
     */
    int trainingMonth;
    Runnable removeBackHandler;
    /**
     * True while a screen reachable without access is shown; checkAccess then avoids replacing it
     * with the welcome page after a background check.
     */
    boolean publicMode = false;
    /**
     * Set by text watchers, date pickers and spinners when a form changes; page() clears it, and
     * open, tab taps and language switching refuse or ask first while it is set.
     */
    boolean unsaved = false;
    final DateTimeFormatter pretty = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.forLanguageTag("ru"));

    @Override
    public void onCreate(Bundle saved) {
        // Startup order matters: the language must be applied before any text is built, the store
        // and JSON assets must load before the first screen, and the lesson maps must be filled
        // before showHome asks TrainingRules for a suggestion.
        super.onCreate(saved);
        updateLanguageResources();
        // From API 35 the window draws edge to edge with transparent bars, and the inset listener
        // in page() pads the content instead.
        if (Build.VERSION.SDK_INT >= 35) {
            getWindow().setDecorFitsSystemWindows(false);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
        } else {
            getWindow().setStatusBarColor(FOREST);
            getWindow().setNavigationBarColor(Build.VERSION.SDK_INT >= 27 ? CREAM : FOREST);
        }
        if (Build.VERSION.SDK_INT >= 33) {
            // On API 33+ back gestures come through the dispatcher; the returned runnable
            // unregisters the callback in onDestroy.
            removeBackHandler = BackNavigation.install(getOnBackInvokedDispatcher(), this::handleBack);
        }
        try {
            store = new PuppyStore(this);
            content = PuppyStore.asset(this, "companion.json");
            roadmap = PuppyStore.arrayAsset(this, "roadmap.json");
            guides = PuppyStore.asset(this, "roadmap-guides.json");
            // Builds both lesson maps from the companion catalog; a missing lessons array throws
            // here and lands in the fallback page below.
            JSONArray catalog = content.optJSONArray("lessons");
            for (int i = 0; i < catalog.length(); i++) {
                JSONObject item = catalog.optJSONObject(i);
                String id = item.optString("id");
                lessons.put(id, item);
                lessonRules.put(id, new TrainingRules.Lesson(id, item.optString("skill"),
                        strings(item.optJSONArray("requires"))));
            }
            // The first screen is drawn before handleIntent, so a deep link that opens the vet
            // screen pushes the home or welcome screen onto the stack and back returns to it.
            trainingMonth = store.stage(store.active());
            if (store.hasAccess()) showHome(); else showWelcome();
            handleIntent(getIntent());
            ReminderReceiver.schedule(this);
            // Quiet background check: without refresh, network errors show no toast and an active
            // token does not re-render.
            checkAccess(false);
        } catch (Exception problem) {
            // Any startup failure, such as an unreadable asset, leaves store possibly null and
            // shows only this page with a way to contact support.
            button(page("ЩЕНОК ДОМА", "Не удалось открыть программу",
                    "Напишите в поддержку — поможем восстановить работу.",
                    null, false), "Связаться с поддержкой",
                    () -> openUrl("mailto:support@dogcompanion.example"), true);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent() consistent with the link just handled.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checks access whenever the user returns, for example from a browser payment; skipped
        // when startup failed.
        if (store != null) checkAccess(false);
    }

    @Override protected void onDestroy() {
        if (removeBackHandler != null) removeBackHandler.run();
        // Stops accepting new work; tasks already queued still finish, and their UI callbacks
        // check isFinishing/isDestroyed before touching views.
        io.shutdown();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * Shared by the back key, the back gesture, the back arrow and tab taps while unsaved; a
     * confirmed discard clears unsaved before back() so the next screen is not blocked.
     */
    void handleBack() {
        if (unsaved) {
            new AlertDialog.Builder(this).setTitle(tr("Изменения не сохранены"))
                    .setMessage(tr("Вернуться без сохранения?"))
                    .setNegativeButton(tr("Остаться"), null)
                    .setPositiveButton(tr("Вернуться"), (dialog, which) -> { unsaved = false; back(); }).show();
            return;
        }
        back();
    }

    void back() {
        // Popping runs the previous builder, which rebuilds that screen and sets renderer to it
        // again; the current screen is simply dropped.
        if (!stack.isEmpty()) stack.pop().run();
        else if (!tab.equals("today") && store != null && store.hasAccess()) showHome();
        else finish();
    }

    void open(Runnable screen) {
        if (unsaved) { toast("Сначала сохраните изменения"); return; }
        // The current screen is pushed before the new one runs, so page() in the new screen sees a
        // non-empty stack and adds the back arrow.
        if (renderer != null) stack.push(renderer);
        screen.run();
    }

    /**
     * Converts dp to pixels, rounded; for example 12 dp at density 2.75 gives 33 px.
     */
    int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    GradientDrawable background(int color, int radius) { GradientDrawable item=new GradientDrawable(); item.setColor(color); item.setCornerRadius(dp(radius)); return item; }
    LinearLayout column() { LinearLayout item=new LinearLayout(this); item.setOrientation(LinearLayout.VERTICAL); return item; }
    /**
     * Width -1 is MATCH_PARENT and height -2 is WRAP_CONTENT, with a 12 dp gap below each child.
     */
    LinearLayout.LayoutParams full() { LinearLayout.LayoutParams item=new LinearLayout.LayoutParams(-1,-2); item.bottomMargin=dp(12); return item; }
    void updateLanguageResources() {
        Configuration next = new Configuration(getResources().getConfiguration());
        // Pushes the stored app language into the resource configuration so locale-aware resources
        // follow it.
        next.setLocale(PuppyLanguage.locale(this));
        getResources().updateConfiguration(next, getResources().getDisplayMetrics());
    }
    void switchLanguage() {
        if (unsaved) { toast("Сначала сохраните изменения"); return; }
        // Toggles between only two languages, en and ru, then redraws the current screen in place
        // without touching the stack.
        PuppyLanguage.set(this, PuppyLanguage.get(this).equals("en") ? "ru" : "en");
        updateLanguageResources(); ReminderReceiver.schedule(this); if (renderer != null) renderer.run();
    }
    /**
     * Every user-facing literal goes through this; user-typed data is drawn with rawText so it is
     * never passed to the translator.
     */
    String tr(String value) { return PuppyLanguage.tr(this, value); }

    TextView text(LinearLayout parent, String value, int size, int color, boolean bold) {
        return rawText(parent, tr(value), size, color, bold);
    }

    TextView rawText(LinearLayout parent, String value, int size, int color, boolean bold) {
        TextView item = new TextView(this);
        item.setText(value); item.setTextSize(size); item.setTextColor(color); item.setLineSpacing(dp(3), 1);
        // Large bold text of 25 sp or more uses a serif face for titles, smaller bold text stays
        // sans-serif.
        if (bold) item.setTypeface(Typeface.create(size>=25 ? "serif" : "sans-serif", Typeface.BOLD));
        parent.addView(item, full()); return item;
    }

    LinearLayout card(LinearLayout parent) {
        LinearLayout item=column();
        item.setPadding(dp(18),dp(18),dp(18),dp(18));
        item.setBackground(background(PAPER,22));
        item.setElevation(dp(1));
        parent.addView(item,full()); return item;
    }

    Button button(LinearLayout parent, String label, Runnable action, boolean primary) {
        Button item=new Button(this);
        item.setText(tr(label)); item.setTextSize(14); item.setAllCaps(false);
        item.setTextColor(primary ? PAPER : FOREST); item.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
        item.setMinHeight(dp(48)); item.setPadding(dp(14),dp(10),dp(14),dp(10));
        item.setBackground(background(primary ? FOREST : SAGE,15));
        parent.addView(item,full()); item.setOnClickListener(view -> action.run()); return item;
    }

    EditText field(LinearLayout parent, String label, String value, int inputType) {
        TextView title=text(parent,label,13,MUTED,true);
        EditText item=new EditText(this);
        // A generated id lets the label be announced by accessibility services as the field's
        // label.
        item.setId(View.generateViewId()); title.setLabelFor(item.getId());
        item.setSingleLine(true); item.setTextSize(17); item.setTextColor(FOREST);
        item.setInputType(inputType); item.setText(value);
        item.setPadding(dp(12),dp(10),dp(12),dp(10)); item.setBackground(background(Color.WHITE,12));
        item.setMinHeight(dp(48));
        parent.addView(item,full()); return item;
    }

    /**
     * Any edit after this call marks the screen unsaved; callers attach it after setText so the
     * initial value does not count.
     */
    void track(EditText item) {
        item.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s,int a,int b,int c) {}
            @Override public void onTextChanged(CharSequence s,int a,int b,int c) { unsaved = true; }
            @Override public void afterTextChanged(Editable s) {}
        });
    }

    Button date(LinearLayout parent, String label, String iso, boolean pastOnly) {
        // The ISO date string, or an empty string for none, lives in the button's tag, and save
        // handlers read it back from there.
        Button item=button(parent,tr(label)+": "+dateText(iso),()->{},false); item.setTag(iso);
        item.setOnClickListener(view -> {
            // An empty or unparseable tag opens the picker at today.
            LocalDate selected = parseDate((String)item.getTag(), LocalDate.now());
            DatePickerDialog picker = new DatePickerDialog(this, (date,year,month,day) -> {
                // DatePickerDialog months are zero-based, so month 0 becomes January via +1 here
                // and -1 when opening.
                String value = LocalDate.of(year,month+1,day).toString();
                item.setTag(value); item.setText(tr(label)+": "+dateText(value)); unsaved = true;
            }, selected.getYear(), selected.getMonthValue()-1, selected.getDayOfMonth());
            // Limits picking to today or earlier, for example for a birthday.
            if (pastOnly) picker.getDatePicker().setMaxDate(System.currentTimeMillis());
            picker.show();
        });
        return item;
    }

    Spinner select(LinearLayout parent, String label, List<String> values, String current, Consumer<String> changed) {
        text(parent,label,13,MUTED,true); Spinner item=new Spinner(this);
        // Values stay untranslated for callbacks and indexOf; only the displayed labels are
        // translated.
        List<String> labels = new ArrayList<>(); for (String value : values) labels.add(tr(value));
        item.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels));
        // An unknown current value gives indexOf -1, so the first item is selected.
        item.setSelection(Math.max(0,values.indexOf(current))); parent.addView(item,full());
        // The spinner reports its initial selection once; only later picks count as changes.
        final boolean[] first={false};
        item.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!first[0]) { first[0]=true; return; }
                changed.accept(values.get(position));
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        }); return item;
    }

    CheckBox check(LinearLayout parent,String label,boolean checked,Consumer<Boolean> changed) {
        CheckBox item=new CheckBox(this); item.setText(tr(label)); item.setTextColor(FOREST); item.setTextSize(15); item.setMinHeight(dp(48));
        item.setChecked(checked); parent.addView(item,full());
        // Fires only on user or later programmatic toggles; the initial setChecked runs before the
        // listener is attached.
        item.setOnCheckedChangeListener((view,value)->changed.accept(value)); return item;
    }

    void hero(LinearLayout parent,String asset) {
        try (InputStream stream=getAssets().open(asset)) {
            // Decodes at half width and height, a quarter of the pixels, since the hero is only
            // 220 dp tall; a missing or unreadable asset just leaves the hero out.
            BitmapFactory.Options options=new BitmapFactory.Options(); options.inSampleSize=2;
            Bitmap image=BitmapFactory.decodeStream(stream,null,options); ImageView view=new ImageView(this);
            view.setImageBitmap(image); view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,dp(220)); params.bottomMargin=dp(18);
            parent.addView(view,params);
        } catch(Exception ignored){}
    }

    LinearLayout page(String kicker,String title,String subtitle,String asset,boolean tabs) {
        return page(kicker,title,subtitle,asset,tabs,false);
    }
    LinearLayout page(String kicker,String title,String subtitle,String asset,boolean tabs,boolean literalTitle) {
        // Every new screen starts with no pending edits; forms set unsaved again as soon as they
        // change.
        unsaved=false;
        root=column(); root.setBackgroundColor(CREAM);
        // Pads the root by the system bars; below API 30 it uses the older system-window inset
        // getters and consumes them so children do not pad again.
        root.setOnApplyWindowInsetsListener((view,insets)->{
            if (Build.VERSION.SDK_INT >= 30) return ModernInsets.apply(view, insets);
            view.setPadding(insets.getSystemWindowInsetLeft(),insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(),insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        }); setContentView(root);
        LinearLayout bar=new LinearLayout(this); bar.setPadding(dp(18),dp(10),dp(18),dp(4)); bar.setGravity(Gravity.CENTER_VERTICAL);
        TextView brand=new TextView(this); brand.setText(tr("🐾  Щенок дома")); brand.setTextSize(18); brand.setTextColor(FOREST); brand.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
        brand.setMinHeight(dp(44));
        bar.addView(brand,new LinearLayout.LayoutParams(0,-2,1));
        // Shows the code of the language a tap switches to, not the current one.
        Button language=new Button(this); language.setText(PuppyLanguage.get(this).equals("en") ? "RU" : "EN");
        language.setAllCaps(false); language.setTextSize(13); language.setPadding(0,0,0,0); language.setMinWidth(0);
        language.setMinHeight(dp(44)); language.setContentDescription("Русский / English"); language.setTextColor(FOREST); language.setBackgroundColor(Color.TRANSPARENT);
        bar.addView(language,new LinearLayout.LayoutParams(dp(54),dp(44)));
        language.setOnClickListener(view->switchLanguage());
        // The back arrow appears only when there is a stack entry to return to, and it goes
        // through handleBack so unsaved edits are confirmed.
        if (!stack.isEmpty()) { Button back=new Button(this); back.setText("←"); back.setContentDescription(tr("Назад")); back.setTextColor(FOREST); back.setBackgroundColor(Color.TRANSPARENT); bar.addView(back,new LinearLayout.LayoutParams(dp(48),dp(44))); back.setOnClickListener(view->handleBack()); }
        root.addView(bar);
        // Weight 1 with zero height lets the scroll area take all space between the top bar and
        // the tab bar added later.
        ScrollView scroll=new ScrollView(this); scroll.setFillViewport(true); root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));
        body=column(); body.setPadding(dp(18),dp(12),dp(18),dp(24)); scroll.addView(body);
        if (asset!=null) hero(body,asset);
        text(body,tr(kicker).toUpperCase(PuppyLanguage.locale(this)),11,CLAY,true);
        // literalTitle is used for user data such as the dog's name, which must not be translated.
        if (literalTitle) rawText(body,title,32,FOREST,true);
        else text(body,title,32,FOREST,true);
        if (subtitle!=null && !subtitle.isEmpty()) text(body,subtitle,16,MUTED,false);
        if (tabs) tabs(); return body;
    }

    void tabs() {
        LinearLayout bar=new LinearLayout(this); bar.setPadding(dp(4),dp(4),dp(4),dp(4)); bar.setBackgroundColor(PAPER);
        String[][] items={{"today","⌂","Сегодня"},{"roadmap","↗","Взросление"},
            {"training","◎","Тренировки"},{"album","▧","Альбом"},{"profile","○","Профиль"}};
        for(String[] item:items) {
            Button button=new Button(this); button.setAllCaps(false);
            button.setText(item[1]+"\n"+tr(item[2])); button.setTextSize(10); button.setPadding(0,0,0,0); button.setMinWidth(0);
            button.setTextColor(item[0].equals(tab)?FOREST:MUTED); button.setBackground(background(item[0].equals(tab)?SAGE:PAPER,12));
            // Tab height grows with the user's font scale but never drops below 64 dp; for example
            // a scale of 1.3 gives 83.2 dp before rounding.
            bar.addView(button,new LinearLayout.LayoutParams(0,dp(Math.max(64,64*getResources().getConfiguration().fontScale)),1));
            button.setOnClickListener(view->{
                // While a form is unsaved a tab tap only triggers the discard prompt; it does not
                // switch tabs even after confirming.
                if (unsaved) { handleBack(); return; }
                // Clearing the stack makes the chosen tab a root screen, so back from it follows
                // the rules in back().
                stack.clear(); switch(item[0]) { case "today":showHome();break; case "roadmap":showRoadmap();break; case "training":showTraining();break; case "album":showAlbum();break; default:showProfile(); }
            });
        }
        root.addView(bar);
    }

    /**
     * The active dog's JSON object; edits made through PuppyStore.put on it are persisted only by
     * a later store.save().
     */
    JSONObject dog() { return store.active(); }
    String dogName() { return dog().optString("name","Мой щенок"); }
    List<String> displayStrings(JSONArray array) { List<String> r=new ArrayList<>(); for(String item:strings(array)) r.add(tr(item)); return r; }
    /**
     * A null array yields an empty list, so callers need no null check.
     */
    List<String> strings(JSONArray array) { List<String> r=new ArrayList<>(); for(int i=0;array!=null&&i<array.length();i++) r.add(array.optString(i)); return r; }
    /**
     * Formats yyyy-MM-dd in the app language, for example 2024-03-05 becomes "5 March 2024" in
     * English; empty or malformed input shows the translated "not set" text.
     */
    String dateText(String iso) { try { return LocalDate.parse(iso).format(DateTimeFormatter.ofPattern("d MMMM yyyy",PuppyLanguage.locale(this))); } catch(Exception ignored){return tr("не указана");} }
    /**
     * Returns the caller's fallback for empty or malformed input; callers pick MAX, MIN or null to
     * steer their comparisons.
     */
    LocalDate parseDate(String iso,LocalDate fallback) { try { return LocalDate.parse(iso); } catch(Exception ignored){return fallback;} }
    void toast(String message) { Toast.makeText(this,tr(message),Toast.LENGTH_LONG).show(); }
    void openUrl(String value) {
        // The URL is passed through PuppyLanguage.link first, and the result is what gets opened.
        String url = PuppyLanguage.link(this, value);
        try { startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url))); } catch(Exception e) { toast("Не удалось открыть ссылку. Поддержка: support@dogcompanion.example"); }
    }

    void network(Callable<JSONObject> request, Consumer<JSONObject> done) { network(request, done, false); }
    /**
     * The request runs on io; the callback and error toast are posted back only if the activity is
     * still alive. A silent call drops errors without a toast. Service errors show a translated
     * server message, and other failures show a generic connectivity message.
     */
    void network(Callable<JSONObject> request, Consumer<JSONObject> done, boolean silent) {
        io.submit(() -> {
            try { JSONObject response = request.call(); runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) done.accept(response); }); }
            catch (Exception error) {
                if (!silent) runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) toast(error instanceof SiteApi.ServiceError ? PuppyLanguage.apiError(this, error.getMessage()) : "Не удалось связаться с сайтом. Проверьте интернет и попробуйте снова."); });
            }
        });
    }

    String appVersion() {
        // Falls back to a fixed label if the package info cannot be read.
        try { return getPackageManager().getPackageInfo(getPackageName(),0).versionName; }
        catch(Exception e) { return "Android"; }
    }
    void legalLinks(LinearLayout parent) {
        button(parent,"Политика конфиденциальности",()->openUrl("https://dogcompanion.example/privacy/"),false);
        button(parent,"Условия использования и оплаты",()->openUrl("https://dogcompanion.example/terms/"),false);
    }

    // Public entry
    void showWelcome() {
        // The welcome screen is the only entry without access, so it is also the target after an
        // inactive access check.
        publicMode=true; renderer=this::showWelcome; tab="today";
        LinearLayout page=page("Ваш помощник рядом","Щенок дома",
                "Уход, тренировки, важные даты и история взросления вашего щенка.",
                "welcome.jpg",false);
        LinearLayout price=card(page); text(price,"790 ₽ в месяц или 5 000 ₽ за 15 месяцев",21,FOREST,true);
        text(price,"Оплата открывается на сайте через Т‑Банк. Промокод питомника вводится перед оплатой. Пробного периода нет.",14,MUTED,false);
        button(price,"Выбрать тариф на сайте",()->openUrl("https://dogcompanion.example/pay/?source=android"),true);
        LinearLayout promo=card(page); EditText code=field(promo,"Промокод полного доступа","",InputType.TYPE_CLASS_TEXT);
        // Codes are upper-cased as typed and capped at 40 characters.
        code.setFilters(new InputFilter[]{ new InputFilter.AllCaps(), new InputFilter.LengthFilter(40) });
        button(promo,"Активировать доступ",()->{
            String value=code.getText().toString().trim(); if(value.isEmpty()){code.setError(tr("Введите промокод"));return;}
            // Sends the code together with any existing token, which may be empty; the returned
            // token and expiry are stored, and access is granted only if the store then reports
            // access.
            network(()->SiteApi.post("/payments/tbank/redeem",SiteApi.body("code",value,"token",store.token())),json->{
                store.access(json.optString("accessToken"),json.optString("expiresAt"));
                if(store.hasAccess()) { stack.clear(); showHome(); } else toast("Доступ ещё не подтверждён");
            });
        },false);
        button(page,"Я уже оплатил — проверить доступ",()->checkAccess(true),false);
        // Subscription management needs a token, so its button appears only once one is stored.
        if(!store.token().isEmpty()) button(page,"Управлять подпиской на сайте",this::manageSubscription,false);
        button(page,"Войти по личной ссылке",this::enterAccessLink,false);
        button(page,"Экстренная помощь — бесплатно",()->open(this::showEmergency),false);
        button(page,"Связаться с поддержкой",()->open(this::showSupport),false);
        legalLinks(page);
        text(page,tr("Версия ")+appVersion()+tr(" • Данные щенка хранятся на телефоне."),11,MUTED,false);
    }

    void enterAccessLink() {
        // A personal link is accepted only as https on the site's own host, and its access
        // parameter must be present and at most 2048 characters before it is checked with the
        // site.
        EditText input=new EditText(this); input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI);
        new AlertDialog.Builder(this).setTitle(tr("Личная ссылка входа")).setMessage(tr("Вставьте вашу ссылку из веб-версии. Никому её не передавайте."))
                .setView(input).setNegativeButton(tr("Отмена"),null).setPositiveButton(tr("Войти"),(dialog,which)->{
                    Uri u=Uri.parse(input.getText().toString().trim());
                    if(!"https".equals(u.getScheme())||!"dogcompanion.example".equals(u.getHost())){toast("Нужна личная ссылка dogcompanion.example");return;}
                    String token=u.getQueryParameter("access"); if(token==null||token.length()>2048){toast("В ссылке нет данных для входа");return;}
                    verifyToken(token);
                }).show();
    }

    void verifyToken(String token) {
        network(()->SiteApi.post("/payments/tbank/access",SiteApi.body("token",token)),json->{
            // A confirmed token clears any pending payment order so later checks use the token
            // path instead of polling the order.
            if(json.optBoolean("active")) { store.pendingOrder(""); store.access(token,json.optString("expiresAt")); stack.clear(); showHome(); }
            else toast("Ссылка не подтверждена или срок доступа завершён");
        });
    }

    /**
     * Decides which check runs. A pending order always wins; with no token nothing is sent, and a
     * user-started refresh only gets instructions. Otherwise the token is checked, and errors are
     * toasted only when refresh is true.
     */
    void checkAccess(boolean refresh) {
        if(store==null)return;
        if(!store.pendingOrder().isEmpty()){checkOrder(store.pendingOrder(),!refresh);return;}
        if(store.token().isEmpty()){ if(refresh)toast("Завершите оплату в браузере и нажмите «Открыть приложение» либо используйте личную ссылку входа."); return;}
        String token=store.token();
        network(()->SiteApi.post("/payments/tbank/access",SiteApi.body("token",token)),json->{
            // A reply for a token that has since been replaced, such as by a personal link checked
            // meanwhile, is stale and changes nothing.
            if(!token.equals(store.token()))return;
            // A user-started refresh that succeeds jumps home with a fresh stack; background
            // checks leave the current screen alone.
            if(json.optBoolean("active")) { store.access(store.token(),json.optString("expiresAt")); if(refresh){ stack.clear(); showHome(); } }
            else { store.access(store.token(),json.optString("expiresAt")); if(!publicMode || refresh) showWelcome(); }
        },!refresh);
    }
    void checkOrder(String order, boolean silent) {
        // Only order ids of the form np_<digits>_<32 lowercase hex> are sent; anything else is
        // silently ignored. A silent check drops network errors and the still-confirming toast.
        if(!order.matches("np_[0-9]+_[a-f0-9]{32}"))return;
        network(()->SiteApi.post("/payments/tbank/status",SiteApi.body("order",order)),json->handleOrderResult(json,silent),silent);
    }
    void handleOrderResult(JSONObject json, boolean silent) {
        // A confirmed order with a token hands over to verifyToken, which stores access and clears
        // the pending order.
        if(json.optBoolean("confirmed")&&!json.optString("accessToken").isEmpty()){verifyToken(json.optString("accessToken"));return;}
        List<String> terminal=Arrays.asList("REJECTED","CANCELED","DEADLINE_EXPIRED","REFUNDED","REVERSED","UNKNOWN","AUTH_FAIL");
        // A terminal status ends polling by clearing the pending order; any other status keeps it
        // so the next resume or manual check asks again; only a check that is not silent says so.
        if(terminal.contains(json.optString("status"))){
            store.pendingOrder("");
            toast("Этот платёж не подтверждён или возвращён. Проверьте доступ по личной ссылке; при списании обратитесь в поддержку."); return;
        }
        if(!silent)toast("Банк ещё подтверждает платёж. Повторите проверку через несколько секунд; повторная оплата не нужна.");
    }

    void handleIntent(Intent intent) {
        if(intent==null)return;
        Uri uri=intent.getData(); if(uri!=null) {
            // Links from other hosts or schemes are ignored entirely.
            if(!(("zenlara".equals(uri.getScheme())&&"payment".equals(uri.getHost())) || ("https".equals(uri.getScheme())&&"dogcompanion.example".equals(uri.getHost())))) return;
            String order=uri.getQueryParameter("order"), token=uri.getQueryParameter("access");
            // A valid order wins over an access token in the same link; it is saved first so the
            // check survives if this request fails.
            if(order!=null&&order.matches("np_[0-9]+_[a-f0-9]{32}")) { store.pendingOrder(order); checkOrder(order,false); }
            else if(token!=null&&token.length()<=2048) verifyToken(token);
        }
        // A vet extra from outside switches to the named dog and opens its vet screen, but only
        // with access.
        if("vet".equals(intent.getStringExtra("view"))&&store.hasAccess()) { store.switchDog(intent.getStringExtra("dog")); open(this::showVet); }
    }

    void showEmergency() {
        // Free screen shown even without access; a missing guide gives an empty object, so only
        // the fixed texts render.
        publicMode=true; renderer=this::showEmergency; JSONObject guide=guide("emergency");
        LinearLayout page=page("Всегда бесплатно","Экстренная помощь","Сначала звонок в клинику. При ухудшении состояния не ждите ответа приложения.",null,false);
        for(String step:strings(guide.optJSONArray("steps"))) text(card(page),step,17,FOREST,false);
        text(page,"Общая справочная информация. Приложение не ставит диагноз и не назначает лечение.",13,MUTED,false);
        button(page,"Поддержка проекта",()->open(this::showSupport),false);
    }
    /**
     * Linear search of the guides array by id; an unknown id returns an empty object, so optString
     * calls on it yield empty strings.
     */
    JSONObject guide(String id){JSONArray array=content.optJSONArray("guides");for(int i=0;i<array.length();i++)if(id.equals(array.optJSONObject(i).optString("id")))return array.optJSONObject(i);return new JSONObject();}

    void showSupport(){
        publicMode=true; renderer=this::showSupport;
        LinearLayout page=page("Мы на связи","Поддержка",
            "Вопросы по доступу, оплате и работе приложения.",null,false);
        button(page,"Написать на support@dogcompanion.example",()->openUrl("mailto:support@dogcompanion.example?subject=ZenlaRa%20Android%20"+appVersion()),true);
        button(page,"Открыть сайт",()->openUrl("https://dogcompanion.example"),false);
        legalLinks(page);
        // Describes which data stays on the device and which goes to the site and the payment
        // provider.
        text(page,"Карточки, фото и журнал хранятся на вашем устройстве. На сайт передаются данные доступа; оплату и электронный чек обрабатывает Т‑Банк. Камера, галерея и уведомления используются только по вашей команде.",15,MUTED,false);
    }

    void showHome(){
        // Guards every entry point, including tab taps and back(), so expired access always lands
        // on the welcome page.
        if(!store.hasAccess()){showWelcome();return;}
        publicMode=false; tab="today"; renderer=this::showHome;
        LinearLayout page=page("От переезда до взросления",dogName(),
            tr("Возраст: ")+store.age(dog())+tr(" мес. • ")+dog().optString("breed","Любая порода"),"together.jpg",true,true);
        LinearLayout current=card(page); JSONObject stage=stage(store.stage(dog()));
        text(current,tr(stage.optString("phase")),24,FOREST,true); text(current,tr(stage.optString("note")),16,MUTED,false);
        button(current,"Задачи текущего возраста",()->open(()->showMonth(store.stage(dog()))),true);
        button(page,"Первые 72 часа вместе",()->open(()->showStarter(0)),false);
        button(page,"Поездки с собакой",()->open(this::showTravel),false);
        JSONObject passport=dog().optJSONObject("passport"), next=null;
        JSONArray events=passport==null?null:passport.optJSONArray("events");
        // Picks the earliest unfinished event; ISO yyyy-MM-dd strings compare chronologically as
        // plain strings, so 2024-03-05 sorts before 2024-11-01.
        for(int i=0;events!=null&&i<events.length();i++){JSONObject event=events.optJSONObject(i);if(!event.optBoolean("completed")&&(next==null||event.optString("date").compareTo(next.optString("date"))<0))next=event;}
        if(next!=null){LinearLayout vet=card(page);text(vet,"Ближайшая важная дата",12,CLAY,true);rawText(vet,next.optString("name"),21,FOREST,true);text(vet,dateText(next.optString("date")),15,MUTED,false);button(vet,"Открыть веткалендарь",()->open(this::showVet),false);} else button(page,"Добавить даты из ветпаспорта",()->open(this::showVet),false);
        // The suggestion is drawn from the lessons planned for the dog's current month, or from
        // all lessons when that month has no plan.
        TrainingRules rules=progress(); String suggestion=rules.recommendation(monthLessons(store.stage(dog())));
        if(suggestion!=null){LinearLayout daily=card(page);text(daily,"Следующий посильный шаг",12,CLAY,true);text(daily,lessons.get(suggestion).optString("title"),22,FOREST,true);text(daily,statusText(rules.status(suggestion)),15,MUTED,false);button(daily,"Открыть тренировку",()->open(()->showLesson(suggestion)),true);}
        // Counts checked tasks across every roadmap month, not only the current one.
        int done=0,total=0; for(int i=0;i<roadmap.length();i++){JSONArray tasks=roadmap.optJSONObject(i).optJSONArray("tasks");for(int j=0;j<tasks.length();j++){total++;if(store.checked(dog(),tasks.optJSONObject(j).optString("id")))done++;}}
        LinearLayout status=card(page); text(status,done+tr(" из ")+total+tr(" задач отмечено"),21,FOREST,true);
        // Only the first ten characters of the expiry, the date part of an ISO timestamp, are
        // shown; a shorter value is shown as not set.
        text(status,tr("Доступ открыт до ")+dateText(store.expires().length()>=10?store.expires().substring(0,10):""),14,MUTED,false);
        button(page,"Экстренная помощь",()->open(this::showEmergency),false);
    }

    /**
     * An unknown month falls back to the first roadmap stage rather than failing.
     */
    JSONObject stage(int month){for(int i=0;i<roadmap.length();i++)if(roadmap.optJSONObject(i).optInt("month")==month)return roadmap.optJSONObject(i);return roadmap.optJSONObject(0);}
    int complete(JSONObject stage){JSONArray tasks=stage.optJSONArray("tasks");int count=0;for(int i=0;i<tasks.length();i++)if(store.checked(dog(),tasks.optJSONObject(i).optString("id")))count++;return count;}

    void showRoadmap(){
        publicMode=false; tab="roadmap"; renderer=this::showRoadmap;
        LinearLayout page=page("Трек взросления","От дома до 18 месяцев",
            "Месяцы можно открывать заранее и повторять позже. Галочка означает, что задачи отмечены вами.",
            "explore.jpg",true);
        // Each card's label shows done when all tasks are checked, otherwise "now" for the dog's
        // current month, otherwise a count such as 3/7.
        for(int i=0;i<roadmap.length();i++){JSONObject stage=roadmap.optJSONObject(i);int month=stage.optInt("month"), done=complete(stage), total=stage.optJSONArray("tasks").length();LinearLayout card=card(page);text(card,PuppyLanguage.month(this,month)+" • "+tr(done==total?"Выполнено":month==store.stage(dog())?"Сейчас":done+"/"+total),12,CLAY,true);text(card,tr(stage.optString("phase")),22,FOREST,true);text(card,tr(stage.optString("focus")),15,MUTED,false);button(card,"Открыть рекомендации",()->open(()->showMonth(month)),false);} }

    void showMonth(int month){
        renderer=()->showMonth(month); JSONObject stage=stage(month);
        LinearLayout page=page(PuppyLanguage.month(this,month),tr(stage.optString("phase")),tr(stage.optString("note")),null,true);
        JSONArray tasks=stage.optJSONArray("tasks");
        // Task cards capture month and task so the guide opens on a pushed screen with its own
        // back entry.
        for(int i=0;i<tasks.length();i++){JSONObject task=tasks.optJSONObject(i);LinearLayout card=card(page);text(card,task.optString("category"),12,CLAY,true);text(card,(store.checked(dog(),task.optString("id"))?"✓ ":"")+tr(task.optString("title")),21,FOREST,true);text(card,tr(task.optString("detail")),15,MUTED,false);button(card,"Как это сделать",()->open(()->showTask(month,task)),false);}
    }

    void showTask(int month,JSONObject task){
        renderer=()->showTask(month,task);
        LinearLayout page=page(PuppyLanguage.month(this,month)+" • "+tr(task.optString("category")),
                tr(task.optString("title")),tr(task.optString("detail")),null,true);
        // Step-by-step help exists only for tasks whose id is a key in the guides asset; others
        // show just the toggle.
        JSONObject guide=guides.optJSONObject(task.optString("id")); if(guide!=null){
            int number=1; for(String step:strings(guide.optJSONArray("steps"))) text(card(page),number++ +". "+tr(step),17,FOREST,false);
            LinearLayout check=card(page); text(check,"Как понять, что получилось",18,FOREST,true);
            text(check,tr(guide.optString("check")),16,MUTED,false);
        }
        // Toggling re-renders the same task without open(), so the back stack does not grow.
        button(page,store.checked(dog(),task.optString("id"))?"Снять отметку":"Отметить выполненным",()->{store.toggle(dog(),task.optString("id"));showTask(month,task);},true);
        text(page,"Медицинские решения и сроки профилактики определяет ветеринарный врач.",12,MUTED,false);
    }

    void showStarter(int index){
        renderer=()->showStarter(index); JSONArray days=content.optJSONArray("days"); JSONObject day=days.optJSONObject(index);
        LinearLayout page=page("Первые дни вместе",tr(day.optString("headline")),tr(day.optString("note")),"welcome.jpg",true);
        List<String> labels=new ArrayList<>(); for(int i=0;i<days.length();i++) labels.add(days.optJSONObject(i).optString("label"));
        // Picking a stage re-renders with its index; labels are compared untranslated, so indexOf
        // finds the chosen item.
        select(page,"Этап адаптации",labels,day.optString("label"),choice->showStarter(labels.indexOf(choice)));
        // Each checkbox toggles the stored mark for its task id.
        JSONArray tasks=day.optJSONArray("tasks"); for(int i=0;i<tasks.length();i++){JSONObject task=tasks.optJSONObject(i);LinearLayout card=card(page);text(card,tr(task.optString("title")),21,FOREST,true);text(card,tr(task.optString("detail")),16,MUTED,false);check(card,"Сделано",store.checked(dog(),task.optString("id")),value->store.toggle(dog(),task.optString("id")));}
        for(String id:Arrays.asList("before","night","touch")) button(page,guide(id).optString("title"),()->open(()->showGuide(id)),false);
        button(page,"Экстренная помощь",()->open(this::showEmergency),false);
    }

    void showGuide(String id){renderer=()->showGuide(id);JSONObject guide=guide(id);LinearLayout page=page("Памятка",tr(guide.optString("title")),tr(guide.optString("subtitle")),null,true);int n=1;for(String item:strings(guide.optJSONArray("steps")))text(card(page),n++ +". "+tr(item),17,FOREST,false);}

    /**
     * Built fresh from the dog's recorded sessions each time, so it always reflects the latest
     * records.
     */
    TrainingRules progress() { return new TrainingRules(store.sessions(dog()), lessonRules); }
    /**
     * Lessons planned for the given month; an unknown month returns every lesson id in catalog
     * order.
     */
    List<String> monthLessons(int month){JSONArray months=content.optJSONArray("trainingMonths");for(int i=0;i<months.length();i++)if(months.optJSONObject(i).optInt("month")==month)return strings(months.optJSONObject(i).optJSONArray("lessons"));return new ArrayList<>(lessons.keySet());}
    String statusText(TrainingRules.Status status) { return tr(rawStatusText(status)); }
    String rawStatusText(TrainingRules.Status status) { switch(status){case SIMPLIFY: return "Попробовать проще";case HELPED: return "Повторить с подсказкой";case CONFIRM: return "Повторить в другой день";case READY: return "Получается уверенно";default: return "Ещё не пробовали";} }
    String levelTitle(int level) { return tr(rawLevelTitle(level)); }
    /**
     * Levels 4, 3 and 2 have their own titles; anything else, including 0 or 1, is the starting
     * title.
     */
    String rawLevelTitle(int level) { return level==4?"Уверенная команда":level==3?"Сложенная команда":level==2?"Нашли общий язык":"Знакомимся"; }

    void showTraining(){
        publicMode=false; tab="training"; renderer=this::showTraining; TrainingRules progress=progress();
        LinearLayout page=page("В своём темпе","Тренировки","Смотри на шаг, пробуй и отмечай результат. В темпе твоего щенка.",null,true);
        // The returned guide is discarded here; only the illustration below is drawn on this
        // screen.
        VisualTraining.guide(this,"name");
        page.addView(VisualTraining.illustration(this,"hand-a",150,true));
        LinearLayout level=card(page); text(level,tr("Уровень ")+progress.level()+" • "+levelTitle(progress.level()),22,FOREST,true);
        text(level,tr("Освоено навыков: ")+progress.learned().size()+tr(". Уровень зависит от освоения, а не от количества попыток."),14,MUTED,false);
        button(level,"Достижения",()->open(this::showRewards),false);
        button(level,"Журнал результатов",()->open(this::showJournal),false);
        button(page,allTraining?"Режим: все навыки — выбрать план по возрасту":"Режим: по возрасту — показать все навыки",()->{allTraining=!allTraining;showTraining();},false);
        // Month labels look like "5 мес.", so the text before the first space parses back to the
        // month; a translation of the suffix must keep its leading space.
        if(!allTraining){List<String> months=new ArrayList<>();for(int i=2;i<=18;i++)months.add(i+tr(" мес."));select(page,"План по возрасту",months,trainingMonth+tr(" мес."),choice->{trainingMonth=Integer.parseInt(choice.split(" ")[0]);showTraining();});}
        List<String> skills=new ArrayList<>();skills.add("Все направления");for(JSONObject lesson:lessons.values())if(!skills.contains(lesson.optString("skill")))skills.add(lesson.optString("skill"));
        select(page,"Направление",skills,trainingSkill,choice->{trainingSkill=choice;showTraining();});
        select(page,"Место занятий",Arrays.asList("Любое место","Дома","В зале","На улице","На площадке"),trainingVenue,choice->{trainingVenue=choice;showTraining();});
        // Filtering keeps a lesson only if it exists in the catalog, matches the skill unless the
        // skill sentinel is chosen, and lists the venue unless the any-place sentinel is chosen.
        List<String> source=allTraining?new ArrayList<>(lessons.keySet()):monthLessons(trainingMonth),compatible=new ArrayList<>();
        for(String id:source){JSONObject lesson=lessons.get(id);if(lesson==null)continue;if(!(trainingSkill.equals("Все направления")||trainingSkill.equals(lesson.optString("skill"))))continue;if(!(trainingVenue.equals("Любое место")||strings(lesson.optJSONArray("venues")).contains(trainingVenue)))continue;compatible.add(id);}
        // The suggestion respects the same filters as the list below it.
        String suggestion=progress.recommendation(compatible);
        if(suggestion!=null){LinearLayout next=card(page);text(next,"С чего продолжить",12,CLAY,true);text(next,lessons.get(suggestion).optString("title"),21,FOREST,true);text(next,statusText(progress.status(suggestion)),14,MUTED,false);button(next,"Начать посильный шаг",()->open(()->showLesson(suggestion)),true);}
        if(compatible.isEmpty())text(page,"Для выбранных условий занятий нет. Попробуйте другое место или направление.",16,MUTED,false);
        for(String id:compatible){JSONObject lesson=lessons.get(id);LinearLayout card=card(page);VisualTraining.thumbnail(this,card,id);text(card,lesson.optString("skill"),12,CLAY,true);text(card,tr(lesson.optString("title")),22,FOREST,true);text(card,statusText(progress.status(id))+" • "+String.join(", ",displayStrings(lesson.optJSONArray("venues"))),14,MUTED,false);button(card,"Открыть занятие",()->open(()->showLesson(id)),false);} }

    void showLesson(String id){
        // A lesson with a visual guide gets the illustrated layout; otherwise the text steps,
        // success and easier sections below are drawn.
        JSONObject lesson=lessons.get(id); if(lesson==null)return; renderer=()->showLesson(id); TrainingRules progress=progress(); JSONObject visual=VisualTraining.guide(this,id);
        LinearLayout page=page(lesson.optString("skill"),tr(lesson.optString("title")),visual==null?tr(lesson.optString("goal")):null,null,true);
        // Prerequisites not yet learned; each becomes a link and the record button is disabled
        // until the list is empty.
        List<String> missing=progress.missingBasics(id);
        if(visual!=null)VisualTraining.render(this,page,lesson,visual,statusText(progress.status(id)));
        if(!missing.isEmpty()){LinearLayout prep=card(page);text(prep,"Сначала нужна основа",21,FOREST,true);for(String required:missing)button(prep,tr(lessons.get(required).optString("title"))+" →",()->open(()->showLesson(required)),false);text(prep,"Вернитесь к знакомому шагу: это учитывает темп вашей собаки.",14,MUTED,false);}
        if(visual==null){text(card(page),statusText(progress.status(id)),18,FOREST,true); text(page,tr("Где заниматься: ")+String.join(", ",displayStrings(lesson.optJSONArray("venues"))),14,MUTED,false);
            int n=1; for(String step:strings(lesson.optJSONArray("steps"))) text(card(page),n++ +". "+tr(step),17,FOREST,false);
            LinearLayout success=card(page); text(success,"Как понять результат",20,FOREST,true); text(success,tr(lesson.optString("success")),16,MUTED,false);
            LinearLayout easier=card(page); text(easier,"Если пока трудно",20,FOREST,true); text(easier,tr(lesson.optString("easier")),16,MUTED,false); }
        // Kept visible but dimmed to 45% when prerequisites are missing, so the user sees the
        // action that is blocked.
        Button record=button(page,"Записать результат занятия",()->open(()->recordLesson(id)),true); record.setEnabled(missing.isEmpty()); record.setAlpha(missing.isEmpty()?1f:.45f);
        if(visual!=null)VisualTraining.details(this,page,lesson);
        else text(page,"Для уверенного навыка нужны самостоятельные выполнения в разные дни. Несколько записей за сегодня считаются одним днём.",13,MUTED,false);
    }

    void recordLesson(String id){
        renderer=()->recordLesson(id); LinearLayout page=page("Результат занятия",tr(lessons.get(id).optString("title")),"Оцените именно это занятие. Возвращаться к повторению — нормально.",null,true);
        // The spinner callback is a no-op because the outcome is read by position only when
        // saving.
        List<String> outcomes=Arrays.asList("Пока трудно","Получилось с подсказкой","Получилось самостоятельно"); Spinner choice=select(page,"Как получилось",outcomes,outcomes.get(0),value->{});
        EditText note=field(page,"Заметка (необязательно)","",InputType.TYPE_CLASS_TEXT); note.setSingleLine(false); note.setMaxLines(4); note.setFilters(new InputFilter[]{new InputFilter.LengthFilter(400)});
        // Positions map to stored outcomes 0 as simplify, 1 as helped and 2 as independent. After
        // saving, the entry pushed when opening this form is dropped and the lesson is drawn
        // directly, so back from it skips the form.
        button(page,"Сохранить результат",()->{String outcome=choice.getSelectedItemPosition()==0?"simplify":choice.getSelectedItemPosition()==1?"helped":"independent";store.record(dog(),id,outcome,note.getText().toString().trim());unsaved=false;toast("Результат сохранён");if(!stack.isEmpty())stack.pop();showLesson(id);},true);
    }

    void showRewards(){
        renderer=this::showRewards; TrainingRules progress=progress();
        LinearLayout page=page("Вместе учимся","Наши достижения","Достижения сохраняются, даже если к навыку понадобилось вернуться.",null,true);
        LinearLayout level=card(page); text(level,tr("Уровень ")+progress.level()+" • "+levelTitle(progress.level()),24,FOREST,true);
        String[][] rewards={{"foundation","Первая ступень","Первый навык получился в разные дни."},{"recall-new","Ко мне!","Подзыв в новом тихом месте."},{"mat-new","Островок спокойствия","Отдых на коврике в другом месте."},{"walk-chain","Гуляем вместе","Поворот и свободный поводок."},{"branches","Умеем разное","Есть освоенный навык в каждом из четырёх направлений."}};
        // Foundation needs any learned skill, branches needs learned skills in all four
        // directions, and the rest need their specific lesson id learned.
        for(String[] r:rewards){boolean earned=r[0].equals("foundation")?!progress.learned().isEmpty():r[0].equals("branches")?progress.branches()==4:progress.learned().contains(r[0]);LinearLayout card=card(page);text(card,(earned?"★ ":"☆ ")+tr(r[1]),22,earned?FOREST:MUTED,true);text(card,r[2],15,MUTED,false);} }

    void showJournal(){
        renderer=this::showJournal; LinearLayout page=page("Результаты и повторения","Журнал занятий","История принадлежит выбранной собаке.",null,true);
        // Lists sessions newest first by walking from the end; a missing array starts the loop at
        // -1 so nothing is drawn.
        JSONArray sessions=dog().optJSONArray("sessions"); if(sessions==null||sessions.length()==0)text(page,"Здесь появятся записи после первого занятия.",16,MUTED,false);
        // Sessions whose lesson id is no longer in the catalog still appear, with a generic title.
        for(int i=sessions==null?-1:sessions.length()-1;i>=0;i--){JSONObject item=sessions.optJSONObject(i);JSONObject lesson=lessons.get(item.optString("lesson"));LinearLayout card=card(page);text(card,lesson==null?"Занятие":tr(lesson.optString("title")),21,FOREST,true);String outcome=item.optString("outcome");text(card,dateText(item.optString("day"))+" • "+tr(outcome.equals("independent")?"Самостоятельно":outcome.equals("helped")?"С подсказкой":"Пока трудно"),14,CLAY,false);if(!item.optString("note").isEmpty())rawText(card,item.optString("note"),15,MUTED,false);} }

    void showProfile(){
        publicMode=false; tab="profile"; renderer=this::showProfile;
        LinearLayout page=page("Карточка щенка","Профиль",dogName()+tr(" • данные хранятся на этом телефоне."),null,true);
        button(page,"Мои собаки — выбрать или добавить",()->open(this::showDogs),false);
        LinearLayout form=card(page);
        EditText name=field(form,"Имя",dog().optString("name"),InputType.TYPE_CLASS_TEXT); EditText breed=field(form,"Порода или метис",dog().optString("breed"),InputType.TYPE_CLASS_TEXT);
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)}); breed.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)}); track(name); track(breed);
        // An empty tag means the birthday is unknown, so the month spinner below sets the age
        // instead.
        Button birthday=date(form,"Дата рождения",dog().optString("birthday"),true); button(form,"Дата рождения неизвестна",()->{birthday.setTag("");birthday.setText(tr("Дата рождения: не указана"));unsaved=true;},false);
        List<String> months=new ArrayList<>(); for(int i=2;i<=18;i++) months.add(i+tr(" мес."));
        // Age labels start at 2 months, so position 0 is 2 and position 3 is 5.
        Spinner age=select(form,"Возраст, если дата неизвестна",months,dog().optInt("months",3)+tr(" мес."),value->unsaved=true);
        Button arrival=date(form,"Дата переезда домой",dog().optString("arrival"),false);
        button(form,"Сохранить карточку",()->{
            // An empty birthday is allowed; a future or unparseable date is rejected, since the
            // MAX fallback counts as future.
            String born=(String)birthday.getTag(); if(!born.isEmpty()&&parseDate(born,LocalDate.MAX).isAfter(LocalDate.now())){toast("Дата рождения не может быть в будущем");return;}
            // A blank name is stored as the default name rather than left empty.
            PuppyStore.put(dog(),"name",name.getText().toString().trim().isEmpty()?"Мой щенок":name.getText().toString().trim());
            PuppyStore.put(dog(),"breed",breed.getText().toString().trim());PuppyStore.put(dog(),"birthday",born);
            PuppyStore.put(dog(),"arrival",arrival.getTag());
            PuppyStore.put(dog(),"months",age.getSelectedItemPosition()+2);
            // The training plan follows the newly saved age, and the profile re-renders so the
            // subtitle shows the new name.
            store.save();trainingMonth=store.stage(dog());unsaved=false;toast("Карточка сохранена");showProfile();
        },true);
        button(page,"Ветеринарный паспорт и календарь",()->{
            // Checked before open(), which would also refuse, so the message can mention the
            // profile card.
            if(unsaved) { toast("Сначала сохраните изменения карточки"); return; }
            open(this::showVet);
        },false); button(page,"Поездки с собакой",()->open(this::showTravel),false);
        LinearLayout access=card(page); text(access,"Ваш доступ",20,FOREST,true);
        String expires=tr("Действует до ")+dateText(store.expires().length()>=10?store.expires().substring(0,10):"");text(access,expires,15,MUTED,false);
        button(access,"Управлять подпиской на сайте",this::manageSubscription,false);
        button(access,"Скопировать личную ссылку входа",this::copyAccessLink,false);
        button(page,"Поддержка и сведения о данных",()->open(this::showSupport),false);
        text(page,tr("Версия ")+appVersion()+tr(" • Профили и фото на разных устройствах пока не синхронизируются."),12,MUTED,false);
    }

    /**
     * Switching or adding a dog clears the stack, because earlier screens were built for the
     * previous dog. A blank new name is refused with a field error. After adding, trainingMonth is
     * taken from whatever dog the store reports as active.
     */
    void showDogs(){renderer=this::showDogs;LinearLayout page=page("У каждого своя история","Мои собаки","У каждой собаки отдельно хранятся занятия, фото, ветпаспорт и отметки.",null,true);for(int i=0;i<store.dogs().length();i++){JSONObject dog=store.dogs().optJSONObject(i);String id=dog.optString("id");button(page,(id.equals(dog().optString("id"))?"✓ ":"")+dog.optString("name")+" • "+store.age(dog)+tr(" мес."),()->{store.switchDog(id);trainingMonth=store.stage(dog());stack.clear();showProfile();},false);}LinearLayout add=card(page);EditText name=field(add,"Имя новой собаки","",InputType.TYPE_CLASS_TEXT);name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});button(add,"Добавить собаку",()->{String value=name.getText().toString().trim();if(value.isEmpty()){name.setError(tr("Введите имя"));return;}store.addDog(value);trainingMonth=store.stage(dog());stack.clear();showProfile();},true);}

    /**
     * The returned URL is opened only if it starts with the site's expected management prefix; any
     * other value is reported as no auto-renewal found.
     */
    void manageSubscription(){if(store.token().isEmpty()){toast("Войдите по личной ссылке, чтобы открыть вашу подписку");return;}network(()->SiteApi.post("/payments/tbank/session",SiteApi.body("token",store.token())),json->{String url=json.optString("managementUrl");if(url.startsWith("https://dogcompanion.example/pay?manage="))openUrl(url);else toast("Для вашего доступа автопродление не найдено.");});}
    /**
     * The token is URL-encoded into the link, and on API 33+ the clip is flagged sensitive so
     * system clipboard previews hide it.
     */
    void copyAccessLink(){if(store.token().isEmpty())return;ClipData clip=ClipData.newPlainText("Личная ссылка Щенок дома",PuppyLanguage.link(this,"https://dogcompanion.example/mini/?access="+Uri.encode(store.token())));if(Build.VERSION.SDK_INT>=33){PersistableBundle extras=new PersistableBundle();extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE,true);clip.getDescription().setExtras(extras);}((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(clip);toast("Личная ссылка скопирована. Не передавайте её другим людям.");}

    /**
     * Creates the passport and its events array on first use, so callers can read events without
     * null checks; the new objects are saved only when a caller saves.
     */
    JSONObject passport(){JSONObject item=dog().optJSONObject("passport");if(item==null){item=new JSONObject();PuppyStore.put(dog(),"passport",item);}if(item.optJSONArray("events")==null)PuppyStore.put(item,"events",new JSONArray());return item;}
    /**
     * Any unknown category, including an empty one, is shown as a vaccination.
     */
    String categoryTitle(String category){switch(category){case "other":return "Другое";case "worms":return "Обработка от глистов";case "ticks":return "Обработка от блох и клещей";case "visit":return "Приём ветеринара";default:return "Прививка";}}
    void showVet(){
        publicMode=false; renderer=this::showVet; JSONObject passport=passport();
        LinearLayout page=page("Здоровье и важные даты","Ветеринарный паспорт","Перенесите записи заводчика и назначения ветеринара. Приложение не назначает препараты и интервалы.",null,true);
        LinearLayout data=card(page);EditText number=field(data,"Номер паспорта",passport.optString("number"),InputType.TYPE_CLASS_TEXT);EditText chip=field(data,"Номер микрочипа",passport.optString("chip"),InputType.TYPE_CLASS_TEXT);EditText clinic=field(data,"Клиника",passport.optString("clinic"),InputType.TYPE_CLASS_TEXT);
        // Saves only the three text fields; events and the reminder toggle are saved separately.
        track(number);track(chip);track(clinic); button(data,"Сохранить данные паспорта",()->{PuppyStore.put(passport,"number",number.getText().toString().trim());PuppyStore.put(passport,"chip",chip.getText().toString().trim());PuppyStore.put(passport,"clinic",clinic.getText().toString().trim());store.save();unsaved=false;toast("Паспорт сохранён");},true);
        if(!passport.optString("photo").isEmpty())photoView(data,passport.optString("photo"),180);
        button(data,"Фото страницы паспорта",()->choosePhoto("passport"),false);
        // Turning reminders on asks for the notification permission on API 33+ if it is missing;
        // alarms are rescheduled either way, and the permission result reschedules again.
        check(page,"Напоминать о событиях этой собаки",passport.optBoolean("remindersEnabled"),value->{PuppyStore.put(passport,"remindersEnabled",value);store.save();if(value&&Build.VERSION.SDK_INT>=33&&checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED)requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},NOTIFY);ReminderReceiver.schedule(this);});
        text(page,"Напоминания: за неделю, накануне и в день события около 10:00. Android может немного сдвинуть время для экономии заряда. Настройка применяется к текущей собаке.",12,MUTED,false);
        button(page,"Добавить запланированное событие",()->open(()->editVet(null,false)),true);button(page,"Добавить запись из истории",()->open(()->editVet(null,true)),false);
        // Events split by completion: upcoming sorted by ascending date, history by descending
        // date, using the ISO string order.
        JSONArray events=passport.optJSONArray("events");List<JSONObject> upcoming=new ArrayList<>(),history=new ArrayList<>();for(int i=0;i<events.length();i++){JSONObject event=events.optJSONObject(i);(event.optBoolean("completed")?history:upcoming).add(event);}
        upcoming.sort(Comparator.comparing(item->item.optString("date")));history.sort(Comparator.comparing((JSONObject item)->item.optString("date")).reversed());
        text(page,"Предстоящие события",23,FOREST,true); if(upcoming.isEmpty())text(page,"Событий пока нет. Добавьте даты из плана врача.",15,MUTED,false); for(JSONObject event:upcoming)vetCard(page,event); text(page,"История",23,FOREST,true); for(JSONObject event:history)vetCard(page,event);
    }
    void vetCard(LinearLayout page,JSONObject event){
        // A planned event before today is flagged as overdue; an unparseable date uses MAX and is
        // never flagged.
        LinearLayout card=card(page);rawText(card,event.optString("name", categoryTitle(event.optString("category"))),21,FOREST,true);text(card,dateText(event.optString("date"))+" • "+tr(event.optBoolean("completed")?"Выполнено":parseDate(event.optString("date"),LocalDate.MAX).isBefore(LocalDate.now())?"Проверьте просроченную дату":"По плану"),14,CLAY,false);
        // Completed events open in edit mode with completion preselected.
        if(!event.optString("note").isEmpty())rawText(card,event.optString("note"),15,MUTED,false);button(card,"Открыть запись",()->open(()->editVet(event,event.optBoolean("completed"))),false);
    }
    void editVet(JSONObject source,boolean completedDefault){
        // Editing an existing event writes into the same JSON object that lives in the passport,
        // and only when the user saves.
        renderer=()->editVet(source,completedDefault);JSONObject event=source==null?new JSONObject():source;
        LinearLayout page=page("Запись по плану врача",source==null?"Добавить событие":"Событие",
                "Интервал и следующую дату берите только из назначения или ветпаспорта.",null,true);
        List<String> kinds=Arrays.asList("vaccine","worms","ticks","visit","other"),labels=new ArrayList<>();for(String kind:kinds)labels.add(categoryTitle(kind));
        Spinner category=select(page,"Вид события",labels,categoryTitle(event.optString("category","vaccine")),value->unsaved=true);
        EditText name=field(page,"Название прививки, обработки или визита",event.optString("name"),InputType.TYPE_CLASS_TEXT);
        Button date=date(page,"Дата",event.optString("date",LocalDate.now().toString()),false);
        CheckBox completed=check(page,"Уже выполнено",event.optBoolean("completed",completedDefault),value->unsaved=true);
        EditText note=field(page,"Препарат, серия, наблюдения (необязательно)",event.optString("note"),InputType.TYPE_CLASS_TEXT);note.setSingleLine(false);note.setMaxLines(4);
        // The repeat interval accepts only digits; empty or out-of-range input is rejected on
        // save.
        EditText repeat=field(page,"Интервал обработки в днях — только по назначению (0 = без повтора)",String.valueOf(event.optInt("repeatDays",0)),InputType.TYPE_CLASS_NUMBER);
        Button nextVaccine=date(page,"Следующая прививка по плану врача",event.optString("nextVaccineDate"),false);
        EditText nextVaccineName=field(page,"Название следующей прививки (необязательно)",event.optString("nextVaccineName"),InputType.TYPE_CLASS_TEXT);
        button(page,"Следующая прививка пока не назначена",()->{nextVaccine.setTag("");nextVaccine.setText(tr("Следующая прививка: не указана"));unsaved=true;},false);
        track(name);track(note);track(repeat);track(nextVaccineName);
        button(page,"Сохранить событие",()->{
            // Accepts 0 to 730 days, where 0 means no repeat.
            int days; try{days=Integer.parseInt(repeat.getText().toString().trim());}catch(Exception bad){repeat.setError(tr("Введите число от 0 до 730"));return;}
            if(days<0||days>730){repeat.setError(tr("От 0 до 730 дней"));return;}
            String kind=kinds.get(category.getSelectedItemPosition());
            String sourceDate=(String)date.getTag(), plannedDate=(String)nextVaccine.getTag();
            // For a completed vaccination a planned next date must be strictly later. Unparseable
            // dates use MIN for the planned date and MAX for the done date, so such input is
            // always refused.
            if(kind.equals("vaccine")&&completed.isChecked()&&!plannedDate.isEmpty()&&!parseDate(plannedDate,LocalDate.MIN).isAfter(parseDate(sourceDate,LocalDate.MAX))){toast("Следующая прививка должна быть позже выполненной");return;}
            // Only new events get an id; existing ones keep theirs so follow-up links stay valid.
            if(source==null)PuppyStore.put(event,"id",UUID.randomUUID().toString());
            PuppyStore.put(event,"category",kind);PuppyStore.put(event,"name",name.getText().toString().trim().isEmpty()?categoryTitle(kind):name.getText().toString().trim());
            PuppyStore.put(event,"date",sourceDate);PuppyStore.put(event,"completed",completed.isChecked());
            PuppyStore.put(event,"note",note.getText().toString().trim());PuppyStore.put(event,"repeatDays",days);
            PuppyStore.put(event,"nextVaccineDate",plannedDate);PuppyStore.put(event,"nextVaccineName",nextVaccineName.getText().toString().trim());
            // Drops the stack entry pushed when the editor opened, which was the vet screen, and
            // draws the vet screen directly, so back does not return to the form.
            saveVetEvent(event); unsaved=false; if(!stack.isEmpty())stack.pop(); showVet();
        },true);
    }
    /**
     * Adds the event if its id is new, then keeps a single linked follow-up in step with it. For a
     * completed event ReminderRules.nextDate proposes the next date. If there is one, the
     * follow-up is created and linked through nextID if missing, then refreshed. If there is none,
     * an unfinished follow-up is removed and the link cleared.
     */
    void saveVetEvent(JSONObject event) {
        JSONArray events=passport().optJSONArray("events");
        boolean exists=false;
        for(int i=0;i<events.length();i++) if(events.optJSONObject(i).optString("id").equals(event.optString("id"))) exists=true;
        if(!exists) events.put(event);
        String nextId=event.optString("nextID"); JSONObject next=null;
        for(int i=0;i<events.length();i++) if(events.optJSONObject(i).optString("id").equals(nextId)) next=events.optJSONObject(i);
        // Follow-ups are only derived from completed events; a planned event yields null and loses
        // any unfinished follow-up.
        LocalDate date=event.optBoolean("completed") ? ReminderRules.nextDate(event.optString("category"),
                parseDate(event.optString("date"),LocalDate.now()),event.optInt("repeatDays"),
                parseDate(event.optString("nextVaccineDate"),null)) : null;
        if(date!=null){
            if(next==null){next=new JSONObject();PuppyStore.put(next,"id",UUID.randomUUID().toString());events.put(next);PuppyStore.put(event,"nextID",next.optString("id"));}
            // A follow-up the user has already marked done is left as recorded even if the source
            // event changes.
            if(!next.optBoolean("completed")){
                PuppyStore.put(next,"date",date.toString());
                PuppyStore.put(next,"category",event.optString("category"));
                // A vaccination with a named next vaccine passes that name to its follow-up; other
                // events reuse their own name.
                PuppyStore.put(next,"name",event.optString("category").equals("vaccine")&&!event.optString("nextVaccineName").isEmpty()
                        ? event.optString("nextVaccineName") : event.optString("name"));
                PuppyStore.put(next,"repeatDays",event.optInt("repeatDays"));
                PuppyStore.put(next,"note","Следующий шаг по указанному плану ветеринарного врача.");
            }
        } else if(next!=null && !next.optBoolean("completed")){
            // Removes the stale follow-up by id.
            for(int i=0;i<events.length();i++) if(events.optJSONObject(i).optString("id").equals(nextId)) {events.remove(i);break;}
            event.remove("nextID");
        }
        // Reminders are rescheduled after every event change so alarms match the saved dates.
        store.save(); ReminderReceiver.schedule(this);
    }
    @Override public void onRequestPermissionsResult(int request,String[] names,int[] results) {
        super.onRequestPermissionsResult(request,names,results);
        // The message reflects only the first result, which is the notification permission
        // requested above.
        if(request==NOTIFY) { ReminderReceiver.schedule(this); toast(results.length!=0&&results[0]==PackageManager.PERMISSION_GRANTED?"Напоминания включены":"Без разрешения Android напоминания не появятся. Их можно включить в настройках уведомлений."); }
    }

    void showTravel() {
        renderer=this::showTravel; LinearLayout page=page("Вместе в дороге","Поездки с собакой",
                "Готовьтесь заранее и уточняйте правила перевозчика и страны назначения до бронирования.",
                "explore.jpg", true);
        String[][] plans={{"Автомобиль","Закрепите переноску или используйте подходящую шлейку-ремень на заднем сиденье. Планируйте остановки с водой и поводком. Не оставляйте собаку одну в машине."},
            {"Поезд и самолёт","До покупки билета уточните у перевозчика условия перевозки: бронирование места, размеры переноски и ограничения. Обсудите с ветеринаром, подходит ли такой способ вашей собаке."},
            {"Граница и документы","Проверьте правила страны назначения и транзита: могут понадобиться оригиналы документов, микрочип, подтверждение прививки или справка. Уточните сроки до бронирования."}};
        for(String[] item:plans) { LinearLayout card=card(page); text(card,item[0],21,FOREST,true); text(card,item[1],16,MUTED,false); }
        String[] items={"Проверить правила перевозчика и места проживания","Уточнить документы, сроки и требования к микрочипу","Попробовать переноску и короткую поездку заранее","Взять воду, корм, поводок и привычную подстилку","Сохранить контакты ветеринарных клиник по пути"};
        // Checklist state is stored as the indices of ticked items, as strings.
        JSONArray selectedArray=dog().optJSONArray("travel"); Set<String> selected=new HashSet<>(strings(selectedArray));
        // Each toggle rewrites the whole set and saves it at once; HashSet order is not kept,
        // which is harmless for membership checks.
        for(int i=0;i<items.length;i++){String key=String.valueOf(i);check(page,items[i],selected.contains(key),checked->{if(checked)selected.add(key);else selected.remove(key);PuppyStore.put(dog(),"travel",new JSONArray(selected));store.save();});}
        button(page,"Памятка AVMA о поездках",()->openUrl("https://www.avma.org/resources-tools/pet-owners/petcare/traveling-your-pet-faq"),false);
    }

    void showAlbum() {
        publicMode=false; tab="album"; renderer=this::showAlbum;
        LinearLayout page=page("История взросления",tr("Альбом ")+dogName(),
                "Добавляйте личное фото за каждый месяц возраста. Фотографии каждой собаки хранятся отдельно на телефоне.",null,true);
        // Album photos are keyed by month number as a string, from 2 to 18, and hold file names.
        JSONObject photos=dog().optJSONObject("photos"); int availableCollage=0;
        for(int i=2;i<=18;i++)if(photos!=null&&!photos.optString(String.valueOf(i)).isEmpty())availableCollage++;
        // A collage needs photos for at least two different months.
        if(availableCollage>=2) button(page,tr("Собрать коллаж из ")+availableCollage+tr(" фотографий"),this::createCollage,true);
        else text(page,"Для коллажа добавьте фотографии хотя бы за два разных месяца.",15,MUTED,false);
        for(int i=2;i<=18;i++){
            LinearLayout card=card(page); text(card,PuppyLanguage.month(this,i),22,FOREST,true);
            String key=photos==null?"":photos.optString(String.valueOf(i));
            if(!key.isEmpty())photoView(card,key,200); else text(card,"Здесь будет фото этого месяца.",14,MUTED,false);
            int month=i;
            // The month is copied into a final local so the lambda captures this card's month.
            button(card,key.isEmpty()?"Добавить фотографию":"Заменить фотографию",()->choosePhoto(String.valueOf(month)),false);
        }
    }

    void photoView(LinearLayout parent,String name,int height){
        // Decodes the named shared file via PhotoTools.load with 512 as its size argument; a null
        // result shows a message instead of the image.
        Bitmap image=PhotoTools.load(PhotoTools.shared(this,name),512);
        if(image==null){text(parent,"Не удалось прочитать фото. Вы можете выбрать его заново.",14,MUTED,false);return;}
        ImageView view=new ImageView(this);view.setImageBitmap(image);view.setScaleType(ImageView.ScaleType.CENTER_CROP);parent.addView(view,new LinearLayout.LayoutParams(-1,dp(height)));view.setContentDescription(tr("Личная фотография щенка"));
    }

    void choosePhoto(String key){
        // The target dog and slot are recorded in the store before the picker opens, because the
        // result arrives later in onActivityResult. An empty file name marks a gallery pick.
        if(unsaved){toast("Сначала сохраните изменения");return;}store.pendingPhoto(dog().optString("id"),key,"");
        new AlertDialog.Builder(this).setTitle(tr(key.equals("passport")?"Страница ветпаспорта":"Фото щенка"))
                .setItems(new String[]{tr("Выбрать из галереи"),tr("Снять на камеру")},(dialog,choice)->{
                    if(choice==0){Intent pick=new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);try{startActivityForResult(pick,PICK_PHOTO);}catch(Exception e){toast("На телефоне не найден выбор фотографий");}}
                    else takePhoto(key);}).show();
    }
    void takePhoto(String key){
        // Each camera shot gets a unique file name recorded as pending, so onActivityResult can
        // find the file the camera wrote.
        String file="camera-"+UUID.randomUUID()+".jpg";PhotoTools.shared(this,file);store.pendingPhoto(dog().optString("id"),key,file);
        // The camera writes into the app's shared file through ShareProvider, with read and write
        // grants on that URI.
        Uri uri=ShareProvider.uri(file);Intent camera=new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT,uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Putting the URI in the clip data makes the grant flags apply to it.
        camera.setClipData(ClipData.newRawUri("Фото щенка",uri));try{startActivityForResult(camera,CAMERA);}catch(Exception e){toast("Камера недоступна. Выберите фотографию из галереи.");}
    }
    void receivePhoto(Uri uri){
        // The import targets the dog recorded as pending, not the active one, so switching dogs
        // meanwhile cannot misfile the photo; no pending target means nothing is done.
        String dogId=store.pending("dog"),key=store.pending("key");JSONObject target=store.dog(dogId);if(target==null||key.isEmpty())return;
        // A fresh unique file name per import, including the dog id, so replacing a photo never
        // overwrites a file another slot may still point to.
        String file="photo-"+dogId+"-"+UUID.randomUUID()+".jpg";File output=PhotoTools.shared(this,file);io.submit(()->{
            try{
                // Copying runs on io; the JSON update and save happen on the UI thread and are
                // skipped if the activity is going away.
                PhotoTools.importPhoto(this,uri,output);runOnUiThread(()->{if(isFinishing()||isDestroyed())return;
                    if(key.equals("passport")){JSONObject passport=target.optJSONObject("passport");if(passport==null){passport=new JSONObject();PuppyStore.put(target,"passport",passport);}PuppyStore.put(passport,"photo",file);}
                    else{JSONObject photos=target.optJSONObject("photos");if(photos==null){photos=new JSONObject();PuppyStore.put(target,"photos",photos);}PuppyStore.put(photos,key,file);}
                    // The screen is redrawn only if the photo belongs to the dog on display.
                    store.save();toast("Фото сохранено");if(target.optString("id").equals(dog().optString("id"))){if(key.equals("passport"))showVet();else showAlbum();}});
            }catch(Exception e){runOnUiThread(()->toast("Не удалось сохранить фото. Проверьте свободное место и выберите изображение заново."));}});
    }

    File collage;
    /**
     * Blocks a second collage job while one is queued or running, for example after a double tap.
     */
    boolean makingCollage = false;
    void createCollage() {
        if (makingCollage) return;
        makingCollage = true;
        // The dog is captured now, so a dog switch before the job runs does not change which album
        // is used.
        JSONObject target=dog();
        toast("Готовим коллаж…");
        io.submit(() -> {
            try {
                File result = PhotoTools.collage(this, target);
                runOnUiThread(() -> {
                    // Cleared before the liveness check, so the flag never stays set.
                    makingCollage = false;
                    if (isFinishing() || isDestroyed()) return;
                    collage = result;
                    open(this::showCollage);
                });
            } catch (Exception problem) {
                runOnUiThread(() -> {
                    makingCollage = false;
                    // An exception message from the collage builder is shown as is; without one a
                    // generic message appears.
                    toast(problem.getMessage() == null ? "Не удалось собрать коллаж" : problem.getMessage());
                });
            }
        });
    }
    /**
     * Shows a preview decoded via PhotoTools.load with 1200 as its size argument, plus save and
     * share actions. Sharing uses a read-only grant on the ShareProvider URI. If the collage file
     * is gone, the user is asked to rebuild it.
     */
    void showCollage(){renderer=this::showCollage;LinearLayout page=page("История по месяцам","Как растёт щенок","Коллаж можно сохранить в галерею или передать через выбранное вами приложение.",null,true);if(collage!=null&&collage.exists()){Bitmap preview=PhotoTools.load(collage,1200);if(preview!=null){ImageView view=new ImageView(this);view.setAdjustViewBounds(true);view.setImageBitmap(preview);page.addView(view,full());}button(page,"Сохранить в галерею",this::saveCollage,true);button(page,"Поделиться коллажем",()->startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM,ShareProvider.uri(collage.getName())).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),"Поделиться коллажем")),false);}else text(page,"Соберите коллаж заново из альбома.",16,MUTED,false);}
    /**
     * From API 29 the collage is written to the gallery in the background; older versions let the
     * user pick a document location, and onActivityResult copies the file there.
     */
    void saveCollage(){if(collage==null)return;if(Build.VERSION.SDK_INT>=29){File source=collage;io.submit(()->{try{PhotoTools.saveToGallery(this,source);runOnUiThread(()->toast("Коллаж сохранён в Фото: папка ZenlaRa"));}catch(Exception e){runOnUiThread(()->toast("Не удалось сохранить коллаж. Проверьте свободное место."));}});}else{Intent save=new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("image/jpeg").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE,collage.getName());try{startActivityForResult(save,SAVE_COLLAGE);}catch(Exception e){toast("Выберите «Поделиться», чтобы сохранить коллаж");}}}

    @Override protected void onActivityResult(int request,int result,Intent data) {
        // Cancelled or failed results are ignored, leaving any pending photo target for the next
        // attempt.
        super.onActivityResult(request,result,data); if(result!=RESULT_OK)return;
        if(request==PICK_PHOTO&&data!=null&&data.getData()!=null){receivePhoto(data.getData());return;}
        // A non-empty pending file name exists only after takePhoto, so this branch handles camera
        // results.
        if(request==CAMERA&&!store.pending("file").isEmpty()){receivePhoto(ShareProvider.uri(store.pending("file")));return;}
        // Copies the collage into the chosen document on io; a null output stream is treated as a
        // failure.
        if(request==SAVE_COLLAGE&&data!=null&&data.getData()!=null&&collage!=null){Uri target=data.getData();File source=collage;io.submit(()->{try(InputStream input=new FileInputStream(source);OutputStream output=getContentResolver().openOutputStream(target)){if(output==null)throw new IOException();PhotoTools.copy(input,output);runOnUiThread(()->toast("Коллаж сохранён"));}catch(Exception e){runOnUiThread(()->toast("Не удалось записать коллаж"));}});}
    }
}
