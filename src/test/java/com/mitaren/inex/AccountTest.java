/*
 * Runs the app's account flows on Robolectric against the backend that Backend posts to: sign-up
 * from a stream tap, sign-up checks, authorization at launch, sign-out from the drawer, location
 * reports and push-token registration. Each test first sets up accounts and items by posting to
 * the server directly. It then drives activities through their lifecycle and runs the main looper
 * with idleUntil until the app's Volley answers have landed. watchRequests and requests watch the
 * app's own queue through a listener and a filter. describe turns each request into its endpoint
 * plus gcmRegId, so request lists compare as strings. App.getInstance() is the shared state every
 * test reads and sets, so sign-in happens through parseAccount or stored preferences before
 * screens are built.
 */
package com.mitaren.inex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.mitaren.inex.app.App;
import com.mitaren.inex.service.MyInstanceIDListenerService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends Backend {

    @Test
    public void signUpFromStreamTapShowsNameInDrawer() throws Exception {
        JSONObject author = Backend.signUp("author");
        // An item is posted so the stream has at least one row to tap; the package name carries
        // the new account's id so it differs on every run.
        Backend.postItem(author, "com.test.signup" + author.getLong("accountId"), "Sign-up item");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = controller.get();
        final RecyclerView stream = (RecyclerView) main.findViewById(R.id.recycler_view);
        // Waits for the stream's first rows to arrive from the backend; tapping earlier would find
        // no row at position 0.
        Backend.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return stream.getChildCount() > 0;
            }
        });

        // The tap is expected to start SignUpActivity for a result instead of opening the item.
        tap(stream, 0);
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SignUpActivity.class.getName(), opened.intent.getComponent().getClassName());
        // Only the low 16 bits are compared; that is where the request code sits even when a
        // support-library fragment packs its index into the upper bits.
        assertEquals(101, opened.requestCode & 0xffff);
        // Pausing main mirrors it leaving the foreground while sign-up is on top, so the later
        // resume is what refreshes the drawer.
        controller.pause();

        // Built from the captured intent so sign-up sees exactly the extras main sent.
        final SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, opened.intent).setup().get();
        // The name comes from nanoTime mod 100000000 in base 36, at most six characters because
        // 100000000 is below 36^6, so reruns don't collide with names already on the server.
        String name = "new" + Long.toString(System.nanoTime() % 100000000L, 36);
        ((EditText) signUp.findViewById(R.id.username)).setText(name);
        ((EditText) signUp.findViewById(R.id.password)).setText("secret1");
        signUp.findViewById(R.id.sign_up_btn).performClick();
        // Sign-up finishes itself only after the server's answer is handled, so the looper is run
        // until then.
        Backend.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return signUp.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        assertTrue(App.getInstance().getAccountId() != 0);

        // No result is delivered to main; the header must pick up the new account name on resume
        // alone.
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        // headerName reads the drawer's first child, which is the header while the drawer is still
        // at the top.
        assertEquals("@" + name, headerName(main).getText().toString());
        assertEquals(View.VISIBLE, headerName(main).getVisibility());
    }

    @Test
    public void signUpRefusesEmptyFieldsAndTakenName() throws Exception {
        // The first two refusals are checked right after the click, with no looper run, so they
        // must come from local checks.
        final SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        final EditText username = (EditText) signUp.findViewById(R.id.username);
        EditText password = (EditText) signUp.findViewById(R.id.password);
        View button = signUp.findViewById(R.id.sign_up_btn);

        password.setText("secret1");
        button.performClick();
        // String.valueOf turns a missing error into the text null, so a failed check reads clearly
        // instead of throwing.
        assertEquals("Field is empty", String.valueOf(username.getError()));

        // The old error is cleared by hand, so the later assertNull shows the second click did not
        // set it again.
        username.setError(null);
        username.setText("someone");
        password.setText("");
        button.performClick();
        assertEquals("Field is empty", String.valueOf(password.getError()));
        assertNull(username.getError());

        // A name taken moments ago through the backend, read from the sign-up answer's account
        // array.
        username.setText(Backend.signUp("taken").getJSONArray("account").getJSONObject(0).getString("username"));
        password.setText("secret1");
        button.performClick();
        // The taken-name error comes only with the server's answer, so the looper runs until the
        // field has an error.
        Backend.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return username.getError() != null;
            }
        });
        assertEquals("Already taken", username.getError().toString());
        // A refused sign-up keeps the screen open and leaves the app on account id 0.
        assertFalse(signUp.isFinishing());
        assertEquals(0, App.getInstance().getAccountId());
    }

    @Test
    public void launchAuthorizesStoredAccountWithServerAnswer() throws Exception {
        JSONObject account = Backend.signUp("launch");
        JSONObject reader = Backend.signUp("reader");
        long itemId = Backend.postItem(account, "com.test.launch" + account.getLong("accountId"), "Launch item");
        // The reader sends a notification about the account's item, so the server counts one
        // notification for the account.
        Backend.post("account.sendNotification", "accountId", reader.getLong("accountId"),
                "accessToken", reader.getString("accessToken"), "itemId", itemId, "notifyType", 3);
        // The app last held an older answer: its values must give way to the server's.
        JSONObject old = new JSONObject(account.toString());
        // A copy of the real answer with stale values in exactly the fields asserted below;
        // parseAccount makes it the app's current account.
        old.getJSONArray("account").getJSONObject(0).put("username", "old").put("notificationsCount", 0)
                .put("appVersionCode", 9).put("appInMaintenance", 1).put("adMob", 1).put("isItemToInstallExist", true);
        final App app = App.getInstance();
        app.parseAccount(old);
        // Reloading from preferences starts the launch from stored values, as a restarted app
        // would.
        app.loadAccountFromPreferences();

        // Launching AppActivity sends the stored id and token to authorize; the wait below ends
        // when the server's username has replaced old.
        Robolectric.buildActivity(AppActivity.class).setup();
        final String name = account.getJSONArray("account").getJSONObject(0).getString("username");
        Backend.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return app.getAccountUsername().equals(name);
            }
        });
        // Every field faked in old must now hold the server's value; the one notification is the
        // reader's.
        assertEquals(1, app.getNotificationsCount());
        assertFalse(app.isItemToInstallExist());
        assertFalse(app.isUpdateAvailable());
        assertFalse(app.isInMaintenance());
        assertTrue(app.isAdMobDisabled());
    }

    @Test
    public void launchWithStoredIdZeroSendsNothing() throws Exception {
        // Started before the activity so any request it makes is seen, whether finished or still
        // queued.
        watchRequests();
        // No account is set up in this test, so the stored account id is the default 0.
        AppActivity launcher = Robolectric.buildActivity(AppActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        // An empty list means AppActivity neither sent nor queued a request before handing over to
        // MainActivity.
        assertEquals(Collections.emptyList(), requests());
    }

    @Test
    public void signOutRowClearsAccountAndShowsLogoHeader() throws Exception {
        JSONObject account = Backend.signUp("out");
        // Signs the app in directly from a sign-up answer, skipping the sign-up screen.
        App.getInstance().parseAccount(account);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("@" + account.getJSONArray("account").getJSONObject(0).getString("username"),
                headerName(main).getText().toString());

        RecyclerView drawer = (RecyclerView) main.findViewById(R.id.drawer_list);
        // Scrolling far down and running the looper puts the drawer's last row among the laid-out
        // children.
        drawer.scrollToPosition(9);
        shadowOf(Looper.getMainLooper()).idle();
        // The last child on screen is expected to be the sign-out row; its title is checked before
        // the tap.
        View signOut = drawer.getChildAt(drawer.getChildCount() - 1);
        assertEquals("Sign out", ((TextView) signOut.findViewById(R.id.nav_title)).getText().toString());
        tap(drawer, signOut);

        assertEquals(0, App.getInstance().getAccountId());
        // The default -1 tells a missing key from a stored 0, so this proves 0 was written, not
        // just absent.
        assertEquals(0, preferences().getLong(App.getInstance().getString(R.string.settings_account_id), -1));
        // The header is row 0, so the drawer is scrolled back before headerName reads it.
        drawer.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, headerName(main).getVisibility());
        assertEquals("Stream", main.getTitle().toString());
    }

    @Test
    @Config(shadows = GeocoderShadow.class)
    public void appStartReportsLocationAndKeepsGeocodedCity() throws Exception {
        final JSONObject account = Backend.signUp("geo");
        App app = App.getInstance();
        // Storing id and token in preferences and then loading them signs the app in as a saved
        // session would.
        preferences().edit().putLong(app.getString(R.string.settings_account_id), account.getLong("accountId"))
                .putString(app.getString(R.string.settings_account_access_token), account.getString("accessToken")).commit();
        app.loadAccountFromPreferences();

        // Both permissions are granted and both providers enabled, but only the network provider
        // gets a last known fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // With permission, the network provider's fix is the one read.
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(38.72);
        location.setLongitude(-9.14);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        Address address = new Address(Locale.ENGLISH);
        address.setLocality("Lisbon");
        address.setCountryName("Portugal");
        GeocoderShadow.addresses = null; // a device without a geocoder service

        // With no geocoder answer the report carries coordinates only; the server's record is
        // polled through serverAccount until its lat matches.
        app.refreshLocation();
        Backend.idleUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return serverAccount(account).getDouble("lat") == 38.72;
            }
        });
        assertEquals(-9.14, serverAccount(account).getDouble("lng"), 0);
        // No location update listener is left registered after the report.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        // Now the geocoder answers; this refresh is expected to store the fix in preferences as
        // text.
        GeocoderShadow.addresses = Collections.singletonList(address);
        app.refreshLocation();
        // The latitude is kept as a string, so it is compared as 38.72 written out.
        assertEquals("38.72", preferences().getString(app.getString(R.string.settings_account_lat), ""));
        // The city and country kept from the geocoder go with the next report.
        app.refreshLocation();
        Backend.idleUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return serverAccount(account).getString("city").equals("Lisbon");
            }
        });
        // The country travels in the same report as the city.
        assertEquals("Portugal", serverAccount(account).getString("country"));
    }

    @Test
    public void tokenRefreshSendsTokenAndNextAuthorizeCarriesIt() throws Exception {
        // Signs in first, so the refreshed token has an account to be sent for.
        App.getInstance().parseAccount(Backend.signUp("push"));
        watchRequests();
        // Builds the Firebase ID listener service and calls onTokenRefresh directly, as a token
        // change would.
        Robolectric.buildService(MyInstanceIDListenerService.class).create().get().onTokenRefresh();
        final String token = com.google.firebase.iid.FirebaseInstanceId.getInstance().getToken();
        // The app must hold the same token that the Firebase instance now reports.
        assertEquals(token, App.getInstance().getGcmRegId());
        App.getInstance().authorizeAccount();
        // Both the token request and the next authorize must finish carrying the token, in
        // describe's "endpoint gcmRegId=..." form.
        Backend.idleUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return finished.contains("account.setGcmToken gcmRegId=" + token)
                        && finished.contains("account.authorize gcmRegId=" + token);
            }
        });
    }

    /** The geocoder's answer (Robolectric's own shadow holds one per Geocoder, which App makes itself). */
    @Implements(Geocoder.class)
    public static class GeocoderShadow {
        /**
         * Static, so a test sets it before App's own Geocoder is used; null and empty lists are
         * both returned as given.
         */
        static List<Address> addresses = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses;
        }
    }

    /**
     * Synchronized because the finish listener adds entries while test code reads the list with
     * contains.
     */
    private static final List<String> finished = Collections.synchronizedList(new ArrayList<String>());

    /** Records the app's requests that finish from now on. */
    private static void watchRequests() throws Exception {
        finished.clear();
        // Each call adds another listener to App's queue; clearing finished first starts the
        // record afresh.
        queue().addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            public void onRequestFinished(Request<Object> request) {
                finished.add(describe(request));
            }
        });
    }

    /** The requests finished since watchRequests and those still queued, as "endpoint gcmRegId=...". */
    private static List<String> requests() throws Exception {
        final List<String> all = new ArrayList<>(finished);
        // The filter collects every request still queued and returns false, so nothing is
        // cancelled.
        queue().cancelAll(new RequestQueue.RequestFilter() {
            public boolean apply(Request<?> request) {
                all.add(describe(request));
                return false;
            }
        });
        return all;
    }

    private static String describe(Request<?> request) {
        // Strips everything up to /api/ and the .inc.php suffix, leaving only the endpoint, such
        // as account.authorize.
        String endpoint = request.getUrl().replaceAll(".*/api/|\\.inc\\.php", "");
        try {
            // Keeps only the body's gcmRegId field: accountId=5&gcmRegId=abc&x=1 becomes
            // gcmRegId=abc, while any other body matches the second alternative with group 1 unset
            // and becomes empty, giving "account.authorize " with a trailing space.
            return endpoint + " " + new String(request.getBody(), "UTF-8").replaceAll(".*(gcmRegId=[^&]*).*|.+", "$1");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static JSONObject serverAccount(JSONObject account) throws Exception {
        // Calling authorize as the account is how the test reads back what the server stored for
        // it.
        return Backend.post("account.authorize", "accountId", account.getLong("accountId"),
                "accessToken", account.getString("accessToken")).getJSONArray("account").getJSONObject(0);
    }

    private static SharedPreferences preferences() {
        App app = App.getInstance();
        // Mode 0 is private mode; the file name comes from the app's settings_file string.
        return app.getSharedPreferences(app.getString(R.string.settings_file), 0);
    }

    private static TextView headerName(MainActivity main) {
        // Assumes the drawer list is at the top, so its first child is the header row.
        return (TextView) ((RecyclerView) main.findViewById(R.id.drawer_list)).getChildAt(0).findViewById(R.id.user_name);
    }
}
