package ru.zenlara.android;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.Period;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's whole saved state as one JSON in its private storage: the dogs with all their data,
 * the active dog, the access token and expiry, a pending payment order and a pending photo target.
 * Changes reach the disk on save().
 */
final class PuppyStore {
    private final File file;
    private final JSONObject state;

    PuppyStore(Context context) {
        file = new File(context.getFilesDir(), "puppy-store.json");
        try {
            if (file.exists()) state = new JSONObject(Files.readString(file.toPath()));
            else {
                // A fresh install starts with one dog, saved at once so its id stays the same.
                state = new JSONObject();
                put(state, "dogs", new JSONArray());
                addDog(null);
            }
        } catch (IOException | JSONException problem) {
            throw new IllegalStateException(problem);
        }
    }

    static JSONObject asset(Context context, String name) throws IOException, JSONException {
        return new JSONObject(read(context, name));
    }

    static JSONArray arrayAsset(Context context, String name) throws IOException, JSONException {
        return new JSONArray(read(context, name));
    }

    private static String read(Context context, String name) throws IOException {
        try (InputStream input = context.getAssets().open(name)) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void put(JSONObject object, String name, Object value) {
        try {
            object.put(name, value);
        } catch (JSONException problem) {
            throw new IllegalArgumentException(problem);
        }
    }

    JSONArray dogs() { return state.optJSONArray("dogs"); }

    JSONObject dog(String id) {
        for (int i = 0; i < dogs().length(); i++) if (dogs().optJSONObject(i).optString("id").equals(id)) return dogs().optJSONObject(i);
        return null;
    }

    JSONObject active() { return dog(state.optString("active")); }

    void switchDog(String id) {
        // An unknown or missing id keeps the active dog.
        if (dog(id) == null) return;
        put(state, "active", id);
        save();
    }

    void addDog(String name) {
        JSONObject dog = new JSONObject();
        put(dog, "id", UUID.randomUUID().toString());
        if (name != null) put(dog, "name", name);
        dogs().put(dog);
        put(state, "active", dog.optString("id"));
        save();
    }

    /** Whole months since the birthday, or the age picked in the profile when it is not set. */
    int age(JSONObject dog) {
        try {
            return (int) Period.between(LocalDate.parse(dog.optString("birthday")), LocalDate.now()).toTotalMonths();
        } catch (DateTimeParseException unknown) {
            return dog.optInt("months", 3);
        }
    }

    /** The roadmap month for the dog: its age within the app's 2 to 18 months. */
    int stage(JSONObject dog) { return Math.max(2, Math.min(18, age(dog))); }

    boolean checked(JSONObject dog, String taskId) {
        JSONObject done = dog.optJSONObject("done");
        return done != null && done.optBoolean(taskId);
    }

    void toggle(JSONObject dog, String taskId) {
        JSONObject done = dog.optJSONObject("done");
        if (done == null) put(dog, "done", done = new JSONObject());
        if (done.optBoolean(taskId)) done.remove(taskId);
        else put(done, taskId, true);
        save();
    }

    List<TrainingRules.Session> sessions(JSONObject dog) {
        JSONArray saved = dog.optJSONArray("sessions");
        List<TrainingRules.Session> result = new ArrayList<>();
        for (int i = 0; saved != null && i < saved.length(); i++) {
            JSONObject item = saved.optJSONObject(i);
            result.add(new TrainingRules.Session(item.optString("lesson"), item.optString("day"), item.optString("outcome"), item.optLong("timestamp")));
        }
        return result;
    }

    void record(JSONObject dog, String lesson, String outcome, String note) {
        JSONArray saved = dog.optJSONArray("sessions");
        if (saved == null) put(dog, "sessions", saved = new JSONArray());
        JSONObject item = new JSONObject();
        put(item, "lesson", lesson);
        put(item, "day", LocalDate.now().toString());
        put(item, "outcome", outcome);
        put(item, "note", note);
        put(item, "timestamp", System.currentTimeMillis());
        saved.put(item);
        save();
    }

    String token() { return state.optString("token"); }

    String expires() { return state.optString("expires"); }

    void access(String token, String expiresAt) {
        put(state, "token", token);
        put(state, "expires", expiresAt);
        save();
    }

    /** True only with a token and an expiry, a date or a timestamp, that is still ahead. */
    boolean hasAccess() {
        if (token().isEmpty()) return false;
        try {
            if (expires().length() > 10) return OffsetDateTime.parse(expires()).toInstant().isAfter(Instant.now());
            // A bare date is open through that whole day.
            return !LocalDate.parse(expires()).isBefore(LocalDate.now());
        } catch (DateTimeParseException malformed) {
            return false;
        }
    }

    String pendingOrder() { return state.optString("order"); }

    void pendingOrder(String order) {
        put(state, "order", order);
        save();
    }

    /** Saved, since the gallery's or camera's result may reach a recreated activity. */
    void pendingPhoto(String dogId, String key, String file) {
        JSONObject pending = new JSONObject();
        put(pending, "dog", dogId);
        put(pending, "key", key);
        put(pending, "file", file);
        put(state, "pending", pending);
        save();
    }

    String pending(String name) {
        JSONObject pending = state.optJSONObject("pending");
        return pending == null ? "" : pending.optString(name);
    }

    void save() {
        try {
            Files.writeString(file.toPath(), state.toString());
        } catch (IOException problem) {
            throw new IllegalStateException(problem);
        }
    }
}
