/*
 * Reaches the server in two ways. post, as and the signUp and postItem wrappers send form POSTs
 * over HttpURLConnection straight to the server. queue digs App's private Volley queue out by
 * reflection so tests can watch or cancel the app's own traffic. idleUntil alternates main-looper
 * runs with sleeps so answers from Volley's threads get delivered, and tap sends real touch
 * events. Subclasses inherit cancelRequests, which runs after every test.
 */
package com.mitaren.inex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.mitaren.inex.app.App;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;

/**
 * Test helpers, and the base of the app's tests: arranges data on the stubs/ backend directly, runs
 * the main looper while the app's own requests are answered, and taps as a finger would.
 */
public class Backend {

    /** Cancels the app's requests still in flight, so that no answer reaches the next test's app. */
    @After
    public void cancelRequests() throws Exception {
        // A filter returning true for every request cancels the whole queue.
        queue().cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }

    /** App's Volley queue. */
    static RequestQueue queue() throws Exception {
        // The result is dropped; the call is made only for its effect on App before the private
        // requestQueue field is read.
        App.getInstance().getImageLoader();
        Field field = App.class.getDeclaredField("requestQueue");
        field.setAccessible(true);
        return (RequestQueue) field.get(App.getInstance());
    }

    /** POSTs form fields (name, value, ...) to an endpoint and returns its JSON answer. */
    public static JSONObject post(String endpoint, Object... fields) throws Exception {
        StringBuilder form = new StringBuilder();
        // Fields alternate name and value; values are URL-encoded but names are not, so post("x",
        // "a", 1, "b", "c d") sends a=1&b=c+d, and an odd count throws
        // ArrayIndexOutOfBoundsException.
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
        // The \A delimiter makes the whole answer one token, so next() returns the full body; an
        // empty body would make next() throw.
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return new JSONObject(scanner.useDelimiter("\\A").next());
        }
    }

    /** POSTs the fields to the endpoint as the account of a signUp answer. */
    public static JSONObject as(JSONObject account, String endpoint, Object... fields) throws Exception {
        // copyOf pads the four credential entries with nulls up to the full length, which
        // arraycopy then fills: two extra fields give an array of six.
        Object[] all = Arrays.copyOf(new Object[] {"accountId", account.getLong("accountId"), "accessToken",
                account.getString("accessToken")}, 4 + fields.length);
        System.arraycopy(fields, 0, all, 4, fields.length);
        return post(endpoint, all);
    }

    /** Signs up a new account with a unique name; the answer holds accountId and accessToken. */
    public static JSONObject signUp(String prefix) throws Exception {
        // The suffix is nanoTime mod 100000000 written in base 36, up to six characters.
        return post("account.signUp", "username", prefix + Long.toString(System.nanoTime() % 100000000L, 36),
                "password", "secret1");
    }

    /** Posts an item for the account of a signUp answer and returns its id. */
    public static long postItem(JSONObject account, String packageName, String title) throws Exception {
        // Category 1 and an empty logo URL are fixed; only the package name and title vary.
        return as(account, "items.new", "categoryId", 1, "packageUrl", packageName, "title", title, "logoUrl", "")
                .getLong("itemId");
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // The deadline is checked only between rounds, so a slow condition can overrun ten seconds
        // by one call.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for the app");
            // Each round runs posted main-thread work, then sleeps 20 ms so Volley's background
            // threads can progress and post their answers.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last run drains work posted by the answer that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity's saved state as a new process gets it back: written to a parcel and read again. */
    public static Bundle afterProcessDeath(Activity activity) {
        Bundle state = new Bundle();
        // Instrumentation calls the activity's save path as the framework would.
        new Instrumentation().callActivityOnSaveInstanceState(activity, state);
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(state);
        // Rewinding to 0 is required; reading from the write position would find nothing.
        parcel.setDataPosition(0);
        // The activity's class loader lets app classes inside the bundle be rebuilt.
        Bundle restored = parcel.readBundle(activity.getClassLoader());
        // The parcel goes back to the pool once it has been read.
        parcel.recycle();
        return restored;
    }

    /** The text of a TextView of the activity. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the row at an adapter position, scrolled into view first. */
    public static void tap(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // scrollToPosition only requests a layout; measuring at the current size and laying out
        // now makes the row exist before it is looked up.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // findViewByPosition gives null if the row still isn't laid out, and the tap below would
        // then throw.
        tap(list, list.getLayoutManager().findViewByPosition(position));
    }

    /** Taps a row on screen: a finger down and up at its centre, then waits out the double-tap time. */
    public static void tap(RecyclerView list, View row) {
        // Row bounds are in the list's coordinates, which is where dispatchTouchEvent expects the
        // touch.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up share the down time, with up 50 ms later, so the gesture is a short press.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Advances the main looper's clock by the double-tap timeout so callbacks delayed that
        // long run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout()));
    }
}
