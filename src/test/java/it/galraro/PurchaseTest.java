/*
 * Drives the subscription purchase page through promo codes, the store's purchase broadcast and
 * the splash screen's restore of an owned subscription. Each test checks the dialog shown, the
 * payments BackendStandIn records, and the user state held in global and in shared preferences.
 * Every page test reaches the page the same way through openPurchasePage, then plays the store's
 * side with storeBroadcast. The restore test instead binds PlayStore as the billing service before
 * logging in, so the splash finds the purchase on its own.
 */
package it.galraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.widget.EditText;

import com.google.android.gms.internal.play_billing.zzd;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import backend.BackendStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import it.galraro.dialog.AlertDialogWithImage;
import it.galraro.dialog.mAlertDialog;
import it.galraro.hideMenuActivities.PurchasePage;

public class PurchaseTest extends JobTestBase {

    /**
     * Product id the page accepts. A store purchase with any other id ends in the generic error,
     * as the cancel test shows.
     */
    private static final String SKU = "it.galraro.subscription_full";

    @Test
    public void promoCodeFromMenuBuysTheSubscription() {
        PurchasePage page = openPurchasePage();
        ((EditText) page.findViewById(R.id.et_specialCode)).setText("PROMO2025");
        click(page, R.id.btn_next);
        // The success dialog shows only once the backend answers, so the test waits for it rather
        // than checking right after the click.
        waitUntil(() -> latestDialog() instanceof AlertDialogWithImage);
        assertEquals(page.getString(R.string.purchaseSuccessFullMessage), text(latestDialog(), R.id.tv_message));
        BackendStandIn.Payment payment = backend.payments.get(0);
        // PromocodeID 1 on the first recorded payment shows the typed code was matched by the
        // backend.
        assertEquals(1, payment.PromocodeID);
        // Type goes from 1, which the other tests assert before and after failures, to 2.
        assertEquals(2, global.user.SubscriptionType);
        assertEquals(payment.NewExpire, global.user.SubscriptionExpire);
        // The saved logged-user JSON must carry the new type as well, so a later start reads the
        // subscription from preferences.
        assertTrue(Utility.leggishared("shared_key_for_logged_user", app).contains("\"SubscriptionType\":2"));
        // Confirming the success dialog leaves the page for Home.
        click(latestDialog().findViewById(R.id.btn_confirm), R.id.btn_confirm);
        assertEquals(Home.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void emptyOrWrongPromoCodeRegistersNothing() {
        PurchasePage page = openPurchasePage();
        // Kept so that "no new dialog" can be checked by identity after the tap.
        Dialog before = latestDialog();
        click(page, R.id.btn_next);
        // A second of main looper time lets any posted work run before checking that still no
        // dialog was opened.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(latestDialog() == before);
        ((EditText) page.findViewById(R.id.et_specialCode)).setText("NOPE");
        click(page, R.id.btn_next);
        waitUntil(() -> latestDialog() instanceof mAlertDialog);
        // The message here is the server's own text, not an app string resource.
        assertEquals("Invalid or expired promo code", text(latestDialog(), R.id.tv_message));
        assertTrue(backend.payments.isEmpty());
        assertEquals(1, global.user.SubscriptionType);
    }

    @Test
    public void buyRowEndsUnpaidAndAStorePurchaseIsRegistered() {
        PurchasePage page = openPurchasePage();
        Dialog before = latestDialog();
        click(page, R.id.tv_llpurchase);
        // After the buy row is tapped, nothing is shown or paid until the store answers; the store
        // flow alone does not register a payment.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(latestDialog() == before);
        assertTrue(backend.payments.isEmpty());

        // Response code 0 with a purchase for SKU is the one answer that leads to success.
        storeBroadcast(0, purchase(SKU, "play-token-1"));
        waitUntil(() -> latestDialog() instanceof AlertDialogWithImage);
        assertEquals(page.getString(R.string.purchaseSuccessFullMessage), text(latestDialog(), R.id.tv_message));
        assertEquals("play-token-1", backend.payments.get(0).PurchaseToken);
        // The backend's user record and the app's copy in global both move to type 2.
        assertEquals(2, backend.user("mario@example.com").SubscriptionType);
        assertEquals(2, global.user.SubscriptionType);
    }

    @Test
    public void cancelledOrOtherStorePurchaseShowsGenericError() {
        PurchasePage page = openPurchasePage();
        click(page, R.id.tv_llpurchase);
        // A non-zero response code with no purchase data gives the generic error.
        storeBroadcast(1, null);
        waitUntil(() -> latestDialog() instanceof mAlertDialog);
        assertEquals(page.getString(R.string.genericError), text(latestDialog(), R.id.tv_message));
        // Dismissed so that the next wait on isShowing succeeds only when a new error dialog
        // appears.
        latestDialog().dismiss();
        storeBroadcast(0, purchase("it.galraro.other", "play-token-2"));
        waitUntil(() -> latestDialog().isShowing());
        assertEquals(page.getString(R.string.genericError), text(latestDialog(), R.id.tv_message));
        latestDialog().dismiss();
        // Same product, but the JSON is rewritten so purchaseState is 4 instead of 1; this also
        // ends in the generic error.
        storeBroadcast(0, purchase(SKU, "play-token-4").replace("\"purchaseState\":1", "\"purchaseState\":4"));
        waitUntil(() -> latestDialog().isShowing());
        assertEquals(page.getString(R.string.genericError), text(latestDialog(), R.id.tv_message));
        // None of the three failed answers registers a payment or changes the subscription, on
        // either side.
        assertTrue(backend.payments.isEmpty());
        assertEquals(1, backend.user("mario@example.com").SubscriptionType);
        assertEquals(1, global.user.SubscriptionType);
    }

    @Test
    public void splashRestoresAFoundSubscription() {
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        // The store's billing service component and its bind action are registered with the
        // package manager, so the billing client's bind resolves to it.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForService(store, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        // Binding to that component hands back PlayStore, which reports the subscription with
        // token play-token-3 as owned.
        shadowOf(app).setComponentNameAndServiceForBindService(store, new PlayStore(purchase(SKU, "play-token-3")));
        startLoggedIn("mario@example.com", "password1");
        // The splash registers the found purchase with the backend, and only afterwards does the
        // local user reach type 2; hence two separate waits.
        waitUntil(() -> !backend.payments.isEmpty());
        assertEquals("play-token-3", backend.payments.get(0).PurchaseToken);
        waitUntil(() -> global.user.SubscriptionType == 2);
    }

    private PurchasePage openPurchasePage() {
        // Path to the page: log in, open the car tile's Container, open its hidden menu, then tap
        // the purchase row.
        Home home = startLoggedIn("mario@example.com", "password1");
        click(home, R.id.rel_warningCar);
        Container container = follow(Container.class);
        click(container, R.id.iv_btnmenu);
        click(container.findViewById(R.id.hideMenu), R.id.ll_purchase);
        return follow(PurchasePage.class);
    }

    /**
     * For example, purchase(SKU, "t") gives
     * {"productId":"it.galraro.subscription_full","purchaseToken":"t","purchaseState":1,"acknowledged":false}.
     * The cancel test relies on the exact text "purchaseState":1 to rewrite it.
     */
    private static String purchase(String sku, String token) {
        return "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\",\"purchaseState\":1,\"acknowledged\":false}";
    }

    /** Plays the store's answer to the client's PURCHASES_UPDATED receiver (extras read by billing 4.0.0). */
    private void storeBroadcast(int responseCode, String purchaseJson) {
        Intent intent = new Intent("com.android.vending.billing.PURCHASES_UPDATED");
        intent.putExtra("RESPONSE_CODE", responseCode);
        // Purchase data and signature are attached only when there is a purchase; a null json
        // sends the response code alone.
        if (purchaseJson != null) {
            intent.putExtra("INAPP_PURCHASE_DATA", purchaseJson);
            intent.putExtra("INAPP_DATA_SIGNATURE", "signature");
        }
        app.sendBroadcast(intent);
        // Idling the main looper runs the receiver and the work it posts before the test goes on.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Plays the store's billing service for the client in a test: every check passes, one subscription is owned. */
    private static class PlayStore extends Binder implements zzd {
        /**
         * JSON returned as the single owned purchase.
         */
        private final String purchaseJson;

        PlayStore(String purchaseJson) {
            this.purchaseJson = purchaseJson;
            // attachInterface makes queryLocalInterface return this object for that descriptor, so
            // an in-process client calls these methods directly.
            attachInterface(this, "com.android.vending.billing.IInAppBillingService");
        }

        /**
         * The three lists run in parallel: index 0 of each describes the same purchase. That
         * purchase is SKU, with its JSON and a signature, all under response code 0.
         */
        private Bundle owned() {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(List.of(SKU)));
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(List.of(purchaseJson)));
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(List.of("signature")));
            return b;
        }

        @Override public android.os.IBinder asBinder() { return this; }
        /**
         * All the int methods answer 0, and the Bundle methods answer null, except zzi and zzj,
         * which return the owned bundle.
         */
        @Override public int zza(int v, String p, String t) { return 0; }
        @Override public int zzb(int v, String p, String t) { return 0; }
        @Override public int zzc(int v, String p, String t, Bundle b) { return 0; }
        @Override public Bundle zzd(int v, String p, String t, Bundle b) { return null; }
        @Override public Bundle zze(int v, String p, String t, Bundle b) { return null; }
        @Override public Bundle zzf(int v, String p, String s, String t, String d) { return null; }
        @Override public Bundle zzg(int v, String p, String s, String t, String d, Bundle b) { return null; }
        @Override public Bundle zzh(int v, String p, String t, String c, Bundle b) { return null; }
        @Override public Bundle zzi(int v, String p, String t, String c) { return owned(); }
        @Override public Bundle zzj(int v, String p, String t, String c, Bundle b) { return owned(); }
        @Override public Bundle zzk(int v, String p, String t, Bundle b) { return null; }
        @Override public Bundle zzl(int v, String p, String t, Bundle b, Bundle e) { return null; }
        @Override public Bundle zzm(int v, String p, String s, String t, Bundle b) { return null; }
    }
}
