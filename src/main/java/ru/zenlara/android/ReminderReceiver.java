/*
 * Schedules and delivers vet reminders. schedule() reads every dog's passport from the saved
 * store. For each planned event that has a date and is not completed, it sets up to three wake-up
 * alarms, all aimed at this receiver. The data URIs of those alarms are kept in a preferences set,
 * so the next call can cancel exactly them before it schedules again. onReceive() turns one fired
 * alarm into a notification, using the dog id, event name and day offset that travel as extras.
 */
package ru.zenlara.android;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Vet reminders: alarms a week before, the day before and on the day of each planned event. */
public final class ReminderReceiver extends BroadcastReceiver {
    /**
     * Preferences file holding the "alarms" set: the data URI strings of the alarms set by the
     * last schedule() call.
     */
    static final String STORE = "zenlara-reminders-v1";

    /** Replaces every alarm that the previous call set with those the saved passports ask for now. */
    static void schedule(Context context) {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        SharedPreferences preferences = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
        // A bare Intent carrying only the old data URI is enough to cancel. alarm() adds the same
        // class and request code, and PendingIntent matching ignores extras.
        for (String old : preferences.getStringSet("alarms", Set.of())) alarms.cancel(alarm(context, new Intent().setData(Uri.parse(old))));
        Set<String> scheduled = new HashSet<>();
        // A fresh PuppyStore reads the saved state from disk, so the alarms follow what was last
        // saved.
        JSONArray dogs = new PuppyStore(context).dogs();
        for (int i = 0; i < dogs.length(); i++) {
            JSONObject dog = dogs.optJSONObject(i), passport = dog.optJSONObject("passport");
            // A passport without remindersEnabled set to true yields null, and the inner loop then
            // does not run for that dog.
            JSONArray events = passport == null || !passport.optBoolean("remindersEnabled") ? null : passport.optJSONArray("events");
            for (int j = 0; events != null && j < events.length(); j++) {
                JSONObject event = events.optJSONObject(j);
                LocalDate date;
                // A missing date arrives as "" from optString and fails to parse, so undated
                // events are skipped.
                try { date = LocalDate.parse(event.optString("date")); } catch (DateTimeParseException none) { continue; }
                if (event.optBoolean("completed")) continue;
                // Offsets in days before the event. For an event on day D, the alarms fall on D-7,
                // D-1 and D itself.
                for (int days : new int[] {7, 1, 0}) {
                    // About 10:00 local time; set() is inexact, so Android may shift it.
                    long at = date.minusDays(days).atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                    // Times already past get no alarm. For example, an event due today, scheduled
                    // after 10:00, gets none of the three.
                    if (at <= System.currentTimeMillis()) continue;
                    // The request code is always 0, so this URI, such as reminder:dogId/eventId/7,
                    // is what keeps each alarm distinct.
                    Uri key = Uri.fromParts("reminder", dog.optString("id") + "/" + event.optString("id") + "/" + days, null);
                    alarms.set(AlarmManager.RTC_WAKEUP, at, alarm(context, new Intent().setData(key).putExtra("dog", dog.optString("id"))
                            .putExtra("name", event.optString("name")).putExtra("days", days)));
                    // Only alarms actually set are recorded, so the next call cancels nothing it
                    // did not create.
                    scheduled.add(key.toString());
                }
            }
        }
        // Overwrites the old set with this run's set.
        preferences.edit().putStringSet("alarms", scheduled).apply();
    }

    /**
     * Every alarm shares request code 0. FLAG_UPDATE_CURRENT refreshes the extras of an existing
     * alarm with the same data instead of keeping stale ones.
     */
    static PendingIntent alarm(Context context, Intent intent) {
        return PendingIntent.getBroadcast(context, 0, intent.setClass(context, ReminderReceiver.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The channel is created on every broadcast, so it exists before notify() even on a first
        // run.
        manager.createNotificationChannel(new NotificationChannel("vet", PuppyLanguage.tr(context, "Напоминания ветпаспорта"), NotificationManager.IMPORTANCE_DEFAULT));
        // A missing extra counts as 0 and shows the same-day text.
        int days = intent.getIntExtra("days", 0);
        String dog = intent.getStringExtra("dog");
        // Each dog gets its own tap target, which opens that dog's vet screen.
        Intent open = new Intent(context, MainActivity.class).putExtra("view", "vet").putExtra("dog", dog);
        // The notification id is the hash of the data URI, so each dog, event and offset gets its
        // own notification, and an alarm for the same key replaces its earlier one.
        manager.notify(intent.getDataString().hashCode(), new Notification.Builder(context, "vet")
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(intent.getStringExtra("name"))
                .setContentText(PuppyLanguage.tr(context, days == 7 ? "Через неделю" : days == 1 ? "Завтра" : "Сегодня"))
                .setContentIntent(PendingIntent.getActivity(context, dog.hashCode(), open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true).build());
    }
}
