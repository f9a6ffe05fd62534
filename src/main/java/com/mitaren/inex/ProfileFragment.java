/*
 * Shows one user's profile: a header with name, status, location, counters and avatar, above a
 * paged list of that user's wall items. onCreate picks the profile id from the intent, or the
 * signed-in account when no id or mention was passed, and builds a placeholder profile holding
 * only that id. onCreateView restores saved state, wires the views, then either fetches the
 * profile or rebinds one already held. loadProfile replaces the profile, starts loadWall when it
 * has items, and binds the header. loadWall pages with the lastItemId cursor, and the list scroll
 * listener requests further pages. rateProfile sends a rating behind a non-cancelable progress
 * dialog.
 */
package com.mitaren.inex;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.melnykov.fab.FloatingActionButton;
import com.melnykov.fab.ScrollDirectionListener;
import com.mitaren.inex.adapter.StreamAdapter;
import com.mitaren.inex.app.App;
import com.mitaren.inex.model.UserProfile;
import com.mitaren.inex.model.FeedItem;
import com.mitaren.inex.util.ApiRequest;
import com.pkmmte.view.CircularImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * setRetainInstance(true) in onCreate keeps this object, and so profile, items and progressDialog,
 * across configuration changes, while onCreateView rebuilds the views each time.
 */
public class ProfileFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener
{
    /**
     * Wraps the same list object as items; loadWall changes that list in place and onItemsLoaded
     * notifies the adapter, so the two must be replaced together, as onCreate and onCreateView do.
     */
    private StreamAdapter adapter;
    private ArrayList<FeedItem> items;
    private ProgressDialog progressDialog;
    private LinearLayout contentContainer;
    private RelativeLayout loadingScreen;
    private RelativeLayout errorScreen;
    private RelativeLayout disabledScreen;
    private TextView disabledMessageView;
    private SwipeRefreshLayout swipeRefresh;
    private UserProfile profile;
    private FloatingActionButton fab;
    private FragmentActivity activity;
    /**
     * True while a follow-up wall page is being fetched. The scroll listener sets it before
     * calling loadWall and onItemsLoaded clears it. loadWall reads it to choose between appending
     * and restarting from the first page.
     */
    private Boolean loadingMore = Boolean.valueOf(false);
    /**
     * Set by onItemsLoaded; the scroll listener asks for another page only while this is true.
     */
    private Boolean hasMore = Boolean.valueOf(false);
    /**
     * Paging cursor sent as itemId. It is 0 for the first page, and afterwards holds the itemId
     * value returned by the last successful wall reply.
     */
    private int lastItemId = 0;
    /**
     * Size of the items array in the latest wall reply, reset to 0 at the start of each reply;
     * onItemsLoaded derives hasMore from it.
     */
    private int receivedCount = 0;
    private Button ratingButton;
    private TextView usernameView;
    private TextView activeView;
    private ImageView onlineIcon;
    private TextView countryView;
    private TextView itemsCountView;
    private TextView installsCountView;
    private TextView installsBackCountView;
    private TextView ratingsCountView;
    private TextView wallMessageView;
    /**
     * Saved under the key "loading" so that onCreateView can show the dialog again after
     * recreation while a rating request is pending.
     */
    private Boolean ratingInProgress = Boolean.valueOf(false);
    /**
     * Set by showContentScreen and carried through saved state under the key "restore".
     */
    private Boolean restoring = Boolean.valueOf(false);
    private Boolean preload = Boolean.valueOf(false);
    /**
     * True only when the intent gave neither a profile id nor a mention. In that case the activity
     * title is left alone by the screen switches and updateUsername.
     */
    private Boolean ownProfile = Boolean.valueOf(false);
    /**
     * Comes from the "profileId" intent extra, or from the signed-in account id when no target was
     * given; 0 when only a mention was passed.
     */
    private long profileId;
    private CircularImageView avatarView;

    /**
     * Writes the username into the header, and also into the activity title when the profile is
     * not the user's own.
     */
    private void updateUsername() {
        if (this.profile.getUsername().length() == 0)
            this.usernameView.setText(this.profile.getUsername());
        else this.usernameView.setText(this.profile.getUsername());
        if (this.ownProfile.booleanValue()) return;
        this.activity.setTitle(this.profile.getUsername());
    }

