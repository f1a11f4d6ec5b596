/*
 * Checks where SplashScreen leads under different saved states. The cases are a fresh start, saved
 * email and social logins, an offline start with and without cached contents, the account
 * verification link, and a start carrying a push notification id. Each test starts the splash with
 * startSplash and follows the activity it opens; several start it twice to compare two saved
 * states.
 */
package it.galraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;

public class StartTest extends JobTestBase {

    @Test
    public void freshStartReachesWellComeWithSoundChannel() {
        startSplash(new Intent(app, SplashScreen.class));
        follow(WellCome.class);
        // The splash creates the "it_0" notification channel, and the expected sound is the app
        // resource URI exactly as written.
        NotificationChannel channel = ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("it_0");
        assertNotNull(channel);
        assertEquals("android.resource://it.galraro/2131689472", channel.getSound().toString());
    }

    @Test
    public void savedEmailUserLogsInToHome() {
        startLoggedIn("mario@example.com", "password1");
        assertEquals(1, global.user.ID);
        // The backend issued a single token, and it is the one the app keeps as its auth token.
        assertEquals(global.user.AuthToken.Token, backend.tokens.keySet().iterator().next());
        // Counts of contents and answers loaded at login from the backend's fixture data.
        assertEquals(5, global.contentList.size());
        assertEquals(6, global.answersList.size());
    }

    @Test
    public void savedEmailUserWithWrongPasswordGoesToWellCome() {
        saveEmailUser("mario@example.com", "wrong");
        startSplash(new Intent(app, SplashScreen.class));
        follow(WellCome.class);
        // A wrong saved password ends at WellCome without any token being issued.
        assertTrue(backend.tokens.isEmpty());
    }

    @Test
    public void savedSocialUserChecksInToHomeUnlessUnknown() {
        // A LoginType 2 user with an email the backend doesn't know falls back to WellCome.
        Utility.salvashared("shared_key_for_logged_user", app, "{\"LoginType\":2,\"Email\":\"nobody@example.com\"}");
        startSplash(new Intent(app, SplashScreen.class));
        follow(WellCome.class);

        Utility.salvashared("shared_key_for_logged_user", app, "{\"LoginType\":3,\"Email\":\"giulia@example.com\"}");
        startSplash(new Intent(app, SplashScreen.class));
        Home home = follow(Home.class);
        // Waits until Home has finished its set-up, shown by the tile's click listener, before
        // checking the logged user.
        waitUntil(() -> home.findViewById(R.id.rel_warningCar).hasOnClickListeners());
        assertEquals(3, global.user.ID);
        assertEquals(1, backend.tokens.size());
    }

    @Test
    public void offlineStartUsesCacheOrSaysNotConnected() {
        startLoggedIn("mario@example.com", "password1");
        setOnline(false);
        // Clearing the in-memory list makes Home's five contents prove they came from the saved
        // cache.
        global.contentList = null;
        startSplash(new Intent(app, SplashScreen.class));
        follow(Home.class);
        assertEquals(5, global.contentList.size());
        assertEquals("mario@example.com", global.user.Email);

        // Without the cached contents, an offline start can only show the not-connected error.
        Utility.eliminashared("shared_key_for_total_contents_source", app);
        startSplash(new Intent(app, SplashScreen.class));
        assertEquals(app.getString(R.string.errorNotConnection), text(latestDialog(), R.id.tv_message));
    }

    @Test
    public void verificationLinkVerifiesAndLogsInToHome() {
        // The account starts disabled; opening the verifyAccount link enables it and then logs in
        // with the saved user.
        backend.user("mario@example.com").Enabled = 0;
        saveEmailUser("mario@example.com", "password1");
        startSplash(new Intent(Intent.ACTION_VIEW, Uri.parse(backend.url() + "verifyAccount?c=1"), app, SplashScreen.class));
        follow(Home.class);
        assertEquals(1, backend.user("mario@example.com").Enabled);
        assertEquals(1, global.user.ID);

        // Without a saved user, the same link leads to WellCome.
        Utility.eliminashared("shared_key_for_logged_user", app);
        startSplash(new Intent(Intent.ACTION_VIEW, Uri.parse(backend.url() + "verifyAccount?c=1"), app, SplashScreen.class));
        follow(WellCome.class);
    }

    @Test
    public void pushNotificationIdOpensItsDetail() {
        saveEmailUser("mario@example.com", "password1");
        startSplash(new Intent(app, SplashScreen.class).putExtra("notificationID", "1"));
        Home home = follow(Home.class);
        // Home receives the id as the string "1", and the Container it opens receives it as the
        // int 1.
        assertEquals("1", home.getIntent().getStringExtra("notificationID"));
        Container container = follow(Container.class);
        assertEquals(1, container.getIntent().getIntExtra("notificationID", 0));
        // The detail text loads after the Container shows, so the test waits for it.
        waitUntil(() -> container.findViewById(R.id.tv_text) != null
                && text(container.getWindow().getDecorView(), R.id.tv_text).startsWith("Lights left on"));
    }
}
