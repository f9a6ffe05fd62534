/*
 * Keeps the signed-in account's state for the whole process and mirrors part of it to
 * SharedPreferences, while sending account, location, push-token and settings calls to the server
 * through one lazily built Volley queue. onCreate must run first: it sets the static instance that
 * every other method reaches through getInstance(), opens the preferences, restores the saved
 * account and then tries a location update. A server account response goes through parseAccount,
 * which fills the fields, saves them, and then starts the category load and, when a push id is
 * known, a token update. Most calls are sent only when a network is up and accountId is not 0.
 */
package com.mitaren.inex.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.firebase.FirebaseApp;
import com.mitaren.inex.R;
import com.mitaren.inex.model.Category;
import com.mitaren.inex.util.ApiRequest;
import com.mitaren.inex.util.ImageCache;
import com.mitaren.inex.util.LocationHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class App extends Application {
    /**
     * Set as the tag on every request in addToRequestQueue, so all requests from this class share
     * one tag in the queue.
     */
    private static final String TAG = App.class.getSimpleName();
    /**
     * Stays empty until updateGcmToken records an id; parseAccount and authorizeAccount read it
     * through getGcmRegId.
     */
    private String gcmRegId = "";
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;
    /**
     * Assigned in onCreate, so getInstance returns null before the Application has been created.
     */
    private static App instance;
    private SharedPreferences preferences;
    /**
     * The value 0 means no signed-in account; updateLocation, authorizeAccount and loadCategories
     * send nothing while it is 0.
     */
    private long accountId;
    private String accessToken;
    private String accountUsername;
    private String photoUrl = "";
    /**
     * The pair (0.0, 0.0) is read as "no coordinates yet": parseAccount takes the server's
     * coordinates only in that state.
     */
    private Double latitude = 0.0;
    private Double longitude = 0.0;
    private String country = "";
    private String city = "";
    private int allowNotifications;
    private int appVersionCode;
    private int appInMaintenance;
    private int notificationsCount = 0;
    private int unreadCount = 0;
    private boolean itemToInstallExist;
    private int totalCount;
    /**
     * Replaced with a new list by each successful settings response in loadCategories;
     * getCategories turns null into an empty list.
     */
    private ArrayList<String> categories;
    private int adMob;

    /**
     * Turns a null city, such as a locality the Geocoder could not resolve, into "" so it can be
     * sent as a request parameter.
     */
    private String getCity() {
        if (city == null) {
            setCity("");
        }
        return city;
    }

    /**
     * Each key goes through its own editor and asynchronous apply. Coordinates are stored as
     * strings because loadAccountFromPreferences reads them back with Double.parseDouble. Country
     * and city are not stored.
     */
    private void saveAccountToPreferences() {
        preferences.edit().putLong(getString(R.string.settings_account_id), getAccountId()).apply();
        preferences.edit().putString(getString(R.string.settings_account_username), getAccountUsername()).apply();
        preferences.edit().putString(getString(R.string.settings_account_access_token), getAccessToken()).apply();
        preferences.edit().putString(getString(R.string.settings_account_photo_url), getPhotoUrl()).apply();
        preferences.edit().putString(getString(R.string.settings_account_lat), Double.toString(getLatitude())).apply();
        preferences.edit().putString(getString(R.string.settings_account_lng), Double.toString(getLongitude())).apply();
    }

    /**
     * Built on first use with the application context, so the queue is tied to the process rather
     * than to any activity.
     */
    private RequestQueue getRequestQueue() {
        if (this.requestQueue == null) {
            this.requestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return this.requestQueue;
    }

    public static synchronized App getInstance() {
        return instance;
    }

    private void setLatitude(Double newLatitude) {
        if (latitude == null) {
            latitude = 0.0;
        }
        latitude = newLatitude;
    }

    private void setLongitude(Double newLongitude) {
        if (longitude == null) {
            longitude = 0.0;
        }
        longitude = newLongitude;
    }

    private void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    private void setCountry(String country) {
        this.country = country;
    }

    private void setCity(String city) {
        this.city = city;
    }

    private void setErrorCode(int errorCode) {
    }

    private void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    private void setAppVersionCode(int appVersionCode) {
        this.appVersionCode = appVersionCode;
    }

    private void setAppInMaintenance(int appInMaintenance) {
        this.appInMaintenance = appInMaintenance;
    }

    /**
     * Gets a fix from LocationHelper, posts it to the server when signed in, then reverse-geocodes
     * it. The in-memory and saved coordinates, city and country change only when geocoding returns
     * an address, so a failed lookup keeps the earlier values.
     */
    private void updateLocation() {
        if (!getInstance().isNetworkAvailable()) return;

        LocationHelper locationHelper = new LocationHelper(this);
        if (locationHelper.isLocationAvailable()) {
            final double lat = locationHelper.getLatitude();
            final double lng = locationHelper.getLongitude();

            // The geolocation post needs a signed-in account, but the geocoding below runs either
            // way.
            if (getInstance().isNetworkAvailable() && getInstance().getAccountId() != 0) {
                // Both listeners are empty, so the server's answer and any failure of this post
                // are ignored.
                ApiRequest apiRequest = new ApiRequest(Request.Method.POST, "https://app-server.example/api/account.setGeoLocation.inc.php", null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("clientId", "YOUR_CLIENT_ID");
                        params.put("accountId", Long.toString(App.getInstance().getAccountId()));
                        params.put("accessToken", App.getInstance().getAccessToken());
                        params.put("lat", Double.toString(lat));
                        params.put("lng", Double.toString(lng));
                        // Country and city are read through the getters when Volley builds the
                        // request body, not captured here like lat and lng.
                        params.put("country", App.getInstance().getCountry());
                        params.put("city", App.getInstance().getCity());
                        return params;
                    }
                };
                getInstance().addToRequestQueue(apiRequest);
            }

            // Locale.ENGLISH makes locality and country names come back in English whatever the
            // device language is.
            Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.ENGLISH);
            try {
                // Asks for at most one address; only the first element is used.
                List<Address> listAddresses = geocoder.getFromLocation(lat, lng, 1);
                if (listAddresses != null && listAddresses.size() > 0) {
                    getInstance().setLatitude(lat);
                    getInstance().setLongitude(lng);
                    // Only the coordinates are saved here; city and country stay in memory only.
                    preferences.edit().putString(getString(R.string.settings_account_lat), Double.toString(getLatitude())).apply();
                    preferences.edit().putString(getString(R.string.settings_account_lng), Double.toString(getLongitude())).apply();
                    getInstance().setCity(listAddresses.get(0).getLocality());
                    getInstance().setCountry(listAddresses.get(0).getCountryName());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private Double getLatitude() {
        if (latitude == null) {
            latitude = 0.0;
        }
        return latitude;
    }

    private Double getLongitude() {
        return longitude;
    }

    private String getCountry() {
        if (country == null) {
            setCountry("");
        }
        return country;
    }

    /**
     * Returns true only when "error" is present and false and an "account" array exists. Any
     * JSONException returns false, but fields set before the throw keep their new values. Example:
     * {"error":false,"account":[],"accountId":7,"accessToken":"t"} skips the profile block, sets
     * id 7, saves, loads categories and returns true.
     */
    public Boolean parseAccount(JSONObject response) {
        try {
            if (response.has("error_code")) {
                setErrorCode(response.getInt("error_code"));
            }
            // A response with no "error" key counts as a failure, not as success.
            if (!response.has("error")) {
                return false;
            }
            if (response.getBoolean("error")) {
                return false;
            }
            if (!response.has("account")) {
                return false;
            }
            JSONArray accountArray = response.getJSONArray("account");

            // An empty array leaves every profile field as it was; accountId and accessToken are
            // still read below.
            if (accountArray.length() > 0) {
                JSONObject accountObject = (JSONObject) accountArray.get(0);

                setAccountUsername(accountObject.getString("username"));
                setPhotoUrl(accountObject.getString("avatar"));

                // Example: local (0,0) with server lat 51.5 and lng -0.1 adopts the server values;
                // a local (10,20) keeps the device coordinates.
                if (getInstance().getLatitude() == 0 && getInstance().getLongitude() == 0) {
                    setLatitude(accountObject.getDouble("lat"));
                    setLongitude(accountObject.getDouble("lng"));
                }

                setAllowNotifications(accountObject.getInt("allowNotifications"));
                setNotificationsCount(accountObject.getInt("notificationsCount"));
                setCountry(accountObject.getString("country"));
                setCity(accountObject.getString("city"));
                setAppVersionCode(accountObject.getInt("appVersionCode"));
                setAppInMaintenance(accountObject.getInt("appInMaintenance"));
                setAdMob(accountObject.getInt("adMob"));
                setItemToInstallExist(accountObject.getBoolean("isItemToInstallExist"));
            }

            // These must be set before saveAccountToPreferences and loadCategories: the save
            // writes them and loadCategories sends nothing while accountId is 0.
            setAccountId(response.getLong("accountId"));
            setAccessToken(response.getString("accessToken"));

            saveAccountToPreferences();
            loadCategories();

            // The token is sent again only when this process has already recorded a registration
            // id.
            if (getGcmRegId().length() != 0) {
                updateGcmToken(getGcmRegId());
            }
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public void setAllowNotifications(int allowNotifications) {
        this.allowNotifications = allowNotifications;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    /**
     * Tags the request with TAG and adds it to the queue, creating the queue on first use.
     */
    public <T> void addToRequestQueue(Request<T> request) {
        request.setTag(TAG);
        getRequestQueue().add(request);
    }

    public void setAccountUsername(String accountUsername) {
        this.accountUsername = accountUsername;
    }

    public void setItemToInstallExist(boolean itemToInstallExist) {
        this.itemToInstallExist = itemToInstallExist;
    }

    public void setNotificationsCount(int notificationsCount) {
        this.notificationsCount = notificationsCount;
    }

    /**
     * Posts the push registration id without checking the network or the account id, then records
     * regId so later authorize calls include it.
     */
    public void updateGcmToken(final String regId) {
        ApiRequest apiRequest = new ApiRequest(Request.Method.POST, "https://app-server.example/api/account.setGcmToken.inc.php", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("clientId", "YOUR_CLIENT_ID");
                params.put("accountId", Long.toString(App.getInstance().getAccountId()));
                params.put("accessToken", App.getInstance().getAccessToken());
                params.put("gcmRegId", regId);

                return params;
            }
        };
        // The retry count is 0, so the request gets a single attempt.
        apiRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1f));

        getInstance().addToRequestQueue(apiRequest);

        // Recorded as soon as the request is queued, whatever the server later answers.
        gcmRegId = regId;
    }

    /**
     * A network that is still connecting counts as available; a missing ConnectivityManager or no
     * active network gives false.
     */
    public boolean isNetworkAvailable() {
        boolean isNetworkAvailable = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = null;
        if (connectivityManager != null) {
            networkInfo = connectivityManager.getActiveNetworkInfo();
        }

        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            isNetworkAvailable = true;
        }

        return isNetworkAvailable;
    }

    /**
     * Re-validates the stored id and token with the server. On success parseAccount updates and
     * saves the account. Otherwise only the top-level isItemToInstallExist flag is read, and a
     * missing flag is ignored.
     */
    public void authorizeAccount() {
        if (getInstance().isNetworkAvailable() && getInstance().getAccountId() != 0) {
            ApiRequest apiRequest =
                    new ApiRequest(Request.Method.POST, "https://app-server.example/api/account.authorize.inc.php", null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (!getInstance().parseAccount(response)) {
                                try {
                                    getInstance().setItemToInstallExist(response.getBoolean("isItemToInstallExist"));
                                } catch (JSONException e) {

                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A transport failure shows a short network error toast; nothing is
                            // retried here.
                            Toast.makeText(App.this.getApplicationContext(), getString(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
                        }
                    }) {
                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("clientId", "YOUR_CLIENT_ID");
                            params.put("accountId", Long.toString(App.getInstance().getAccountId()));
                            params.put("accessToken", App.getInstance().getAccessToken());
                            // Sends "" when no registration id has been recorded yet.
                            params.put("gcmRegId", App.getInstance().getGcmRegId());
                            // The device's two-letter language code, for example "en", as returned
                            // by Locale.getLanguage.
                            params.put("language", Locale.getDefault().getLanguage());

                            return params;
                        }
                    };
            getInstance().addToRequestQueue(apiRequest);
        }
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    /**
     * Fetches account settings and keeps only the category titles. The list is replaced only when
     * "error" is false and "categories" is present. A missing "items" key leaves it empty. A
     * JSONException partway through the loop keeps the titles read so far.
     */
    public void loadCategories() {
        if (getInstance().isNetworkAvailable() && getInstance().getAccountId() != 0) {
            ApiRequest apiRequest = new ApiRequest(Request.Method.POST, "https://app-server.example/api/account.getSettings.inc.php", null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        if (!response.getBoolean("error")) {
                            if (response.has("categories")) {
                                categories = new ArrayList<String>();
                                JSONObject categoriesObject = response.getJSONObject("categories");
                                if (categoriesObject.has("items")) {
                                    JSONArray itemsArray = categoriesObject.getJSONArray("items");
                                    if (itemsArray.length() > 0) {
                                        for (int i = 0; i < itemsArray.length(); i++) {
                                            JSONObject categoryObject = (JSONObject) itemsArray.get(i);
                                            // Each item is parsed by the Category constructor, and
                                            // only its title is kept.
                                            Category category = new Category(categoryObject);
                                            categories.add(category.getTitle());
                                        }
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {

                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed request keeps the previous category list and shows the network
                    // error toast.
                    Toast.makeText(App.this.getApplicationContext(), getString(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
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
            getInstance().addToRequestQueue(apiRequest);
        }
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    /**
     * Public entry point for the private updateLocation, with the same network and geocoding flow.
     */
    public void refreshLocation() {
        updateLocation();
    }

    public void setAdMob(int adMob) {
        this.adMob = adMob;
    }

    public String getAccountUsername() {
        if (accountUsername == null) {
            accountUsername = "";
        }
        return accountUsername;
    }

    public String getPhotoUrl() {
        if (photoUrl == null) {
            photoUrl = "";
        }
        return photoUrl;
    }

    public int getAllowNotifications() {
        return allowNotifications;
    }

    public long getAccountId() {
        return accountId;
    }

    public String getGcmRegId() {
        if (gcmRegId == null) {
            gcmRegId = "";
        }
        return gcmRegId;
    }

    public int getNotificationsCount() {
        return notificationsCount;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public boolean isItemToInstallExist() {
        return itemToInstallExist;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public int getTotalCount() {
        return totalCount;
    }

    /**
     * Compares the server-reported appVersionCode with the constant 4: 5 gives true, 4 gives
     * false. Before any account response the field is 0, so it is false.
     */
    public boolean isUpdateAvailable() {
        return 4 < appVersionCode;
    }

    /**
     * Only the exact value 1 from the server counts as maintenance.
     */
    public boolean isInMaintenance() {
        return appInMaintenance == 1;
    }

    /**
     * adMob starts at 0, so it reads as disabled until parseAccount sets another value.
     */
    public boolean isAdMobDisabled() {
        return adMob == 0;
    }

    /**
     * Never returns null; a list made here is empty until loadCategories replaces it.
     */
    public ArrayList<String> getCategories() {
        if (categories == null) {
            categories = new ArrayList<>();
        }
        return categories;
    }

    /**
     * The order matters: instance must be set before the methods below use getInstance().
     * Preferences must be open before loadAccountFromPreferences and updateLocation read or write
     * them.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        FirebaseApp.initializeApp(this);

        instance = this;
        preferences = getSharedPreferences(getString(R.string.settings_file), 0);
        loadAccountFromPreferences();
        updateLocation();
    }

    /**
     * Restores id, username, token, photo URL and coordinates. Absent coordinate keys default to
     * "0.000000", which parses to 0.0 and so gives the no-coordinates state that parseAccount
     * checks for.
     */
    public void loadAccountFromPreferences() {
        setAccountId(preferences.getLong(getString(R.string.settings_account_id), 0));
        setAccountUsername(preferences.getString(getString(R.string.settings_account_username), ""));
        setAccessToken(preferences.getString(getString(R.string.settings_account_access_token), ""));
        setPhotoUrl(preferences.getString(getString(R.string.settings_account_photo_url), ""));
        setLatitude(Double.parseDouble(preferences.getString(getString(R.string.settings_account_lat), "0.000000")));
        setLongitude(Double.parseDouble(preferences.getString(getString(R.string.settings_account_lng), "0.000000")));
    }

    /**
     * Resets only the saved id, username and token; in-memory fields, photo URL and coordinates
     * keep their values until they are set again.
     */
    public void clearAccount() {
        preferences.edit().putLong(getString(R.string.settings_account_id), 0).apply();
        preferences.edit().putString(getString(R.string.settings_account_username), "").apply();
        preferences.edit().putString(getString(R.string.settings_account_access_token), "").apply();
    }

    /**
     * getRequestQueue is called first for its side effect, because the ImageLoader is built from
     * the requestQueue field directly, which may still be null.
     */
    public ImageLoader getImageLoader() {
        getRequestQueue();
        if (imageLoader == null) {
            imageLoader = new ImageLoader(this.requestQueue, new ImageCache());
        }
        return this.imageLoader;
    }
}
