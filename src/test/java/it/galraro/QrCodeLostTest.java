/*
 * Tests the QR code copy page opened from the hidden menu. It covers mailing the car, boat and
 * loss codes, creating the loss GUID when the user has none, the subscription warning for a free
 * user, and failures when offline or when the host can't be reached. The send and
 * retryAfterFailure helpers read the outbox size before a tap and check the mail appended at that
 * index. Their calls therefore have to follow each other in the order the mails are expected.
 * openMenu and open give the path Home, Container, hidden menu, QrCodeLost.
 */
package it.galraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;

import backend.BackendStandIn;

import org.junit.Test;

import it.galraro.dialog.WarningDialog;
import it.galraro.dialog.mAlertDialog;
import it.galraro.hideMenuActivities.PurchasePage;
import it.galraro.hideMenuActivities.QrCodeLost;

public class QrCodeLostTest extends JobTestBase {

    @Test
    public void carBoatAndLossCopiesAreMailed() {
        HideMenu menu = openMenu("anna@example.com", "password2");
        QrCodeLost lost = open(menu, R.id.ll_guidCarBoat);
        // The car/boat row opens the page without the loss button.
        assertEquals(View.GONE, lost.findViewById(R.id.rel_btnLoss).getVisibility());
        send(lost, R.id.iv_btnCar, "Your car QR code");
        send(lost, R.id.iv_btnBoat, "Your boat QR code");
        BackendStandIn.User anna = backend.user("anna@example.com");
        // Outbox index 1 is the boat mail, since the car mail came first at 0. Its body ends with
        // the scan link carrying the user's GUID.
        assertTrue(backend.outbox.get(1).Body.endsWith("ScanQR?g=" + anna.GUID));

        // The pet/bag row opens the page again; its loss mail lands at index 2 and links the
        // LossGUID instead of the GUID.
        lost = open(menu, R.id.ll_guidPetBag);
        send(lost, R.id.rel_btnLoss, "Your loss QR code");
        assertTrue(backend.outbox.get(2).Body.endsWith("ScanQR?g=" + anna.LossGUID));
    }

    @Test
    public void lossGuidIsGeneratedSavedAndThenItsCopySent() {
        // With no LossGUID on the backend, the page offers to create one, which shows as
        // tv_btnLoss.
        backend.user("anna@example.com").LossGUID = null;
        QrCodeLost lost = open(openMenu("anna@example.com", "password2"), R.id.ll_guidPetBag);
        assertEquals(View.VISIBLE, lost.findViewById(R.id.tv_btnLoss).getVisibility());
        // The first tap creates the GUID and mails the "lost-and-found" subject at outbox index 0;
        // only the second tap mails the loss copy.
        send(lost, R.id.rel_btnLoss, "Your lost-and-found QR code");
        String lossGuid = backend.user("anna@example.com").LossGUID;
        // The new GUID is the same in the backend, the global user and the saved preferences JSON.
        assertEquals(lossGuid, global.user.LossGUID);
        assertTrue(Utility.leggishared("shared_key_for_logged_user", app).contains(lossGuid));
        // Once a GUID exists, the image button takes the place of the create text.
        assertEquals(View.VISIBLE, lost.findViewById(R.id.iv_btnLoss).getVisibility());
        send(lost, R.id.rel_btnLoss, "Your loss QR code");
        assertTrue(backend.outbox.get(1).Body.endsWith("ScanQR?g=" + lossGuid));
    }

