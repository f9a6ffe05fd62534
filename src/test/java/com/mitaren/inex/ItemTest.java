/*
 * Tests the item screen and its editor against the server. Each test posts items and accounts
 * directly, signs the app in through parseAccount, and opens ViewItemActivity through open with
 * itemId, fromApps and userId extras. It then checks both the screen and the server's view of the
 * item. confirm installs the package in the shadow PackageManager before tapping confirm, because
 * the outcome depends on whether the package is on the device. viewed and notification read server
 * state as a given account, and idleUntil polls them until the app's requests land; menu builds
 * the options menu by hand so its items can be inspected.
 */
package com.mitaren.inex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.mitaren.inex.app.App;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/** The item view (ViewItemActivity / ItemFragment) and the owner's editor (EditItemActivity). */
@RunWith(RobolectricTestRunner.class)
public class ItemTest extends Backend {

    @Test
    public void streamViewShowsItemTapsAndConfirmsInstallWithNotifyType3() throws Exception {
        JSONObject author = Backend.signUp("author");
        String pkg = "com.test.view" + author.getLong("accountId");
        // A logo URL of its own lets the logo tap be matched against the imgUrl extra.
        String logo = "https://play.google.com/icons/" + pkg + ".png";
        long itemId = as(author, "items.new", "categoryId", 4, "packageUrl", pkg, "title", "Viewed", "logoUrl", logo)
                .getLong("itemId");
        JSONObject viewer = signIn(withItem("viewer"));
        // Four attempts stay below the redirect: the redirect test opens the same way after five
        // and lands on PayMeActivity.
        for (int i = 0; i < 4; i++) as(viewer, "account.setAttemptsCount");

        ViewItemActivity view = open(itemId, 50, author.getLong("accountId"));
        // Nothing is started on open, so the viewer stays on the item.
        assertNull(shadowOf(view).getNextStartedActivity());
        assertEquals("Viewed", text(view, R.id.item_title));
        assertEquals(author.getJSONArray("account").getJSONObject(0).getString("username"), text(view, R.id.username));
        // Category 4 is shown as Tools.
        assertEquals("Tools", text(view, R.id.item_category));
        assertEquals("0", text(view, R.id.installs_count));
        assertEquals("0", text(view, R.id.ratings_count));
        // For a non-owner the edit action isn't created at all; for the owner it is created and
        // visible.
        assertNull(menu(view).findItem(R.id.action_edit));
        // Rebuilt from its parcelled saved state, the screen must still show the item.
        ViewItemActivity restored = Robolectric.buildActivity(ViewItemActivity.class, view.getIntent())
                .setup(Backend.afterProcessDeath(view)).get();
        assertEquals("Viewed", text(restored, R.id.item_title));

        // Install opens the store's details page for the package as a VIEW intent.
        view.findViewById(R.id.install_btn).performClick();
        Intent store = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + pkg, store.getDataString());
        // The category, avatar and logo taps each start their screen with the id or URL they show.
        view.findViewById(R.id.item_category).performClick();
        Intent next = shadowOf(view).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(4, next.getIntExtra("categoryId", 0));
        view.findViewById(R.id.avatar).performClick();
        next = shadowOf(view).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(author.getLong("accountId"), next.getLongExtra("profileId", 0));
        view.findViewById(R.id.item_logo).performClick();
        next = shadowOf(view).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(logo, next.getStringExtra("imgUrl"));