    /**
     * With zero items the wall message is made VISIBLE (0), and its text depends on whether the
     * profile is the signed-in account. Otherwise the message is GONE (8). The four counters are
     * then written as decimal strings.
     */
    private void updateCounters() {
        if (this.profile.getItemsCount() == 0) {
            this.wallMessageView.setVisibility(0);
            if (App.getInstance().getAccountId() == this.profile.getId())
                this.wallMessageView.setText(getText(R.string.label_you_havent_items));
            else this.wallMessageView.setText(getText(R.string.label_user_havent_items));
        } else {
            this.wallMessageView.setVisibility(8);
        }
        this.itemsCountView.setText(String.valueOf(this.profile.getItemsCount()));
        this.ratingsCountView.setText(String.valueOf(this.profile.getRatingsCount()));
        this.installsCountView.setText(String.valueOf(this.profile.getInstallsCount()));
        this.installsBackCountView.setText(String.valueOf(this.profile.getInstallsBackCount()));
    }

    /**
     * Runs after each wall reply, whether it succeeded or failed, and once from onCreateView.
     * Clearing loadingMore and the refresh spinner re-arms the scroll listener. For example,
     * receivedCount 20 gives hasMore true, while 7, or 0 after an error reply, gives false.
     */
    private void onItemsLoaded()
    {
        // A full page of 20 items means more may follow
        this.hasMore = Boolean.valueOf(this.receivedCount == 20);
        this.adapter.notifyDataSetChanged();
        this.swipeRefresh.setRefreshing(false);
        this.loadingMore = Boolean.valueOf(false);
    }

    /**
     * Each of the four show*Screen methods leaves exactly one of the loading, error, disabled or
     * content screens VISIBLE and hides the rest with GONE. This one puts the generic profile
     * title back while data is pending.
     */
    private void showLoadingScreen()
    {
        if (!this.ownProfile.booleanValue()) this.activity.setTitle(getText(R.string.title_activity_profile));
        this.contentContainer.setVisibility(8);
        this.errorScreen.setVisibility(8);
        this.disabledScreen.setVisibility(8);
        this.loadingScreen.setVisibility(0);
    }

    /**
     * Also puts the generic title back, because no username is known after a failed load.
     */
    private void showErrorScreen()
    {
        if (!this.ownProfile.booleanValue()) this.activity.setTitle(getText(R.string.title_activity_profile));
        this.loadingScreen.setVisibility(8);
        this.disabledScreen.setVisibility(8);
        this.contentContainer.setVisibility(8);
        this.errorScreen.setVisibility(0);
    }

    /**
     * Switching to content stops any refresh spinner, so a pull-to-refresh that reloaded the
     * profile ends here. bindProfile calls this again after loadProfile has already called it,
     * which only repeats the same settings.
     */
    private void showContentScreen()
    {
        if (!this.ownProfile.booleanValue()) this.activity.setTitle(this.profile.getUsername());
        this.disabledScreen.setVisibility(8);
        this.loadingScreen.setVisibility(8);
        this.errorScreen.setVisibility(8);
        this.contentContainer.setVisibility(0);
        this.swipeRefresh.setVisibility(0);
        this.swipeRefresh.setRefreshing(false);
        this.restoring = Boolean.valueOf(true);
    }

    /**
     * Created once in onCreate. Because it is not cancelable, the user cannot dismiss it while a
     * rating request is pending; only hideProgress closes it.
     */
    private void initProgressDialog()
    {
        this.progressDialog = new ProgressDialog(getActivity());
        this.progressDialog.setMessage(getString(R.string.msg_loading));
        this.progressDialog.setCancelable(false);
    }

    /**
     * The isShowing checks in showProgress and hideProgress keep repeated calls from opening a
     * second dialog or dismissing one that is already closed.
     */
    private void showProgress()
    {
        if (!this.progressDialog.isShowing())
            this.progressDialog.show();
    }

    private void hideProgress()
    {
        if (this.progressDialog.isShowing())
            this.progressDialog.dismiss();
    }

