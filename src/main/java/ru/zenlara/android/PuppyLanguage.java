/*
 * Stores the app language, Russian or English, in private shared preferences and translates
 * Russian UI text into English from a JSON asset dictionary. Every helper reads the setting again
 * through get, so a change made by set applies on the next call. With Russian selected, text
 * passes through unchanged.
 */
package ru.zenlara.android;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

final class PuppyLanguage 
{
    static final String STORE = "zenlara-language-v1";
    static final String KEY = "language";
    /**
     * Loaded once by messages under the class lock; an asset that is missing or fails to parse
     * leaves an empty object, so tr then returns text as given.
     */
    private static JSONObject english;

    static String get(Context context)
    {
        // Any stored value other than "en", including none, counts as Russian.
        String value = context.getSharedPreferences(STORE, Context.MODE_PRIVATE).getString(KEY, "ru");
        return "en".equals(value)? "en" : "ru";
    }

    static void set(Context context, String value)
    {
        if (!"ru".equals(value) && !"en".equals(value)) throw new IllegalArgumentException("Unsupported language");
        context.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit().putString(KEY, value).apply();
    }

    static Locale locale(Context context)
    {
        return "en".equals(get(context))? Locale.US : Locale.forLanguageTag("ru-RU");
    }

    static synchronized JSONObject messages(Context context)
    {
        if (english == null) 
        {
            try
            (
                InputStream input = context.getAssets().open("messages.en.json");
                ByteArrayOutputStream out = new ByteArrayOutputStream()
            ) 
            {
                byte[] buffer = new byte[8192];
                for (int read = input.read(buffer); read != -1; read = input.read(buffer)) out.write(buffer, 0, read);
                english = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            } 
            catch (Exception ignored) 
            {
                english = new JSONObject();
            }
        }
        return english;
    }

    /**
     * Looks up the trimmed text and replaces only that part, so surrounding whitespace survives.
     * If only the untrimmed text is a key, its translation is trimmed and the original whitespace
     * is put back. Without a match, the text comes back unchanged.
     */
    static String tr(Context context, String text)
    {
        if (text == null || !"en".equals(get(context))) return text;
        JSONObject dictionary = messages(context);
        String key = text.trim();
        if (dictionary.has(key)) return text.replace(key, dictionary.optString(key));
        return dictionary.has(text)? text.substring(0, text.indexOf(key)) + dictionary.optString(text).trim() + text.substring(text.indexOf(key) + key.length()): text;
    }

    static String month(Context context, int month)
    {
        // Month captions bypass the dictionary; month 3 gives "Month 3" in English.
        return "en".equals(get(context))? "Month " + month : month + "-й месяц";
    }

    static String apiError(Context context, String message)
    {
        String localized = tr(context, message);
        // Untranslated Cyrillic server messages are replaced with a generic English one
        return "en".equals(get(context)) && localized != null && localized.matches("(?s).*[\\u0400-\\u04ff].*")
            ? "The website could not complete this request. Check the details or contact support."
            : localized;
    }

    static String link(Context context, String url)
    {
        // Only links under the fixed site prefix, in English mode, get lang=en appended, and a
        // link that already has a lang parameter is left as it is.
        if (!"en".equals(get(context)) || !url.startsWith("https://dogcompanion.example/")) return url;
        Uri uri = Uri.parse(url);
        return uri.getQueryParameter("lang") == null
            ? uri.buildUpon().appendQueryParameter("lang", get(context)).build().toString()
            : url;
    }
}
