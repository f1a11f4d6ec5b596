/*
 * Drives the account screens end to end under Robolectric against the backend object from
 * JobTestBase, checking both what the screens show and what the backend recorded. Each test starts
 * from the splash or from a logged-in Home, moves between screens with follow and waits for
 * asynchronous calls with waitUntil. Private helpers walk the common paths: reaching WellCome or
 * Login, opening the side menu from Container, filling sign-up and password forms, handing back a
 * Google account, and reading the message of the latest dialog.
 */
package it.galraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import backend.BackendStandIn;

import it.galraro.hideMenuActivities.ChangeLanguage;
import it.galraro.hideMenuActivities.PersonalArea;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class AccountTest extends JobTestBase {

    @Test
    public void loginWithEmailAndPasswordReachesHome() {
        Login login = startLogin();
        type(login, R.id.et_email, "mario@example.com");
        type(login, R.id.et_password, "password1");
        click(login, R.id.btn_login);
        follow(Home.class);
        // The first seeded account has ID 1, and its password is also kept in preferences.
        assertEquals(1, global.user.ID);
        assertEquals("password1", Utility.leggishared("shared_key_password", app));
        // Taking the first key works because this login issued the only token the backend holds.
        assertEquals(global.user.AuthToken.Token, backend.tokens.keySet().iterator().next());
    }

    @Test
    public void passwordRecoveryMailsANewPassword() {
        Login login = startLogin();
        click(login, R.id.tv_recoveryPsw);
        // The recovery form is a dialog, so its fields are looked up in the dialog rather than the
        // activity.
        Dialog recovery = latestDialog();
        ((EditText) recovery.findViewById(R.id.et_email)).setText("mario@example.com");
        // Clicks go through the dialog's decor view for the same reason.
        click(recovery.getWindow().getDecorView(), R.id.btn_send);
        waitUntil(() -> dialogSays(R.string.recoveryPswMessage));
        BackendStandIn.Mail mail = backend.outbox.get(0);
        assertEquals("mario@example.com", mail.To);
        // The mailed text carries the password the backend now stores, so the reset did change it.
        assertEquals("Your new password: " + backend.user("mario@example.com").Password, mail.Body);
    }

    @Test
    public void loginFormsRefuseMistakes() {
        Login login = startLogin();
        type(login, R.id.et_email, "mario@example.com");
        // With no password the form stops before any call: no dialog appears and the progress
        // overlay stays hidden.
        click(login, R.id.btn_login);
        assertNull(latestDialog());
        assertEquals(View.GONE, login.findViewById(R.id.cl_progress).getVisibility());

        type(login, R.id.et_password, "wrong");
        click(login, R.id.btn_login);
        // The server's refusal text is shown as sent, and no token is issued.
        waitUntil(() -> dialogSays("Wrong e-mail or password"));
        assertTrue(backend.tokens.isEmpty());

        click(login, R.id.tv_recoveryPsw);
        Dialog recovery = latestDialog();
        ((EditText) recovery.findViewById(R.id.et_email)).setText("mario@example");
        click(recovery.getWindow().getDecorView(), R.id.btn_send);
        // Asserted at once, without waiting, so the e-mail format check happens locally.
        assertTrue(dialogSays(R.string.notValidEmail));
        click(latestDialog().getWindow().getDecorView(), R.id.btn_ok);

        // Pointing the host at port 1 on loopback makes the recovery call fail, which the app
        // reports with the generic error.
        global.link_WS_HOST = "http://127.0.0.1:1/";
        ((EditText) recovery.findViewById(R.id.et_email)).setText("mario@example.com");
        click(recovery.getWindow().getDecorView(), R.id.btn_send);
        waitUntil(() -> dialogSays(R.string.genericError));
        Dialog error = latestDialog();
        ((EditText) recovery.findViewById(R.id.et_email)).setText("mario@example");
        click(error.getWindow().getDecorView(), R.id.btn_ok);
        assertFalse(error.isShowing());
        assertTrue(dialogSays(R.string.notValidEmail));
        // None of the failed attempts changed the stored password.
        assertEquals("password1", backend.user("mario@example.com").Password);
    }

    @Test
    public void emailSignUpRegistersAndAsksToVerify() {
        WellCome wellCome = startWellCome();
        click(wellCome, R.id.ll_singinEmail);
        SignIn signIn = follow(SignIn.class);
        fillSignIn(signIn, "luca@example.com");
        // A corporate code and another user's GUID as friend code travel with the form.
        type(signIn, R.id.et_codCorporte, "PROMO2025");
        type(signIn, R.id.et_codFriend, backend.user("anna@example.com").GUID);
        click(signIn, R.id.btn_next);

        ConfirmSignIn confirm = follow(ConfirmSignIn.class);
        click(confirm, R.id.tv_clik_FAQ);
        // The FAQ link opens a web screen on the backend's faq page, passed as url_link.
        assertEquals(backend.url() + "info/en/faq", nextStarted().getStringExtra("url_link"));
        // With all three consents on, an e-mail sign-up ends in the verification notice and back
        // on WellCome.
        signIn(confirm, R.id.swt_termsAgree, R.id.swt_reNewtermsAgree, R.id.swt_dataAgree);
        waitUntil(() -> dialogSays(R.string.registrationVerificationMessage));
        click(latestDialog().getWindow().getDecorView(), R.id.btn_ok);
        follow(WellCome.class);

        BackendStandIn.User luca = backend.user("luca@example.com");
        // E-mail sign-ups get LoginType 1 and stay disabled (Enabled 0); nation 2 comes from
        // spinner position 2 chosen in fillSignIn.
        assertEquals(1, luca.LoginType);
        assertEquals(0, luca.Enabled);
        assertEquals(2, luca.SubscriptionType);
        assertEquals(2, luca.NationID);
        assertEquals(backend.user("anna@example.com").GUID, luca.FriendGUID);
        // The app generated an eight-character password and kept it locally too.
        assertEquals(luca.Password, Utility.leggishared("shared_key_password", app));
        assertEquals(8, luca.Password.length());
    }

    @Test
    public void signUpFormsRefuseMistakes() {
        WellCome wellCome = startWellCome();
        click(wellCome, R.id.ll_singinEmail);
        SignIn signIn = follow(SignIn.class);
        fillSignIn(signIn, "mario@example.com");
        click(signIn, R.id.btn_next);
        // A taken e-mail is refused by the server with its own message.
        waitUntil(() -> dialogSays("Email already registered"));

        type(signIn, R.id.et_email, "luca@example");
        click(signIn, R.id.btn_next);
        waitUntil(() -> dialogSays(R.string.notValidEmail));

        type(signIn, R.id.et_email, "luca@example.com");
        type(signIn, R.id.et_codFriend, "nobody");
        click(signIn, R.id.btn_next);
        // An unknown friend code is refused by the server.
        waitUntil(() -> dialogSays("Invalid friend code"));

        // Clearing the friend code lets the form through to the consent screen.
        type(signIn, R.id.et_codFriend, "");
        click(signIn, R.id.btn_next);
        signIn(follow(ConfirmSignIn.class), R.id.swt_termsAgree, R.id.swt_reNewtermsAgree);
        // Leaving the data-consent switch off blocks sign-up with the authorisation message, and
        // no user is created.
        assertTrue(dialogSays(R.string.messageAlloowTheAuotization));
        assertNull(backend.user("luca@example.com"));
    }

    @Test
    public void socialRowsStartProvidersAndKnownGoogleUserGoesHome() {
        WellCome wellCome = startWellCome();
        click(wellCome, R.id.ll_singinFB);
        // The Facebook row only starts the provider's activity; no login follows in this test.
        assertEquals("com.facebook.FacebookActivity", nextStarted().getComponent().getClassName());

        googleAnswers(wellCome, "giulia@example.com");
        // An already registered Google account goes straight to Home as user 3, with one token
        // issued.
        follow(Home.class);
        assertEquals(3, global.user.ID);
        assertEquals(1, backend.tokens.size());
    }

    @Test
    public void newSocialUserSignsUpWithLockedEmailToHome() {
        WellCome wellCome = startWellCome();
        googleAnswers(wellCome, "paolo@example.com");
        SignIn signIn = follow(SignIn.class);
        EditText email = signIn.findViewById(R.id.et_email);
        // The e-mail comes from the Google account and is locked against editing.
        assertEquals("paolo@example.com", email.getText().toString());
        assertFalse(email.isFocusable());
        fillSignIn(signIn, "paolo@example.com");
        click(signIn, R.id.btn_next);

        signIn(follow(ConfirmSignIn.class), R.id.swt_termsAgree, R.id.swt_reNewtermsAgree, R.id.swt_dataAgree);
        // Social sign-ups skip verification: the plain registration message shows and the user
        // goes on to Home.
        waitUntil(() -> dialogSays(R.string.registrationMessage));
        click(latestDialog().getWindow().getDecorView(), R.id.btn_ok);
        follow(Home.class);

        BackendStandIn.User paolo = backend.user("paolo@example.com");
        // LoginType 3 marks the Google sign-up, enabled at once, with the name taken from the
        // account's given name.
        assertEquals(3, paolo.LoginType);
        assertEquals(1, paolo.Enabled);
        assertEquals("Paolo", paolo.Name);
        assertEquals(paolo.ID, global.user.ID);
    }

    @Test
    public void personalAreaSavesProfileAndPassword() {
        PersonalArea area = openPersonalArea();
        Spinner nation = area.findViewById(R.id.sp_nation);
        // Once loaded, the form shows the user's nation at position 1, the phone and the e-mail,
        // all read-only.
        assertEquals(1, nation.getSelectedItemPosition());
        EditText phone = area.findViewById(R.id.et_phone);
        assertEquals("+393331234567", phone.getText().toString());
        assertEquals("mario@example.com", text(area.getWindow().getDecorView(), R.id.et_email));
        assertFalse(phone.isFocusable());

        // The first tap on save only unlocks the fields for editing.
        click(area, R.id.btn_save);
        assertTrue(phone.isFocusable());
        phone.setText("+393339999999");
        nation.setSelection(3);
        // The tap inside changePassword saves the profile and the password change together.
        changePassword(area, "password1", "password9", "password9");
        waitUntil(() -> dialogSays(R.string.updatedAccount));

        BackendStandIn.User mario = backend.user("mario@example.com");
        // Spinner position 3 was saved as nation ID 3, and the new password is stored both on the
        // server and locally.
        assertEquals("+393339999999", mario.Phone);
        assertEquals(3, mario.NationID);
        assertEquals("password9", mario.Password);
        assertEquals("password9", Utility.leggishared("shared_key_password", app));
    }

    @Test
    public void personalAreaChecksThePasswordChange() {
        PersonalArea area = openPersonalArea();
        // After unlocking, each bad change is turned down locally before any call, since the
        // messages are asserted without waiting.
        click(area, R.id.btn_save);
        changePassword(area, "password1", "password9", "");
        assertTrue(dialogSays(R.string.renewPswMessage));
        changePassword(area, "password1", "short", "short");
        assertTrue(dialogSays(R.string.newPswNotValid));
        changePassword(area, "wrong", "password9", "password9");
        assertTrue(dialogSays(R.string.oldPswNotEqual));
        changePassword(area, "password1", "password9", "password8");
        assertTrue(dialogSays(R.string.cofirmPswNotEqual));
        // None of the refused attempts reached the backend.
        assertEquals("password1", backend.user("mario@example.com").Password);
        // With a nation dropped from the backend, the chosen one is unknown to the server, which
        // refuses with its own message.
        backend.nations.remove(3);
        ((Spinner) area.findViewById(R.id.sp_nation)).setSelection(4);
        changePassword(area, "password1", "password9", "password9");
        waitUntil(() -> dialogSays("Unknown nation"));
        assertEquals("password9", Utility.leggishared("shared_key_password", app));
    }

    /**
     * Opened offline, the screen reports no connection and never loads nations; back online, the
     * first save unlocks and the second fails the required-fields check.
     */
    @Test
    public void personalAreaOpenedOfflineSavesNoProfileWithoutNations() {
        Container container = openMenu();
        setOnline(false);
        click(container, R.id.ll_personalArea);
        PersonalArea area = follow(PersonalArea.class);
        assertTrue(dialogSays(R.string.errorNotConnection));
        setOnline(true);
        click(area, R.id.btn_save);
        click(area, R.id.btn_save);
        assertTrue(dialogSays(R.string.allFieldRequired));
    }

    @Test
    public void changeLanguageReopensHomeInItalian() {
        ChangeLanguage language = openFromMenu(R.id.ll_changeLanguage, ChangeLanguage.class);
        // Italian is picked and confirmed, then a second dialog asks again before it is applied.
        click(language, R.id.tv_italian);
        click(language, R.id.btn_confirm);
        assertEquals(app.getString(R.string.answerConfirmLanguage), text(latestDialog(), R.id.tv_contenuto));
        click(latestDialog().getWindow().getDecorView(), R.id.btn_confirm);
        assertFalse(latestDialog().isShowing());
        // Home is opened again with Italian resources, and the language is saved both on the
        // server and on the in-memory user.
        Home home = follow(Home.class);
        assertEquals("it", home.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("it", backend.user("mario@example.com").Language);
        assertEquals("it", global.user.Language);
    }

    @Test
    public void logoutDeletesDeviceAndForgetsUser() {
        // A device id saved before the menu opens is the one the app registers with the backend,
        // awaited below.
        Utility.salvashared("Device id", app, "device-1");
        Container container = openMenu();
        waitUntil(() -> backend.devices.containsKey("device-1"));
        click(container, R.id.ll_logout);
        assertEquals(app.getString(R.string.logoutMessage), text(latestDialog(), R.id.tv_contenuto));
        // Confirming logout deletes the device on the server and clears the stored user, password
        // and push flag.
        click(latestDialog().getWindow().getDecorView(), R.id.btn_confirm);
        follow(WellCome.class);
        waitUntil(() -> backend.devices.isEmpty());
        assertNull(Utility.leggishared("shared_key_for_logged_user", app));
        assertNull(Utility.leggishared("shared_key_password", app));
        assertNull(Utility.leggishared("Push_notifications_enebled", app));
    }

    @Test
    public void expiredTokenIsRenewedBeforeTheCall() {
        Home home = startLoggedIn("mario@example.com", "password1");
        String old = global.user.AuthToken.Token;
        // The token is expired on the backend and the local expiry set long past, so the app
        // renews before calling.
        backend.tokens.get(old).Expire = Instant.now().minusSeconds(60);
        global.user.AuthToken.Expiry = "2000-01-01 00:00:00";
        click(home, R.id.rel_notification);
        Container container = follow(Container.class);
        // Two notifications listed means the call went through with the renewed token.
        waitUntil(() -> {
            RecyclerView list = container.findViewById(R.id.rv_notifications);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == 2;
        });
        String renewed = global.user.AuthToken.Token;
        assertNotEquals(old, renewed);
        assertTrue(backend.tokens.containsKey(renewed));
        // The renewed token is also in the stored user JSON, so it outlives a restart.
        assertTrue(Utility.leggishared("shared_key_for_logged_user", app).contains(renewed));
    }

    @Test
    public void renewalRefusedWithAMessageShowsItInsteadOfRenewingAgain() throws IOException {
        Home home = startLoggedIn("mario@example.com", "password1");
        // Port 0 lets the system pick a free loopback port; every path answers 401 with a message.
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        refusing.createContext("/", ex -> {
            byte[] body = "{\"Status\":401,\"Message\":\"Session closed\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(401, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        refusing.start();
        // From here every call, renewal included, goes to this server.
        global.link_WS_HOST = "http://localhost:" + refusing.getAddress().getPort() + "/";
        global.user.AuthToken.Expiry = "2000-01-01 00:00:00";
        click(home, R.id.rel_notification);
        follow(Container.class);
        // The refusal's message is shown instead of another renewal being tried.
        waitUntil(() -> dialogSays("Session closed"));
        refusing.stop(0);
    }

    @Test
    public void tokenThatCannotBeRenewedEndsInGenericError() {
        Home home = startLoggedIn("mario@example.com", "password1");
        // A revoked token cannot be renewed: with no message in the refusal the generic error
        // shows, and no new token appears.
        backend.tokens.get(global.user.AuthToken.Token).Revoked = true;
        global.user.AuthToken.Expiry = "2000-01-01 00:00:00";
        click(home, R.id.rel_notification);
        follow(Container.class);
        waitUntil(() -> dialogSays(R.string.genericError));
        assertEquals(1, backend.tokens.size());
    }

    private WellCome startWellCome() {
        startSplash(new Intent(app, SplashScreen.class));
        return follow(WellCome.class);
    }

    private Login startLogin() {
        click(startWellCome(), R.id.btn_login);
        return follow(Login.class);
    }

    /** Mario's Home, then a tile to Container, whose header button slides the menu in. */
    private Container openMenu() {
        Home home = startLoggedIn("mario@example.com", "password1");
        click(home, R.id.rel_notification);
        Container container = follow(Container.class);
        click(container, R.id.iv_btnmenu);
        return container;
    }

    /**
     * Taps a side-menu row and follows to the screen it opens.
     */
    private <T extends Activity> T openFromMenu(int row, Class<T> screen) {
        click(openMenu(), row);
        return follow(screen);
    }

    /** Mario's personal area, once its nations have come and his fields are filled in. */
    private PersonalArea openPersonalArea() {
        PersonalArea area = openFromMenu(R.id.ll_personalArea, PersonalArea.class);
        // The progress overlay hides once nations and the user's fields have loaded.
        waitUntil(() -> area.findViewById(R.id.cl_progreSs).getVisibility() == View.GONE);
        return area;
    }

    /**
     * The fields must already be unlocked by an earlier tap on save.
     */
    private void changePassword(PersonalArea area, String old, String fresh, String confirm) {
        type(area, R.id.et_oldPsw, old);
        type(area, R.id.et_newPsw, fresh);
        type(area, R.id.et_confirmPsw, confirm);
        click(area, R.id.btn_save);
    }

    /** The Google row, then the account play-services-auth hands back to WellCome. */
    private void googleAnswers(WellCome wellCome, String email) {
        click(wellCome, R.id.ll_singinG);
        // The sign-in must have gone to Google's sign-in hub activity.
        ShadowActivity.IntentForResult signIn = shadowOf(wellCome).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", signIn.intent.getComponent().getClassName());
        shadowOf(app).getNextStartedActivity(); // the same start, taken off the app's list too
        GoogleSignInAccount account;
        try {
            // Building the account from JSON must succeed; any failure fails the test.
            account = GoogleSignInAccount.zaa("{\"id\":\"1\",\"email\":\"" + email + "\",\"givenName\":\"Paolo\",\"familyName\":\"Neri\","
                    + "\"expirationTime\":\"0\",\"obfuscatedIdentifier\":\"1\",\"grantedScopes\":[]}");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // WellCome receives the account under the googleSignInAccount extra, as if the user had
        // picked it.
        shadowOf(wellCome).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
    }

    private void fillSignIn(SignIn signIn, String email) {
        Spinner nation = signIn.findViewById(R.id.sp_nation);
        // Nations load asynchronously, so selection waits until the spinner has an adapter.
        waitUntil(() -> nation.getAdapter() != null);
        nation.setSelection(2);
        type(signIn, R.id.et_email, email);
        type(signIn, R.id.et_phone, "+393330000000");
        type(signIn, R.id.et_cap, "00100");
    }

    /** Turns on the given consent switches, then taps the sign-in button. */
    private void signIn(ConfirmSignIn confirm, int... switches) {
        for (int id : switches)
            click(confirm, id);
        click(confirm, R.id.btn_singIn);
    }

    private void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private boolean dialogSays(int message) {
        // Resolves the string resource, then compares its text.
        return dialogSays(app.getString(message));
    }

    /** The latest dialog is showing this message. */
    private boolean dialogSays(String message) {
        Dialog dialog = latestDialog();
        // Dialogs without tv_message, such as the confirm dialogs that use tv_contenuto, never
        // match.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.tv_message) != null
                && message.equals(text(dialog, R.id.tv_message));
    }
}
