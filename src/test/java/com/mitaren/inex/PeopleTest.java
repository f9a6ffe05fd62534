/*
 * Tests for the people screens: the popular users grid, user search, another user's profile, the
 * user's own profile, and notifications with their drawer badge. Each test seeds the live backend
 * through Backend, then drives MainActivity's drawer rows, or builds the target activity from the
 * intent a tap starts. Results are compared with the server's own answers, read through the same
 * API calls. Grid contents are read by binding every adapter position, and the drawer badge is
 * read from row 5, which is null when the counter is hidden.
 */
package com.mitaren.inex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mitaren.inex.app.App;
import com.mitaren.inex.model.UserNotification;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Popular users, profiles, search and notifications, from the drawer rows that open them. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest extends Backend {

    @Test
    public void popularPagesRefreshesAndOpensProfileOrSignUp() throws Exception {
        // 21 fresh accounts, each with an item, make sure the popular list has more than one page
        // of 20.
        for (int i = 0; i < 21; i++) {
            JSONObject a = Backend.signUp("pop");
            Backend.postItem(a, "com.test.pop" + a.getLong("accountId"), "Pop");
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Row 2 opens PopularFragment; pending transactions are run so the fragment exists before
        // recreate.
        controller.get().selectRow(2);
        controller.get().getSupportFragmentManager().executePendingTransactions();
        // Recreating here checks that the rebuilt screen still shows the first page, even though
        // the request was sent by the old instance.
        MainActivity main = controller.recreate().get(); // turned while the first page is on its way
        RecyclerView grid = (RecyclerView) main.findViewById(R.id.recycler_view);
        Backend.idleUntil(() -> grid.getAdapter().getItemCount() == 20);
        // userId 0 asks for the first page; the grid must match the server's order name for name.
        JSONObject first = Backend.post("popular.get", "accountId", 0, "userId", 0);
        assertEquals(names(first), names(grid));

        tap(grid, 0);
        // While signed out, tapping a user opens sign-up instead of a profile.
        assertEquals(SignUpActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        App.getInstance().parseAccount(Backend.signUp("popv"));
        tap(grid, 0);
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // Signed in, the same tap opens the first listed user's profile by their id.
        assertEquals(first.getJSONArray("users").getJSONObject(0).getLong("id"), profile.getLongExtra("profileId", 0));

        // A large scroll reaches the grid's end and triggers the next page.
        grid.scrollBy(0, 100000);
        Backend.idleUntil(() -> grid.getAdapter().getItemCount() > 20);
        List<String> expected = names(first);
        // The next page is requested with the userId value returned by the first page, and it must
        // be appended after the first 20 in order.
        expected.addAll(names(Backend.post("popular.get", "accountId", 0, "userId", first.getLong("userId"))));
        assertEquals(expected, names(grid));

        ((PopularFragment) main.getSupportFragmentManager().findFragmentById(R.id.container_body)).onRefresh();
        // Refresh drops the loaded pages and shows only a fresh first page again.
        Backend.idleUntil(() -> grid.getAdapter().getItemCount() == 20);
        assertEquals(names(Backend.post("popular.get", "accountId", 0, "userId", 0)), names(grid));
    }

    @Test
    public void searchListsPagesOpensProfileAndShowsNothingFound() throws Exception {
        // The base-36 nanoTime makes a prefix that only this run's 22 accounts share, so the
        // search count is exact.
        String prefix = "s" + Long.toString(System.nanoTime(), 36);
        JSONObject last = null;
        for (int i = 0; i < 22; i++) last = Backend.signUp(prefix);
        App.getInstance().parseAccount(Backend.signUp("srv"));
        // Row 6 is the search screen, which the tests drive through the action bar's SearchView.
        MainActivity main = openRow(6);
        RecyclerView grid = search(main, prefix, 20);
        TextView header = (TextView) main.findViewById(R.id.header_text);
        // The header shows the server's total match count, 22, even though only 20 rows have
        // loaded.
        assertEquals(main.getString(R.string.label_search_results) + " 22", header.getText().toString());

        tap(grid, 0);
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The first result is the most recently created matching account.
        assertEquals(last.getLong("accountId"), profile.getLongExtra("profileId", 0));

        grid.scrollBy(0, 100000);
        Backend.idleUntil(() -> grid.getAdapter().getItemCount() == 22);
        List<String> names = names(grid);
        // After the second page, all 22 rows are distinct and all match the prefix, so pages
        // neither overlap nor leak other users.
        assertEquals(22, new HashSet<>(names).size());
        for (String name : names) assertTrue(name, name.startsWith(prefix));

        search(main, prefix + "none", 0);
        TextView message = (TextView) main.findViewById(R.id.message);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(main.getString(R.string.label_search_results_error), message.getText().toString());
        // No matches shows the error message and hides the results header.
        assertEquals(View.GONE, main.findViewById(R.id.container_header).getVisibility());
    }

    @Test
    public void anotherProfileShowsHeaderPagesWallOpensItemAndRates() throws Exception {
        JSONObject x = Backend.signUp("prx"), y = Backend.signUp("pry"), viewer = Backend.signUp("prv");
        long xId = x.getLong("accountId");
        // A location is set so the profile's country line has known text.
        Backend.post("account.setGeoLocation", "accountId", xId, "accessToken", x.getString("accessToken"),
                "lat", 1, "lng", 2, "country", "Norway", "city", "Oslo");
        long newest = 0;
        for (int i = 0; i < 21; i++) newest = Backend.postItem(x, "com.test.prx" + xId + ".n" + i, "Wall " + i);
        long yId = y.getLong("accountId");
        long y1 = Backend.postItem(y, "com.test.pry" + yId + ".a", "Y1"), y2 = Backend.postItem(y, "com.test.pry" + yId + ".b", "Y2");
        // x installs both of y's items and installs back one, and y rates x, giving counts of 2, 1
        // and 1.
        as(x, "items.itemsToInstall", "itemId", y1);
        as(x, "items.itemsToInstall", "itemId", y2);
        as(x, "items.installBack", "itemId", y1);
        as(y, "account.rating", "toAccountId", xId);
        App.getInstance().parseAccount(viewer);

        MainActivity main = openRow(6);
        // username(x) is unique, so exactly one result is expected.
        search(main, username(x), 1);
        tap((RecyclerView) main.findViewById(R.id.recycler_view), 0);
        Activity screen = Robolectric.buildActivity(ProfileActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView wall = (ListView) screen.findViewById(R.id.profile_list_view);
        // The wall counts 21 because, as the click at position 1 shows, one row sits before the
        // items, followed by a first page of 20.
        Backend.idleUntil(() -> wall.getCount() == 21);

        // The viewer's own profile.get answer supplies the expected name and last-active text.
        JSONObject shown = as(viewer, "profile.get", "profileId", xId);
        assertEquals(shown.getString("username"), screen.getTitle().toString());
        assertEquals(shown.getString("username"), text(screen, R.id.profile_username));
        // Items 21, installs 2, installs back 1, ratings 1, joined with spaces to check all four
        // counters at once.
        assertEquals("21 2 1 1", text(screen, R.id.items_count) + " " + text(screen, R.id.installs_count) + " "
                + text(screen, R.id.installs_back_count) + " " + text(screen, R.id.ratings_count));
        assertEquals(shown.getString("lastAuthorizeTimeAgo"), text(screen, R.id.profile_active));
        assertEquals("Norway Oslo", text(screen, R.id.profile_country));
        // The new-item button is hidden on another user's profile.
        assertEquals(View.GONE, screen.findViewById(R.id.fab_button).getVisibility());

        wall.setSelection(20);
        // Selecting the last row loads the next page, adding the 21st item.
        Backend.idleUntil(() -> wall.getCount() == 22);

        shadowOf(wall).performItemClick(1);
        Intent item = shadowOf(screen).getNextStartedActivity();
        assertEquals(ViewItemActivity.class.getName(), item.getComponent().getClassName());
        // Position 1 is the first item row, the most recently posted one.
        assertEquals(newest, item.getLongExtra("itemId", 0));

        View rate = screen.findViewById(R.id.rating_btn);
        assertEquals(View.VISIBLE, rate.getVisibility());
        rate.performClick();
        // The rating request is asynchronous, so the test waits until the server reports it before
        // refreshing the screen.
        Backend.idleUntil(() -> as(viewer, "profile.get", "profileId", xId).getBoolean("isRated"));
        ((ProfileFragment) ((ProfileActivity) screen).getFragment()).onRefresh();
        Backend.idleUntil(() -> text(screen, R.id.ratings_count).equals("2"));
        // After refresh the count includes the viewer's rating, and the button is hidden because
        // the profile is already rated.
        assertEquals(View.GONE, rate.getVisibility());

        Activity restored = Robolectric.buildActivity(ProfileActivity.class, screen.getIntent())
                .setup(Backend.afterProcessDeath(screen)).get();
        assertEquals("Norway Oslo", text(restored, R.id.profile_country));
        assertEquals(View.GONE, restored.findViewById(R.id.rating_btn).getVisibility());

        Activity unknown = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(screen, ProfileActivity.class).putExtra("profileId", 99999999L)).setup().get();
        // An id with no profile ends on the error screen.
        Backend.idleUntil(() -> unknown.findViewById(R.id.profile_error_screen).getVisibility() == View.VISIBLE);
    }

    @Test
    public void ownProfileHidesRatingAndOffersNewItem() throws Exception {
        String avatar = "https://play.google.com/icons/com.example.notes.png";
        // The account is created directly with an avatar URL, so the avatar click can be checked.
        JSONObject me = Backend.post("account.signUp", "username", "own" + System.nanoTime() % 100000000L,
                "password", "secret1", "avatar", avatar);
        App.getInstance().parseAccount(me);
        MainActivity main = openRow(7);
        Intent open = shadowOf(main).getNextStartedActivity();
        // The own-profile row passes profileId 0.
        assertEquals(0, open.getLongExtra("profileId", 0));
        Activity screen = Robolectric.buildActivity(ProfileActivity.class, open).setup().get();
        String name = username(me);
        // The username is filled in only after the profile loads.
        Backend.idleUntil(() -> text(screen, R.id.profile_username).equals(name));

        // A user with no items sees the empty-wall message; rating is hidden on their own profile.
        assertEquals(screen.getString(R.string.label_you_havent_items), text(screen, R.id.profile_wall_msg));
        assertEquals(View.GONE, screen.findViewById(R.id.rating_btn).getVisibility());
        screen.findViewById(R.id.profile_avatar).performClick();
        assertEquals(avatar, shadowOf(screen).getNextStartedActivity().getStringExtra("imgUrl"));
        View fab = screen.findViewById(R.id.fab_button);
        // The new-item button is shown only on the user's own profile and opens NewItemActivity.
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        assertEquals(NewItemActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notificationsListLabelsAuthorsAndDrawerBadge() throws Exception {
        JSONObject me = Backend.signUp("ntf"), installer = Backend.signUp("nti"), backer = Backend.signUp("ntb");
        App.getInstance().parseAccount(me);
        long item = Backend.postItem(me, "com.test.ntf" + me.getLong("accountId"), "Notes");
        as(installer, "items.itemsToInstall", "itemId", item);
        // Notifications are created by the other accounts after their actions; the test expects
        // type 3 to read as a comment and type 4 as a reply.
        as(installer, "account.sendNotification", "itemId", item, "notifyType", 3);
        as(backer, "items.installBack", "itemId", item);
        as(backer, "account.sendNotification", "itemId", item, "notifyType", 4);

        // AppActivity routes a signed-in user on to MainActivity; that intent is used to build it.
        Intent next = shadowOf(Robolectric.buildActivity(AppActivity.class).setup().get()).getNextStartedActivity();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        Backend.idleUntil(() -> App.getInstance().getNotificationsCount() == 2);
        // Pausing and resuming makes the drawer show the notification count loaded above.
        controller.pause().resume();
        RecyclerView drawer = (RecyclerView) controller.get().findViewById(R.id.drawer_list);
        // Row 5 carries the badge; it is scrolled into view so that badge can find its laid-out
        // row.
        drawer.scrollToPosition(5);
        Backend.idleUntil(() -> "2".equals(badge(drawer)));

        tap(drawer, 5);
        Activity screen = Robolectric.buildActivity(NotificationsActivity.class,
                shadowOf(controller.get()).getNextStartedActivity()).setup().get();
        ListView list = (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        Backend.idleUntil(() -> list.getChildCount() == 2);
        // Newest first: the backer's reply is listed above the installer's comment.
        assertEquals(username(backer) + " replied to your comment on Notes",
                ((TextView) list.getChildAt(0).findViewById(R.id.notify_title)).getText().toString());
        assertEquals(username(installer) + " commented on Notes",
                ((TextView) list.getChildAt(1).findViewById(R.id.notify_title)).getText().toString());
        Parcel parcel = Parcel.obtain();
        new UserNotification(as(me, "notifications.get").getJSONArray("notifications").getJSONObject(0)).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // A parcel round trip keeps the item title.
        assertEquals("Notes", UserNotification.CREATOR.createFromParcel(parcel).getItemTitle());

        // The author field opens that user's profile, not the notification's item.
        list.getChildAt(1).findViewById(R.id.notify_author).performClick();
        Intent profile = shadowOf(screen).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(installer.getLong("accountId"), profile.getLongExtra("profileId", 0));

        controller.pause().resume();
        // Once the list has been seen, the count drops to none, so resuming hides the badge.
        Backend.idleUntil(() -> badge(drawer) == null);
    }

    /** Opens MainActivity and taps a drawer row. */
    private static MainActivity openRow(int row) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap((RecyclerView) main.findViewById(R.id.drawer_list), row);
        // Waits with a condition that is already met before returning.
        Backend.idleUntil(() -> true);
        return main;
    }

    /** Submits a query in the action bar's SearchView and waits for that many results. */
    private static RecyclerView search(Activity main, String query, int count) throws Exception {
        searchView(main.getWindow().getDecorView()).setQuery(query, true);
        RecyclerView grid = (RecyclerView) main.findViewById(R.id.recycler_view);
        // The refresh indicator must also stop, so an expected count of 0 is not taken from the
        // grid before the answer arrives.
        Backend.idleUntil(() -> !((android.support.v4.widget.SwipeRefreshLayout) main.findViewById(R.id.container_items)).isRefreshing()
                && grid.getAdapter().getItemCount() == count);
        return grid;
    }

    private static SearchView searchView(View view) {
        if (view instanceof SearchView) return (SearchView) view;
        // Depth-first search; the first SearchView found is returned, and null when the tree has
        // none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SearchView found = searchView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The usernames the grid's rows show, every row bound in turn. */
    private static List<String> names(RecyclerView grid) {
        List<String> names = new ArrayList<>();
        RecyclerView.Adapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each position is bound into a new holder rather than read from on-screen children,
            // so rows scrolled out of view are included.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(grid, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            names.add(((TextView) holder.itemView.findViewById(R.id.user_username)).getText().toString());
        }
        return names;
    }

    private static List<String> names(JSONObject page) throws Exception {
        List<String> names = new ArrayList<>();
        JSONArray users = page.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) names.add(users.getJSONObject(i).getString("username"));
        return names;
    }

    private static String badge(RecyclerView drawer) {
        View row = drawer.getLayoutManager().findViewByPosition(5);
        // An empty string means the row is not laid out, which keeps it apart from null, meaning
        // the counter is hidden, so waiting for null cannot pass early.
        if (row == null) return "";
        TextView counter = (TextView) row.findViewById(R.id.nav_Counter);
        return counter.getVisibility() == View.VISIBLE ? counter.getText().toString() : null;
    }

    private static String username(JSONObject account) throws Exception {
        // Sign-up and sign-in answers hold the account as the first element of the account array.
        return account.getJSONArray("account").getJSONObject(0).getString("username");
    }
}
