/*
 * Searches user profiles on a backend and shows the matches in a grid, with pull-to-refresh and
 * page-by-page loading as the user scrolls. A submitted query goes through startSearch to
 * requestResults, whose Volley callbacks parse the JSON into resultItems and then call showResults
 * to update the adapter, header and message. The fragment keeps shared state in its fields: the
 * query text, the paging cursor itemId, and the loadingMore and hasMore flags that control whether
 * a response replaces or extends the list. The list, query and cursor are written to the
 * saved-state bundle and read back in onCreateView.
 */
package com.mitaren.inex;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.DefaultItemAnimator;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mitaren.inex.adapter.PopularAdapter;
import com.mitaren.inex.app.App;
import com.mitaren.inex.model.UserProfile;
import com.mitaren.inex.util.ApiRequest;
import com.mitaren.inex.util.LayoutUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Cached in onCreate and used later for the system search service, the component name and the
     * grid span count.
     */
    private FragmentActivity activity;

    private SearchView searchView = null;
    /**
     * Text last submitted or restored into the search view; onRefresh reads it and it is written
     * back into the view when the menu is rebuilt.
     */
    private String pendingQuery;
    /**
     * Trimmed query sent to the server, replaced by the "query" value the server echoes back.
     */
    private String searchQuery;

    /**
     * Paging cursor sent as "userId": 0 asks for the first page, and each successful response
     * replaces it with the server's value so the next request continues from there.
     */
    private int itemId = 0;
    private int totalItems;
    /**
     * Number of users in the latest response; showResults uses it to decide whether more pages
     * exist.
     */
    private int userCount = 0;
    /**
     * True only while a scroll-triggered page is loading; it stops the response from clearing the
     * list and blocks a second scroll request.
     */
    private Boolean loadingMore = false;
    private Boolean hasMore = false;

    private PopularAdapter adapter;
    private ArrayList<UserProfile> resultItems;
    private RecyclerView recyclerView;
    private LinearLayout headerContainer;
    private TextView headerText;
    private SwipeRefreshLayout swipeRefresh;
    private TextView messageView;

    /**
     * Scratch values refreshed by the scroll listener on each downward scroll.
     */
    private int visibleCount = 0;
    private int firstVisible = 0;
    private int itemTotal = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();
        // Keeps this fragment instance and its fields across configuration changes; the
        // options-menu flag makes the framework call onCreateOptionsMenu.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        //
        // Retrieve the search view and plug it into SearchManager
        //
        inflater.inflate(R.menu.menu_search, menu);
        MenuItem searchItem = menu.findItem(R.id.options_menu_main_search);
        SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
        }

        if (searchView != null) {
            // Puts the previous query back into the field without submitting it.
            searchView.setQuery(pendingQuery, false);
            if (searchManager != null) {
                searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
            }
            // Keeps the search field expanded rather than collapsed to an icon.
            searchView.setIconifiedByDefault(false);
            searchView.setIconified(false);

            // Set hint text and hint color
            SearchView.SearchAutoComplete searchText = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
            searchText.setHint(getText(R.string.placeholder_search));
            searchText.setHintTextColor(getResources().getColor(R.color.white));

            // Drops focus so the keyboard does not open when the menu appears.
            searchView.clearFocus();

            // Run a search with the new query text
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    pendingQuery = query;
                    startSearch();

                    // Returning false lets SearchView also run its default submit handling.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Typing alone starts no search; only a submit does.
                    return false;
                }
            });
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        //
        // Save fragment's state
        //
        outState.putBoolean("viewMore", hasMore);
        outState.putString("queryText", pendingQuery);
        outState.putBoolean("restore", true);
        outState.putInt("itemId", itemId);
        outState.putInt("itemCount", totalItems);
        // UserProfile items are stored as Parcelables, and onCreateView rebuilds the adapter from
        // this list.
        outState.putParcelableArrayList("State Adapter Data", resultItems);
    }

    @Override
    public void onRefresh() {
        searchQuery = pendingQuery;
        // Blank or whitespace-only input stops the spinner without sending a request.
        searchQuery = searchQuery.trim();

        if (App.getInstance().isNetworkAvailable() && searchQuery.length() != 0) {
            // Resetting the cursor while loadingMore is false makes the response replace the list
            // with the first page.
            itemId = 0;
            requestResults();
        } else {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_search, container, false);

        if (savedInstanceState != null) {
            //
            // Restore fragment state
            //
            resultItems = savedInstanceState.getParcelableArrayList("State Adapter Data");
            // Restored branch: the adapter wraps the restored list, so later clear and add calls
            // on resultItems reach the adapter.
            adapter = new PopularAdapter(getActivity(), resultItems);
            searchQuery = pendingQuery = savedInstanceState.getString("queryText");
            itemId = savedInstanceState.getInt("itemId");
            totalItems = savedInstanceState.getInt("itemCount");
            hasMore = savedInstanceState.getBoolean("viewMore");
        } else {
            resultItems = new ArrayList<>();
            adapter = new PopularAdapter(getActivity(), resultItems);

            // Reset search items
            pendingQuery = "";
            searchQuery = "";
            itemId = 0;
            totalItems = 0;
        }

        // Header layout
        headerContainer = (LinearLayout) rootView.findViewById(R.id.container_header);
        headerText = (TextView) rootView.findViewById(R.id.header_text);

        // Pull-to-refresh container
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.container_items);
        swipeRefresh.setOnRefreshListener(this);

        messageView = (TextView) rootView.findViewById(R.id.message);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        // The same span count goes to the decoration so the spacing columns match the grid
        // columns.
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), LayoutUtils.getGridSpanCount(activity));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(LayoutUtils.getGridSpanCount(activity), getSpacingPx()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recycler, int dx, int dy) {
                // Only downward scrolls can reach the end of the list.
                if (dy > 0) {
                    firstVisible = layoutManager.findFirstVisibleItemPosition();
                    itemTotal = layoutManager.getItemCount();
                    visibleCount = layoutManager.getChildCount();
                    // Fires when the last visible row reaches the end, e.g. firstVisible 12 +
                    // visibleCount 8 >= itemTotal 20.
                    if (!loadingMore && (firstVisible + visibleCount >= itemTotal)) {
                        // Skipped while a first-page request is refreshing, so a page load never
                        // overlaps a new search.
                        if (hasMore && !swipeRefresh.isRefreshing()) {
                            loadingMore = true;
                            requestResults();
                        }
                    }
                }
            }
        });

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // An account id of 0 means nobody is signed in, so a tap opens sign-up instead of
                // the profile.
                if (App.getInstance().getAccountId() == 0L) {
                    // User is still logged off, so present the sign up
                    final Intent intent = new Intent(getActivity(), SignUpActivity.class);
                    intent.putExtra("pageId", "sign_up");
                    SearchResultsFragment.this.startActivityForResult(intent, 101);
                } else {
                    // Open user profile screen
                    UserProfile selectedItem = resultItems.get(position);
                    final Intent profile = new Intent(getActivity(), ProfileActivity.class);
                    profile.putExtra("profileId", selectedItem.getId());
                    startActivity(profile);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        if (adapter.getItemCount() == 0) {
            showMessage(getString(R.string.label_empty_list));
        } else {
            hideMessage();
        }

        //
        // Use appropriate strings for no results and query result
        //
        if (pendingQuery.length() == 0) {
            if (recyclerView.getAdapter().getItemCount() == 0) {
                showMessage(getString(R.string.label_search_start_screen_msg));
                headerContainer.setVisibility(View.GONE);
            } else {
                headerContainer.setVisibility(View.VISIBLE);
                headerText.setText(String.format("%s%s%s", getText(R.string.label_search_results), " ", String.valueOf(totalItems)));
                hideMessage();
            }
        } else {
            if (recyclerView.getAdapter().getItemCount() == 0) {
                showMessage(getString(R.string.label_search_results_error));
                headerContainer.setVisibility(View.GONE);
            } else {
                headerContainer.setVisibility(View.VISIBLE);
                headerText.setText(String.format("%s%s%s", getText(R.string.label_search_results), " ", String.valueOf(totalItems)));
                hideMessage();
            }
        }

        return rootView;
    }

    private String getQueryText() {
        // Needs searchView, so it works only after the options menu has been created.
        return searchView.getQuery().toString().trim();
    }

    private void startSearch() {
        //
        // Perform search for profiles on the given query submission
        //
        searchQuery = getQueryText();

        // When offline only a toast is shown and the current list stays as it was.
        if (App.getInstance().isNetworkAvailable()) {
            // Starts over from the first page; because loadingMore is false, the response replaces
            // the old results.
            itemId = 0;
            requestResults();
        } else {
            Toast.makeText(getActivity(), getText(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
        }
    }

    private void requestResults() {
        // The spinner also stops the scroll listener from requesting another page until this
        // request finishes.
        swipeRefresh.setRefreshing(true);

        //
        // Submit the request to obtain search results
        //
        ApiRequest resultsRequest = new ApiRequest(1, "https://backend.example/api/app.search.inc.php", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The response can arrive after the fragment is detached; its views and resources
                // must not be touched then.
                if (!isAdded() || getActivity() == null) {
                    return;
                }

                try {
                    // A paging response appends to the current list, while any other response
                    // replaces it.
                    if (!loadingMore) {
                        resultItems.clear();
                    }

                    // Start parsing data
                    userCount = 0;
                    if (!response.getBoolean("error")) {
                        totalItems = response.getInt("itemsCount");
                        searchQuery = response.getString("query");
                        // The server returns the cursor that the next page request must send.
                        itemId = response.getInt("userId");

                        if (response.has("users")) {
                            JSONArray userItems = response.getJSONArray("users");
                            userCount = userItems.length();
                            if (userCount > 0) {
                                for (int i = 0; i < userItems.length(); i++) {
                                    // Get object and parse items
                                    JSONObject currentObject = (JSONObject) userItems.get(i);

                                    // Store items
                                    UserProfile item = new UserProfile(currentObject);
                                    resultItems.add(item);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // Do nothing
                } finally {
                    // Runs in every case, so the spinner stops and loadingMore is cleared even
                    // when parsing fails.
                    showResults();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded() || getActivity() == null) {
                    return;
                }

                // Stops the spinner and clears loadingMore; the list keeps its previous contents.
                showResults();
                Toast.makeText(getActivity(), getString(R.string.error_data_loading), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("clientId", "YOUR_CLIENT_ID");
                params.put("query", searchQuery);
                params.put("userId", Integer.toString(itemId));

                return params;
            }
        };

        App.getInstance().addToRequestQueue(resultsRequest);
    }

    private void showResults() {
        // A full page of 20 users means another page may exist: 20 sets hasMore true, while 19 or
        // 0 ends paging.
        hasMore = (userCount == 20);

        // Update data and hide empty text view if needed
        adapter.notifyDataSetChanged();
        loadingMore = false;
        swipeRefresh.setRefreshing(false);

        // Uses the no-results text, since this runs only after a request has been made.
        if (recyclerView.getAdapter().getItemCount() == 0) {
            showMessage(getString(R.string.label_search_results_error));
            headerContainer.setVisibility(View.GONE);
        } else {
            hideMessage();
            headerContainer.setVisibility(View.VISIBLE);
            headerText.setText(String.format("%s%s%s", getText(R.string.label_search_results), " ", String.valueOf(totalItems)));
        }
    }

    private void showMessage(String message) {
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
    }

    private void hideMessage() {
        messageView.setVisibility(View.GONE);
    }

    private int getSpacingPx() {
        Resources r = getResources();
        // Converts 10 dp to pixels for the display density, e.g. 20 px at density 2.0 or 15 px at
        // 1.5, rounded to the nearest pixel.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics()));
    }

    /**
     * Turns raw touches on the RecyclerView into item tap and long-press callbacks, finding the
     * child under the touch point and passing its adapter position.
     */
    static class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
        interface OnItemClickListener {
            void onItemClick(View view, int position);

            void onItemLongClick(View view, int position);
        }

        private final OnItemClickListener clickListener;
        private final GestureDetector gestureDetector;

        RecyclerItemClickListener(Context context, final RecyclerView recyclerView, OnItemClickListener listener) {
            clickListener = listener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true makes gestureDetector.onTouchEvent report true on a tap's up
                    // event, which is when onInterceptTouchEvent fires onItemClick.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // A long press is reported from the detector callback, using the press
                    // location to find the item.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clickListener != null) {
                        clickListener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
            View childView = view.findChildViewUnder(e.getX(), e.getY());
            if (childView != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onItemClick(childView, view.getChildAdapterPosition(childView));
            }
            // Never intercepts, so item views and scrolling still receive every touch.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }

    /**
     * Adds equal spacing around grid cells, splitting each gap between the neighbouring cells so
     * all columns end up the same width.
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
            int position = parent.getChildAdapterPosition(view);
            // Column index within the row, assuming items fill the rows in order one cell each.
            int column = position % spanCount;

            if (includeEdge) {
                // With spanCount 3 and spacing 30, columns 0, 1 and 2 get left/right offsets of
                // 30/10, 20/20 and 10/30: outer edges are 30, each inner gap is 10+20 or 20+10 =
                // 30, and every cell loses 40.
                outRect.left = spacing - column * spacing / spanCount;
                outRect.right = (column + 1) * spacing / spanCount;

                // Only the first row gets a top offset; every row gets a bottom one, so the gap
                // between rows is one spacing.
                if (position < spanCount) {
                    outRect.top = spacing;
                }

                outRect.bottom = spacing;
            } else {
                // Without edges, spanCount 3 and spacing 30 give left/right offsets of 0/20, 10/10
                // and 20/0, leaving the outer edges flush and each inner gap at 30.
                outRect.left = column * spacing / spanCount;
                outRect.right = spacing - (column + 1) * spacing / spanCount;

                // Rows after the first get a top offset, so spacing only appears between rows.
                if (position >= spanCount) {
                    outRect.top = spacing;
                }
            }
        }
    }
}
