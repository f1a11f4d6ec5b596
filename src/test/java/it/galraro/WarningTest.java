/*
 * Exercises the warning lists in Container and the ScannerCamera send flow. Container first lists
 * warning groups; tapping a group lists its warnings. A warning row leads to a confirm dialog, the
 * free-text page or a subscription warning, depending on its SubscriptionRequired and on whether
 * the user has already sent a notification. A confirmed warning starts ScannerCamera with the
 * warning as JSON in the "selectedWarning" extra. Decoded codes are fed to the BarcodeView's
 * result handler, and tapping next posts the notification to BackendStandIn. Tests change the
 * backend's fixtures before logging in, so the app loads the changed values.
 */
package it.galraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;

import java.util.Collections;
import java.util.List;

import backend.BackendStandIn;
import it.galraro.dialog.ConfirmNotifyDialog;
import it.galraro.engine.DataSecondLevel;
import it.galraro.hideMenuActivities.PurchasePage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Car, boat, free-text, pet and bag warnings, and scanning and sending them. */
public class WarningTest extends JobTestBase {

    @Test
    public void carWarningGoesFromLevelsToScannerAndBackClosesLevelByLevel() {
        Container car = open(home("mario@example.com", "password1"), R.id.rel_warningCar);
        RecyclerView rv = car.findViewById(R.id.rv_avvisi);
        assertEquals("Car warnings", rowText(rv, 0, R.id.tv_itemAvvisiFL));
        // Tapping the car group swaps the list to its warnings in the same RecyclerView.
        clickRow(rv, 0);
        assertEquals("Lights left on", rowText(rv, 0, R.id.tv_itemAvvisiSL));
        clickRow(rv, 0);
        assertEquals("Your car's lights are on.", text(latestDialog(), R.id.tv_message));
        // Confirming the warning's dialog starts the scanner, carrying warning 101.
        clickDialog(R.id.btn_confirm);
        assertEquals(101, warningSentTo(nextStarted()).ID);
        // Back returns to the group level, not out of the activity.
        click(car, R.id.iv_btnback);
        assertEquals("Car warnings", rowText(rv, 0, R.id.tv_itemAvvisiFL));
        // At group level, iv_twit finishes the Container.
        click(car, R.id.iv_twit);
        assertTrue(car.isFinishing());
    }

    @Test
    public void containerStartedWithoutExtrasOpensTheCarList() {
        home("mario@example.com", "password1");
        // Started without extras, Container falls back to the car list and hides its progress
        // view.
        Container car = Robolectric.buildActivity(Container.class).setup().get();
        assertEquals(View.GONE, car.findViewById(R.id.cl_progress).getVisibility());
        assertEquals("Car warnings", rowText(car.findViewById(R.id.rv_avvisi), 0, R.id.tv_itemAvvisiFL));
        // The first ad's view is counted on the backend once its call completes.
        waitUntil(() -> backend.ads.get(0).Views == 1);
    }

    @Test
    public void beforeTheFirstNotificationOnlyLevelFourAndFreeTextAreGated() {
        // Levels are set before login so the app loads them: 102 becomes level 4, and 104, the
        // free-text warning, level 2.
        item(102).SubscriptionRequired = 4;
        item(104).SubscriptionRequired = 2;
        Container car = open(home("mario@example.com", "password1"), R.id.rel_warningCar);
        RecyclerView rv = car.findViewById(R.id.rv_avvisi);
        clickRow(rv, 0);
        // Row 2 keeps its fixture level and still gets the plain ConfirmNotifyDialog.
        clickRow(rv, 2);
        assertTrue(latestDialog() instanceof ConfirmNotifyDialog);
        clickDialog(R.id.btn_annulla);
        clickRow(rv, 3);
        // The free-text row made level 2 gets the first subscription message.
        assertEquals(app.getString(R.string.subscriptionMesagge), text(latestDialog(), R.id.tv_contenuto));
        clickDialog(R.id.btn_annulla);
        clickRow(rv, 1);
        // The level-4 row gets the second message, whose confirm opens the purchase page.
        assertEquals(app.getString(R.string.subscriptionMesagge2), text(latestDialog(), R.id.tv_contenuto));
        clickDialog(R.id.btn_confirm);
        follow(PurchasePage.class);
    }

