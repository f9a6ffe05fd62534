/*
 * Tests for the support ticket screen, the PayMe interstitial, the photo viewer and the image
 * cache, all under Robolectric with native graphics so that decoded bitmaps have real pixels.
 * signIn creates an account, overrides one field of its account answer and hands it to App, which
 * lets a test switch ads on or off. idleImagesUntil adds time to each idle pass, because image
 * loads complete on a delayed main-thread batch. The last test checks both the shared ImageLoader
 * and a standalone ImageCache, whose size is counted in KiB.
 */
package com.mitaren.inex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.android.volley.toolbox.ImageLoader;
import com.mitaren.inex.app.App;
import com.mitaren.inex.util.ImageCache;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.zip.CRC32;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Support ticket, PayMe interstitial, photo and web views, and the image cache. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OtherJobsTest extends Backend {
    /**
     * The logo and avatar URL used by the image tests; the photo test derives the expected pixel
     * colour from the package name inside it.
     */
    private static final String ICON = "https://play.google.com/icons/com.example.notes.png";

    @Test
    public void drawerSupportRowSendsTicketAndCloses() throws Exception {
        signIn("adMob", 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView drawer = (RecyclerView) main.findViewById(R.id.drawer_list);
        // Drawer row 8 is the support entry; tapping it must start SupportActivity.
        tap(drawer, 8);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SupportActivity.class.getName(), next.getComponent().getClassName());

        final SupportActivity support = Robolectric.buildActivity(SupportActivity.class, next).setup().get();
        Spinner subject = (Spinner) support.findViewById(R.id.subject_spinner);
        // The subject spinner offers four choices, with Question selected first.
        assertEquals(4, subject.getCount());
        assertEquals("Question", subject.getSelectedItem());
        subject.setSelection(1);
        ((EditText) support.findViewById(R.id.detail)).setText(repeat(250));
        // The title counts the characters left out of 1000: after 250 typed, 1000 - 250 = 750.
        assertEquals("750", support.getTitle().toString());

        shadowOf(support).clickMenuItem(R.id.action_send);
        // The activity finishes only once the ticket request succeeds, and the success toast
        // follows.
        Backend.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return support.isFinishing();
            }
        });
        assertEquals("Ticket sent", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void supportRefusesEmptyDetailAndCapsItAt1000() throws Exception {
        signIn("adMob", 0);
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class).setup().get();
        EditText detail = (EditText) support.findViewById(R.id.detail);

        shadowOf(support).clickMenuItem(R.id.action_send);
        shadowOf(Looper.getMainLooper()).idle();
        // Sending with an empty detail is refused locally with a toast, and the screen stays open.
        assertEquals("Field is empty", ShadowToast.getTextOfLatestToast());
        assertFalse(support.isFinishing());

        detail.setText(repeat(1001));
        // The field caps input at 1000 characters, so 1001 are cut to 1000 and the remaining-count
        // title reads 0.
        assertEquals(1000, detail.getText().length());
        assertEquals("0", support.getTitle().toString());
        detail.setText("");
        // With nothing typed, the title returns to the screen name instead of a count of 1000.
        assertEquals("Support", support.getTitle().toString());
    }

    @Test
    public void payMeFromItemViewShowsInterstitialOnlyWhenAdsAreOn() throws Exception {
        JSONObject viewer = signIn("adMob", 1);
        // The attempts count is raised five times on the server for this account; with that count,
        // opening an item must lead to PayMeActivity.
        for (int i = 0; i < 5; i++) {
            Backend.post("account.setAttemptsCount", "accountId", viewer.getLong("accountId"),
                    "accessToken", viewer.getString("accessToken"));
        }
        JSONObject author = Backend.signUp("payee");
        // The item belongs to a different account, so the viewer is not viewing their own item.
        long itemId = Backend.postItem(author, "com.test.payme" + author.getLong("accountId"), "Pay item");

        Intent view = new Intent(App.getInstance(), ViewItemActivity.class).putExtra("itemId", itemId);
        Intent payMe = nextStarted(Robolectric.buildActivity(ViewItemActivity.class, view).setup().get());
        assertEquals(PayMeActivity.class.getName(), payMe.getComponent().getClassName());

        // The log is cleared so that only this launch's InterstitialAd entries are counted.
        ShadowLog.clear();
        Robolectric.buildActivity(PayMeActivity.class, payMe).setup();
        // With adMob set to 1, building the PayMe screen logs the interstitial exactly once.
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());

        // A fresh account with adMob 0 replaces the signed-in one; the same intent then must not
        // touch the interstitial.
        signIn("adMob", 0);
        ShadowLog.clear();
        Robolectric.buildActivity(PayMeActivity.class, payMe).setup();
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
    }

    @Test
    public void itemLogoOpensPhotoViewShowingTheIcon() throws Exception {
        JSONObject owner = signIn("adMob", 0);
        // The item is posted directly with an explicit logoUrl, so the photo screen has a known
        // image to load.
        long itemId = Backend.post("items.new", "accountId", owner.getLong("accountId"),
                "accessToken", owner.getString("accessToken"), "categoryId", 2,
                "packageUrl", "com.test.photo" + owner.getLong("accountId"), "title", "Photo", "logoUrl", ICON)
                .getLong("itemId");
        Intent view = new Intent(App.getInstance(), ViewItemActivity.class).putExtra("itemId", itemId);
        final ViewItemActivity item = Robolectric.buildActivity(ViewItemActivity.class, view).setup().get();
        final View logo = item.findViewById(R.id.item_logo);
        // The logo becomes visible and clickable only after the item loads, so the click waits for
        // both.
        Backend.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return logo.getVisibility() == View.VISIBLE && logo.hasOnClickListeners();
            }
        });
        logo.performClick();
        Intent photo = shadowOf(item).getNextStartedActivity();
        // The photo screen receives the logo URL unchanged as the imgUrl extra.
        assertEquals(ICON, photo.getStringExtra("imgUrl"));

        PhotoViewActivity photoView = Robolectric.buildActivity(PhotoViewActivity.class, photo).setup().get();
        // The ImageView is the content view's only child, with no layout id to find it by.
        final ImageView image = (ImageView) ((ViewGroup) photoView.findViewById(android.R.id.content)).getChildAt(0);
        idleImagesUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait ends only when a real bitmap is shown at width 48, which rules out an
                // empty or placeholder drawable.
                return image.getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 48;
            }
        });
        CRC32 crc = new CRC32();
        crc.update("com.example.notes".getBytes("UTF-8"));
        // The centre pixel (24, 24) of the 48-pixel icon is compared with the low 24 bits of the
        // CRC32 of the package name, channel by channel.
        int shown = ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(24, 24), rgb = (int) crc.getValue();
        for (int shift = 0; shift < 24; shift += 8) { // decoded as RGB_565: each channel within 8
            assertEquals((rgb >> shift) & 0xFF, (shown >> shift) & 0xFF, 8);
        }
    }

    @Test
    public void imageLoaderCachesLoadedBitmapCountedInKiB() throws Exception {
        ImageLoader loader = App.getInstance().getImageLoader();
        final ImageView view = new ImageView(App.getInstance());
        // Loading through the app's shared loader also stores the bitmap in its cache.
        loader.get(ICON, ImageLoader.getImageListener(view, 0, 0));
        idleImagesUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.getDrawable() != null;
            }
        });
        assertTrue(loader.isCached(ICON, 0, 0));
        // A second request for the same URL returns the cached bitmap at once, the same object as
        // the one already shown.
        assertEquals(((BitmapDrawable) view.getDrawable()).getBitmap(),
                loader.get(ICON, ImageLoader.getImageListener(new ImageView(view.getContext()), 0, 0)).getBitmap());

        ImageCache cache = new ImageCache();
        cache.putBitmap("a", Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        // Size is counted in KiB: 400 × 400 pixels × 4 bytes = 640000 bytes, and 640000 / 1024 =
        // 625.
        assertEquals(625, cache.size());
        // Capacity is one eighth of the maximum heap, also in KiB.
        assertEquals(Runtime.getRuntime().maxMemory() / 1024 / 8, cache.maxSize());
    }

    /** Signs up a new account, sets one field of its account answer, and signs the app in with it. */
    private static JSONObject signIn(String key, int value) throws Exception {
        JSONObject answer = Backend.signUp("oth");
        answer.getJSONArray("account").getJSONObject(0).put(key, value);
        // parseAccount must accept the modified answer, or the test would continue signed out.
        assertTrue(App.getInstance().parseAccount(answer));
        return answer;
    }

    private static Intent nextStarted(final Activity activity) throws Exception {
        Backend.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        // peekNextStartedActivity only observes; getNextStartedActivity then takes the intent off
        // the queue.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Like Backend.idleUntil, also letting the image loader's 100 ms batch delay pass. */
    private static void idleImagesUntil(final Callable<Boolean> condition) throws Exception {
        Backend.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The main looper is advanced 100 ms on every check, so delayed image deliveries
                // come due before the condition runs.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return condition.call();
            }
        });
    }

    private static String repeat(int count) {
        // A zero-filled char array becomes count copies of x, for example repeat(3) gives xxx.
        return new String(new char[count]).replace('\0', 'x');
    }
}
