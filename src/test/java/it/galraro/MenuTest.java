/*
 * Tests the slide-in menu that Container opens from its menu button, and the screens its rows
 * start. openMenu logs in, opens the car tab and idles one second so the slide animation
 * completes. opens taps a row, checks the started class and builds that screen so its start-up
 * code runs too. Other tests go through the share, abuse-report, tutorial and web screens, some
 * with connectivity turned off through setOnline.
 */
package it.galraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import io.branch.referral.AnimatedDialog;
import io.branch.referral.Branch;
import io.branch.referral.BranchShareSheetBuilder;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import it.galraro.dialog.mAlertDialog;
import it.galraro.hideMenuActivities.Abuse;
import it.galraro.hideMenuActivities.ChangeLanguage;
import it.galraro.hideMenuActivities.PersonalArea;
import it.galraro.hideMenuActivities.QrCodeLost;
import it.galraro.hideMenuActivities.ShareIt;
import it.galraro.hideMenuActivities.Tutorial;

public class MenuTest extends JobTestBase {

    @Test
    public void menuSlidesAndEachRowOpensItsScreen() {
        HideMenu menu = openMenu("anna@example.com", "password2");
        View slider = ((View) menu.getParent()).findViewById(R.id.cl_slider);
        // After openMenu the slider is translated by minus the menu width; after closing and one
        // second of animation it is back at 0.
        assertEquals(-menu.getWidth(), slider.getTranslationX(), 0);
        // A positive width makes sure the first check did not pass only because both values were
        // zero.
        assertTrue(menu.getWidth() > 0);
        click(menu, R.id.iv_closeMenu);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, slider.getTranslationX(), 0);
        // The purchase row is hidden for this account.
        assertEquals(View.GONE, menu.findViewById(R.id.ll_purchase).getVisibility());

