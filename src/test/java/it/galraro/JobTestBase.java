package it.galraro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;

import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.BackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** The app as its user runs it, against the backend stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {

    protected BackendStandIn backend;
    protected Application app;
    protected GlobalContext global;

    @Before
    public void startBackend() {
        backend = BackendStandIn.start(0);
        app = RuntimeEnvironment.getApplication();
        global = GlobalContext.getInstance();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Runs the main looper until the condition holds: Volley answers from its own threads. */
    protected void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper until every call the app made to this test's stand-in has been answered. */
    protected void waitForCalls() {
        Set<Request<?>> calls = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(VolleyCall.class, "requestQueue"), "mCurrentRequests");
        waitUntil(() -> {
            synchronized (calls) {
                return calls.stream().noneMatch(call -> call.getUrl().startsWith(backend.url()));
            }
        });
    }

    /** The next activity the app starts, waited for. */
    protected Intent nextStarted() {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Checks that the app went to the given screen and brings that screen up. */
    protected <T extends Activity> T follow(Class<T> screen) {
        Intent intent = nextStarted();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The launcher start: SplashScreen pointed at the stand-in, then its 1.5 s timer. */
    protected SplashScreen startSplash(Intent intent) {
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class, intent).create();
        global.link_WS_HOST = backend.url();
        splash.start().resume().visible();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        return splash.get();
    }

    /** An e-mail user saved as a previous login leaves it. */
    protected void saveEmailUser(String email, String password) {
        Utility.salvashared("shared_key_for_logged_user", app, "{\"LoginType\":1,\"Email\":\"" + email + "\"}");
        Utility.salvashared("shared_key_email", app, email);
        Utility.salvashared("shared_key_password", app, password);
    }

    /** Start with a saved user, up to Home with its lists loaded. */
    protected Home startLoggedIn(String email, String password) {
        saveEmailUser(email, password);
        startSplash(new Intent(app, SplashScreen.class));
        Home home = follow(Home.class);
        waitUntil(() -> home.findViewById(R.id.rel_warningCar).hasOnClickListeners());
        return home;
    }

    protected void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    protected Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The text of a view of a dialog or screen. */
    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    protected void click(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void click(Activity activity, int id) {
        click(activity.getWindow().getDecorView(), id);
    }
}
