package it.galraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;

public class StartTest extends JobTestBase {

    @Test
    public void freshStartReachesWellComeWithSoundChannel() {
        startSplash(new Intent(app, SplashScreen.class));
        follow(WellCome.class);
        NotificationChannel channel = ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("it_0");
        assertNotNull(channel);
        assertEquals("android.resource://it.galraro/2131689472", channel.getSound().toString());
    }
    @Test
    public void savedEmailUserLogsInToHomeAndWrongPasswordGoesToWellCome() {
        Home home = startLoggedIn("mario@example.com", "password1");
        assertEquals(1, global.user.ID);
        assertNotNull(global.contentList);
    }

    @Test
    public void savedEmailUserWithWrongPasswordGoesToWellCome() {
        saveEmailUser("mario@example.com", "wrong");
        startSplash(new Intent(app, SplashScreen.class));
        follow(WellCome.class);
    }
}