    @Test
    public void freeUserGetsTheSubscriptionWarningForLossTags() {
        HideMenu menu = openMenu("mario@example.com", "password1");
        // A free user tapping pet/bag gets a WarningDialog instead of the page.
        click(menu, R.id.ll_guidPetBag);
        Dialog warning = latestDialog();
        assertTrue(warning instanceof WarningDialog);
        assertEquals(menu.getContext().getString(R.string.subscriptionMesagge), text(warning, R.id.tv_contenuto));
        click(warning.findViewById(R.id.btn_annulla), R.id.btn_annulla);
        // Cancelling the warning starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        click(menu, R.id.ll_guidPetBag);
        // The warning has to be opened again, since the first one was cancelled; confirming it
        // opens PurchasePage.
        click(latestDialog().findViewById(R.id.btn_confirm), R.id.btn_confirm);
        assertEquals(PurchasePage.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(backend.outbox.isEmpty());
    }

    @Test
    public void offlineLossTapSendsNothingAndFailedCallsRetryTheirOwn() {
        backend.user("anna@example.com").LossGUID = null;
        HideMenu menu = openMenu("anna@example.com", "password2");
        QrCodeLost lost = open(menu, R.id.ll_guidPetBag);
        setOnline(false);
        // Offline, the tap stops at the not-connected error before any call is made.
        click(lost, R.id.rel_btnLoss);
        assertEquals(lost.getString(R.string.errorNotConnection), text(latestDialog(), R.id.tv_message));
        click(latestDialog().findViewById(R.id.btn_ok), R.id.btn_ok);
        // Back online before the retries, which need the backend.
        setOnline(true);
        assertTrue(backend.outbox.isEmpty());

        // The order matters: the first retry creates the loss GUID and mails "lost-and-found", and
        // only then does the second mail the loss copy.
        retryAfterFailure(lost, R.id.rel_btnLoss, "Your lost-and-found QR code");
        retryAfterFailure(lost, R.id.rel_btnLoss, "Your loss QR code");

        lost = open(menu, R.id.ll_guidCarBoat);
        retryAfterFailure(lost, R.id.iv_btnBoat, "Your boat QR code");
    }

    /** The host can't be reached for one tap: the generic error's button retries once it can. */
    private void retryAfterFailure(QrCodeLost lost, int button, String subject) {
        // Index where this retry's mail must land.
        int mails = backend.outbox.size();
        // Points the host at an address the calls fail to reach, so the tap ends in the generic
        // error.
        global.link_WS_HOST = "http://127.0.0.1:1/";
        click(lost, button);
        waitUntil(() -> latestDialog() instanceof mAlertDialog && latestDialog().isShowing());
        Dialog failed = latestDialog();
        assertEquals(lost.getString(R.string.genericError), text(failed, R.id.tv_message));
        // The host is restored before OK is pressed, because OK is what repeats the call.
        global.link_WS_HOST = backend.url();
        click(failed.findViewById(R.id.btn_ok), R.id.btn_ok);
        // Waits for a dialog other than the failed one, which would otherwise still count as
        // latest.
        waitUntil(() -> latestDialog() != failed && latestDialog().isShowing());
        assertEquals(lost.getString(R.string.lostQrCodeCallSucces), text(latestDialog(), R.id.tv_message));
        // Exactly one mail per retry: the failed call sent nothing.
        assertEquals(mails + 1, backend.outbox.size());
        assertEquals(subject, backend.outbox.get(mails).Subject);
        click(latestDialog().findViewById(R.id.btn_ok), R.id.btn_ok);
    }

    /** Taps a send button: the success dialog shows and the stand-in mailed the copy to the user. */
    private void send(QrCodeLost lost, int button, String subject) {
        int mails = backend.outbox.size();
        // Kept so the wait can tell a new success dialog from one already on screen.
        Dialog before = latestDialog();
        click(lost, button);
        waitUntil(() -> latestDialog() != before && latestDialog().isShowing());
        assertEquals(lost.getString(R.string.lostQrCodeCallSucces), text(latestDialog(), R.id.tv_message));
        assertEquals(subject, backend.outbox.get(mails).Subject);
        // Mails go to the logged-in user's own address.
        assertEquals(global.user.Email, backend.outbox.get(mails).To);
        click(latestDialog().findViewById(R.id.btn_ok), R.id.btn_ok);
    }

    private HideMenu openMenu(String email, String password) {
        Home home = startLoggedIn(email, password);
        click(home, R.id.rel_warningCar);
        Container container = follow(Container.class);
        click(container, R.id.iv_btnmenu);
        // The menu is a view inside Container, found by id, not a separate activity.
        return container.findViewById(R.id.hideMenu);
    }

    private QrCodeLost open(HideMenu menu, int row) {
        click(menu, row);
        return follow(QrCodeLost.class);
    }
}