        // With the package installed, confirm closes the screen and shows the install toast.
        confirm(view, pkg);
        assertTrue(view.isFinishing());
        assertEquals(view.getString(R.string.msg_install), ShadowToast.getTextOfLatestToast());
        // items.itemsToInstall, a type 3 notification for the author, and the attempts count (4 -> 5)
        Backend.idleUntil(() -> viewed(viewer, itemId).getBoolean("fromUserInstalledItem")
                && notification(author, itemId, 3) != null && viewed(viewer, itemId).getBoolean("fromUserIsHasToWatch"));
        // The author sees the install counted once.
        assertEquals(1, viewed(author, itemId).getInt("installsCount"));
    }

    @Test
    public void confirmElsewhereNeedsInstalledPackageThenInstallsBackWithNotifyType4() throws Exception {
        JSONObject author = Backend.signUp("author");
        String pkg = "com.test.back" + author.getLong("accountId");
        long itemId = Backend.postItem(author, pkg, "Back");
        JSONObject viewer = signIn(withItem("viewer"));

        // Opened with fromApps 0 and userId 0, the screen takes the path that ends in
        // install-back.
        ViewItemActivity view = open(itemId, 0, 0);
        // Without the package on the device, confirm refuses with a toast and keeps the screen
        // open.
        view.findViewById(R.id.confirm_btn).performClick();
        assertEquals(view.getString(R.string.msg_not_install), ShadowToast.getTextOfLatestToast());
        assertFalse(view.isFinishing());

        confirm(view, pkg);
        assertEquals(view.getString(R.string.msg_install_back), ShadowToast.getTextOfLatestToast());
        Backend.idleUntil(() -> viewed(viewer, itemId).getBoolean("fromUserInstalledItem")
                && notification(author, itemId, 4) != null);
        // No type 3 notification exists for this path, only type 4.
        assertNull(notification(author, itemId, 3));
    }

    @Test
    public void redirectsToPayMeAndFromTheStreamToInstall() throws Exception {
        JSONObject author = Backend.signUp("author");
        long itemId = Backend.postItem(author, "com.test.redirect" + author.getLong("accountId"), "Redirect");

        JSONObject payer = signIn(withItem("payer"));
        // Five attempts with stream extras redirect to PayMeActivity and close the item screen.
        for (int i = 0; i < 5; i++) as(payer, "account.setAttemptsCount");
        ViewItemActivity view = open(itemId, 50, author.getLong("accountId"));
        assertEquals(PayMeActivity.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());
        assertTrue(view.isFinishing());

        JSONObject debtor = Backend.signUp("debtor");
        long debtorItem = Backend.postItem(debtor, "com.test.own" + debtor.getLong("accountId"), "Own");
        JSONObject other = withItem("other"); // installs the debtor's item: the debtor has one to install back
        as(other, "items.itemsToInstall", "itemId", debtorItem);
        signIn(debtor);
        // Opened outside the stream (fromApps 0), the debtor is not redirected; with stream extras
        // it is sent to ToInstallActivity.
        view = open(itemId, 0, 0);
        assertNull(shadowOf(view).getNextStartedActivity());
        view = open(itemId, 50, author.getLong("accountId"));
        assertEquals(ToInstallActivity.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ownerEditsItemAndItemViewShowsTheNewValues() throws Exception {
        JSONObject owner = signIn(Backend.signUp("owner"));
        long itemId = as(owner, "items.new", "categoryId", 2, "packageUrl", "com.test.edit" + owner.getLong("accountId"),
                "title", "Old", "logoUrl", "https://x.example/old.png").getLong("itemId");
        // Another account installs the item, so its installs count reads 1 once the edit result
        // arrives.
        as(Backend.signUp("other"), "items.itemsToInstall", "itemId", itemId);
        // Waits until App's category list holds eight entries before the item and the editor are
        // opened.
        Backend.idleUntil(() -> App.getInstance().getCategories().size() == 8);

        ViewItemActivity view = open(itemId, 50, owner.getLong("accountId"));
        // The owner sees view_btn and a visible edit action.
        assertEquals(View.VISIBLE, view.findViewById(R.id.view_btn).getVisibility());
        assertTrue(menu(view).findItem(R.id.action_edit).isVisible());
        shadowOf(view).clickMenuItem(R.id.action_edit);
        Intent editIntent = shadowOf(view).getNextStartedActivity();
        assertEquals(EditItemActivity.class.getName(), editIntent.getComponent().getClassName());

        EditItemActivity edit = Robolectric.buildActivity(EditItemActivity.class, editIntent).setup().get();
        EditText title = (EditText) edit.findViewById(R.id.item_title);
        EditText logo = (EditText) edit.findViewById(R.id.logo_url);
        assertEquals("Old", title.getText().toString());
        assertEquals("https://x.example/old.png", logo.getText().toString());
        assertEquals("Education", text(edit, R.id.label_item_category));

        // Emptying a field sets the empty-field error at once, without a click.
        title.setText("");
        assertEquals(edit.getString(R.string.error_field_empty), title.getError());
        title.setText("Old");
        logo.setText("");
        assertEquals(edit.getString(R.string.error_field_empty), logo.getError());
        shadowOf(edit).clickMenuItem(R.id.action_save_post); // refused: nothing sent
        // Runs the looper for about half a second (25 rounds of 20 ms) to give any sent request
        // time to land, then checks that nothing changed.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(edit.isFinishing());
        assertEquals("https://x.example/old.png", viewed(owner, itemId).getString("logoUrl"));

        // Spaces around the title are trimmed before saving, as the "New" in the result shows.
        title.setText(" New ");
        logo.setText("https://x.example/new.png");
        // Selection position 4 maps to categoryId 5, titled Social.
        edit.onItemSelected(4);
        assertEquals("Social", text(edit, R.id.label_item_category));
        shadowOf(edit).clickMenuItem(R.id.action_save_post);
        // The editor finishes only after the server answers.
        Backend.idleUntil(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        Intent result = shadowOf(edit).getResultIntent();
        assertEquals("New", result.getStringExtra("title"));
        assertEquals(5, result.getIntExtra("categoryId", 0));
        // The server now holds the edited title, category and logo.
        JSONObject saved = viewed(owner, itemId);
        assertEquals("New", saved.getString("title"));
        assertEquals("Social", saved.getString("categoryTitle"));
        assertEquals("https://x.example/new.png", saved.getString("logoUrl"));

        // Hands the editor's result to the item screen, which must show the new title and the
        // installs count of 1.
        shadowOf(view).receiveResult(editIntent, Activity.RESULT_OK, result);
        assertEquals("New", text(view, R.id.item_title));
        assertEquals("1", text(view, R.id.installs_count));
    }

    /** A new account with an item of its own. */
    private static JSONObject withItem(String prefix) throws Exception {
        JSONObject account = Backend.signUp(prefix);
        Backend.postItem(account, "com.test.own" + account.getLong("accountId"), "Own");
        return account;
    }

    /** Signs the app in as the account, as the app does after sign-up. */
    private static JSONObject signIn(JSONObject account) {
        // parseAccount must accept the sign-up answer; a false return fails the test.
        assertTrue(App.getInstance().parseAccount(account));
        return account;
    }

    /** Opens the item screen with these extras and waits until it shows the item. */
    private static ViewItemActivity open(long itemId, int fromApps, long userId) throws Exception {
        // fromApps and userId choose the screen's path: the tests use 0 and 0 for outside the
        // stream, and 50 with the author's id for the stream.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewItemActivity.class)
                .putExtra("itemId", itemId).putExtra("fromApps", fromApps).putExtra("userId", userId);
        final ViewItemActivity view = Robolectric.buildActivity(ViewItemActivity.class, intent).setup().get();
        // content_screen becomes visible once the item has loaded.
        Backend.idleUntil(() -> view.findViewById(R.id.content_screen).getVisibility() == View.VISIBLE);
        return view;
    }

    /** Installs the package on the device and taps confirm. */
    private static void confirm(ViewItemActivity view, String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // Registers the package with the shadow PackageManager, so the app's lookup finds it
        // installed.
        shadowOf(view.getPackageManager()).installPackage(info);
        view.findViewById(R.id.confirm_btn).performClick();
    }

    private static Menu menu(Activity activity) {
        Menu menu = new RoboMenu(activity);
        // Creates and then prepares the menu, as the framework does, so visibility set during
        // prepare applies; prepare gets a null view.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /** The item as the account sees it on the server. */
    private static JSONObject viewed(JSONObject account, long itemId) throws Exception {
        // The first entry of the items array is the requested item.
        return as(account, "item.get", "itemId", itemId).getJSONArray("items").getJSONObject(0);
    }

    /** The account's notification of this type about the item, or null. */
    private static JSONObject notification(JSONObject account, long itemId, int type) throws Exception {
        // Scans all of the account's notifications and returns the first that matches both item
        // and type.
        JSONArray all = as(account, "notifications.get").getJSONArray("notifications");
        for (int i = 0; i < all.length(); i++) {
            JSONObject n = all.getJSONObject(i);
            if (n.getLong("itemId") == itemId && n.getInt("type") == type) return n;
        }
        return null;
    }
}