        opens(menu, R.id.ll_personalArea, PersonalArea.class);
        opens(menu, R.id.ll_changeLanguage, ChangeLanguage.class);
        opens(menu, R.id.ll_howWork, Tutorial.class);
        opens(menu, R.id.ll_share, ShareIt.class);
        opens(menu, R.id.ll_reportAbuse, Abuse.class);
        // Both guide rows open QrCodeLost and differ only in key_conf_guid: 1 for car and boat, 3
        // for pet and bag.
        assertEquals(1, opens(menu, R.id.ll_guidCarBoat, QrCodeLost.class).getIntExtra("key_conf_guid", 0));
        assertEquals(3, opens(menu, R.id.ll_guidPetBag, QrCodeLost.class).getIntExtra("key_conf_guid", 0));
        String host = backend.url();
        // The web rows build their URLs from the backend host plus a path for language en, so the
        // expected links follow the host that startSplash set.
        assertEquals(host + "info/en/terms_condition", opens(menu, R.id.ll_termCondition, mWebView.class).getStringExtra("url_link"));
        assertEquals(host + "info/en/privacy_policy", opens(menu, R.id.ll_privacy, mWebView.class).getStringExtra("url_link"));
        assertEquals(host + "en/faq", opens(menu, R.id.ll_faq, mWebView.class).getStringExtra("url_link"));
        // The notifications row goes back to Home with an extra telling Home to open the
        // notification list.
        assertEquals("toNotificationList", opens(menu, R.id.ll_notifySendReceived, Home.class).getStringExtra("fromHideMenu"));
    }

    @Test
    public void shareSheetCarriesTheUsersGuidAsFriendCode() throws Exception {
        click(openMenu("anna@example.com", "password2"), R.id.ll_share);
        ShareIt share = follow(ShareIt.class);
        // iv_middle is the share button. Online, it opens the share sheet as the latest dialog.
        click(share, R.id.iv_middle);
        Dialog sheet = latestDialog();
        assertTrue(sheet instanceof AnimatedDialog && sheet.isShowing());
        // The link service can't be reached here: the sheet's link is never created, so the test reads
        // the link data the sheet was built with.
        Field manager = Branch.class.getDeclaredField("shareLinkManager_");
        manager.setAccessible(true);
        Object sheetManager = manager.get(Branch.getInstance());
        Field builder = sheetManager.getClass().getDeclaredField("builder_");
        builder.setAccessible(true);
        Object links = ((BranchShareSheetBuilder) builder.get(sheetManager)).getShortLinkBuilder();
        Field params = links.getClass().getSuperclass().getDeclaredField("params_");
        params.setAccessible(true);
        // The friendCode in those link parameters must equal the logged-in user's GUID as the
        // backend stores it.
        assertEquals(backend.user("anna@example.com").GUID, ((JSONObject) params.get(links)).getString("friendCode"));
        // The sheet's title must be the app's share text string.
        assertEquals(share.getString(R.string.shareGalraRo_text3), ((BranchShareSheetBuilder) builder.get(sheetManager)).getSharingTitle());
    }

    @Test
    public void shareOfflineShowsNoConnection() {
        click(openMenu("anna@example.com", "password2"), R.id.ll_share);
        ShareIt share = follow(ShareIt.class);
        // Connectivity is dropped after the share screen is already up, so it is the tap itself
        // that checks it and shows the no-connection alert instead of a sheet.
        setOnline(false);
        click(share, R.id.iv_middle);
        assertEquals(share.getString(R.string.errorNotConnection), text(latestDialog(), R.id.tv_message));
    }

    @Test
    public void abuseReportIsSentAfterConfirmThenHome() {
        click(openMenu("anna@example.com", "password2"), R.id.ll_reportAbuse);
        Abuse abuse = follow(Abuse.class);
        ((EditText) abuse.findViewById(R.id.et_freeText)).setText("Someone keeps sending fake warnings");
        click(abuse, R.id.btn_send);
        Dialog confirm = latestDialog();
        assertEquals(abuse.getString(R.string.abuseMessagge), text(confirm, R.id.tv_contenuto));
        // click looks up btn_confirm under the view it is given, so the button itself serves as
        // the root.
        click(confirm.findViewById(R.id.btn_confirm), R.id.btn_confirm);
        // The success alert appears only after the backend answers, so the test waits until an
        // mAlertDialog is the latest dialog.
        waitUntil(() -> latestDialog() instanceof mAlertDialog);
        assertEquals(abuse.getString(R.string.abuseSuccessMessage), text(latestDialog(), R.id.tv_message));
        assertEquals("Someone keeps sending fake warnings", backend.abuseReports.get(0).Message);
        // The report is stored with the id of the account logged in here, 2, and with the typed
        // text.
        assertEquals(2, backend.abuseReports.get(0).UserID);
        click(latestDialog().findViewById(R.id.btn_ok), R.id.btn_ok);
        Intent home = nextStarted();
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        // OK returns to Home with FLAG_ACTIVITY_CLEAR_TASK set, so the task's earlier screens are
        // cleared.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void abuseCancelOrEmptyTextSendsNoReport() {
        click(openMenu("anna@example.com", "password2"), R.id.ll_reportAbuse);
        Abuse abuse = follow(Abuse.class);
        ((EditText) abuse.findViewById(R.id.et_freeText)).setText("Not sure");
        click(abuse, R.id.btn_send);
        // Cancel sends nothing. An empty text that is then confirmed gets a "Please write a
        // message" alert, and the backend has received no report at all.
        click(latestDialog().findViewById(R.id.btn_annulla), R.id.btn_annulla);
        ((EditText) abuse.findViewById(R.id.et_freeText)).setText("");
        click(abuse, R.id.btn_send);
        click(latestDialog().findViewById(R.id.btn_confirm), R.id.btn_confirm);
        waitUntil(() -> latestDialog() instanceof mAlertDialog);
        assertEquals("Please write a message", text(latestDialog(), R.id.tv_message));
        assertTrue(backend.abuseReports.isEmpty());
    }

    @Test
    public void tutorialShowsItsTextAndWebViewLoadsTheLink() {
        HideMenu menu = openMenu("anna@example.com", "password2");
        click(menu, R.id.ll_howWork);
        Tutorial tutorial = follow(Tutorial.class);
        // The expected header is the string resource with its HTML markup removed by
        // Html.fromHtml, as the TextView shows it.
        assertEquals(Html.fromHtml(tutorial.getString(R.string.tutorialTextIntestation)).toString(), text(tutorial.getWindow().getDecorView(), R.id.tv_2));
        // The FAQ row is tapped on the menu of the Container opened earlier.
        click(menu, R.id.ll_faq);
        mWebView web = follow(mWebView.class);
        // The WebView's last loaded URL must be the FAQ link on the backend host.
        assertEquals(backend.url() + "en/faq", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void webViewOfflineShowsNoConnectionAndCloses() {
        HideMenu menu = openMenu("anna@example.com", "password2");
        // Going offline before the row is tapped makes the web screen show the no-connection alert
        // when it is built.
        setOnline(false);
        click(menu, R.id.ll_privacy);
        mWebView web = follow(mWebView.class);
        assertEquals(web.getString(R.string.errorNotConnection), text(latestDialog(), R.id.tv_message));
        click(latestDialog().findViewById(R.id.btn_ok), R.id.btn_ok);
        // Tapping OK on that alert finishes the web screen.
        assertTrue(web.isFinishing());
    }

    private HideMenu openMenu(String email, String password) {
        Home home = startLoggedIn(email, password);
        click(home, R.id.rel_warningCar);
        Container container = follow(Container.class);
        click(container, R.id.iv_btnmenu);
        // One second of looper time lets the slide animation finish before the menu view is
        // returned.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return container.findViewById(R.id.hideMenu);
    }

    /** Taps a menu row: the screen it starts, checked and brought up, and its intent. */
    private Intent opens(HideMenu menu, int row, Class<? extends Activity> screen) {
        click(menu, row);
        Intent intent = nextStarted();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Building the screen runs its start-up code, so a crash there fails the test. The intent
        // is returned for checks on its extras.
        Robolectric.buildActivity(screen, intent).setup();
        return intent;
    }
}
