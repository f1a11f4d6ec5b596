/*
 * Tests the notification list, the notification detail with its answers and phone call, and the
 * handling of incoming pushes. Container shows the list, and a tapped row puts a
 * ReceivedNotification fragment in flContainer. current reads whichever fragment is there, rows
 * waits until a list has items and lays it out, and tapRow and openDetail build on rows. Answers
 * and calls change the seeded notifications on the backend, which the tests read by ID through
 * note. The push tests pass URL-encoded data maps to the messaging service and read the posted
 * notifications through the shadow NotificationManager.
 */
package it.galraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import backend.BackendStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;

import it.galraro.adapter.AdapterRvNotificationServer;
import it.galraro.fragment.ReceivedNotification;

public class NotificationTest extends JobTestBase {

    /** The notification list opened from Home's tile. */
    private Container openList(Home home) {
        // The notification tile starts a Container, and follow checks the class and builds it.
        click(home, R.id.rel_notification);
        return follow(Container.class);
    }

    private Fragment current(Container c) {
        // flContainer holds either the list or a detail fragment, so tests check this fragment's
        // type to know which screen is up.
        return c.manager.findFragmentById(c.flContainer.getId());
    }

    /** The texts of a list's rows, once the list has them. */
    private List<String> rows(Container c, int listId, int textId) {
        RecyclerView[] rv = new RecyclerView[1];
        // A list counts as ready only when it exists, is visible, has an adapter and has at least
        // one item, so rows can't be used to check an empty list.
        waitUntil(() -> (rv[0] = c.findViewById(listId)) != null && rv[0].getVisibility() == View.VISIBLE
                && rv[0].getAdapter() != null && rv[0].getAdapter().getItemCount() > 0);
        // The RecyclerView is measured and laid out at a fixed 1080 by 1920, so that its child
        // views exist and getChildCount reflects the rows that fit in that size.
        rv[0].measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv[0].layout(0, 0, 1080, 1920);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rv[0].getChildCount(); i++)
            texts.add(((TextView) rv[0].getChildAt(i).findViewById(textId)).getText().toString());
        return texts;
    }

    /** Taps the row that shows this text. */
    private void tapRow(Container c, int listId, int textId, String text) {
        // If no row shows the text, indexOf gives -1 and getChildAt returns null, so the click
        // fails with a NullPointerException.
        int i = rows(c, listId, textId).indexOf(text);
        ((RecyclerView) c.findViewById(listId)).getChildAt(i).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The detail of a notification of the user list, once it is drawn. */
    private View openDetail(Container c, String title) {
        tapRow(c, R.id.rv_notifications, R.id.tv_message, title);
        // The detail counts as ready once its cl_progress indicator is gone.
        waitUntil(() -> current(c) instanceof ReceivedNotification && current(c).getView() != null
                && current(c).getView().findViewById(R.id.cl_progress).getVisibility() == View.GONE);
        return current(c).getView();
    }

    private void confirm(Dialog d) {
        d.findViewById(R.id.btn_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BackendStandIn.Notification note(int id) {
        // Matches on the ID field rather than the list position, and returns null for an unknown
        // id.
        for (BackendStandIn.Notification n : backend.notifications) if (n.ID == id) return n;
        return null;
    }

    @Test
    public void listShowsUserTabWithLocalDatesThenServerTab() {
        TimeZone zone = TimeZone.getDefault();
        // A +05:30 default zone makes the shown local time differ from the stored UTC time. The
        // finally block restores the previous zone for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        try {
            Container c = openList(startLoggedIn("mario@example.com", "password1"));
            assertEquals(List.of("Write a message", "Lights left on"), rows(c, R.id.rv_notifications, R.id.tv_message));
            // The expected text treats the backend's timestamp as UTC, shifts it by +5:30 and
            // formats it as dd.MM.yyyy HH:mm; for example, a stored 22:45:00 shows as 04:15 on the
            // next day.
            String local = LocalDateTime.parse(note(2).Timestamp, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).atOffset(ZoneOffset.UTC)
                    .withOffsetSameInstant(ZoneOffset.ofHoursMinutes(5, 30)).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"));
            assertEquals(local, rows(c, R.id.rv_notifications, R.id.tv_date).get(0));

            click(c, R.id.tv_tabFromServer);
            // Switching tabs swaps the adapter while the old rows are still present, so the wait
            // is on the adapter's class rather than on a row count.
            waitUntil(() -> ((RecyclerView) c.findViewById(R.id.rv_notifications)).getAdapter() instanceof AdapterRvNotificationServer);
            assertEquals(List.of("Try TOP", "Welcome"), rows(c, R.id.rv_notifications, R.id.tv_message));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void offlineListComesFromCacheElseEmptyText() {
        Home home = startLoggedIn("mario@example.com", "password1");
        Container online = openList(home);
        // Loading both tabs while online fills the saved lists that the offline opens below read.
        rows(online, R.id.rv_notifications, R.id.tv_message);
        click(online, R.id.tv_tabFromServer);
        waitUntil(() -> ((RecyclerView) online.findViewById(R.id.rv_notifications)).getAdapter() instanceof AdapterRvNotificationServer);
        setOnline(false);
        Container cached = openList(home);
        assertEquals(List.of("Write a message", "Lights left on"), rows(cached, R.id.rv_notifications, R.id.tv_message));
        click(cached, R.id.tv_tabFromServer);
        // Offline, both tabs must show the same rows as they did online.
        assertEquals(List.of("Try TOP", "Welcome"), rows(cached, R.id.rv_notifications, R.id.tv_message));

        // Once the saved list is deleted there is nothing to show offline, so the list shows
        // tv_emptyList.
        Utility.eliminashared("shared_key_for_total_notifications_list", app);
        Container none = openList(home);
        assertEquals(View.VISIBLE, none.findViewById(R.id.tv_emptyList).getVisibility());
    }

    @Test
    public void menuRowOpensTheListAndAnEmptyOneShowsEmptyText() {
        // With no notifications on the backend the list gets an adapter but no rows. The wait is
        // therefore on the adapter alone, because rows would time out.
        backend.notifications.clear();
        Container tile = openList(startLoggedIn("mario@example.com", "password1"));
        click(tile, R.id.iv_btnmenu);
        // The menu row starts Home, and Home then starts Container, so the two are followed in
        // that order.
        click(tile, R.id.ll_notifySendReceived);
        follow(Home.class);
        Container empty = follow(Container.class);
        waitUntil(() -> ((RecyclerView) empty.findViewById(R.id.rv_notifications)).getAdapter() != null);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.tv_emptyList).getVisibility());
    }

    @Test
    public void answerFromTheListIsSentAndTheListComesBack() {
        Container c = openList(startLoggedIn("mario@example.com", "password1"));
        View detail = openDetail(c, "Lights left on");
        // The detail text is the title, a blank line, then the message.
        assertEquals("Lights left on\n\nYour car's lights are on.", text(detail, R.id.tv_text));
        assertEquals(List.of("I'm coming", "Can't come now"), rows(c, R.id.rv_asnwer, R.id.tv_text));

        tapRow(c, R.id.rv_asnwer, R.id.tv_text, "I'm coming");
        assertEquals("I'm coming", text(latestDialog(), R.id.tv_contenuto));
        confirm(latestDialog());
        // Confirming the chosen answer stores answer id 1 on notification 1 at the backend, and
        // afterwards the container is back on the list.
        waitUntil(() -> note(1).IDAnswer == 1);
        waitUntil(() -> !(current(c) instanceof ReceivedNotification) && c.findViewById(R.id.rv_notifications) != null);
        assertEquals(1, note(1).AnswerType);
    }

    @Test
    public void answerScreenBannerOpensItsAdvert() {
        Container c = openList(startLoggedIn("mario@example.com", "password1"));
        View detail = openDetail(c, "Lights left on");
        // Index 3 is the advert on the answer screen. One recorded view means its banner loaded
        // before it is tapped.
        waitUntil(() -> backend.ads.get(3).Views == 1);
        click(detail, R.id.iv_banner);
        DetailAdvertising ad = follow(DetailAdvertising.class);
        // Tapping the banner opens that advert's detail screen, which must stay open.
        assertEquals("Advert 4", text(ad.getWindow().getDecorView(), R.id.tv_title));
        assertFalse(ad.isFinishing());
    }

    @Test
    public void customMessageIsShownWithTheAnswers() {
        Container c = openList(startLoggedIn("mario@example.com", "password1"));
        View detail = openDetail(c, "Write a message");
        assertEquals("Write a message\n\nYour car blocks my garage exit, please move it.", text(detail, R.id.tv_text));
        // For this message tv_autority is shown and the call button is hidden, while both answers
        // are still listed.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.tv_autority).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.ll_callButton).getVisibility());
        assertEquals(List.of("I'm coming", "Can't come now"), rows(c, R.id.rv_asnwer, R.id.tv_text));
    }

    @Test
    public void phoneNumberCallNowAnswersAndDialsHidden() {
        // With CALL_PHONE granted, Call now dials straight away and stores IDAnswer -1 on
        // notification 3.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        Container c = openList(startLoggedIn("anna@example.com", "password2"));
        View detail = openDetail(c, "I found your bag");
        assertEquals(View.VISIBLE, detail.findViewById(R.id.ll_callButton).getVisibility());
        click(detail, R.id.btn_callNow);
        Intent dial = dialed();
        assertEquals(-1, note(3).IDAnswer);
        // The dialled number starts with #31#, the GSM code that hides the caller's number for
        // that one call.
        assertEquals("tel:#31#+393471112233", dial.getData().getScheme() + ":" + dial.getData().getSchemeSpecificPart());
    }

    @Test
    public void phonePermissionAskedFirstThenGrantedConfirmsTheCall() {
        // With CALL_PHONE denied, Call now first shows an explanation dialog, and confirming it
        // asks for the permission.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        Container c = openList(startLoggedIn("anna@example.com", "password2"));
        click(openDetail(c, "I found your bag"), R.id.btn_callNow);
        assertEquals(c.getString(R.string.phonePermissionPopUpMssage), text(latestDialog(), R.id.tv_contenuto));
        confirm(latestDialog());
        // The permission is granted before the result is replayed, so a later permission check
        // agrees with the GRANTED result.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        permissionResult(c, PackageManager.PERMISSION_GRANTED);
        // After the grant the app asks the user to confirm the call, and the dial and IDAnswer -1
        // follow only that confirmation.
        assertEquals(c.getString(R.string.confirmCallNumberOfNotification), text(latestDialog(), R.id.tv_contenuto));
        confirm(latestDialog());
        assertEquals("#31#+393471112233", dialed().getData().getSchemeSpecificPart());
        assertEquals(-1, note(3).IDAnswer);
    }

    @Test
    public void phonePermissionRefusedSendsNothingAndCancelDeclines() {
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        Container c = openList(startLoggedIn("anna@example.com", "password2"));
        View detail = openDetail(c, "I found your bag");
        click(detail, R.id.btn_callNow);
        confirm(latestDialog());
        // A refusal shows an alert and sends nothing, so IDAnswer stays at 0.
        permissionResult(c, PackageManager.PERMISSION_DENIED);
        assertEquals(c.getString(R.string.cameraPermissionRequire), text(latestDialog(), R.id.tv_message));
        assertEquals(0, note(3).IDAnswer);

        // btn_annulla on the detail declines: both IDAnswer and AnswerType become -2 and the
        // detail closes.
        click(detail, R.id.btn_annulla);
        waitUntil(() -> note(3).IDAnswer == -2 && !(current(c) instanceof ReceivedNotification));
        assertEquals(-2, note(3).AnswerType);
    }

    @Test
    public void ownOrAnsweredNotificationDoesNotStayOpen() {
        // Notification 3 is given an answer id before login, so its detail must not stay open. The
        // other tapped row must not leave a detail showing either.
        note(3).IDAnswer = 5;
        Container c = openList(startLoggedIn("anna@example.com", "password2"));
        tapRow(c, R.id.rv_notifications, R.id.tv_message, "Lights left on");
        tapRow(c, R.id.rv_notifications, R.id.tv_message, "I found your bag");
        assertFalse(current(c) instanceof ReceivedNotification);

        // A Container started directly with a notificationID extra must also end on the list. That
        // means one back-stack entry, a list with an adapter, and no detail fragment.
        Container pushed = Robolectric.buildActivity(Container.class, new Intent(app, Container.class).putExtra("notificationID", 3)).setup().get();
        waitUntil(() -> pushed.manager.getBackStackEntryCount() == 1 && current(pushed).getView() != null
                && ((RecyclerView) pushed.findViewById(R.id.rv_notifications)).getAdapter() != null);
        assertFalse(current(pushed) instanceof ReceivedNotification);
    }

    @Test
    public void serverNotificationDetailShowsTitleAndMessageOnly() {
        Container c = openList(startLoggedIn("mario@example.com", "password1"));
        rows(c, R.id.rv_notifications, R.id.tv_message);
        click(c, R.id.tv_tabFromServer);
        waitUntil(() -> ((RecyclerView) c.findViewById(R.id.rv_notifications)).getAdapter() instanceof AdapterRvNotificationServer);
        tapRow(c, R.id.rv_notifications, R.id.tv_message, "Welcome");
        waitUntil(() -> current(c) instanceof ReceivedNotification && current(c).getView() != null
                && current(c).getView().findViewById(R.id.cl_progress).getVisibility() == View.GONE);
        View detail = current(c).getView();
        assertEquals("Welcome\n\nWelcome to the service.", text(detail, R.id.tv_text));
        assertEquals(View.GONE, detail.findViewById(R.id.rv_asnwer).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.ll_callButton).getVisibility());
    }

    @Test
    public void answerErrorsShowServerMessageOrNoConnection() {
        Container c = openList(startLoggedIn("mario@example.com", "password1"));
        openDetail(c, "Lights left on");
        // With an answer id already set, the backend refuses the answer and its message "Already
        // answered" is shown.
        note(1).IDAnswer = 2;
        tapRow(c, R.id.rv_asnwer, R.id.tv_text, "I'm coming");
        confirm(latestDialog());
        waitUntil(() -> latestDialog().findViewById(R.id.tv_message) != null && latestDialog().isShowing());
        assertEquals("Already answered", text(latestDialog(), R.id.tv_message));

        // Offline the answer is never sent: the no-connection alert appears and IDAnswer stays 0.
        note(1).IDAnswer = 0;
        setOnline(false);
        tapRow(c, R.id.rv_asnwer, R.id.tv_text, "I'm coming");
        confirm(latestDialog());
        assertEquals(c.getString(R.string.errorNotConnection), text(latestDialog(), R.id.tv_message));
        assertEquals(0, note(1).IDAnswer);
    }

    @Test
    public void listLoadRefusedByServerShowsItsMessage() {
        Home home = startLoggedIn("mario@example.com", "password1");
        // Clearing every token after login makes the list request fail with the server's session
        // message.
        backend.tokens.clear();
        openList(home);
        waitUntil(() -> latestDialog() != null && latestDialog().findViewById(R.id.tv_message) != null);
        assertEquals("Session expired, please log in again", text(latestDialog(), R.id.tv_message));
        click(home, R.id.rel_notification);
        Intent again = nextStarted();
        // A second Container is created and destroyed while the test holds the backend's lock.
        // waitForCalls then waits until its calls to the backend are answered.
        synchronized (backend) {
            Robolectric.buildActivity(Container.class, again).setup().pause().stop().destroy();
        }
        waitForCalls();
    }

    @Test
    public void pushTokenIsRegisteredAndMessagePostsNotificationThatOpensTheDetail() {
        MyFirebaseMessagingService push = Robolectric.setupService(MyFirebaseMessagingService.class);
        // onNewToken saves the token under "Device id", and the next login registers it at the
        // backend for user 1.
        push.onNewToken("fcm-token-1");
        assertEquals("fcm-token-1", Utility.leggishared("Device id", app));
        startLoggedIn("mario@example.com", "password1");
        waitUntil(() -> backend.devices.containsKey("fcm-token-1"));
        assertEquals(1, backend.devices.get("fcm-token-1").UserID);

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // Values are URL-encoded as the push service delivers them: %2B decodes to + and + decodes
        // to a space.
        receive(push, "2", "%2B393471112233", "3", "Write+a+message", "Your+car+blocks+my+garage");

        // The posted notification is found under id 2, the same as its notificationID. badgeNumber
        // becomes its number and it uses channel it_0.
        android.app.Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
        assertEquals("Write a message", n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString());
        assertEquals("Your car blocks my garage", n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
        assertEquals(3, n.number);
        assertEquals("it_0", n.getChannelId());
        // With CALL_PHONE granted the notification carries a Call now action whose intent dials
        // the number with the #31# prefix.
        Intent call = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals(app.getString(R.string.callNow), n.actions[0].title.toString());
        assertEquals("#31#+393471112233", call.getData().getSchemeSpecificPart());

        // A tap opens SplashScreen with notificationID as a string extra. Going through splash,
        // Home and Container must end on that notification's detail.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashScreen.class.getName(), tap.getComponent().getClassName());
        assertEquals("2", tap.getStringExtra("notificationID"));
        startSplash(tap);
        follow(Home.class);
        Container c = follow(Container.class);
        waitUntil(() -> current(c) instanceof ReceivedNotification && current(c).getView() != null
                && current(c).getView().findViewById(R.id.cl_progress).getVisibility() == View.GONE);
        assertTrue(text(current(c).getView(), R.id.tv_text).contains("Your car blocks my garage exit"));
    }

    @Test
    public void pushWithoutPhonePermissionOrDataStillPostsWithNoCallAction() {
        MyFirebaseMessagingService push = Robolectric.setupService(MyFirebaseMessagingService.class);
        // Without CALL_PHONE the notification is still posted, but it has no call action.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        receive(push, "3", "%2B393471112233", "1", "I+found+your+bag", "Contact+me");
        android.app.Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3);
        assertEquals("I found your bag", n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString());
        assertTrue(n.actions == null || n.actions.length == 0);
        NotificationChannel channel = ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(n.getChannelId());
        // The channel's sound is an android.resource URI inside the app's package.
        assertEquals("android.resource://it.galraro/2131689472", channel.getSound().toString());

        // A push with no phone number is still posted with its title.
        receive(push, "4", null, "1", "I+found+your+bag", "Contact+me");
        // A push with no data at all must not crash, and it still leads to a notification posted
        // under id -1.
        push.onMessageReceived(new RemoteMessage.Builder("fcm@example.com").build());
        ShadowNotificationManager shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals("I found your bag", shown.getNotification(4).extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString());
        assertNotNull(shown.getNotification(-1));
    }

    /** The dial screen the app started, past the permission request it also started. */
    private Intent dialed() {
        Intent next;
        // nextStarted consumes started intents in order. This loop discards every non-dial intent
        // and times out inside nextStarted if no dial is ever started.
        do next = nextStarted(); while (!Intent.ACTION_DIAL.equals(next.getAction()));
        return next;
    }

    private void permissionResult(Container c, int result) {
        ShadowActivity.PermissionsRequest r = shadowOf(c).getLastRequestedPermission();
        // The last permission request's code and permissions are passed back to the Container
        // together with the chosen result, and the looper is then idled so any dialog that follows
        // is shown.
        c.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[] {result});
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A push as the push service hands it over: URL-encoded data. */
    private void receive(MyFirebaseMessagingService push, String id, String phone, String badge, String title, String message) {
        Map<String, String> data = new HashMap<>();
        data.put("notificationID", id);
        // A null phone goes into the map unchanged, which is how a push without a number is built.
        data.put("phoneNumber", phone);
        data.put("badgeNumber", badge);
        data.put("title", title);
        data.put("message", message);
        push.onMessageReceived(new RemoteMessage.Builder("fcm@example.com").setData(data).build());
    }
}
