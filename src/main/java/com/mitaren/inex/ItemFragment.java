/*
 * Shows one feed item fetched from the server and lets the user open its store page, confirm an
 * install, edit it, or open the owner's profile, the item's category or its full-size logo.
 * onCreate reads itemId and fromApps from the launching intent. onCreateView wires up the views
 * and then either calls loadItem or, when restoring, reuses the saved item. loadItem's response
 * fills item; bindItemViews then fills the widgets and displayState picks a panel. The four
 * show*Screen methods each leave one of four panels visible and update preload and contentShown,
 * which onSaveInstanceState and onPrepareOptionsMenu read. The confirm button checks that the
 * package is installed on the device, then queues requests that share the loading flag and a
 * single progress dialog.
 */
package com.mitaren.inex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.ads.MobileAds;
import com.mitaren.inex.util.ApiRequest;
import com.mitaren.inex.app.App;
import com.mitaren.inex.model.FeedItem;
import com.mitaren.inex.model.UserProfile;
import com.pkmmte.view.CircularImageView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Taken from the App singleton when the fragment is constructed; bindItemViews fetches it
     * again if it is null.
     */
    private ImageLoader imageLoader = App.getInstance().getImageLoader();

    private ProgressDialog progressDialog;

    /**
     * Starts as the intent's itemId extra (0 if absent). It is sent by loadItem's getParams and
     * then replaced by the itemId that a successful response returns.
     */
    private long itemId = 0;
    /**
     * Intent extra compared against 50 by isFromMyApps; that check picks which confirm request
     * runs and whether the to-install redirect happens.
     */
    private int fromApps = 0;
    /**
     * Only written to and read from the saved-state bundle; it stays 0 on a fresh start.
     */
    private long replyToUserId = 0;

    /**
     * Length of the items array in the last successful loadItem response, reset to 0 before each
     * one is parsed.
     */
    private int itemCount = 0;

    /**
     * Set by the confirm click just before sendNotification, whose getParams sends it as
     * notifyType.
     */
    private int notifyType = 0;

    private Button viewButton;
    private Button installButton;
    private Button confirmButton;
    private Button spaceButton;

    /**
     * True while one of the action requests (attempt count, install, install back, notification)
     * is outstanding; it is saved so a recreated view can show the progress dialog again.
     */
    private Boolean loading = false;
    /**
     * Set by the loading and empty screens and cleared by the content screen; the error screen
     * leaves it as it is. On restore, true means the loading panel is shown instead of the saved
     * item.
     */
    private Boolean preload = false;
    /**
     * True only while the content panel is visible; onPrepareOptionsMenu shows the menu only when
     * it is set.
     */
    private Boolean contentShown = false;

    private FragmentActivity activity;
    private Context context;

    private RelativeLayout emptyScreen;
    private RelativeLayout errorScreen;
    private RelativeLayout loadingScreen;
    private LinearLayout contentScreen;

    private ImageView itemLogoView;

    private FeedItem item;

    private CircularImageView avatarView;
    private TextView usernameView;
    private TextView ratingsCountView;
    private TextView installsBackCountView;
    private ImageView onlineIconView;
    private TextView categoryView;
    private TextView dateView;
    private TextView titleView;
    private TextView installsCountView;

    public ItemFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // getActivity() and getContext() are captured here and used later by callbacks that run
        // after network responses and clicks.
        super.onCreate(savedInstanceState);

        activity = getActivity();
        context = getContext();

        // A retained instance keeps field values such as item and itemId across configuration
        // changes, in addition to the bundle restore in onCreateView.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // The dialog is built once against the current activity and is shared by every request
        // that shows progress.
        createProgressDialog();

        Intent intent = activity.getIntent();

        // Missing extras default to 0, so an intent without itemId asks the server for item 0.
        itemId = intent.getLongExtra("itemId", 0);
        fromApps = intent.getIntExtra("fromApps", 0);
        long userId = intent.getLongExtra("userId", 0);

        activity.setTitle(getString(R.string.title_activity_view_item));

        new UserProfile().setId(userId);

        MobileAds.initialize(getContext(), "YOUR_ADMOB_APP_ID");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Every view lookup below depends on this layout providing the listed ids; a missing id
        // would leave a null field that later calls dereference.
        View view = inflater.inflate(R.layout.view_item_list_row, container, false);

        Boolean restore = false;

        // "restore" is true only when onSaveInstanceState() saved this bundle. Without a bundle, all flags go back
        // to their defaults.
        if (savedInstanceState != null) {
            restore = savedInstanceState.getBoolean("restore");
            loading = savedInstanceState.getBoolean("loading");
            preload = savedInstanceState.getBoolean("preload");
            replyToUserId = savedInstanceState.getLong("replyToUserId");
            item = savedInstanceState.getParcelable("item");
        } else {
            loading = false;
            preload = false;
            replyToUserId = 0;
        }

        // Reopens the progress dialog when the saved state says an action request was still
        // running.
        if (loading) showProgress();

        Button retryButton = (Button) view.findViewById(R.id.retry_btn);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a network the retry does nothing, and the error screen stays visible.
                if (App.getInstance().isNetworkAvailable()) {
                    showLoadingScreen();
                    loadItem();
                }
            }
        });

        emptyScreen = (RelativeLayout) view.findViewById(R.id.empty_screen);
        errorScreen = (RelativeLayout) view.findViewById(R.id.error_screen);
        loadingScreen = (RelativeLayout) view.findViewById(R.id.loading_screen);
        contentScreen = (LinearLayout) view.findViewById(R.id.content_screen);

        itemLogoView = (ImageView) view.findViewById(R.id.item_logo);
        avatarView = (CircularImageView) view.findViewById(R.id.avatar);
        usernameView = (TextView) view.findViewById(R.id.username);
        ratingsCountView = (TextView) view.findViewById(R.id.ratings_count);
        installsBackCountView = (TextView) view.findViewById(R.id.installs_back_count);
        categoryView = (TextView) view.findViewById(R.id.item_category);
        dateView = (TextView) view.findViewById(R.id.item_date);
        titleView = (TextView) view.findViewById(R.id.item_title);
        installsCountView = (TextView) view.findViewById(R.id.installs_count);

        installButton = (Button) view.findViewById(R.id.install_btn);
        confirmButton = (Button) view.findViewById(R.id.confirm_btn);
        viewButton = (Button) view.findViewById(R.id.view_btn);
        spaceButton = (Button) view.findViewById(R.id.space_btn);

        onlineIconView = (ImageView) view.findViewById(R.id.icon_is_online);

        installButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both store buttons need item to be non-null, which holds once loadItem or a
                // restore has bound the views.
                Intent viewIntent = new Intent("android.intent.action.VIEW",
                        Uri.parse("https://play.google.com/store/apps/details?id=" + item.getPackageUrl()));

                // Try the https store link first, e.g. package "com.x.y" gives
                // ".../details?id=com.x.y". If nothing handles it, retry with the market://details
                // link, and toast only when both fail.
                if (!tryStartActivity(viewIntent)) {
                    viewIntent.setData(Uri.parse("market://details?id=" + item.getPackageUrl()));

                    if (!tryStartActivity(viewIntent)) {
                        Toast.makeText(getActivity(), "Please install the market app.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent viewIntent = new Intent("android.intent.action.VIEW",
                        Uri.parse("https://play.google.com/store/apps/details?id=" + item.getPackageUrl()));

                if (!tryStartActivity(viewIntent)) {
                    viewIntent.setData(Uri.parse("market://details?id=" + item.getPackageUrl()));

                    if (!tryStartActivity(viewIntent)) {
                        Toast.makeText(getActivity(), "Please install the market app.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirm step runs only if PackageManager can find the item's package on this
                // device; otherwise a toast explains and no request is sent.
                if (isPackageInstalled(item.getPackageUrl())) {
                    if (isFromMyApps()) {
                        // notifyType must be set before sendNotification is queued, because that
                        // request's getParams reads the field when the queue builds the request
                        // body.
                        notifyType = 3;
                        // Two requests are queued back to back and each one hides the shared
                        // dialog on completion, so the first to finish dismisses it. bindItemViews
                        // then runs on the item as it was before either response arrives.
                        updateAttemptsCount();
                        installItem();
                        sendNotification();
                        bindItemViews();

                        // Leaves the screen right after queuing; the response handlers still run
                        // and update item and the dialog.
                        activity.onBackPressed();

                        Toast.makeText(getActivity(), R.string.msg_install, Toast.LENGTH_SHORT).show();
                    } else {
                        notifyType = 4;
                        updateAttemptsCount();
                        installBackItem();
                        sendNotification();
                        bindItemViews();

                        activity.onBackPressed();

                        Toast.makeText(getActivity(), R.string.msg_install_back, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.msg_not_install, Toast.LENGTH_LONG).show();
                }
            }
        });

        // A fresh view loads from the server when a network is available. A restored view reuses
        // the saved item when preload is false, or shows the loading panel when it is true,
        // without calling loadItem.
        if (!restore) {
            if (App.getInstance().isNetworkAvailable()) {
                showLoadingScreen();
                loadItem();
            } else {
                showErrorScreen();
            }
        } else {
            if (App.getInstance().isNetworkAvailable()) {
                if (!preload) {
                    displayState();
                    bindItemViews();
                } else {
                    showLoadingScreen();
                }
            } else {
                showErrorScreen();
            }
        }

        return view;
    }

    private void bindItemViews() {
        // Send the user elsewhere first when payment, a new item or pending installs are required
        if (item.getFromUserIsNotPaidMe() && item.getFromUserIsHasToWatch()) {
            Intent intent = new Intent(getActivity(), PayMeActivity.class);
            intent.putExtra("pageId", "payment");

            startActivityForResult(intent, 102);
            activity.onBackPressed();
        } else if (item.getItemsCount() == 0) {
            Intent intent = new Intent(getActivity(), NewItemActivity.class);
            intent.putExtra("pageId", "new_item");

            startActivityForResult(intent, 1);
            activity.onBackPressed();
        } else if (item.getFromUserItemsToInstall()) {
            if (isFromMyApps()) {
                Intent intent = new Intent(getActivity(), ToInstallActivity.class);
                intent.putExtra("pageId", "to_install");

                startActivityForResult(intent, 4);
                activity.onBackPressed();
            }
        }

        if (imageLoader == null) {
            imageLoader = App.getInstance().getImageLoader();
        }

        if (item.getFromUserLastActive()) {
            onlineIconView.setImageResource(R.drawable.ic_online);
        } else {
            onlineIconView.setImageResource(R.drawable.ic_offline);
        }

        // The owner sees only the view button. For other users the view button is always hidden,
        // and install, confirm and space are hidden together once the item is installed or the
        // user can install, and shown together otherwise.
        if (item.getFromUserId() == App.getInstance().getAccountId()) {
            viewButton.setVisibility(View.VISIBLE);
        } else {
            if (item.getFromUserInstalledItem() || item.getFromUserToUserCanInstall()) {
                installButton.setVisibility(View.GONE);
                confirmButton.setVisibility(View.GONE);
                spaceButton.setVisibility(View.GONE);
            } else {
                installButton.setVisibility(View.VISIBLE);
                confirmButton.setVisibility(View.VISIBLE);
                spaceButton.setVisibility(View.VISIBLE);
            }

            viewButton.setVisibility(View.GONE);
        }

        activity.setTitle(item.getTitle());

        // The avatar view only receives the URL as a tag here; no image request is made for it in
        // this method.
        avatarView.setTag(item.getFromUserAvatar());
        usernameView.setText(item.getFromUserUsername());
        ratingsCountView.setText(String.valueOf(item.getFromUserRatingsCount()));
        installsBackCountView.setText(String.valueOf(item.getFromUserInstallsBackCount()));

        categoryView.setText(item.getCategoryTitle());
        dateView.setText(item.getDate());
        titleView.setText(item.getTitle());
        installsCountView.setText(String.valueOf(item.getInstallsCount()));

        // Listeners read item when clicked, not when set, so they pick up later edits from
        // onActivityResult.
        categoryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), CategoryActivity.class);
                intent.putExtra("categoryId", item.getCategory());
                intent.putExtra("title", item.getCategoryTitle());

                startActivity(intent);
            }
        });

        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ProfileActivity.class);
                intent.putExtra("profileId", item.getFromUserId());

                activity.startActivity(intent);
            }
        });

        // getLogoUrl must be non-null; an empty string hides the logo view and skips the image
        // request and the full-size click handler.
        if (item.getLogoUrl().length() > 0) {
            // img_loading is shown both while the image loads and if loading fails.
            imageLoader.get(item.getLogoUrl(), ImageLoader.getImageListener(itemLogoView,
                    R.drawable.img_loading, R.drawable.img_loading));

            itemLogoView.setVisibility(View.VISIBLE);
            itemLogoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(getActivity(), PhotoViewActivity.class);
                    intent.putExtra("imgUrl", item.getLogoUrl());

                    activity.startActivity(intent);
                }
            });
        } else {
            itemLogoView.setVisibility(View.GONE);
        }
    }

    private void loadItem() {
        // The response and error callbacks return early when the fragment is no longer added, so
        // they never touch views of a detached fragment.
        ApiRequest strReq = new ApiRequest(1,
                "https://inex.example/api/item.get.inc.php",
                null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                if (!isAdded()) return;
                if (getActivity() == null) return;
                try {
                    JSONObject obj;

                    // Reset before checking the error flag, so a failed response also leaves
                    // itemCount at 0.
                    itemCount = 0;

                    boolean error = response.getBoolean("error");

                    if (!error) {
                        // The server's itemId replaces the requested one, read as an int and
                        // widened to long.
                        itemId = response.getInt("itemId");

                        if (response.has("items")) {
                            JSONArray feedArray = response.getJSONArray("items");
                            itemCount = feedArray.length();

                            if (itemCount > 0) {
                                // Each element replaces item, so afterwards item holds the last
                                // element; with three elements item is built from index 2 and
                                // itemCount is 3.
                                for (int i = 0; i < feedArray.length(); i++) {
                                    obj = (JSONObject) feedArray.get(i);
                                    item = new FeedItem(obj);
                                }
                            }
                        }

                        // With a missing or empty items array, item keeps its earlier value, so
                        // the error screen appears only if no item was ever loaded or restored.
                        if (item == null) {
                            showErrorScreen();
                            return;
                        }

                        // Binding runs before displayState, so the widgets are filled before the
                        // content panel becomes visible.
                        bindItemViews();
                        displayState();
                    } else {
                        showErrorScreen();
                    }
                } catch (JSONException e) {
                    // A missing or mistyped key such as error or itemId ends up here and shows the
                    // error screen.
                    showErrorScreen();
                }
            }
        },

        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded()) return;
                if (getActivity() == null) return;

                showErrorScreen();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("clientId", "YOUR_CLIENT_ID");
                params.put("accountId", Long.toString(App.getInstance().getAccountId()));
                params.put("accessToken", App.getInstance().getAccessToken());
                // Read when the request body is built, so it sends whatever itemId holds at that
                // moment.
                params.put("itemId", Long.toString(itemId));

                return params;
            }
        };

        App.getInstance().addToRequestQueue(strReq);
    }

    private void installItem() {
        // Raising the flag and showing the dialog before queuing lets a view recreated while
        // waiting show the dialog again via the saved loading flag.
        loading = true;

        showProgress();

        ApiRequest strReq = new ApiRequest(1,
                "https://inex.example/api/items.itemsToInstall.inc.php",
                null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // A parse failure is ignored, but loading is still cleared and the dialog hidden
                // below, so the dialog cannot stay open after a malformed response.
                try {
                    boolean error = response.getBoolean("error");

                    if (!error) {
                        // Only fromUserInstalledItem is updated; the views are not rebound here,
                        // so the new value shows the next time bindItemViews runs.
                        item.setFromUserInstalledItem(response.getBoolean("fromUserInstalledItem"));
                    }
                } catch (JSONException e) {
                }

                loading = false;

                hideProgress();
            }
        },

        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The flag and dialog are reset before the isAdded check, so they are cleared even
                // when the fragment is gone; only the toast needs an attached fragment.
                loading = false;

                hideProgress();

                if (!isAdded()) return;

                Toast.makeText(getActivity(), getText(R.string.error_data_loading), Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("clientId", "YOUR_CLIENT_ID");
                params.put("accountId", Long.toString(App.getInstance().getAccountId()));
                params.put("accessToken", App.getInstance().getAccessToken());
                params.put("itemId", Long.toString(item.getId()));

                return params;
            }
        };

        App.getInstance().addToRequestQueue(strReq);
    }

    /**
     * Same flow as installItem, but it posts to the install-back endpoint and is chosen when
     * fromApps is not 50.
     */
    private void installBackItem() {
        loading = true;

        showProgress();

        ApiRequest strReq = new ApiRequest(1,
                "https://inex.example/api/items.installBack.inc.php",
                null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    boolean error = response.getBoolean("error");

                    if (!error) {
                        item.setFromUserInstalledItem(response.getBoolean("fromUserInstalledItem"));
                    }
                } catch (JSONException e) {
                }

                loading = false;

                hideProgress();
            }
        },

        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loading = false;

                hideProgress();

                if (!isAdded()) return;

                Toast.makeText(getActivity(), getText(R.string.error_data_loading), Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("clientId", "YOUR_CLIENT_ID");
                params.put("accountId", Long.toString(App.getInstance().getAccountId()));
                params.put("accessToken", App.getInstance().getAccessToken());
                params.put("itemId", Long.toString(item.getId()));

                return params;
            }
        };

        App.getInstance().addToRequestQueue(strReq);
    }

    /**
     * Sends only the account credentials, with no item id, and ignores the response body; success
     * just clears loading and the dialog.
     */
    private void updateAttemptsCount() {
        loading = true;

        showProgress();

        ApiRequest strReq = new ApiRequest(1,
                "https://inex.example/api/account.setAttemptsCount.inc.php",
                null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                loading = false;

                hideProgress();
            }
        },

        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loading = false;

                hideProgress();

                if (!isAdded()) return;

                Toast.makeText(getActivity(), getText(R.string.error_data_loading), Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("clientId", "YOUR_CLIENT_ID");
                params.put("accountId", Long.toString(App.getInstance().getAccountId()));
                params.put("accessToken", App.getInstance().getAccessToken());

                return params;
            }
        };

        App.getInstance().addToRequestQueue(strReq);
    }

    /**
     * The response body is ignored. The notifyType sent is whatever the field holds when the queue
     * builds the request body.
     */
    private void sendNotification() {
        loading = true;

        showProgress();

        ApiRequest strReq = new ApiRequest(1,
                "https://inex.example/api/account.sendNotification.inc.php",
                null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                loading = false;

                hideProgress();
            }
        },

        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loading = false;

                hideProgress();

                if (!isAdded()) return;

                Toast.makeText(getActivity(), getText(R.string.error_data_loading), Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("clientId", "YOUR_CLIENT_ID");
                params.put("accountId", Long.toString(App.getInstance().getAccountId()));
                params.put("accessToken", App.getInstance().getAccessToken());
                params.put("itemId", Long.toString(item.getId()));
                params.put("notifyType", Integer.toString(notifyType));

                return params;
            }
        };

        App.getInstance().addToRequestQueue(strReq);
    }

    /**
     * Uses request code 2, the only code that onActivityResult handles; the edited values come
     * back in its result extras.
     */
    private void openEditItem() {
        Intent intent = new Intent(getActivity(), EditItemActivity.class);

        intent.putExtra("categoryId", item.getCategory());
        intent.putExtra("itemId", item.getId());
        intent.putExtra("title", item.getTitle());
        intent.putExtra("logoUrl", item.getLogoUrl());

        startActivityForResult(intent, 2);
    }

    private void displayState() {
        // The content panel is shown first, then replaced by the empty panel if the network is
        // gone at this moment.
        showContentScreen();

        if (App.getInstance().isNetworkAvailable()) {
            showContentScreen();
        } else {
            showEmptyScreen();
        }
    }

    private void showLoadingScreen() {
        // Marks the view as not yet showing content, so a restore during the load shows this panel
        // again instead of binding a possibly null item.
        preload = true;

        contentScreen.setVisibility(View.GONE);
        errorScreen.setVisibility(View.GONE);
        emptyScreen.setVisibility(View.GONE);
        loadingScreen.setVisibility(View.VISIBLE);

        contentShown = false;
    }

    private void showEmptyScreen() {
        preload = true;

        contentScreen.setVisibility(View.GONE);
        loadingScreen.setVisibility(View.GONE);
        errorScreen.setVisibility(View.GONE);
        emptyScreen.setVisibility(View.VISIBLE);

        contentShown = false;
    }

    /**
     * Unlike the other panels this one leaves preload as it is, so after a restore the screen
     * shown depends on the panel that was visible before the error.
     */
    private void showErrorScreen() {
        contentScreen.setVisibility(View.GONE);
        loadingScreen.setVisibility(View.GONE);
        emptyScreen.setVisibility(View.GONE);
        errorScreen.setVisibility(View.VISIBLE);

        contentShown = false;
    }

    private void showContentScreen() {
        // Clearing preload lets a later restore bind the saved item directly, and invalidating the
        // menu makes onPrepareOptionsMenu run again with contentShown true.
        preload = false;

        loadingScreen.setVisibility(View.GONE);
        errorScreen.setVisibility(View.GONE);
        emptyScreen.setVisibility(View.GONE);
        contentScreen.setVisibility(View.VISIBLE);

        contentShown = true;

        activity.invalidateOptionsMenu();
    }

    private boolean isFromMyApps() {
        return fromApps == 50;
    }

    private void createProgressDialog() {
        // Built against the activity attached in onCreate and not cancelable, so it closes only
        // through hideProgress.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.msg_loading));
        progressDialog.setCancelable(false);
    }

    private void showProgress() {
        // The isShowing checks make showing and hiding idempotent, so overlapping requests neither
        // stack dialogs nor dismiss one that is already hidden.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Returns false only when no installed app handles the intent; any other exception from
     * startActivity still propagates.
     */
    private boolean tryStartActivity(Intent intent) {
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which maps
     * to false; the flag only changes what info is returned.
     */
    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = context.getPackageManager();

        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void setMenuItemsVisible(final Menu menu, final boolean visible) {
        // Walks the top-level items by index; submenu items are not visited.
        for (int i = 0; i < menu.size(); i++) menu.getItem(i).setVisible(visible);
    }

    @Override
    public void onRefresh() {}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 2 with RESULT_OK requires data to be non-null. A missing category defaults
        // to 1 and a missing install count keeps the current one.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            // Calls bindItemViews and displayState after updating, so the title, category and logo
            // on screen show the edited values.
            item.setCategory(data.getIntExtra("categoryId", 1));
            item.setInstallsCount(data.getIntExtra("install", item.getInstallsCount()));
            item.setTitle(data.getStringExtra("title"));
            item.setLogoUrl(data.getStringExtra("logoUrl"));

            bindItemViews();
            displayState();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Clearing first stops items from being added twice when the menu is created again.
        menu.clear();
        inflater.inflate(R.menu.menu_view_item, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_edit) {
            openEditItem();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        boolean isVisible = false;

        // Before content is shown, every item is hidden. Afterwards the edit action is removed for
        // anyone but the owner, and the remaining items are shown.
        if (contentShown) {
            if (App.getInstance().getAccountId() != item.getFromUserId()) {
                // Removal lasts until onCreateOptionsMenu inflates the menu again, which clears it
                // first.
                menu.removeItem(R.id.action_edit);
            }

            isVisible = true;
        }

        setMenuItemsVisible(menu, isVisible);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // This key tells onCreateView that the bundle came from here, and not from an empty or
        // unrelated state.
        outState.putBoolean("restore", true);
        outState.putBoolean("loading", loading);
        outState.putBoolean("preload", preload);
        outState.putLong("replyToUserId", replyToUserId);
        // FeedItem must be Parcelable; a null item is stored as null, and restoring then gives
        // null to code that reads item.
        outState.putParcelable("item", item);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Dismissing the shared dialog here keeps it from staying on screen after the fragment
        // leaves its activity, even if a request is still pending.
        hideProgress();
    }
}