    @Test
    public void afterTheFirstNotificationHigherLevelsLeadToPurchase() {
        // Once the user has sent a first notification, a level-2 warning is gated too.
        backend.user("mario@example.com").FirstNotificationSended = true;
        item(301).SubscriptionRequired = 2;
        Home home = home("mario@example.com", "password1");
        Container boat = open(home, R.id.rel_warningBoat);
        assertEquals(app.getString(R.string.boat_intestation), text(boat.getWindow().getDecorView(), R.id.tv_title));
        RecyclerView rv = boat.findViewById(R.id.rv_avvisi);
        clickRow(rv, 0);
        clickRow(rv, 0);
        assertEquals(app.getString(R.string.subscriptionMesagge), text(latestDialog(), R.id.tv_contenuto));
        clickDialog(R.id.btn_confirm);
        follow(PurchasePage.class);
        // Row 0 of the bag group is gated as well with this user.
        RecyclerView bag = open(home, R.id.rel_warningBag).findViewById(R.id.rv_avvisi);
        clickRow(bag, 0);
        assertEquals(app.getString(R.string.subscriptionMesagge), text(latestDialog(), R.id.tv_contenuto));
        // Pending calls finish first, so the zero sum shows no ad view was counted for either ad.
        waitForCalls();
        assertEquals(0, backend.ads.get(0).Views + backend.ads.get(1).Views);
    }

