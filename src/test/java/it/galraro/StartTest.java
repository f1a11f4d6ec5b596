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
}
