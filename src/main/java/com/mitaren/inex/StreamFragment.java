/*
 * Shows the main feed as a paged grid with pull-to-refresh, scroll-triggered loading and a button
 * for creating an item. onCreate also starts the Mobile Ads SDK, may open a maintenance page and
 * may prompt for an app update. loadItems sends the itemId cursor. The reply listener replaces or
 * extends items, which the adapter wraps, and onItemsLoaded then redraws the grid, sets the
 * message and stops the spinner. A tap opens the item only when an account id is set and otherwise
 * opens sign-up. Items, cursor and paging flags survive recreation through the saved-state bundle.
 */
package com.mitaren.inex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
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
import com.google.android.gms.ads.MobileAds;
import com.melnykov.fab.FloatingActionButton;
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

public class StreamFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener {

    private TextView messageView;
    private RecyclerView recyclerView;
    private FragmentActivity activity;

    private ItemAdapter adapter;
    private ArrayList<FeedItem> items;

    private SwipeRefreshLayout refreshLayout;

    /**
     * Set only when a reply reaches an attached fragment, and saved as "restore" so recreation
     * does not repeat the first load.
     */
    private Boolean restored = false;
    /**
     * Paging cursor sent with each request and overwritten by the reply; a refresh sets it back to
     * 0.
     */
    private int itemId = 0;
    /**
     * Number of items in the last parsed page, 0 when parsing stopped early or the reply carried
     * an error flag.
     */
    private int itemsCount = 0;

    /**
     * Chooses append over replace in the reply listener and guards the scroll trigger against a
     * second concurrent request.
     */
    private Boolean loadingMore = false;
    /**
     * Whether the last page was full, which allows another page to be requested on scroll.
     */
    private Boolean viewMore = false;

    /**
     * Layout figures cached by the scroll listener for its end-of-list test.
     */
    private int visibleItemCount = 0;
    private int firstVisibleItem = 0;
    private int totalItemCount = 0;


    /**
     * Starts the spinner and queues one request; onItemsLoaded stops the spinner on reply or
     * error, unless the fragment has already detached.
     */
    private void loadItems() {

        refreshLayout.setRefreshing(true);

        ApiRequest request = new ApiRequest(1,
                "https://app.example/api/stream.get.inc.php", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Replies for a detached fragment are dropped entirely, so items stay unchanged
                // and onItemsLoaded does not run.
                if (!isAdded()) return;

                if (getActivity() == null) return;

                restored = true;

                // With loadingMore false, as on the first load or a refresh, the old items are
                // discarded; otherwise the page is appended.
                if (!loadingMore) {
                    items.clear();
                }

                try {
                    // Zeroed before parsing so any early exit leaves viewMore false.
                    itemsCount = 0;
                    if (!response.getBoolean("error")) {
                        // getInt throws when itemsToInstallCount is absent; the catch then skips
                        // the cursor and the items, and only the finally block runs, with
                        // itemsCount still 0.
                        App.getInstance().setUnreadCount(response.getInt("itemsToInstallCount"));
                        // Next cursor, sent on the following scroll-triggered request.
                        itemId = response.getInt("itemId");
                        if (response.has("items")) {
                            JSONArray itemsData = response.getJSONArray("items");
                            itemsCount = itemsData.length();
                            if (itemsCount > 0) {
                                for (int i = 0; i < itemsData.length(); i++) {
                                    JSONObject item = (JSONObject) itemsData.get(i);
                                    FeedItem fItem = new FeedItem(item);
                                    // Added to the list the adapter wraps; the rows appear after
                                    // the notify in onItemsLoaded.
                                    items.add(fItem);
                                }
                            }
                        }
                    }
                } catch (JSONException none) {
                } finally {
                    // Runs after parsing whether it succeeded or not, so the spinner and
                    // loadingMore are reset.
                    onItemsLoaded();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Same guard as the reply path: a detached fragment leaves its views alone.
                if (!isAdded()) return;

                if (getActivity() == null) return;

                onItemsLoaded();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Volley reads these when it builds the body, so the cursor sent is the itemId at
                // that moment.
                Map<String, String> params = new HashMap<>();

                params.put("clientId", "YOUR_CLIENT_ID");
                params.put("accountId", Long.toString(App.getInstance().getAccountId()));
                params.put("itemId", Integer.toString(itemId));

                return params;
            }
        };

        App.getInstance().addToRequestQueue(request);
    }

