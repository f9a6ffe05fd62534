/*
 * Each test creates its own backend accounts and items, tagging titles and packages with the
 * account id so they can be told apart from other items on the same backend. Signed-in or
 * signed-out state comes from App.parseAccount, called before an activity is built, so the screen
 * starts in that state. waitLoaded blocks until a list has rows and its refresh indicator has
 * stopped. titles binds every adapter position, including those off screen, and row finds a
 * laid-out child by its text. Several tests call recreate while the first page is loading to check
 * that the rebuilt screen requests it again.
 */
package com.mitaren.inex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitaren.inex.adapter.ItemAdapter;
import com.mitaren.inex.app.App;
import com.mitaren.inex.model.FeedItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The stream (MainActivity's first screen), the categories screen and the items to install. */
@RunWith(RobolectricTestRunner.class)
public class StreamTest extends Backend {

    /**
     * Twenty-one items are one more than the first page holds, so reaching the end of the list
     * needs a second page.
     */
    @Test
    public void streamPagesOnScrollAndRefreshStartsOver() throws Exception {
        JSONObject author = Backend.signUp("pager");
        String tag = "P" + author.getLong("accountId") + "-";
        // Posted oldest to newest, so item 21 is the newest and must land on the first page.
        for (int i = 1; i <= 21; i++) Backend.postItem(author, "com.test.p" + author.getLong("accountId") + ".a" + i, tag + i);

        // Turned while the first page is on its way: the new screen asks again.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().start().resume().recreate().get();
        final RecyclerView stream = (RecyclerView) main.findViewById(R.id.recycler_view);
        final SwipeRefreshLayout refresh = (SwipeRefreshLayout) main.findViewById(R.id.container_items);
        waitLoaded(stream, refresh);
        // Exactly one page of 20, although the backend holds at least 21 items.
        assertEquals(20, stream.getAdapter().getItemCount());
        assertTrue(titles(stream).contains(tag + 21));

        // Scrolls far past the end so the list reaches its last row and asks for the next page.
        stream.scrollBy(0, 100000);
        Backend.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Waiting for the indicator to stop as well as for growth ensures the second page
                // has been fully appended.
                return stream.getAdapter().getItemCount() > 20 && !refresh.isRefreshing();
            }
        });
        List<String> paged = titles(stream);
        // Other accounts' items may share the stream, so the check is only that none of the 21
        // appears twice across the page boundary.
        for (int i = 1; i <= 21; i++) assertTrue(tag + i, Collections.frequency(paged, tag + i) <= 1);

        // Offline, a pull only stops the indicator; online, it starts over from the newest page.
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the connection can be restored after the offline part.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network is how the fragment sees being offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        StreamFragment fragment = (StreamFragment) main.getSupportFragmentManager().findFragmentById(R.id.container_body);
        // Turned on first, as a pull gesture would, so the next assertion shows that onRefresh
        // turned it off.
        refresh.setRefreshing(true);
        fragment.onRefresh();
        assertFalse(refresh.isRefreshing());
        // Offline, nothing is cleared or reloaded.
        assertEquals(paged.size(), stream.getAdapter().getItemCount());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Posted after the list loaded, so it can only appear if the refresh really asks the
        // backend again.
        Backend.postItem(author, "com.test.p" + author.getLong("accountId") + ".b", tag + "new");
        fragment.onRefresh();
        waitLoaded(stream, refresh);
        // Back to 20 means the earlier second page was dropped and loading started over.
        assertEquals(20, stream.getAdapter().getItemCount());
        assertTrue(titles(stream).contains(tag + "new"));
    }

    @Test
    public void signedOutTapOpensSignUpWithoutFab() throws Exception {
        JSONObject author = Backend.signUp("outer");
        Backend.postItem(author, "com.test.o" + author.getLong("accountId"), "Out " + author.getLong("accountId"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView stream = (RecyclerView) main.findViewById(R.id.recycler_view);
        waitLoaded(stream, (SwipeRefreshLayout) main.findViewById(R.id.container_items));
        // Signed out, the button for a new item is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.fab_button).getVisibility());

        tap(stream, stream.getChildAt(0));
        ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SignUpActivity.class.getName(), next.intent.getComponent().getClassName());
        // The mask keeps the low 16 bits, where the support library leaves the request code even
        // when a fragment started the activity.
        assertEquals(101, next.requestCode & 0xffff);
    }

    @Test
    public void signedInTapOpensItemAndFabOpensNewItem() throws Exception {
        JSONObject viewer = Backend.signUp("viewer");
        // Loaded before the activity is built, so the stream starts signed in.
        App.getInstance().parseAccount(viewer);
        Backend.postItem(viewer, "com.test.i" + viewer.getLong("accountId"), "In " + viewer.getLong("accountId"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView stream = (RecyclerView) main.findViewById(R.id.recycler_view);
        waitLoaded(stream, (SwipeRefreshLayout) main.findViewById(R.id.container_items));

        tap(stream, stream.getChildAt(0));
        Intent item = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewItemActivity.class.getName(), item.getComponent().getClassName());
        // Reads the item back by the id carried in the intent and compares its title with the
        // tapped row's, proving the tap passed that row's id.
        JSONObject shown = Backend.post("item.get", "accountId", viewer.getLong("accountId"),
                "accessToken", viewer.getString("accessToken"), "itemId", item.getLongExtra("itemId", 0));
        assertEquals(((TextView) stream.getChildAt(0).findViewById(R.id.stream_title)).getText().toString(),
                shown.getJSONArray("items").getJSONObject(0).getString("title"));

        View fab = main.findViewById(R.id.fab_button);
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        assertEquals(NewItemActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * One view holder is bound to several positions in turn, as RecyclerView does when it recycles
     * a row.
     */
    @Test
    public void recycledRowShowsTheInstallStateOfItsNewItem() throws Exception {
        JSONObject author = Backend.signUp("rowa"), other = Backend.signUp("rowo"), viewer = Backend.signUp("rowv");
        long installed = Backend.postItem(author, "com.test.row" + author.getLong("accountId"), "Installed");
        long plain = Backend.postItem(other, "com.test.row" + other.getLong("accountId"), "Plain");
        as(viewer, "items.itemsToInstall", "itemId", installed);
        ArrayList<FeedItem> items = new ArrayList<>();
        for (long id : new long[] {installed, plain}) {
            items.add(new FeedItem(as(viewer, "item.get", "itemId", id).getJSONArray("items").getJSONObject(0)));
        }
        ItemAdapter adapter = new ItemAdapter(App.getInstance(), items);
        // A plain FrameLayout parent is enough to inflate the row without a RecyclerView.
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(App.getInstance()), 0);
        ImageView icon = (ImageView) row.itemView.findViewById(R.id.stream_icon_installed);

        // No account is loaded yet, so even the installed item's row keeps the icon hidden; the
        // state is decided at bind time, not when the FeedItem was made.
        adapter.onBindViewHolder(row, 0);
        assertEquals(View.GONE, icon.getVisibility());
        App.getInstance().parseAccount(viewer);
        // The same holder rebound after sign-in now shows the icon.
        adapter.onBindViewHolder(row, 0);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertNotNull(icon.getDrawable());
        // Rebinding to the plain item must clear the drawable, or a recycled row would keep the
        // previous item's icon.
        adapter.onBindViewHolder(row, 1);
        assertNull(icon.getDrawable());
    }

    @Test
    public void maintenanceOpensMaintenancePage() throws Exception {
        JSONObject answer = Backend.signUp("maint");
        // The flag is set only in the local answer before parsing; the backend is not changed.
        answer.getJSONArray("account").getJSONObject(0).put("appInMaintenance", 1);
        App.getInstance().parseAccount(answer);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        // CLEAR_TASK removes the existing task, so back cannot return to the stream.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
        // The WebView has no id and is the only child of the content view.
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("App in maintenance", page.getTitle().toString());
        assertEquals("https://app.example/api/app.inMaintenance.inc.php", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void onlyVersionAboveFourShowsUpdateDialog() throws Exception {
        // Values 4 and 5 bracket the threshold the test name states: 4 shows nothing and 5 shows
        // the dialog.
        JSONObject answer = Backend.signUp("version");
        answer.getJSONArray("account").getJSONObject(0).put("appVersionCode", 4);
        App.getInstance().parseAccount(answer);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Null means the first MainActivity showed no dialog at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        answer.getJSONArray("account").getJSONObject(0).put("appVersionCode", 5);
        App.getInstance().parseAccount(answer);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.msg_new_update), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The click's work is posted to the main looper, so the looper must run it before the
        // started activity can be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://play.google.com/store/apps/details?id=com.mitaren.inex",
                shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void categoriesListOpensCategoryGridThatPages() throws Exception {
        // Signed in so the drawer and grid load as for an account.
        App.getInstance().parseAccount(Backend.signUp("cats"));
        JSONObject author = Backend.signUp("catauthor");
        long id = author.getLong("accountId");
        for (int i = 1; i <= 21; i++) {
            // Posted through items.new directly to give every item categoryId 3, which the grid
            // shows as Music.
            Backend.post("items.new", "accountId", id, "accessToken", author.getString("accessToken"), "categoryId", 3,
                    "packageUrl", "com.test.c" + id + ".a" + i, "title", "C" + id + "-" + i, "logoUrl", "");
        }

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView drawer = (RecyclerView) main.findViewById(R.id.drawer_list);
        tap(drawer, row(drawer, R.id.nav_title, "Categories"));
        assertEquals("Categories", main.getTitle().toString());
        // The categories fragment's root view is itself the grid.
        final RecyclerView grid = (RecyclerView) main.getSupportFragmentManager().findFragmentById(R.id.container_body).getView();
        Backend.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Eight categories, and enough rows laid out that row() can find Music, since it
                // searches only children on screen.
                return grid.getAdapter().getItemCount() == 8 && grid.getChildCount() > 2;
            }
        });
        assertTrue(AppLauncher.texts(grid).startsWith("[Games"));
        View music = row(grid, R.id.category_title, "Music");
        // At least 21, because the count covers every account's items in the category, not only
        // this test's.
        assertTrue(Integer.parseInt(((TextView) music.findViewById(R.id.category_itemsCount)).getText().toString()) >= 21);

        tap(grid, music);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(3, next.getIntExtra("categoryId", 0));
        // Turned while the first page is on its way: the new screen asks again.
        CategoryActivity category = Robolectric.buildActivity(CategoryActivity.class, next).create().start().resume().recreate().get();
        assertEquals("Music", category.getTitle().toString());
        final RecyclerView items = (RecyclerView) category.findViewById(R.id.recycler_view);
        final SwipeRefreshLayout refresh = (SwipeRefreshLayout) category.findViewById(R.id.container_items);
        waitLoaded(items, refresh);
        // The category screen pages like the stream: 20 first, the rest on scroll.
        assertEquals(20, items.getAdapter().getItemCount());
        assertTrue(titles(items).contains("C" + id + "-21"));
        items.scrollBy(0, 100000);
        Backend.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return items.getAdapter().getItemCount() > 20 && !refresh.isRefreshing();
            }
        });
        List<String> paged = titles(items);
        // No item may repeat across the page boundary.
        for (int i = 1; i <= 21; i++) assertTrue(Collections.frequency(paged, "C" + id + "-" + i) <= 1);
    }

    /**
     * Another account marks my item for install, and my To install list then shows that account's
     * item, not mine.
     */
    @Test
    public void toInstallListsItemsOfWhoInstalledMineWithDrawerBadge() throws Exception {
        JSONObject me = Backend.signUp("owner");
        App.getInstance().parseAccount(me);
        long mine = Backend.postItem(me, "com.test.m" + me.getLong("accountId"), "Mine");
        JSONObject other = Backend.signUp("other");
        String title = "Back " + other.getLong("accountId");
        long theirs = Backend.postItem(other, "com.test.t" + other.getLong("accountId"), title);
        // Sent with the other account's credentials against my item.
        Backend.post("items.itemsToInstall", "accountId", other.getLong("accountId"),
                "accessToken", other.getString("accessToken"), "itemId", mine);

        // The controller is kept so the activity can be paused and resumed after the To install
        // screen.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        waitLoaded((RecyclerView) main.findViewById(R.id.recycler_view), (SwipeRefreshLayout) main.findViewById(R.id.container_items));
        RecyclerView drawer = (RecyclerView) main.findViewById(R.id.drawer_list);
        tap(drawer, row(drawer, R.id.nav_title, "To install"));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ToInstallActivity.class.getName(), next.getComponent().getClassName());

        // Recreated while its first load is on its way, so the rebuilt screen must ask again.
        ToInstallActivity toInstall = Robolectric.buildActivity(ToInstallActivity.class, next).create().start().resume().recreate().get();
        RecyclerView list = (RecyclerView) toInstall.findViewById(R.id.recycler_view);
        waitLoaded(list, (SwipeRefreshLayout) toInstall.findViewById(R.id.container_items));
        // Exactly one row, the other account's item; my own item must not appear.
        assertEquals(Collections.singletonList(title), titles(list));
        tap(list, list.getChildAt(0));
        // Tapping the row opens that item by its id.
        assertEquals(theirs, shadowOf(toInstall).getNextStartedActivity().getLongExtra("itemId", 0));

        // Back on the main screen, the drawer's To install row shows the count from stream.get.
        controller.pause().resume();
        // Lets the work started by resume finish so the drawer rows are bound again.
        shadowOf(Looper.getMainLooper()).idle();
        TextView badge = (TextView) row(drawer, R.id.nav_title, "To install").findViewById(R.id.nav_Counter);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // One, matching the single item in the list above.
        assertEquals("1", badge.getText().toString());
    }

    @Test
    public void signedOutDrawerListsForEveryoneAndSendsAccountRowsToSignUp() throws Exception {
        JSONObject author = Backend.signUp("browsed");
        String title = "Games " + author.getLong("accountId");
        Backend.postItem(author, "com.test.g" + author.getLong("accountId"), title);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView drawer = (RecyclerView) main.findViewById(R.id.drawer_list);
        tap(drawer, row(drawer, R.id.nav_title, "To install"));
        ToInstallActivity toInstall = Robolectric.buildActivity(ToInstallActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // A signed-out list has no rows to wait on, so the wait is on the empty message instead.
        final TextView message = (TextView) toInstall.findViewById(R.id.message);
        Backend.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return message.getText().toString().equals("List is empty");
            }
        });
        assertEquals(View.VISIBLE, message.getVisibility());
        // The indicator stops even though nothing was loaded.
        assertFalse(((SwipeRefreshLayout) toInstall.findViewById(R.id.container_items)).isRefreshing());

        // Categories are for everyone: the grid lists them and a category lists its items.
        tap(drawer, row(drawer, R.id.nav_title, "Categories"));
        final RecyclerView grid = (RecyclerView) main.getSupportFragmentManager().findFragmentById(R.id.container_body).getView();
        Backend.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // One laid-out child is enough because Games is the grid's first row.
                return grid.getAdapter().getItemCount() == 8 && grid.getChildCount() > 0;
            }
        });
        tap(grid, row(grid, R.id.category_title, "Games"));
        CategoryActivity category = Robolectric.buildActivity(CategoryActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView items = (RecyclerView) category.findViewById(R.id.recycler_view);
        waitLoaded(items, (SwipeRefreshLayout) category.findViewById(R.id.container_items));
        assertTrue(titles(items).contains(title));

        // Notifications, Profile and Support belong to an account: they open sign-up.
        for (int position : new int[] {5, 7, 8}) {
            tap(drawer, position);
            ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(SignUpActivity.class.getName(), next.intent.getComponent().getClassName());
            assertEquals(101, next.requestCode & 0xffff);
        }
    }

    // ---- helpers ----

    private static void waitLoaded(final RecyclerView list, final SwipeRefreshLayout refresh) throws Exception {
        // Both conditions are required, so a list still refreshing over earlier contents is not
        // taken as loaded.
        Backend.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getItemCount() > 0 && !refresh.isRefreshing();
            }
        });
    }

    /** The title of every item in the list, bound as its row would show it. */
    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder per position covers items that are not on screen, giving one title
            // per adapter item.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            // Every view type the adapter returns must have a stream_title view, or this throws.
            titles.add(((TextView) holder.itemView.findViewById(R.id.stream_title)).getText().toString());
        }
        return titles;
    }

    /** The shown row whose text view (id) holds text. */
    private static View row(RecyclerView list, int id, String text) {
        // Only children currently laid out are searched, and the first match wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = (TextView) list.getChildAt(i).findViewById(id);
            if (view != null && text.equals(view.getText().toString())) return list.getChildAt(i);
        }
        // The failure message lists the texts of the rows that were found.
        throw new AssertionError("no row " + text + " in " + AppLauncher.texts(list));
    }
}
