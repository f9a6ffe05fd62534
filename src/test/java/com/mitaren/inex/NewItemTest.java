/*
 * Tests for posting a new item, run under Robolectric against the live backend from Backend. The
 * first test goes end to end: a signed-in viewer with no items who opens another user's item is
 * redirected to NewItemActivity, posts a store package under a chosen category, and the item is
 * then checked on the server. The other two cover refusals: a package already posted elsewhere is
 * rejected after submit, and the package field is checked while typing. Every test takes a
 * catalogue package from freeStorePackage, because posted package names are unique across all
 * accounts and runs.
 */
package com.mitaren.inex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.mitaren.inex.app.App;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Posting a new item (NewItemActivity / NewItemFragment). */
@RunWith(RobolectricTestRunner.class)
public class NewItemTest extends Backend {

    @Test
    public void viewerWithoutItemsIsSentToNewItemAndPostsTheStorePageWithChosenCategory() throws Exception {
        JSONObject author = Backend.signUp("author");
        // The author's package name carries the author's account id, so it never collides with an
        // earlier run's posts.
        long itemId = Backend.postItem(author, "com.test.seen" + author.getLong("accountId"), "Seen");
        JSONObject viewer = Backend.signUp("viewer");
        App.getInstance().parseAccount(viewer);
        // The category chooser reads App's category list, so the test waits until all 8 categories
        // have loaded before opening it.
        Backend.idleUntil(() -> App.getInstance().getCategories().size() == 8);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewItemActivity.class).putExtra("itemId", itemId)
                .putExtra("fromApps", 50).putExtra("userId", author.getLong("accountId"));
        ViewItemActivity view = Robolectric.buildActivity(ViewItemActivity.class, intent).setup().get();
        // Opening the item must start another activity on its own, because the viewer has posted
        // nothing; the test waits for that asynchronous redirect.
        Backend.idleUntil(() -> shadowOf(view).peekNextStartedActivity() != null);
        Intent next = shadowOf(view).getNextStartedActivity();
        assertEquals(NewItemActivity.class.getName(), next.getComponent().getClassName());

        // Taken before NewItemActivity is built, so the package is free when the post is sent;
        // store[0] is the package name and store[1] is its catalogue title.
        String[] store = freeStorePackage();
        NewItemActivity post = Robolectric.buildActivity(NewItemActivity.class, next).setup().get();
        ((EditText) post.findViewById(R.id.package_url)).setText(store[0]);
        post.findViewById(R.id.item_category_choose).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Index 2 is the third row of the chooser; the asserted label and the later categoryId 3
        // show that row maps to Music.
        shadowOf(dialog).clickOnItem(2);
        // The choice is applied only through the positive button; a row click alone leaves the
        // label unchanged.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Music", ((TextView) post.findViewById(R.id.label_item_category)).getText().toString());

        shadowOf(post).clickMenuItem(R.id.action_post);
        // The activity finishes itself only after the server accepts the post, so isFinishing
        // marks completion.
        Backend.idleUntil(post::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
        // The Music category is fetched back to prove the item reached the server under the chosen
        // id, with the fields the client filled in.
        JSONArray music = Backend.post("category.get", "categoryId", 3).getJSONArray("items");
        for (int i = 0; i < music.length(); i++) {
            JSONObject item = music.getJSONObject(i);
            // Other runs may have posted into Music too, so only the entry with this package is
            // checked.
            if (!item.getString("packageUrl").equals(store[0])) continue;
            assertEquals(store[1], item.getString("title"));
            // The title and logo come from the store page of the package, not from anything typed,
            // and the author is the signed-in viewer.
            assertEquals("https://play.google.com/icons/" + store[0] + ".png", item.getString("logoUrl"));
            assertEquals(viewer.getLong("accountId"), item.getLong("fromUserId"));
            return;
        }
        fail("not posted in Music: " + store[0]);
    }

    @Test
    public void postRefusedByTheServerKeepsTheScreen() throws Exception {
        JSONObject owner = Backend.signUp("first");
        String[] store = freeStorePackage();
        // The first account takes the package, so the second account's identical post must be
        // refused by the server.
        Backend.postItem(owner, store[0], store[1]);
        App.getInstance().parseAccount(Backend.signUp("second"));
        NewItemActivity post = Robolectric.buildActivity(NewItemActivity.class).setup().get();
        ((EditText) post.findViewById(R.id.package_url)).setText(store[0]);
        shadowOf(post).clickMenuItem(R.id.action_post);
        // The refusal arrives asynchronously as a toast, and the screen has to stay open so the
        // user can change the input.
        Backend.idleUntil(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(post.getString(R.string.msg_request), ShadowToast.getTextOfLatestToast());
        assertFalse(post.isFinishing());
    }

    @Test
    public void packageCheckedWhileTypedAndPostNeedsPackageWithStorePage() throws Exception {
        JSONObject owner = Backend.signUp("owner");
        String taken = "com.test.taken" + owner.getLong("accountId");
        Backend.postItem(owner, taken, "Taken");
        App.getInstance().parseAccount(Backend.signUp("poster"));
        NewItemActivity post = Robolectric.buildActivity(NewItemActivity.class).setup().get();
        EditText input = (EditText) post.findViewById(R.id.package_url);

        input.setText(taken);
        // The taken check is a server round trip made while typing, so the error appears only
        // after idling.
        Backend.idleUntil(() -> input.getError() != null);
        assertEquals(post.getString(R.string.error_login_taken), input.getError());

        input.setText("");
        // The empty-field error is set at once, with no request.
        assertEquals(post.getString(R.string.error_field_empty), input.getError());
        shadowOf(post).clickMenuItem(R.id.action_post);
        // Posting with an empty field shows the first toast without finishing the screen.
        assertEquals(post.getString(R.string.msg_request), ShadowToast.getTextOfLatestToast());

        String unknown = "com.test.nostore" + owner.getLong("accountId");
        input.setText(unknown);
        // A well-formed package that is not yet posted passes the typing check even though it has
        // no store page.
        assertNull(input.getError());
        shadowOf(post).clickMenuItem(R.id.action_post);
        // The post then fails, because no store page exists for the package, so exactly two toasts
        // have been shown in this test.
        Backend.idleUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(post.getString(R.string.msg_request), ShadowToast.getTextOfLatestToast());
        assertFalse(post.isFinishing());
        // The failed post stored nothing: the server still reports the package name as free.
        assertFalse(Backend.post("app.checkPackageName", "packageName", unknown).getBoolean("error"));
    }

    /** A store catalogue package nobody posted yet, and its title (posted names are global: a run takes one). */
    private static String[] freeStorePackage() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get("stubs/store.tsv"));
        // The catalogue is scanned from its last line upward, and the first usable free entry is
        // returned.
        for (int i = lines.size() - 1; i >= 0; i--) {
            String[] entry = lines.get(i).split("\t");
            // Only lines with exactly a package and a title, separated by a tab, and not starting
            // with # are candidates; the server check rules out packages already posted.
            if (entry.length == 2 && !lines.get(i).startsWith("#")
                    && !Backend.post("app.checkPackageName", "packageName", entry[0]).getBoolean("error")) {
                return entry;
            }
        }
        throw new AssertionError("every store package is posted already");
    }
}