    /**
     * Ends every load on an attached fragment. Example: 20 rows back sets viewMore true and paging
     * continues; 7 rows sets it false.
     */
    private void onItemsLoaded() {

        viewMore = itemsCount == 20;
        adapter.notifyDataSetChanged();

        int count = adapter.getItemCount();

        if (count == 0) {
            // Only a visible fragment gets the empty text; when hidden, the loading text set
            // earlier stays as it was.
            if (isVisible())
            showMessage(getString(R.string.label_empty_list));
        } else {
            hideMessage();
        }

        // Reset only after the list is updated, so the scroll listener cannot start an overlapping
        // request.
        loadingMore = false;
        refreshLayout.setRefreshing(false);
    }

    private void hideMessage() {
        messageView.setVisibility(View.GONE);
    }

    /**
     * 10 dp in whole pixels; at density 1.5 this rounds to 15 px.
     */
    private int getItemSpacing() {
        int spacing = 10;
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                spacing, getResources().getDisplayMetrics()));
    }

    private void showMessage(String message) {
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRefresh() {
        // With a network the cursor returns to 0 and the reply replaces the list; without one, the
        // spinner the gesture started is stopped.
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

        View root = inflater.inflate(R.layout.fragment_stream, container, false);

        refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.container_items);
        refreshLayout.setOnRefreshListener(this);

        messageView = (TextView) root.findViewById(R.id.message);

        FloatingActionButton fab = (FloatingActionButton) root.findViewById(R.id.fab_button);
        fab.setImageResource(R.drawable.ic_action_new);
        // With account id 0 the new-item button is hidden.
        if (App.getInstance().getAccountId() == 0L)
            fab.setVisibility(View.GONE);

        recyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
        final GridLayoutManager layoutManager =
                new GridLayoutManager(getActivity(), LayoutUtils.getGridSpanCount(activity));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new StreamGridSpacing(LayoutUtils.getGridSpanCount(activity), getItemSpacing()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) { // check for scroll down

                    // Example: first visible 30, 10 children shown, 40 in total gives 30 + 10 >=
                    // 40, which triggers the next page when viewMore allows it.
                    firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                    totalItemCount = layoutManager.getItemCount();
                    visibleItemCount = layoutManager.getChildCount();

                    // Requires no page in flight, a reached end, a full last page and no refresh
                    // running.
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

        recyclerView.addOnItemTouchListener(new StreamItemTouchListener(getActivity(), recyclerView,
                new StreamItemTouchListener.StreamItemClickListener() {
            @Override
            public void onItemClick(final View view, final int position) {
                // With account id 0 a tap opens sign-up for a result with request code 101 and
                // returns before any item lookup.
                if (App.getInstance().getAccountId() == 0L) {
                    Intent i = new Intent(getActivity(), SignUpActivity.class);
                    i.putExtra("pageId", "sign_up");
                    startActivityForResult(i, 101);
                    return;
                }
                // position is the adapter position of the tapped child and indexes items directly.
                FeedItem item = items.get(position);
                // The item id and its author's user id travel to the item screen as extras.
                Intent intent = new Intent(getActivity(), ViewItemActivity.class);
                intent.putExtra("itemId", item.getId());
                intent.putExtra("fromApps", 50);
                intent.putExtra("userId", item.getFromUserId());
                startActivity(intent);
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(),
                        NewItemActivity.class);
                // Opened for a result with request code 11.
                startActivityForResult(intent, 11);
            }
        });

        // Shows the empty text before the first reply, or hides it when restored items exist.
        int count = adapter.getItemCount();
        if (count == 0) {
            showMessage(getString(R.string.label_empty_list));
        } else {
            hideMessage();
        }

        // restored is true once a reply has come, and is saved as "restore" in onSaveInstanceState. A restored
        // fragment reuses its saved items and skips the initial request.
        if (!restored) {
            // Loading text stays until onItemsLoaded sets the final message.
            showMessage(getString(R.string.msg_loading_2));
            loadItems();
        }

        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* initialise admob sdk */
        MobileAds.initialize(getContext(), "YOUR_ADMOB_APP_ID");

        activity = getActivity();

        // Recreation brings back the list, cursor and paging flags that onSaveInstanceState wrote;
        // itemsCount and loadingMore start at their defaults. The adapter wraps the same list
        // object that the reply listener fills.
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

        // Maintenance opens a web page in a fresh task; CLEAR_TASK with NEW_TASK clears the
        // current task, including the activity hosting this fragment. onCreate still continues
        // after this call.
        if (App.getInstance().isInMaintenance()) {
            Intent intent = new Intent(getActivity(), WebViewActivity.class);
            intent.putExtra("url", "https://app.example/api/app.inMaintenance.inc.php");
            intent.putExtra("title", "App in maintenance");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }

        // The update prompt is not cancelable, so only its two buttons close it.
        if (App.getInstance().isUpdateAvailable()) {

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

            alertDialog.setTitle(R.string.msg_new_update);
            alertDialog.setMessage(R.string.new_update_description);
            alertDialog.setCancelable(false);
            alertDialog.setNeutralButton(getText(R.string.action_update_now), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The click may come after the fragment left its activity, when getActivity
                    // returns null.
                    if (getActivity() != null) {
                        // The store page address is built from this app's own package name.
                        String appUrl = "https://play.google.com/store/apps/details?id="
                                + getActivity().getPackageName();
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(appUrl));
                        startActivity(intent);
                    }
                }
            });

            alertDialog.setNegativeButton(getText(R.string.action_update_later), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Cancelling only closes the dialog; the prompt returns the next time onCreate
                    // finds an update available.
                    dialogInterface.cancel();
                }
            });

            alertDialog.show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match the reads in onCreate.
        outState.putBoolean("viewMore", viewMore);
        outState.putBoolean("restore", restored);
        outState.putInt("itemId", itemId);

        Parcelable recyclerViewState = recyclerView.getLayoutManager().onSaveInstanceState();
        outState.putParcelable("State Adapter Data", recyclerViewState);
        // onCreate reads the item list back under this key.
        outState.putParcelableArrayList("State Adapter Data", items);
    }

    /**
     * Same equal-gap layout as a grid decoration: each cell's left and right insets add up so that
     * every column gap and both edges measure spacing. Example with 2 columns and spacing 20:
     * column 0 gets left 20 and right 10, column 1 gets left 10 and right 20.
     */
    class StreamGridSpacing extends RecyclerView.ItemDecoration {

        private final int spanCount;
        private final int spacing;
        private final boolean includeEdge;

        StreamGridSpacing(int spanCount, int spacing) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = true;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            // Valid while each item spans one column, so position modulo spanCount is its column.
            int column = position % spanCount;

            if (includeEdge) {
                outRect.left = spacing - column * spacing / spanCount;
                outRect.right = (column + 1) * spacing / spanCount;

                // Top inset only on the first row, bottom inset on all rows, keeping rows spacing
                // apart.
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
     * Maps taps and long presses on list children to callbacks through a GestureDetector, while
     * the list keeps handling scrolling.
     */
    static class StreamItemTouchListener implements RecyclerView.OnItemTouchListener {
        private final StreamItemClickListener listener;

        private final GestureDetector gestureDetector;

        StreamItemTouchListener(Context context,
                                final RecyclerView recyclerView, StreamItemClickListener listener) {
            this.listener = listener;

            gestureDetector = new GestureDetector(context,
                    new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // True here makes the detector report the tap's up event, which
                    // onInterceptTouchEvent uses to fire onItemClick.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // Finds the pressed child from the press coordinates, since long presses
                    // arrive through the detector rather than onInterceptTouchEvent.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && StreamItemTouchListener.this.listener != null) {
                        StreamItemTouchListener.this.listener.onItemLongClick(child,
                                recyclerView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // Events outside any child never reach the detector, because the condition
            // short-circuits first.
            if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
                listener.onItemClick(child, rv.getChildAdapterPosition(child));
            }
            // Never intercepts, so scrolling and child touches work normally.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }

        /**
         * Callbacks receive the touched child and its adapter position.
         */
        interface StreamItemClickListener {
            void onItemClick(View view, int position);

            void onItemLongClick(View view, int position);
        }
    }

}
