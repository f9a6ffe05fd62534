package com.mitaren.inex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Test helpers: arranges data on the stubs/ backend directly, and runs the main looper while the
 * app's own requests are answered.
 */
public class Backend {

    /** POSTs form fields (name, value, ...) to an endpoint and returns its JSON answer. */
    public static JSONObject post(String endpoint, Object... fields) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(fields[i]).append('=')
                    .append(URLEncoder.encode(String.valueOf(fields[i + 1]), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection)
                new URL("https://app-server.example/api/" + endpoint + ".inc.php").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes("UTF-8"));
        }
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return new JSONObject(scanner.useDelimiter("\\A").next());
        }
    }

    /** Signs up a new account with a unique name; the answer holds accountId and accessToken. */
    public static JSONObject signUp(String prefix) throws Exception {
        return post("account.signUp", "username", prefix + Long.toString(System.nanoTime() % 100000000L, 36),
                "password", "secret1");
    }

    /** Posts an item for the account of a signUp answer and returns its id. */
    public static long postItem(JSONObject account, String packageName, String title) throws Exception {
        return post("items.new", "accountId", account.getLong("accountId"), "accessToken", account.getString("accessToken"),
                "categoryId", 1, "packageUrl", packageName, "title", title, "logoUrl", "").getLong("itemId");
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for the app");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
