/*
 * Shows a grid of items fetched page by page from the server, with pull-to-refresh, loading of
 * further pages on scroll, and a tap that opens an item. loadItems sends the itemId cursor. Its
 * reply listener clears or extends the items list, which the adapter wraps, and stores the next
 * cursor. onItemsLoaded then redraws the grid, sets the empty message and stops the spinner.
 * loadingMore picks replace or append: onRefresh leaves it false, while the scroll listener sets
 * it true. onCreate and onSaveInstanceState carry items, cursor and flags across recreation, so a
 * restored fragment does not load again.
 */
package com.mitaren.inex;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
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
import com.mitaren.inex.adapter.ItemAdapter;
import com.mitaren.inex.app.App;
import com.mitaren.inex.model.FeedItem;
import com.mitaren.inex.util.ApiRequest;
import com.mitaren.inex.util.LayoutUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener {

    private TextView messageView;
    private RecyclerView recyclerView;
    private FragmentActivity activity;

    private ItemAdapter adapter;
    private ArrayList<FeedItem> items;

    private SwipeRefreshLayout refreshLayout;

    /**
     * Set by the reply listener only, not the error listener, so a failed first load is tried
     * again the next time onCreateView runs.
     */
    private Boolean restored = false;
    /**
     * Paging cursor sent as the itemId parameter and replaced by the value each reply returns; a
     * first load and a refresh send 0.
     */
    private int itemId = 0;
    /**
     * Size of the last page received; it stays 0 after an error flag or a reply without items.
     */
    private int itemsCount = 0;

    /**
     * True while a scroll-triggered page is in flight; it makes the reply append instead of
     * replace and blocks further scroll triggers.
     */
    private Boolean loadingMore = false;
    /**
     * True only when the last page held exactly 20 items, the signal that another page may exist.
     */
    private Boolean viewMore = false;

    /**
     * Scratch values the scroll listener refreshes on each downward scroll.
     */
    private int visibleItemCount = 0;
    private int firstVisibleItem = 0;
    private int totalItemCount = 0;


    /**
     * Shared end of every load, success or error: recomputes viewMore, redraws the grid, picks the
     * message and stops the spinner. Example: a page of 20 leaves paging on, a page of 13 turns it
     * off, so scrolling to the end no longer requests.
     */
    private void onItemsLoaded() {

        viewMore = itemsCount == 20;
        adapter.notifyDataSetChanged();

        // The recycler's adapter is the adapter field set in onCreateView.
        int count = recyclerView.getAdapter().getItemCount();

        if (count == 0) {
            // getString needs the fragment attached; a reply that arrives after detach skips the
            // empty message.
            if (isAdded())
            showMessage(getString(R.string.label_empty_list));
        } else {
            hideMessage();
        }

        // Cleared only after the list is updated, so the next scroll trigger cannot overlap this
        // page.
        loadingMore = false;
        refreshLayout.setRefreshing(false);
    }

    /**
     * Converts 10 dp to whole pixels for the screen density; at density 2.0 this gives 20 px.
     */
    private int getItemSpacing() {
        int spacing = 10;
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                spacing, getResources().getDisplayMetrics()));
    }

    private void hideMessage() {
        messageView.setVisibility(View.GONE);
    }

    /**
     * Shows the spinner and queues the request; both the reply and error paths end in
     * onItemsLoaded, which hides it again.
     */
    private void loadItems() {

        refreshLayout.setRefreshing(true);

        ApiRequest request = new ApiRequest(1,
                "https://app.example/api/items.itemsToInstall.get.inc.php", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                restored = true;

                try {
                    // The unread count changes only for a reply without the error flag and with
                    // the count present; a JSON error here is ignored and parsing continues below.
                    if (!response.getBoolean("error")) {
                        if (response.has("itemsToInstallCount"))
                            App.getInstance().setUnreadCount(response.getInt("itemsToInstallCount"));
                    }
                } catch (JSONException none) {
                }

                // A first load or refresh replaces the list; a scroll-triggered load appends to
                // it.
                if (!loadingMore) {
                    items.clear();
                }

                try {
                    // Reset first so an error flag or a missing items array leaves viewMore false.
                    itemsCount = 0;
                    if (!response.getBoolean("error")) {
                        // getInt throws when itemId is absent, which skips the items and goes
                        // straight to the finally block with itemsCount at 0.
                        itemId = response.getInt("itemId");
                        if (response.has("items")) {
                            JSONArray itemsData = response.getJSONArray("items");
                            itemsCount = itemsData.length();
                            if (itemsCount > 0) {
                                for (int i = 0; i < itemsData.length(); i++) {
                                    JSONObject item = (JSONObject) itemsData.get(i);
                                    FeedItem fItem = new FeedItem(item);
                                    // items is the list the adapter was built on, so new rows
                                    // appear once onItemsLoaded notifies it.
                                    items.add(fItem);
                                }
                            }
                        }
                    }
                } catch (JSONException none) {
                } finally {
                    // Runs even when parsing throws, so loadingMore and the spinner are reset
                    // after each reply.
                    onItemsLoaded();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An error arriving after the fragment left its activity must not touch views or
                // resources.
                if (!isAdded()) return;

                if (getActivity() == null) return;

                onItemsLoaded();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Volley reads these when it builds the request body, so itemId is the cursor
                // value at that moment.
                Map<String, String> params = new HashMap<>();

                params.put("clientId", "YOUR_CLIENT_ID");
                params.put("accountId", Long.toString(App.getInstance().getAccountId()));
                params.put("accessToken", App.getInstance().getAccessToken());
                params.put("itemId", Integer.toString(itemId));

                return params;
            }
        };

        App.getInstance().addToRequestQueue(request);
    }

    private void showMessage(String message) {
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRefresh() {
        if (App.getInstance().isNetworkAvailable()) {
            itemId = 0;
            loadItems();
        } else {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_favorites, container, false);

        refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.container_items);
        refreshLayout.setOnRefreshListener(this);

        messageView = (TextView) root.findViewById(R.id.message);

        recyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
        final GridLayoutManager layoutManager =
                new GridLayoutManager(getActivity(), LayoutUtils.getGridSpanCount(activity));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new FavoritesGridSpacing(LayoutUtils.getGridSpanCount(activity), getItemSpacing()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) { // check for scroll down

                    // Example: first visible 14, 6 children on screen, 20 in total gives 14 + 6 >=
                    // 20, so the next page is requested as the end comes into view.
                    firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                    totalItemCount = layoutManager.getItemCount();
                    visibleItemCount = layoutManager.getChildCount();

                    // loadingMore and the refreshing check prevent a second request while one
                    // runs; viewMore stops paging after a short page.
                    if (!loadingMore
                            && ((firstVisibleItem + visibleItemCount) >= totalItemCount)
                            && viewMore
                            && !refreshLayout.isRefreshing()) {
                        loadingMore = true;
                        loadItems();
                    }
                }
            }
        });

        recyclerView.addOnItemTouchListener(new FavoritesItemTouchListener(getActivity(), recyclerView,
                new FavoritesItemTouchListener.FavoritesItemClickListener() {
            @Override
            public void onItemClick(final View view, final int position) {
                // position is the adapter position of the touched child and indexes items
                // directly.
                FeedItem item = items.get(position);
                Intent intent = new Intent(getActivity(), ViewItemActivity.class);
                intent.putExtra("itemId", item.getId());
                startActivity(intent);
            }

            // Long presses are detected and delivered here but have no effect.
            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        // Before any reply this shows the empty message; a restored fragment with saved items
        // hides it instead.
        int count = adapter.getItemCount();
        if (count == 0) {
            showMessage(getString(R.string.label_empty_list));
        } else {
            hideMessage();
        }

        // "restore" is saved as true once a reply has come, so a restored fragment shows its saved items and
        // skips the first request.
        if (!restored) {
            // The loading text replaces the empty text until onItemsLoaded decides which message
            // stays.
            showMessage(getString(R.string.msg_loading_2));
            loadItems();
        }

        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();

        // On recreation the list, cursor and paging flags come from the bundle that
        // onSaveInstanceState wrote; itemsCount and loadingMore start fresh. In both branches the
        // adapter wraps the same list object the reply listener later fills.
        if (savedInstanceState != null) {
            items = savedInstanceState.getParcelableArrayList("State Adapter Data");
            adapter = new ItemAdapter(getActivity(), items);
            restored = savedInstanceState.getBoolean("restore");
            itemId = savedInstanceState.getInt("itemId");
            viewMore = savedInstanceState.getBoolean("viewMore");
        } else {
            items = new ArrayList<>();
            adapter = new ItemAdapter(getActivity(), items);
            restored = false;
            itemId = 0;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("viewMore", viewMore);
        outState.putBoolean("restore", restored);
        outState.putInt("itemId", itemId);
        // Needs FeedItem to be Parcelable; onCreate reads the list back under this key.
        outState.putParcelableArrayList("State Adapter Data", items);
    }

    /**
     * Spaces grid cells so that every gap between columns and both outer edges measure spacing.
     * Example with 3 columns and spacing 30: column 0 gets left 30 and right 10, column 1 gets 20
     * and 20, column 2 gets 10 and 30, so neighbours are 10 + 20 = 30 apart.
     */
    class FavoritesGridSpacing extends RecyclerView.ItemDecoration {

        private final int spanCount;
        private final int spacing;
        private final boolean includeEdge;

        FavoritesGridSpacing(int spanCount, int spacing) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = true;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            // The column follows from position modulo spanCount, which holds when each item takes
            // one span.
            int column = position % spanCount;

            if (includeEdge) {
                outRect.left = spacing - column * spacing / spanCount;
                outRect.right = (column + 1) * spacing / spanCount;

                // Only the first row gets a top inset, while every row gets a bottom inset, so
                // rows sit spacing apart with an equal margin above.
                if (position < spanCount) {
                    outRect.top = spacing;
                }

                outRect.bottom = spacing;
            } else {
                outRect.left = column * spacing / spanCount;
                outRect.right = spacing - (column + 1) * spacing / spanCount;

                if (position >= spanCount) {
                    outRect.top = spacing;
                }
            }
        }
    }

    /**
     * Turns touches on the list into item tap and long-press callbacks through a GestureDetector,
     * and leaves scrolling to the list.
     */
    static class FavoritesItemTouchListener implements RecyclerView.OnItemTouchListener {
        private final FavoritesItemClickListener listener;

        private final GestureDetector gestureDetector;

        FavoritesItemTouchListener(Context context,
                                final RecyclerView recyclerView, FavoritesItemClickListener listener) {
            this.listener = listener;

            gestureDetector = new GestureDetector(context,
                    new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onSingleTapUp(MotionEvent e) {
                            // Returning true makes the detector's onTouchEvent report true for the
                            // up event of a tap, which onInterceptTouchEvent treats as a click.
                            return true;
                        }

                        @Override
                        public void onLongPress(MotionEvent e) {
                            // Long presses come from the detector's own callback, which finds the
                            // child under the press coordinates.
                            View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                            if (child != null && FavoritesItemTouchListener.this.listener != null) {
                                FavoritesItemTouchListener.this.listener.onItemLongClick(child,
                                        recyclerView.getChildAdapterPosition(child));
                            }
                        }
                    });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // The detector only sees events that land on a child, because the condition
            // short-circuits before it is reached.
            if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
                listener.onItemClick(child, rv.getChildAdapterPosition(child));
            }
            // Returning false means the list is never taken over, so it keeps getting events for
            // scrolling.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }

        /**
         * Both callbacks receive the touched child view and its adapter position.
         */
        interface FavoritesItemClickListener {
            void onItemClick(View view, int position);

            void onItemLongClick(View view, int position);
        }
    }

}
