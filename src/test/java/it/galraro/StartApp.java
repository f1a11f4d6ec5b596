/*
 * Starts BackendStandIn, hosts the launcher SplashScreen under Robolectric, and prints the backend
 * URL and the first activity the splash starts. link_WS_HOST is set after create() but before
 * start(), so the splash's calls from start onward go to that backend.
 */
package it.galraro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import backend.BackendStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start command: the backend stand-in, then the launcher SplashScreen hosted by
 * Robolectric with link_WS_HOST pointed at it; prints the screen the app reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws InterruptedException {
        BackendStandIn backend = BackendStandIn.start(0);
        System.out.println("Backend stand-in at " + backend.url());
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).create();
        GlobalContext.getInstance().link_WS_HOST = backend.url();
        splash.start().resume().visible();
        // Gives the splash a second and a half of main looper time for its delayed work.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        Intent next;
        // Polls with no time limit: each loop idles the looper and sleeps 10 ms, so background
        // calls can post results, until some activity is started.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // For a class inside the package, the short class name begins with a dot, which
        // substring(1) drops; for example ".Home" prints as "Home".
        System.out.println("Reached: " + next.getComponent().getShortClassName().substring(1) + " (through SplashScreen)");
        backend.stop();
    }
}
