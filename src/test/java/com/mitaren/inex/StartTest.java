/*
 * Runs the launch path end to end. It posts a backend item so the stream has content, starts
 * AppActivity and expects it to hand off to MainActivity. It then replays that intent into a real
 * MainActivity, waits for the stream to fill from the backend, and checks the title, the item, the
 * drawer rows and that no account is loaded.
 */
package com.mitaren.inex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.mitaren.inex.app.App;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends Backend {

    @Test
    public void appActivityOpensMainWithStreamAndDrawer() throws Exception {
        final org.json.JSONObject author = Backend.signUp("author");
        // The account id in the package name keeps this item's package distinct from other
        // accounts' items.
        Backend.postItem(author, "com.test.start" + author.getLong("accountId"), "Start item");

        AppActivity launcher = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Robolectric only records the start request, so MainActivity is built below from the same
        // intent.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        final RecyclerView stream = (RecyclerView) main.findViewById(R.id.recycler_view);
        // The stream fills asynchronously; checking it before items arrive would fail.
        Backend.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return stream.getAdapter().getItemCount() > 0;
            }
        });

        assertEquals("Stream", main.getTitle().toString());
        assertTrue(AppLauncher.texts(stream).contains("Start item"));
        RecyclerView drawer = (RecyclerView) main.findViewById(R.id.drawer_list);
        // The drawer has 10 rows and the first shows no text, which is why the expected text
        // begins with an empty entry.
        assertEquals(10, drawer.getAdapter().getItemCount());
        assertTrue(AppLauncher.texts(drawer).startsWith("[] | [Stream] | [Popular] | [Categories] | [To install]"));
        // Zero means no account was loaded, so everything above was checked signed out.
        assertEquals(0, App.getInstance().getAccountId());
    }
}
