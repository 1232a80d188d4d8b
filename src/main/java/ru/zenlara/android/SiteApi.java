package ru.zenlara.android;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Calls the project's site, which issues and checks paid access. The JVM system property site.url
 * points it at another address, such as the stand-in in stubs/ on this machine.
 */
final class SiteApi {
    private SiteApi() {}

    /** The site's error answer; its message is the site's own text for the user. */
    static class ServiceError extends Exception {
        ServiceError(String message) { super(message); }
    }

    static JSONObject body(String... namesAndValues) {
        JSONObject result = new JSONObject();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) PuppyStore.put(result, namesAndValues[i], namesAndValues[i + 1]);
        return result;
    }

    /** A connection failure throws an IOException; an error status throws ServiceError. */
    static JSONObject post(String path, JSONObject body) throws Exception {
        var connection = (HttpURLConnection) new URL(System.getProperty("site.url", "https://dogcompanion.example") + path).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            boolean failed = connection.getResponseCode() >= 400;
            try (InputStream input = failed ? connection.getErrorStream() : connection.getInputStream()) {
                String text = input == null ? "" : new String(input.readAllBytes(), StandardCharsets.UTF_8);
                if (!failed) return new JSONObject(text);
                JSONObject answer = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
                throw new ServiceError(answer.optString("message", "Сайт не принял запрос"));
            }
        } finally {
            connection.disconnect();
        }
    }
}