    /**
     * Asks the backend for the profile of profileId. A reply with error false replaces profile,
     * starts loadWall only when the item count is above 0, then shows and binds the content. An
     * error flag, a JSON parse failure and a network error all end on the error screen.
     */
    private void loadProfile()
    {
        ApiRequest req = new ApiRequest(1, "https://backend.example/api/profile.get.inc.php", null, new Response.Listener<JSONObject>()
        {
            public void onResponse(JSONObject response)
            {
                // Replies can come back after the views are gone. Nothing is touched unless isAdded()
                // holds and getActivity() is non-null.
                if ((!ProfileFragment.this.isAdded()) || 
                        (ProfileFragment.this.getActivity() == null)) return;
                try
                {
                    if (!response.getBoolean("error")) {
                        // Replaces the placeholder built in onCreate(Bundle), which held only the id.
                        ProfileFragment.this.profile = new UserProfile(response);
                        // With zero items no wall request is made, so the list keeps whatever it
                        // held before and updateCounters shows the empty-wall message.
                        if (ProfileFragment.this.profile.getItemsCount() > 0)
                            ProfileFragment.this.loadWall();
                        ProfileFragment.this.showContentScreen();
                        ProfileFragment.this.bindProfile();
                    } else {
                        ProfileFragment.this.showErrorScreen();
                    }
                } catch (JSONException e) {
                    ProfileFragment.this.showErrorScreen();
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                if ((!ProfileFragment.this.isAdded()) || 
                        (ProfileFragment.this.getActivity() == null)) return;
                ProfileFragment.this.showErrorScreen();
            }
        })
        {
            // Form fields of the request. accountId and accessToken are read from the App
            // singleton when the fields are built, not when the request object is created.
            protected Map<String, String> getParams()
            {
                Map params = new HashMap();
                params.put("clientId", "YOUR_CLIENT_ID");
                params.put("accountId", Long.toString(App.getInstance().getAccountId()));
                params.put("accessToken", App.getInstance().getAccessToken());
                params.put("profileId", Long.toString(ProfileFragment.this.profileId));
                return params;
            }
        };
        App.getInstance().addToRequestQueue(req);
    }

    /**
     * In append mode (loadingMore true) the refresh spinner is shown and the current cursor is
     * kept. Otherwise the cursor is reset to 0, and the list is cleared once the reply arrives, so
     * the old rows stay on screen until new data replaces them. For example, the first call sends
     * itemId 0; if the reply carries itemId 57, the next scroll-triggered call sends 57.
     */
    private void loadWall()
    {
        if (this.loadingMore.booleanValue()) {
            this.swipeRefresh.setRefreshing(true);
        } else {
            this.lastItemId = 0;
        }
        ApiRequest req = new ApiRequest(1, "https://backend.example/api/wall.get.inc.php", null, new Response.Listener<JSONObject>()
        {
            public void onResponse(JSONObject response) {
                if ((!ProfileFragment.this.isAdded()) || 
                        (ProfileFragment.this.getActivity() == null)) return;
                try {
                    if (!ProfileFragment.this.loadingMore.booleanValue())
                        ProfileFragment.this.items.clear();
                    // Reset before parsing, so a reply with the error flag or without an items
                    // array leaves 0 and onItemsLoaded turns hasMore off.
                    ProfileFragment.this.receivedCount = 0;
                    FeedItem item;
                    if (!response.getBoolean("error")) {
                        // The cursor is stored before the items are parsed. If a later entry
                        // throws JSONException, the items added so far stay in the list and the
                        // finally block still runs onItemsLoaded.
                        ProfileFragment.this.lastItemId = response.getInt("itemId");
                        if (response.has("items")) {
                            JSONArray arr = response.getJSONArray("items");
                            ProfileFragment.this.receivedCount = arr.length();
                            if (ProfileFragment.this.receivedCount > 0) {
                                for (int i = 0; i < arr.length(); i++) {
                                    JSONObject obj = (JSONObject)arr.get(i);
                                    item = new FeedItem(obj);
                                    ProfileFragment.this.items.add(item);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                } finally {
                    // Running in finally clears loadingMore and the spinner whatever the parse
                    // outcome; otherwise the scroll listener could stay blocked.
                    ProfileFragment.this.onItemsLoaded();
                }
            }
        }, new Response.ErrorListener() {
            // A network failure ends the load without touching items or the cursor.
            public void onErrorResponse(VolleyError error) {
                if ((!ProfileFragment.this.isAdded()) || 
                        (ProfileFragment.this.getActivity() == null)) return;
                ProfileFragment.this.onItemsLoaded();
            }
        })
        {
            protected Map<String, String> getParams()
            {
                Map params = new HashMap();
                params.put("clientId", "YOUR_CLIENT_ID");
                params.put("accountId", Long.toString(App.getInstance().getAccountId()));
                params.put("accessToken", App.getInstance().getAccessToken());
                // Sends the id held by the profile object, which after loadProfile is the id
                // parsed from the profile reply.
                params.put("profileId", Long.toString(ProfileFragment.this.profile.getId()));
                params.put("itemId", Integer.toString(ProfileFragment.this.lastItemId));
                return params;
            }
        };
        App.getInstance().addToRequestQueue(req);
    }

    /**
     * Marks a rating as in progress and blocks the UI with the dialog before sending. Both
     * listeners clear the flag and the dialog. The success reply's content is not read here;
     * ratingButton is hidden only when bindProfile next sees getRated() true.
     */
    private void rateProfile()
    {
        this.ratingInProgress = Boolean.valueOf(true);
        showProgress();
        ApiRequest req = new ApiRequest(1, "https://backend.example/api/account.rating.inc.php", null, new Response.Listener<JSONObject>()
        {
            public void onResponse(JSONObject response) {
                ProfileFragment.this.ratingInProgress = Boolean.valueOf(false);
                ProfileFragment.this.hideProgress();
            }
        }, new Response.ErrorListener()
        {
            public void onErrorResponse(VolleyError error) {
                // The flag and dialog are cleared before the isAdded check, so the dialog does not
                // stay open if the fragment has detached; the toast is shown only while attached.
                ProfileFragment.this.ratingInProgress = Boolean.valueOf(false);
                ProfileFragment.this.hideProgress();
                if (!ProfileFragment.this.isAdded()) return;
                Toast.makeText(ProfileFragment.this.getActivity(), ProfileFragment.this.getText(R.string.error_data_loading), Toast.LENGTH_LONG).show();
            }
        })
        {
            protected Map<String, String> getParams()
            {
                Map params = new HashMap();
                params.put("clientId", "YOUR_CLIENT_ID");
                params.put("accountId", Long.toString(App.getInstance().getAccountId()));
                params.put("accessToken", App.getInstance().getAccessToken());
                params.put("toAccountId", Long.toString(ProfileFragment.this.profileId));
                return params;
            }
        };
        App.getInstance().addToRequestQueue(req);
    }

    /**
     * Fills the header from profile. Status has three cases: lastAuthorize 0 shows "offline";
     * getFlagThree() only swaps in the online icon and leaves the activity text as it was; any
     * other value shows the time-ago text with the offline icon. On the user's own profile the
     * rating button is hidden and the FAB is shown with the new-item icon.
     */
    private void bindProfile() {
        if (this.profile.getLastAuthorize() == 0) {
            this.activeView.setText(getString(R.string.label_offline));
            this.onlineIcon.setImageResource(R.drawable.ic_offline);
        } else if (this.profile.getFlagThree()) {
            this.onlineIcon.setImageResource(R.drawable.ic_online);
        } else {
            this.activeView.setText(this.profile.getLastAuthorizeTimeAgo());
            this.onlineIcon.setImageResource(R.drawable.ic_offline);
        }

        this.countryView.setText(this.profile.getCountry() + " " + this.profile.getCity());
        if (this.profile.getId() == App.getInstance().getAccountId()) {
            this.ratingButton.setVisibility(8);
            this.fab.setImageResource(R.drawable.ic_action_new);
            this.fab.setVisibility(0);
        }
        // The location line is hidden when the country is null or empty, even if a city is set.
        if ((this.profile.getCountry() == null) || (this.profile.getCountry().length() == 0))
            this.countryView.setVisibility(8);
        else {
            this.countryView.setVisibility(0);
        }
        updateUsername();
        updateCounters();
        loadAvatar(this.profile.getAvatar());
        showContentScreen();
        // The menu is rebuilt only while the fragment is visible, and any exception from that call
        // is ignored.
        if (isVisible()) {
            try {
                this.activity.invalidateOptionsMenu();
            }
            catch (Exception e) {
            }
        }
        if (this.profile.getRated())
            this.ratingButton.setVisibility(8);
    }

    /**
     * An empty URL leaves the current image. Otherwise Volley's ImageLoader shows the default
     * photo while loading and again if the load fails.
     */
    private void loadAvatar(String url)
    {
        if (url.length() > 0) {
            App.getInstance().getImageLoader().get(url, ImageLoader.getImageListener(this.avatarView, R.drawable.profile_default_photo, R.drawable.profile_default_photo));
        }
    }

    /**
     * A pull-to-refresh reloads the whole profile, which reloads the wall when it has items; with
     * no network the spinner is just stopped.
     */
    public void onRefresh() {
        if (App.getInstance().isNetworkAvailable()) loadProfile();
        else this.swipeRefresh.setRefreshing(false);
    }

    /**
     * With saved state the list, cursor, flags and profile come from the bundle, and the adapter
     * is rebuilt for the new activity. Without it the wall state starts empty. The final branch
     * fetches the profile only when no username is known yet.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);

        if (savedInstanceState != null) {
            this.items = savedInstanceState.getParcelableArrayList("State Adapter Data");
            this.adapter = new StreamAdapter(getActivity(), this.items);
            this.lastItemId = savedInstanceState.getInt("itemId");
            this.restoring = Boolean.valueOf(savedInstanceState.getBoolean("restore"));
            this.ratingInProgress = Boolean.valueOf(savedInstanceState.getBoolean("loading"));
            this.preload = Boolean.valueOf(savedInstanceState.getBoolean("preload"));
            this.profile = ((UserProfile)savedInstanceState.getParcelable("profileObj"));
        } else {
            this.items = new ArrayList();
            this.adapter = new StreamAdapter(getActivity(), this.items);
            this.lastItemId = 0;
            this.restoring = Boolean.valueOf(false);
            this.ratingInProgress = Boolean.valueOf(false);
            this.preload = Boolean.valueOf(false);
        }

        // Re-shows the dialog after recreation if a rating request was pending when state was
        // saved. This relies on onCreate(Bundle) having created progressDialog first.
        if (this.ratingInProgress.booleanValue()) {
            showProgress();
        }
        this.swipeRefresh = ((SwipeRefreshLayout)rootView.findViewById(R.id.profile_content_screen));
        this.swipeRefresh.setOnRefreshListener(this);
        this.loadingScreen = ((RelativeLayout)rootView.findViewById(R.id.profile_loading_screen));
        this.errorScreen = ((RelativeLayout)rootView.findViewById(R.id.profile_error_screen));
        this.disabledScreen = ((RelativeLayout)rootView.findViewById(R.id.profile_disabled_screen));
        this.contentContainer = ((LinearLayout)rootView.findViewById(R.id.profile_container));
        this.disabledMessageView = ((TextView)rootView.findViewById(R.id.profile_disabled_screen_msg));
        this.fab = ((FloatingActionButton)rootView.findViewById(R.id.fab_button));
        // Hidden until bindProfile shows it for the user's own profile.
        this.fab.setVisibility(8);

        ListView listView = (ListView)rootView.findViewById(R.id.profile_list_view);
        // The direction callbacks are empty; the paging logic lives in the scroll listener passed
        // alongside them.
        this.fab.attachToListView(listView, new ScrollDirectionListener()
        {
            public void onScrollDown() {
            }
            public void onScrollUp() {
            }
        }
        , new AbsListView.OnScrollListener()
        {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last row is visible. totalItemCount includes the header row, so
                // with 1 header and 20 items this needs first + visible == 21. The flags stop a
                // second request while one is pending or while swipeRefresh.isRefreshing() is true.
                if ((firstVisibleItem + visibleItemCount == totalItemCount) && 
                        (!ProfileFragment.this.loadingMore.booleanValue()) && 
                        (ProfileFragment.this.hasMore.booleanValue()) && 
                        (!ProfileFragment.this.swipeRefresh.isRefreshing())) {
                    ProfileFragment.this.loadingMore = Boolean.valueOf(true);
                    ProfileFragment.this.loadWall();
                }
            }
        });
        // The header row is added with no data object, so tapping it yields null from
        // getItemAtPosition and nothing opens; positions of data rows already account for the
        // header.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FeedItem item = (FeedItem)parent.getItemAtPosition(position);
                if (item != null) {
                    Intent intent = new Intent(ProfileFragment.this.getActivity(), ViewItemActivity.class);
                    intent.putExtra("itemId", item.getId());
                    intent.putExtra("userId", ProfileFragment.this.profileId);
                    ProfileFragment.this.startActivity(intent);
                }
            }
        });
        // The header is added before setAdapter, since older ListView versions reject header views
        // added after an adapter is set.
        View headerLayout = this.activity.getLayoutInflater().inflate(R.layout.profile_listview_header, null);
        listView.addHeaderView(headerLayout);
        this.ratingButton = ((Button)headerLayout.findViewById(R.id.rating_btn));
        this.usernameView = ((TextView)headerLayout.findViewById(R.id.profile_username));
        this.activeView = ((TextView)headerLayout.findViewById(R.id.profile_active));
        this.onlineIcon = ((ImageView)headerLayout.findViewById(R.id.is_online));
        this.countryView = ((TextView)headerLayout.findViewById(R.id.profile_country));
        this.itemsCountView = ((TextView)headerLayout.findViewById(R.id.items_count));
        this.installsCountView = ((TextView)headerLayout.findViewById(R.id.installs_count));
        this.installsBackCountView = ((TextView)headerLayout.findViewById(R.id.installs_back_count));
        this.ratingsCountView = ((TextView)headerLayout.findViewById(R.id.ratings_count));
        this.wallMessageView = ((TextView)headerLayout.findViewById(R.id.profile_wall_msg));
        this.avatarView = ((CircularImageView)headerLayout.findViewById(R.id.profile_avatar));

        listView.setAdapter(this.adapter);

        this.ratingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                ProfileFragment.this.rateProfile();
            }
        });
        this.fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (App.getInstance().getAccountId() == ProfileFragment.this.profile.getId()) {
                    Intent intent = new Intent(ProfileFragment.this.getActivity(), NewItemActivity.class);
                    // Only the profile owner gets the new-item screen, started with request code
                    // 4.
                    ProfileFragment.this.startActivityForResult(intent, 4);
                }
            }
        });
        this.avatarView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the full-size photo only when the profile has an avatar URL.
                if (ProfileFragment.this.profile.getAvatar().length() > 0) {
                    Intent intent = new Intent(ProfileFragment.this.getActivity(), PhotoViewActivity.class);
                    intent.putExtra("imgUrl", ProfileFragment.this.profile.getAvatar());
                    ProfileFragment.this.startActivity(intent);
                }
            }
        });
        // An empty username means the profile was never loaded, as with the placeholder from
        // onCreate, so it is fetched. A held profile is rebound without a request, but only when
        // the network is available; offline it shows the error screen instead.
        if ((this.profile.getUsername() == null) || (this.profile.getUsername().length() == 0)) {
            if (App.getInstance().isNetworkAvailable()) {
                showLoadingScreen();
                loadProfile();
            }
            else {
                showErrorScreen();
            }
        }
        else if (App.getInstance().isNetworkAvailable()) {
            showContentScreen();
            // Recomputes hasMore from the retained receivedCount and refreshes the list before the
            // header is rebound.
            onItemsLoaded();
            bindProfile();
        }
        else {
            showErrorScreen();
        }

        return rootView;
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.activity = getActivity();
        setRetainInstance(true);
        setHasOptionsMenu(true);
        initProgressDialog();

        // The target is chosen from the intent. With a mention but no id, profileId stays 0 and
        // ownProfile stays false.
        Intent intent = this.activity.getIntent();
        this.profileId = intent.getLongExtra("profileId", 0L);
        String mention = intent.getStringExtra("profileMention");
        if ((this.profileId == 0L) && ((mention == null) || (mention.length() == 0))) {
            this.profileId = App.getInstance().getAccountId();
            this.ownProfile = Boolean.valueOf(true);
        }
        // Placeholder holding only the id; onCreateView checks its username to decide whether a
        // fetch is needed.
        this.profile = new UserProfile();
        this.profile.setId(this.profileId);
        this.items = new ArrayList();
        this.adapter = new StreamAdapter(getActivity(), this.items);
    }

    /**
     * The keys written here must match those read in onCreateView; the profile and items are
     * stored as Parcelables.
     */
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("itemId", this.lastItemId);
        outState.putBoolean("restore", this.restoring.booleanValue());
        outState.putBoolean("loading", this.ratingInProgress.booleanValue());
        outState.putBoolean("preload", this.preload.booleanValue());
        outState.putParcelable("profileObj", this.profile);
        outState.putParcelableArrayList("State Adapter Data", this.items);
    }

    /**
     * Closes the dialog so it is not left showing on the window of an activity the fragment is
     * leaving.
     */
    public void onDetach()
    {
        super.onDetach();
        hideProgress();
    }
}
