/*
 * Exercises Home after a login through the splash, using the backend's seeded users,
 * notifications, devices and contents. Several tests edit that backend data before logging in to
 * shape what Home loads. They then run the looper until asynchronous results appear: the
 * notification badge, the device registration, or a dialog with a server error. Shown dialogs are
 * tracked by ShadowDialog, so their count across repeated logins tells how many popups Home
 * opened.
 */
package it.galraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Home: lists, badge, device registration, the two popups and the tiles. */
public class HomeTest extends JobTestBase {

    @Test
    public void homeShowsBadgeRegistersDeviceShowsPopupsAndOpensTab() {
        // Home registers the saved device id with the backend for the user who logs in, and the
        // test later finds it under the same key in backend.devices.
        Utility.salvashared("Device id", app, "fcm-1");
        Home home = startLoggedIn("mario@example.com", "password1");
        Dialog purchase = latestDialog();
        assertEquals(app.getString(R.string.purchasePopup_messagge), text(purchase, R.id.tv_contenuto));
        // Cancelling the purchase popup brings up the first-notification popup, so the two popups
        // appear in this order.
        click(purchase.getWindow().getDecorView(), R.id.btn_annulla);
        assertEquals(app.getString(R.string.firtNotificationPopupMessage), text(latestDialog(), R.id.tv_message));
        waitUntil(() -> home.findViewById(R.id.rel_badgeTabNotifiche).getVisibility() == View.VISIBLE);
        // The badge counts the seeded notifications that qualify for this user, here 2.
        assertEquals("2", text(home.getWindow().getDecorView(), R.id.tv_badge));
        waitUntil(() -> backend.devices.containsKey("fcm-1"));
        assertEquals(1, backend.devices.get("fcm-1").UserID);
        click(home, R.id.rel_warningCar);
        Container car = follow(Container.class);
        // The car tile opens Container on tab 1. A missing extra would read as the default 0 and
        // fail the check.
        assertEquals(1, car.getIntent().getIntExtra("tabSelectedIndex", 0));
        assertEquals(app.getString(R.string.app_name), text(car.getWindow().getDecorView(), R.id.tv_title));
    }

    @Test
    public void purchasePopupOnlyOnceAndOnlyForFreeUsers() {
        startLoggedIn("anna@example.com", "password2");
        // The other account gets no popup and the free account gets one on its first login. A
        // second login adds none, so the shown count stays at 1.
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        startLoggedIn("mario@example.com", "password1");
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        startLoggedIn("mario@example.com", "password1");
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void badgeCountsOnlyReceivedUnansweredNotifications() {
        // Answered notifications and notifications the user sent himself are left out of the
        // badge. With these two edits the badge drops from 2 to 1.
        backend.notifications.get(0).IDAnswer = 1;
        backend.notifications.get(2).SenderID = 1;
        Home home = startLoggedIn("mario@example.com", "password1");
        waitUntil(() -> home.findViewById(R.id.rel_badgeTabNotifiche).getVisibility() == View.VISIBLE);
        assertEquals("1", text(home.getWindow().getDecorView(), R.id.tv_badge));
    }

    @Test
    public void failedNotificationDownloadShowsTheServerMessage() {
        saveEmailUser("mario@example.com", "password1");
        startSplash(new Intent(app, SplashScreen.class));
        Intent home = nextStarted();
        // Every token is revoked after the splash has logged in, so Home's notification download
        // fails and the server's message must appear in a showing dialog.
        backend.tokens.values().forEach(t -> t.Revoked = true);
        Robolectric.buildActivity(Home.class, home).setup();
        waitUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && d.findViewById(R.id.tv_message) != null && "Session expired, please log in again".equals(text(d, R.id.tv_message))));
    }

    @Test
    public void eachTileOpensItsTabAndTilesWithoutContentDoNothing() {
        // Removing every content of type 3 and emptying the second level of content 2 leaves some
        // tiles with nothing to open.
        backend.contents.removeIf(f -> f.Type == 3);
        backend.contents.get(2).SecondLevel.clear();
        Home home = startLoggedIn("anna@example.com", "password2");
        int[] tiles = {R.id.rel_warningCar, R.id.rel_warningBoat, R.id.rel_warningPet, R.id.rel_warningBag, R.id.rel_guide, R.id.rel_notification};
        // A 0 marks a tile that must start nothing. Each other tile must start Container with that
        // tab index, for example the guide tile with 5.
        int[] tabs = {1, 0, 3, 0, 5, 6};
        for (int i = 0; i < tiles.length; i++) {
            click(home, tiles[i]);
            // getNextStartedActivity consumes the intent, so each tile's check sees only what that
            // tile started.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (tabs[i] == 0)
                assertNull(next);
            else
                assertEquals(tabs[i], next.getIntExtra("tabSelectedIndex", 0));
        }
        // Content 5 is removed from the app's own loaded list, not from the backend, and the pet
        // tile then starts nothing, so the tile decides from that list when it is tapped.
        global.contentList.removeIf(f -> f.ID == 5);
        click(home, R.id.rel_warningPet);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
