/*
 * Checks how premium state flows from the billing client through PurchaseManager into Global and
 * the screens. Owned subscription or lifetime purchases switch off banners, interstitials and the
 * reward button. Other users get ads and a purchase dialog that ends cancelled. Purchases are
 * seeded with BillingClient test hooks before the code queries them. Billing, ads and dialogs
 * deliver their results as posted main-looper tasks, so every action is followed by idle() before
 * asserting. The review request is also checked to fail quietly when its service cannot be bound.
 */
package com.galrofen.selfie;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.nightonke.boommenu.BoomButtons.SimpleCircleButton;
import com.nightonke.boommenu.BoomMenuButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static com.galrofen.selfie.TestSupport.find;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Purchases added through the test hooks persist across tests, so each test starts and
        // ends with none owned.
        BillingClient.clearPurchasesForTest();
        TestSupport.profile("Me");
    }

    @After
    public void tearDown() {
        BillingClient.clearPurchasesForTest();
    }

    private static void idle() {
        // Runs every task queued on the main looper, which is where billing callbacks, ad loads
        // and dialog work arrive.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the four-button menu and returns its buttons: profiles, basket, settings, review. */
    private static List<SimpleCircleButton> openMenu(MainActivity main) {
        View decor = main.getWindow().getDecorView();
        find(decor, BoomMenuButton.class, new ArrayList<>()).get(0).performClick();
        return find(decor, SimpleCircleButton.class, new ArrayList<>());
    }

    private static boolean bannerLoaded(Activity activity) {
        AdView banner = activity.findViewById(R.id.adView);
        // A banner counts as loaded only when it is visible and holds exactly one child; a hidden
        // or empty banner fails.
        return banner.getVisibility() == View.VISIBLE && banner.getChildCount() == 1;
    }

    private static <T extends Activity> T start(Class<T> type) {
        T activity = Robolectric.buildActivity(type).setup().get();
        idle();
        return activity;
    }

    /** Records what a PurchaseManager reports, querying purchases once connected. */
    private static class Recorder implements PurchaseListener {
        final PurchaseManager manager = new PurchaseManager();
        final List<String> events = new ArrayList<>();

        Recorder(Activity activity) {
            // The listener is added before initialize so the connection callback, and the purchase
            // query it triggers, are recorded. After idle() the events normally read connected,
            // then list.
            manager.addPurchaseListener(this);
            manager.initialize(activity);
            idle();
        }

        public void onPurchaseSuccess() { events.add("success"); }
        public void onPurchaseCancel() { events.add("cancel"); }
        public void onPurchaseUpdate() { events.add("update"); }
        public void onPurchaseListReady() { events.add("list"); }
        /**
         * Querying on connect makes manager.purchased reflect the purchases owned when the
         * Recorder was built.
         */
        public void onConnectedSuccessfully() { events.add("connected"); manager.queryPurchases(); }
        public void onDisconnected() { events.add("disconnected"); }
    }

    @Test
    public void orderFromMenuAndSettingsEndsUnpaid() {
        MainActivity main = TestSupport.startMain();
        // Index 1 is the basket. With nothing owned, its product list dialog opens and pick(0)
        // starts the first product's flow.
        openMenu(main).get(1).performClick();
        idle();
        SettingsTest.pick(0);
        assertEquals("Purchase cancelled", ShadowToast.getTextOfLatestToast());
        assertFalse(Global.getInstance(app).premium_subscription);

        PreferencesActivity settings = SettingsTest.openSettings();
        SettingsTest.click(settings, "upgrade");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Clears the earlier toast, so the next check can only pass on a toast raised by the
        // settings flow.
        ShadowToast.reset();
        SettingsTest.pick(1);
        assertEquals("Purchase cancelled", ShadowToast.getTextOfLatestToast());
        assertFalse(Global.getInstance(app).premium_subscription);
    }

    @Test
    public void showFlowAsksForTheChosenProduct() {
        FragmentActivity activity = start(FragmentActivity.class);
        Recorder recorder = new Recorder(activity);
        // Drops the connected and list events from the constructor, so only the flow's own result
        // is compared.
        recorder.events.clear();
        recorder.manager.showFlow(activity, "monthly");
        idle();
        assertEquals(List.of("cancel"), recorder.events);
        // Owned: the store answers ITEM_ALREADY_OWNED for monthly_basic, which the manager ignores.
        BillingClient.addPurchaseForTest("monthly_basic", BillingClient.SkuType.SUBS);
        recorder.events.clear();
        recorder.manager.showFlow(activity, "monthly");
        idle();
        assertTrue(recorder.events.isEmpty());
        // The lifetime product is not owned: the stand-in's flow ends cancelled.
        recorder.manager.showFlow(activity, "lifetime");
        idle();
        // The events were not cleared after the owned attempt, but they stayed empty there, so
        // this single cancel comes from the lifetime flow.
        assertEquals(List.of("cancel"), recorder.events);
    }

    @Test
    public void onlyOwnedPremiumProductsCount() {
        FragmentActivity activity = start(FragmentActivity.class);
        Recorder none = new Recorder(activity);
        assertEquals(List.of("connected", "list"), none.events);
        assertFalse(none.manager.purchased);

        BillingClient.addPurchaseForTest("coins");
        // Each new Recorder reconnects and queries afresh, so it sees the purchases seeded so far.
        // An unrelated product leaves purchased false.
        assertFalse(new Recorder(activity).manager.purchased);
        BillingClient.addPurchaseForTest("premium_subscription");
        assertTrue(new Recorder(activity).manager.purchased);

        BillingClient.clearPurchasesForTest();
        BillingClient.addPurchaseForTest("monthly_basic", BillingClient.SkuType.SUBS);
        // After clearing, the subscription alone also counts, so either the premium product or the
        // monthly subscription makes the user premium.
        assertTrue(new Recorder(activity).manager.purchased);
    }

    @Test
    public void ownedPurchaseMakesAppPremium() throws Exception {
        // The purchase is seeded before MainActivity starts, so the query made during its start-up
        // already finds it.
        BillingClient.addPurchaseForTest("monthly_basic", BillingClient.SkuType.SUBS);
        MainActivity main = TestSupport.startMain();
        assertTrue(Global.getInstance(app).premium_subscription);

        SimpleCircleButton basket = openMenu(main).get(1);
        assertFalse(basket.isEnabled());
        basket.performClick();
        idle();
        // With premium, the basket is disabled and a click opens no purchase dialog.
        assertNull(ShadowDialog.getLatestDialog());

        assertEquals(View.GONE, start(ProfilesActivity.class).findViewById(R.id.adView).getVisibility());
        BackupActivity backup = start(BackupActivity.class);
        assertEquals(View.GONE, backup.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, backup.findViewById(R.id.showAd).getVisibility());

        Global.getInstance(app).showAd();
        idle();
        // For a premium user this showAd call creates no interstitial, so the field stays null.
        assertNull(interstitial());
    }

    @Test
    public void nonPremiumUsersGetBannersAndAds() throws Exception {
        TestSupport.startMain();
        assertFalse(Global.getInstance(app).premium_subscription);
        assertTrue(bannerLoaded(start(ProfilesActivity.class)));
        assertTrue(bannerLoaded(start(DetailActivity.class)));
        assertTrue(bannerLoaded(start(VideoActivity.class)));
        SelfiesActivity gallery = start(SelfiesActivity.class);
        // The gallery holds two banners, and both must have loaded.
        assertEquals(2, find(gallery.getWindow().getDecorView(), AdView.class, new ArrayList<>()).stream()
                .filter(banner -> banner.getChildCount() == 1).count());

        BackupActivity backup = start(BackupActivity.class);
        assertTrue(bannerLoaded(backup));
        View reward = backup.findViewById(R.id.showAd);
        assertTrue(reward.isEnabled());
        reward.performClick();
        idle();
        // Clicking the reward button hides it and reveals the fab.
        assertEquals(View.GONE, reward.getVisibility());
        assertEquals(View.VISIBLE, backup.findViewById(R.id.fab).getVisibility());

        // The first call loads an interstitial, the next one shows it.
        Global.getInstance(app).showAd();
        idle();
        assertTrue(interstitial().isLoaded());
        Global.getInstance(app).showAd();
        // Once shown, the interstitial no longer reports itself as loaded.
        assertFalse(interstitial().isLoaded());
    }

    @Test
    public void reviewIsRequestedFromMenuAndSettings() throws Exception {
        // No store app on this device: binding to its review service fails, as on a phone without it.
        shadowOf(app).declareActionUnbindable("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE");
        MainActivity main = TestSupport.startMain();
        // Index 3 is the review button. The request fails in the background, and only a log line
        // shows it.
        openMenu(main).get(3).performClick();
        waitForLog("review", "review dialogue not shown properly");

        PreferencesActivity settings = SettingsTest.openSettings();
        // Clears the logs from the menu request, so the settings wait cannot be satisfied by them.
        ShadowLog.clear();
        SettingsTest.click(settings, "rate_us");
        waitForLog("PlayCore", "Failed to bind to the service.");
        // A failed request is ignored: no review flow starts.
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    private static void waitForLog(String tag, String text) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart, so it waits about five seconds at most. Each round
        // idles the main looper and then sleeps, giving work on other threads time to finish and
        // post its result.
        for (int i = 0; i < 100; i++) {
            idle();
            if (ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text))) {
                return;
            }
            Thread.sleep(50);
        }
        // Reaching here means the expected log line never appeared; the message names both the tag
        // and the text.
        throw new AssertionError("no log " + tag + ": " + text);
    }

    private InterstitialAd interstitial() throws Exception {
        // Reads the private interstitialAd field of the Global singleton by reflection. The tests
        // expect null until showAd has loaded an ad.
        Field field = Global.class.getDeclaredField("interstitialAd");
        field.setAccessible(true);
        return (InterstitialAd) field.get(Global.getInstance(app));
    }
}
