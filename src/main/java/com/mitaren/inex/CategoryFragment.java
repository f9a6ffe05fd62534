/*
 * Shows one category's items in a paged grid loaded from the backend, with pull-to-refresh and
 * loading more on scroll. loadItems posts the category and a paging cursor (itemId). Its reply
 * either replaces the held list or, when loading is true, appends to it. updateViewState then
 * decides from the reply size whether another page may exist. The items list is shared with the
 * adapter, so changes show once it is notified. State (items, cursor, flags, title) is saved to
 * the bundle and read back in onCreate, which must run before onCreateView because onCreateView
 * uses the activity and adapter it sets.
 */
package com.mitaren.inex;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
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

public class CategoryFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set in onCreate and used by onCreateView for the span count and the title, so it is non-null
     * only after onCreate has run.
     */
    private FragmentActivity activity;

    private SwipeRefreshLayout refreshLayout;

    private ItemAdapter adapter;
    private RecyclerView recyclerView;

    /**
     * Backs the adapter: the same list is passed to ItemAdapter, so clearing or adding here
     * changes what the grid shows once notified. Click positions index straight into it.
     */
    private ArrayList<FeedItem> items;

    /**
     * Category sent with every request. It comes from the intent or the saved state and is
     * replaced by the value each successful reply returns.
     */
    private int categoryId = 0;
    /**
     * Paging cursor sent with each request. 0 asks for the first page, and each successful reply
     * returns the cursor for the next one.
     */
    private int itemId = 0;
    /**
     * Number of items in the last successful reply. updateViewState compares it with 20 to decide
     * whether another page may be requested.
     */
    private int itemCount = 0;

    private TextView messageView;

    /**
     * True only while a next-page request from the scroll listener is in flight. It stops the
     * scroll listener from sending a second request and makes the reply append instead of clearing
     * the list.
     */
    private Boolean loading = false;
    /**
     * True when the last reply held a full page of 20, which lets the scroll listener ask for
     * more.
     */
    private Boolean viewMore = false;
    private Boolean restore = false;

    private String title = "";

    /**
     * Scroll measurements, refreshed on each downward scroll and compared to detect the end of the
     * list.
     */
    private int visibleCount = 0;
    private int firstVisiblePosition = 0;
    private int totalCount = 0;

    /**
     * Pull-to-refresh handler. Resetting the cursor to 0 and leaving loading false makes the reply
     * replace the whole list with the first page. Without network no request is made, so the
     * spinner the gesture started is stopped here.
     */
    @Override
    public void onRefresh() {
        if (App.getInstance().isNetworkAvailable()) {
            itemId = 0;

            loadItems();
        }
        else {
            refreshLayout.setRefreshing(false);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_category, container, false);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.container_items);
        refreshLayout.setOnRefreshListener(this);

        messageView = (TextView) view.findViewById(R.id.message);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // The span count is passed to the decoration as well, so column offsets match the grid's
        // columns.
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), LayoutUtils.getGridSpanCount(activity));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(LayoutUtils.getGridSpanCount(activity), getSpacing()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter was built in onCreate, possibly over restored items, so a recreated view
        // shows them at once.
        recyclerView.setAdapter(adapter);

        // Load the next page when scrolled to the end of the list
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls are checked. Example: first visible 14, 6 visible, 20 in
                // total gives 20 >= 20, so the end is reached. With viewMore set and no refresh
                // running, the next page is then requested with loading set so that its reply
                // appends.
                if (dy > 0) {
                    firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                    totalCount = layoutManager.getItemCount();
                    visibleCount = layoutManager.getChildCount();

                    if (!loading && (firstVisiblePosition + visibleCount) >= totalCount && viewMore) {
                        if (!refreshLayout.isRefreshing()) {
                            loading = true;

                            loadItems();
                        }
                    }
                }
            }
        });

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // An account id of 0 is treated as signed out: a tap opens sign-up with request
                // code 101 instead of the item.
                if (App.getInstance().getAccountId() == 0) {
                    Intent intentSignUp = new Intent(
                            getActivity(), SignUpActivity.class);
                    intentSignUp.putExtra("pageId", "sign_up");
                    startActivityForResult(intentSignUp, 101);
                } else {
                    // The adapter position indexes items directly because the adapter holds the
                    // same list.
                    FeedItem item = items.get(position);

                    Intent intentItem = new Intent(getActivity(), ViewItemActivity.class);
                    intentItem.putExtra("itemId", item.getId());
                    startActivity(intentItem);

                }
            }

            @Override public void onItemLongClick(View view, int position) {

            }
        }));

        // Sets the message from what the adapter already holds, so restored items hide it.
        // updateViewState sets it again after each reply.
        if (adapter.getItemCount() == 0) {
            showMessage(getString(R.string.label_empty_list));
        } else {
            hideMessage();
        }

        // title is null when the intent had no "title" extra or the saved state held none. The
        // activity title is then left unchanged.
        if (title != null) {
            activity.setTitle(title);
        }

        // restore is true once a reply has come. The items held are then shown as they are
        // and no request is made.
        if (!restore) {
            showMessage(getString(R.string.msg_loading_2));

            loadItems();
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();

        // On recreation, the list, cursor, category, title and paging flag come from the bundle
        // written by onSaveInstanceState, and the adapter is rebuilt over the restored list.
        if (savedInstanceState != null) {
            items = savedInstanceState.getParcelableArrayList("State Adapter Data");
            adapter = new ItemAdapter(getActivity(), items);
            restore = savedInstanceState.getBoolean("restore");
            itemId = savedInstanceState.getInt("itemId");
            categoryId = savedInstanceState.getInt("categoryId");
            title = savedInstanceState.getString("title");
            viewMore = savedInstanceState.getBoolean("viewMore");
        } else {
            // A fresh start begins with an empty list and cursor 0, and takes the category and
            // title from the launching intent.
            items = new ArrayList<>();
            adapter = new ItemAdapter(getActivity(), items);
            restore = false;
            itemId = 0;
            categoryId = 0;

            Intent intent = activity.getIntent();
            title = intent.getStringExtra("title");
            categoryId = intent.getIntExtra("categoryId", 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("viewMore", this.viewMore);
        // True once a reply has come, so a recreated fragment skips its initial load only then.
        outState.putBoolean("restore", restore);
        outState.putInt("itemId", this.itemId);
        outState.putInt("categoryId", this.categoryId);
        outState.putString("title", title);

        // Stored under the same key that onCreate reads the list back from.
        outState.putParcelableArrayList("State Adapter Data", this.items);
    }

    private void loadItems() {
        // Shows the spinner for both first-page and next-page loads; updateViewState stops it.
        refreshLayout.setRefreshing(true);

        // 1 = POST
        ApiRequest apiRequest = new ApiRequest(1, "https://backend.example/api/category.get.inc.php", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // Replies can arrive after the fragment has left its activity. These checks drop
                // such replies before any view or resource is touched.
                if (!isAdded()) {
                    return;
                }

                if (getActivity() == null)
                    return;

                // From here on, a recreated fragment shows its saved items instead of loading
                // again.
                restore = true;

                // A refresh or first load (loading false) replaces the list. A scroll load keeps
                // what is shown and adds to it.
                if (!loading) {
                    items.clear();
                }

                try {
                    // Reset before parsing, so an error reply, a reply without "items" or a parse
                    // failure counts as 0 items and turns paging off.
                    itemCount = 0;

                    boolean error = response.getBoolean("error");

                    if (!error) {

                        itemId = response.getInt("itemId");

                        categoryId = response.getInt("categoryId");

                        if (response.has("items")) {

                            JSONArray itemsJson = response.getJSONArray("items");
                            itemCount = itemsJson.length();

                            if (itemCount > 0) {
                                // Each array entry becomes a FeedItem appended in server order. If
                                // parsing stops midway, the items added before that point remain.
                                for (int i = 0; i < itemsJson.length(); i++) {
                                    JSONObject itemJson = (JSONObject) itemsJson.get(i);

                                    FeedItem item = new FeedItem(itemJson);

                                    items.add(item);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {

                } finally {
                    // Runs on success and on a JSON error alike, so the spinner and the loading
                    // flag are reset after every reply.
                    updateViewState();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded()) {
                    return;
                }

                if (getActivity() == null)
                    return;

                // A failed request leaves the list and itemCount as they were, so viewMore keeps
                // the outcome of the last reply. The spinner and loading flag are still reset.
                updateViewState();
            }
        }) {

            // Volley reads these when it builds the request body, so they carry the cursor and
            // category current at that moment, for example itemId 0 right after a refresh.
            @Override
            protected Map<String, String> getParams() {
                // Request form parameters
                Map<String, String> params = new HashMap<String, String>();
                params.put("clientId", "YOUR_CLIENT_ID");
                params.put("accountId", Long.toString(App.getInstance().getAccountId()));
                params.put("itemId", Long.toString(itemId));
                params.put("categoryId", Integer.toString(categoryId));

                return params;
            }
        };

        App.getInstance().addToRequestQueue(apiRequest);
    }

    private void updateViewState() {
        // A full page of 20 means more may follow. 20 items gives viewMore true; 7 or 0 gives
        // false and stops loading on scroll.
        if (itemCount == 20) {
            viewMore = true;
        } else {
            viewMore = false;
        }

        adapter.notifyDataSetChanged();

        // getString needs an attached fragment, hence the isAdded check before showing the empty
        // message.
        if (recyclerView.getAdapter().getItemCount() == 0) {
            if (isAdded()) {
                showMessage(getString(R.string.label_empty_list));
            }
        } else {
            hideMessage();
        }

        // Cleared last, so the next scroll can request again only after this reply has been
        // applied.
        loading = false;
        refreshLayout.setRefreshing(false);
    }

    /**
     * Converts 10dp to pixels for the current screen, for example 20px at a density of 2.0.
     * Math.round turns the float into whole pixels.
     */
    private int getSpacing() {
        return Math.round(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, getResources().getDisplayMetrics()));
    }

    private void showMessage(String message) {
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
    }

    private void hideMessage() {
        messageView.setVisibility(View.GONE);
    }

    /**
     * Adds equal gaps around grid cells. With the edge flag set, as the constructor does, outer
     * edges and inner gaps are each one full spacing wide.
     */
    class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

        private final int spanCount;
        private final int spacing;
        private final boolean includeEdge;

        GridSpacingItemDecoration(int spanCount, int spacing) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = true;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view); // item position
            int column = position % spanCount; // item column

            if (includeEdge) {
                // Example with 2 columns and spacing 20: column 0 gets left 20 and right 10, and
                // column 1 gets left 10 and right 20. The edges are therefore 20 and the two
                // halves between the columns add up to 20. Integer division can lose a pixel when
                // the spacing does not divide evenly.
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                // Only the first row gets a top gap. Every cell gets a bottom gap, so rows are one
                // spacing apart.
                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }

    /**
     * Turns touches on RecyclerView children into tap and long-press callbacks that carry the
     * child's adapter position.
     */
    static class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

        private GestureDetector gestureDetector;
        private final OnItemClickListener listener;

        interface OnItemClickListener {
            void onItemClick(View view, int position);

            void onItemLongClick(View view, int position);
        }

        RecyclerItemClickListener(Context context, final RecyclerView recyclerView, OnItemClickListener listener) {
            this.listener = listener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                // Returning true on tap-up is what makes the detector report a single tap to
                // onInterceptTouchEvent.
                @Override public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                // Long presses are reported from the detector's own callback, which finds the
                // child under the press point.
                @Override public void onLongPress(MotionEvent e) {
                    View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (childView != null && listener != null) {
                        listener.onItemLongClick(childView, recyclerView.getChildAdapterPosition(childView));
                    }
                }
            });
        }

        @Override public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
            View childView = view.findChildViewUnder(e.getX(), e.getY());
            // Because of the && order, only events over a child reach the detector, and
            // onItemClick fires only when it reports a tap. Returning false never claims the
            // stream, so scrolling and the child views still get the touches.
            if (childView != null && listener != null && gestureDetector.onTouchEvent(e)) {
                listener.onItemClick(childView, view.getChildAdapterPosition(childView));
            }
            return false;
        }

        @Override public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) { }

        @Override public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) { }
    }

}