    @Test
    public void scrolledRowsShowTheIconOfTheItemTheyNowHold() {
        item(102).SubscriptionRequired = 4;
        // Thirty copies of 101 and of 401 make the lists long enough that row views get reused
        // while scrolling.
        backend.contents.get(0).SecondLevel.addAll(Collections.nCopies(30, item(101)));
        backend.contents.get(3).SecondLevel.addAll(Collections.nCopies(30, item(401)));
        Home home = home("mario@example.com", "password1");
        RecyclerView car = open(home, R.id.rel_warningCar).findViewById(R.id.rv_avvisi);
        clickRow(car, 0);
        RecyclerView bag = open(home, R.id.rel_warningBag).findViewById(R.id.rv_avvisi);
        for (RecyclerView rv : List.of(car, bag)) {
            waitUntil(() -> rv.getChildCount() > 1);
            // After scrolling to the end, every visible row holds a copy and must show the enabled
            // icon. This includes rows first bound to the level-4 warning.
            while (rv.canScrollVertically(1))
                rv.scrollBy(0, 50);
            for (int i = 0; i < rv.getChildCount(); i++)
                assertEquals(R.mipmap.icomegaenabled, shadowOf(((ImageView) rv.getChildAt(i).findViewById(R.id.iv_itemAvvisiSL)).getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void freeTextIsTypedThenSentToScannerAndEmptyTextSendsNothing() {
        Container car = open(home("mario@example.com", "password1"), R.id.rel_warningCar);
        RecyclerView rv = car.findViewById(R.id.rv_avvisi);
        clickRow(rv, 0);
        clickRow(rv, 3);
        View page = car.getWindow().getDecorView();
        assertEquals("Write a message", text(page, R.id.tv_intestazione));
        // With the field empty, send starts nothing.
        click(page, R.id.btn_send);
        assertNull(shadowOf(app).getNextStartedActivity());
        ((EditText) page.findViewById(R.id.et_freeText)).setText("Please move your car");
        click(page, R.id.btn_send);
        DataSecondLevel sent = warningSentTo(nextStarted());
        assertEquals(104, sent.ID);
        assertEquals("Please move your car", sent.Message);
        // After sending, the fragment back stack still holds one entry.
        assertEquals(1, car.manager.getBackStackEntryCount());
    }

    @Test
    public void petWarningAsksForTheNumberAndSendsItToTheLossCode() {
        Container pet = open(home("mario@example.com", "password1"), R.id.rel_warningPet);
        RecyclerView rv = pet.findViewById(R.id.rv_avvisi);
        assertEquals("I found your pet", rowText(rv, 0, R.id.tv_itemAvvisiSL));
        clickRow(rv, 0);
        // The pet warning needs two confirmations; the second asks to send the user's number.
        clickDialog(R.id.btn_confirm);
        assertEquals(app.getString(R.string.confirmNotificationWithNumber), text(latestDialog(), R.id.tv_contenuto));
        clickDialog(R.id.btn_confirm);
        ScannerCamera scanner = scanner();
        // The pet warning is sent to the other user's loss code, not to their GUID.
        decode(scanner, backend.url() + "ScanQR?g=" + backend.user("anna@example.com").LossGUID);
        click(scanner, R.id.btn_next);
        BackendStandIn.Notification sent = sentNotification();
        // The notification records warning 501 together with a phone number.
        assertEquals(501, sent.AnnounceID);
        assertEquals("+393331234567", sent.PhoneNumber);
    }

    @Test
    public void scannedOwnerCodeSendsTheWarningWithSuccessDialogAndSound() {
        ScannerCamera scanner = scannerForFirstCarWarning();
        assertEquals("Lights left on", text(scanner.getWindow().getDecorView(), R.id.tv_title));
        ShadowMediaPlayer[] sound = new ShadowMediaPlayer[1];
        // Captures the shadow of any MediaPlayer created, so the success sound's state can be
        // checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sound[0] = shadow);
        decode(scanner, backend.url() + "ScanQR?g=" + backend.user("anna@example.com").GUID);
        // A recognised code reveals the next button.
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.btn_next).getVisibility());
        click(scanner, R.id.btn_next);
        BackendStandIn.Notification sent = sentNotification();
        // Sender is the logged-in user, with id 1; receiver is the owner of the scanned GUID, with
        // id 2. A plain warning carries no number.
        assertEquals(1, sent.SenderID);
        assertEquals(2, sent.ReceiverID);
        assertEquals(101, sent.AnnounceID);
        assertNull(sent.PhoneNumber);
        waitUntil(() -> sound[0] != null && sound[0].getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(app.getString(R.string.notification_sent), text(latestDialog(), R.id.tv_message));
        // The first-notification flag is saved to the stored user after sending.
        assertTrue(Utility.leggishared("shared_key_for_logged_user", app).contains("\"FirstNotificationSended\":true"));
    }

    @Test
    public void foreignCodesAreRefusedAndAnUnknownOwnerGetsTheServerMessage() {
        ScannerCamera scanner = scannerForFirstCarWarning();
        // Both a code from another host and one from the backend's own host with another path are
        // refused locally, and next stays hidden.
        for (String foreign : new String[] {"https://elsewhere.example/ScanQR?g=abc", backend.url() + "download_android_app"}) {
            decode(scanner, foreign);
            assertTrue(latestDialog().isShowing());
            assertEquals(app.getString(R.string.QRcodeUnknow), text(latestDialog(), R.id.tv_message));
            assertEquals(View.GONE, scanner.findViewById(R.id.btn_next).getVisibility());
            clickDialog(R.id.btn_ok);
        }
        decode(scanner, backend.url() + "download_android_app");
        // Back also closes the refusal dialog.
        latestDialog().onBackPressed();
        // An unknown GUID passes the local check; only the server rejects it, with its own
        // message.
        decode(scanner, backend.url() + "ScanQR?g=nobody");
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.btn_next).getVisibility());
        click(scanner, R.id.btn_next);
        waitUntil(() -> latestDialog().isShowing());
        assertEquals("QR code not recognised", text(latestDialog(), R.id.tv_message));
        // Still the fixture's three notifications, so the rejected send recorded nothing.
        assertEquals(3, backend.notifications.size());
    }

    @Test
    public void scannerLetsTheCameraGoInTheBackgroundAndTakesItBackOnReturn() {
        // Adding camera info lets the BarcodeView open a camera.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ScannerCamera scanner = scannerForFirstCarWarning();
        BarcodeView view = scanner.findViewById(R.id.bv_scanner);
        // Pausing releases the camera and resuming opens it again; decoding still works
        // afterwards.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(scanner);
        assertNull(view.getCameraInstance());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(scanner);
        assertNotNull(view.getCameraInstance());
        decode(scanner, backend.url() + "ScanQR?g=" + backend.user("anna@example.com").GUID);
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.btn_next).getVisibility());
    }

    private Home home(String email, String password) {
        Home home = startLoggedIn(email, password);
        // Any dialog left open on Home after login is dismissed, so later latestDialog checks see
        // only new dialogs.
        if (latestDialog() != null)
            latestDialog().dismiss();
        return home;
    }

    private Container open(Home home, int tile) {
        click(home, tile);
        return follow(Container.class);
    }

    private BackendStandIn.SecondLevel item(int id) {
        // Searches every group's warnings; an id not in the fixtures fails the test with that id.
        for (BackendStandIn.FirstLevel f : backend.contents)
            for (BackendStandIn.SecondLevel s : f.SecondLevel)
                if (s.ID == id) return s;
        throw new AssertionError(id);
    }

    private void clickRow(RecyclerView rv, int i) {
        waitUntil(() -> rv.getChildCount() > i);
        rv.getChildAt(i).performClick();
        // Idling runs the work the click posts, such as the list swap or the dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String rowText(RecyclerView rv, int i, int id) {
        waitUntil(() -> rv.getChildCount() > i);
        return text(rv.getChildAt(i), id);
    }

    private void clickDialog(int id) {
        click(latestDialog().getWindow().getDecorView(), id);
    }

    private DataSecondLevel warningSentTo(Intent intent) {
        // The intent must target ScannerCamera; the warning is rebuilt from its JSON extra.
        assertEquals(ScannerCamera.class.getName(), intent.getComponent().getClassName());
        return new Gson().fromJson(intent.getStringExtra("selectedWarning"), DataSecondLevel.class);
    }

    /** The scanner with the camera allowed, and the host's media set-up for the success sound. */
    /** Mario's first car warning, confirmed: the scanner it opens. */
    private ScannerCamera scannerForFirstCarWarning() {
        RecyclerView rv = open(home("mario@example.com", "password1"), R.id.rel_warningCar).findViewById(R.id.rv_avvisi);
        clickRow(rv, 0);
        clickRow(rv, 0);
        clickDialog(R.id.btn_confirm);
        return scanner();
    }

    private ScannerCamera scanner() {
        // Camera permission is granted before the scanner starts.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Uri sound = Uri.parse("android.resource://it.galraro/2131689472");
        // Registers the sound's data source with a 100 ms duration and no preparation delay, so
        // the shadow player can prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(100, 0));
        ScannerCamera scanner = follow(ScannerCamera.class);
        ((AudioManager) scanner.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        return scanner;
    }

    /** The camera is a device: the decoder hands the BarcodeView's result handler what it read. */
    private void decode(ScannerCamera scanner, String text) {
        BarcodeView view = scanner.findViewById(R.id.bv_scanner);
        // Reads the BarcodeView's private result handler by reflection and posts it a
        // decode-succeeded message. The message carries the text as a QR code result, as a decoder
        // would.
        Handler handler = ReflectionHelpers.getField(view, "resultHandler");
        BarcodeResult result = new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null);
        Message.obtain(handler, com.google.zxing.client.android.R.id.zxing_decode_succeeded, result).sendToTarget();
        // Idling delivers the message, so the app's scan callback runs before return.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BackendStandIn.Notification sentNotification() {
        // The fixture holds three notifications, so the one sent by the test is the fourth, at
        // index 3.
        waitUntil(() -> backend.notifications.size() == 4);
        return backend.notifications.get(3);
    }
}
