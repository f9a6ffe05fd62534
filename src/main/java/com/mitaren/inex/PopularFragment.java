/*
 * Shows a grid of user profiles fetched from a popular-users endpoint, with pull-to-refresh and
 * more pages loaded as the user scrolls down to the end. loadPopularUsers posts a request whose
 * params carry userId as a cursor. Its response handler clears or appends to items, the list the
 * adapter was built over. updateEmptyState then sets hasMore, redraws the grid and clears the
 * loading and refreshing flags. onCreate must run before onCreateView, because it builds items and
 * the adapter and caches the activity used for the span count.
 */
package com.mitaren.inex;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melnykov.fab.FloatingActionButton;
import com.mitaren.inex.adapter.PopularAdapter;
import com.mitaren.inex.app.App;
import com.mitaren.inex.util.ApiRequest;
import com.mitaren.inex.util.LayoutUtils;
import com.mitaren.inex.model.UserProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopularFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener {

    private PopularAdapter adapter;
    /**
     * Paging cursor sent as the "userId" param: onRefresh resets it to 0, and each successful
     * response overwrites it with the server's "userId", so the next page request carries that
     * value.
     */
    private int userId = 0;
    /**
     * Number of users in the last response; updateEmptyState compares it with 20 to decide
     * hasMore.
     */
    private int loadedCount = 0;
    /**
     * True only while a scroll-triggered page load is in flight; the response handler then appends
     * instead of clearing the list.
     */
    private Boolean loading = false;
    private Boolean hasMore = false;
    /**
     * Set once any response is handled and saved across recreation, so onCreateView skips the
     * initial fetch when data was already loaded.
     */
    private Boolean restored = false;
    /**
     * Scroll snapshot written and read only inside onScrolled.
     */
    private int visibleItemCount = 0;
    private int firstVisiblePosition = 0;
    private int totalItemCount = 0;

    /**
     * Same list instance the adapter was constructed with, so adding or clearing here shows after
     * notifyDataSetChanged.
     */
    private ArrayList<UserProfile> items;
    private FragmentActivity activity;
    private android.support.v4.widget.SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private TextView messageView;


    /**
     * Splits the spacing so every column ends up the same width. With spanCount 3 and spacing 30,
     * the left/right insets are 30/10, 20/20 and 10/30, so each cell gives up 40 pixels in total.
     * Multiplying before dividing keeps integer rounding small.
     */
    class SpacingItemDecoration extends RecyclerView.ItemDecoration {
        private final int spanCount, spacing;
        private final boolean includeEdge;

        SpacingItemDecoration(int spanCount, int spacing) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = true;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view); // item position
            int column = position % spanCount; // item column

            if (includeEdge) {
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                // Only the first row gets a top inset; lower rows get their gap from the bottom
                // inset of the row above, so gaps are not doubled.
                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f / spanCount) * spacing)
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }


    /**
     * Turns raw touches on the list into item taps and long presses using a GestureDetector,
     * without consuming the events.
     */
    static class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
        interface OnItemClickListener {
            void onItemClick(View view, int position);

            void onItemLongClick(View view, int position);
        }

        private final OnItemClickListener listener;
        private final GestureDetector gestureDetector;

        RecyclerItemClickListener(Context context, final RecyclerView recyclerView, OnItemClickListener listener) {
            this.listener = listener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true makes the detector's onTouchEvent report true for the up
                    // event of a single tap, which is what triggers onItemClick below.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // Long presses fire from the detector's own timer, so the child is looked up
                    // here rather than in onInterceptTouchEvent.
                    View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (childView != null && RecyclerItemClickListener.this.listener != null) {
                        RecyclerItemClickListener.this.listener.onItemLongClick(childView, recyclerView.getChildAdapterPosition(childView));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View childView = rv.findChildViewUnder(e.getX(), e.getY());
            if (childView != null && listener != null && gestureDetector.onTouchEvent(e)) {
                listener.onItemClick(childView, rv.getChildAdapterPosition(childView));
            }
            // Returning false leaves scrolling and child touch handling to the RecyclerView.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }

    private void loadPopularUsers() {
        // The spinner doubles as an in-progress flag: onScrolled will not start a page load while
        // it is showing.
        swipeRefreshLayout.setRefreshing(true);

        final String url = "https://service.example/api/popular.get.inc.php";

        ApiRequest jsonObjReq = new ApiRequest(1, url, null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    // The response can arrive after the fragment has left its activity; views and
                    // getString would then be unusable.
                    if (isAdded()){
                        if(getActivity()==null){
                            return;
                        }
                        restored = true;

                        // A refresh or the first load (loading false) replaces the list, while a
                        // scroll-triggered load appends the next page.
                        if (!loading)
                            items.clear();

                        try {
                            // Reset first so that an error flag or a missing "users" array leaves
                            // hasMore false.
                            loadedCount = 0;

                            if (!response.getBoolean("error")) {
                                userId = response.getInt("userId");

                                if (response.has("users")) {
                                    JSONArray array = response.getJSONArray("users");

                                    loadedCount = array.length();
                                    if (loadedCount > 0) {
                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject itemObject = (JSONObject) array.get(i);

                                            UserProfile item = new UserProfile(itemObject);

                                            items.add(item);
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                        } finally {
                            // Runs even after a JSON failure, so the spinner always stops and
                            // loading is cleared.
                            updateEmptyState();
                        }
                    }

                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    if (isAdded()){
                        if(getActivity()==null){
                            return;
                        }

                        // Leaves the list unchanged but stops the spinner and clears loading, so a
                        // later scroll or refresh can try again.
                        updateEmptyState();

                    }
                }
            }) {

            @Override
            protected Map<String, String> getParams() {
                // Volley builds these params when it creates the request body, so userId is read
                // at send time rather than when the request object was created.
                Map<String, String> params = new HashMap<String, String>();
                params.put("clientId", "YOUR_CLIENT_ID");
                params.put("accountId", Long.toString(App.getInstance().getAccountId()));
                params.put("userId", Integer.toString(userId));

                return params;
            }

        };

        // Adding request to request queue
        App.getInstance().addToRequestQueue(jsonObjReq);
    }


    private void updateEmptyState() {
        // Treats exactly 20 results as a full page, so more may follow: 20 sets hasMore, while 13
        // or 0 ends paging.
        hasMore = (loadedCount == 20);
        adapter.notifyDataSetChanged();
        if (adapter.getItemCount()== 0) {
            // Only shows the empty message while the fragment is visible; otherwise the message
            // view keeps its current state.
            if(isVisible()){
                showMessage(getString(R.string.label_empty_list));
            }
        } else {
            hideMessage();
        }
        loading = false;
        swipeRefreshLayout.setRefreshing(false);
    }

    private void hideMessage() {
        messageView.setVisibility(View.GONE);
    }

    private int getItemSpacing() {
        // Converts 10dp to pixels, rounding to the nearest integer; at density 3.0 this gives 30.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()));
    }

    private void showMessage(String message) {
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRefresh() {
        // Resetting the cursor requests the first page, and because loading is false the response
        // replaces the list. When offline, the spinner that the swipe gesture started is stopped
        // straight away.
        if (App.getInstance().isNetworkAvailable()) {
            userId = 0;
            loadPopularUsers();
        } else
            swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_popular, container, false);

        swipeRefreshLayout = (android.support.v4.widget.SwipeRefreshLayout) rootView.findViewById(R.id.container_items);
        swipeRefreshLayout.setOnRefreshListener(this);

        messageView = (TextView) rootView.findViewById(R.id.message);

        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab_button);
        fab.setImageResource(R.drawable.ic_action_new);
        // Account id 0 is also the condition under which onItemClick sends the user to sign-up
        // instead of a profile.
        if (App.getInstance().getAccountId() == 0)
            fab.setVisibility(View.GONE);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        // Uses the activity cached in onCreate to get the span count, and the decoration below
        // uses the same count.
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), LayoutUtils.getGridSpanCount(activity));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SpacingItemDecoration(LayoutUtils.getGridSpanCount(activity), getItemSpacing()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // Only downward scrolls are checked. A load starts when the last visible item
                // reaches the end: for example, first 8, visible 12 and total 20 gives 20 >= 20.
                if (dy > 0) {
                    firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                    totalItemCount = layoutManager.getItemCount();
                    visibleItemCount = layoutManager.getChildCount();
                    if (!loading
                            && (firstVisiblePosition + visibleItemCount) >= totalItemCount
                            && hasMore && !swipeRefreshLayout.isRefreshing()) {
                        // Set before the request so that further scroll events cannot start
                        // duplicate loads, and so the response appends.
                        loading = true;
                        loadPopularUsers();
                    }
                }
            }
        });

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                if (App.getInstance().getAccountId()==0){
                    Intent loginIntent = new Intent(getActivity(), SignUpActivity.class);
                    loginIntent.putExtra("pageId", "sign_up");
                    startActivityForResult(loginIntent, 101);
                } else {

                    // The position indexes items directly because the adapter was built over this
                    // same list.
                    UserProfile item = items.get(position);
                    Intent intent = new Intent(getActivity(), ProfileActivity.class);
                    intent.putExtra("profileId", item.getId());
                    activity.startActivity(intent);

                }

            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), NewItemActivity.class);
                // Result handling for this request code is outside this class.
                startActivityForResult(intent, 11);  // Activity is started with requestCode 11

            }
        });

        // Sets the initial message from whatever the adapter already holds, such as items restored
        // in onCreate.
        if (adapter.getItemCount() == 0) {
            showMessage(getString(R.string.label_empty_list));
        } else {
            hideMessage();
        }

        // Without a prior response, the empty message is replaced by a loading message and the
        // first fetch starts.
        if (!restored) {
            showMessage(getString(R.string.msg_loading_2));
            loadPopularUsers();
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cached here for onCreateView and for starting the profile activity on a tap.
        activity = getActivity();

        // These keys must match the ones written in the save method below.
        if (savedInstanceState != null) {
            // The restored list becomes the adapter's backing list, and restored being true keeps
            // onCreateView from fetching again.
            items = savedInstanceState.getParcelableArrayList("State Adapter Data");
            adapter = new PopularAdapter(getActivity(), items);
            restored = savedInstanceState.getBoolean("restore");
            userId = savedInstanceState.getInt("itemId");
            hasMore = savedInstanceState.getBoolean("viewMore");

        } else {
            items = new ArrayList<>();
            adapter = new PopularAdapter(getActivity(), items);
            restored = false;
            userId = 0;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match the ones onCreate reads back.
        outState.putBoolean("viewMore", hasMore);
        outState.putBoolean("restore", restored);
        outState.putInt("itemId", userId);

        // Save list state
        Parcelable recyclerViewListState = recyclerView.getLayoutManager().onSaveInstanceState();
        outState.putParcelable("State Adapter Data", recyclerViewListState);

        // Save adapter data
        outState.putParcelableArrayList("State Adapter Data", items);
    }
}
