/*
 * Activity that collects three agreement switches, opens info pages in mWebView, and submits the
 * sign-up user passed in by the launching screen. onCreate binds the views and calls config, which
 * reads the intent extras and registers this activity as the click listener. The sign-in click
 * runs signIn: connectivity check, then controlSwitch, then it rebuilds the DataUser from the
 * "user" extra and sends it through WsHandler.signIn. The callback stores the result in shared
 * storage and global, then routes by login type. The alertDialog field is reused by every dialog,
 * so each button callback dismisses whichever dialog was created last.
 */
package it.galraro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.gson.Gson;

import it.galraro.dialog.mAlertDialog;
import it.galraro.engine.DataErrorResponse;
import it.galraro.engine.DataUser;

import java.security.SecureRandom;

public class ConfirmSignIn extends AppCompatActivity implements View.OnClickListener {
    /**
     * Pool for getRandomString: ten digits plus 26 lowercase letters, 36 characters in all.
     */
    private static final String ALLOWED_CHARACTERS = "0123456789qwertyuiopasdfghjklzxcvbnm";
    private TextView tv_term_condition, tv_FAQ, tv_privacyPolicy;
    private GlobalContext global = GlobalContext.getInstance();
    private Activity mActivity = this;
    private Context ctx = this;
    private AppCompatButton btn_signIn;
    private SwitchCompat swt_termAgree, swt_reNewtermAgree, swt_dataAgree;
    private mAlertDialog alertDialog;
    private ImageView btnBack;
    private Bundle extra;
    private ConstraintLayout cl_progress;
    private ScrollView scrollview;
    /**
     * Generated password, set in signIn before the request and read in its callback; stays null if
     * the incoming user had no password.
     */
    private String psw;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before the findViewById calls below, which would otherwise
        // return null.
        setContentView(R.layout.confirm_signin);
        getWindow().setStatusBarColor(getResources().getColor(R.color.stausBarColorDark));
        tv_term_condition = findViewById(R.id.tv_clik_termCondition);
        tv_FAQ = findViewById(R.id.tv_clik_FAQ);
        tv_privacyPolicy = findViewById(R.id.tv_clik_privacyTerms);
        btn_signIn = findViewById(R.id.btn_singIn);
        swt_termAgree = findViewById(R.id.swt_termsAgree);
        swt_reNewtermAgree = findViewById(R.id.swt_reNewtermsAgree);
        swt_dataAgree = findViewById(R.id.swt_dataAgree);
        btnBack = findViewById(R.id.iv_btnback);
        cl_progress = findViewById(R.id.cl_progress);
        scrollview = findViewById(R.id.scrollView);
        // Runs after every view is found, because config attaches listeners to them.
        config();
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(mActivity, mWebView.class);
        // For example, with currentLanguage "it" the FAQ link becomes link_WS_HOST +
        // "info/it/faq".
        String baseUrl = global.link_WS_HOST + "info/" + global.currentLanguage;
        // Clicks from any other view id match no case and do nothing.
        switch (view.getId()) {
            case R.id.tv_clik_FAQ:
                intent.putExtra("url_link", baseUrl + "/faq");
                startActivity(intent);
                break;
            case R.id.tv_clik_privacyTerms:
                intent.putExtra("url_link", baseUrl + "/privacy_policy");
                startActivity(intent);
                break;
            case R.id.tv_clik_termCondition:
                intent.putExtra("url_link", baseUrl + "/terms_condition");
                startActivity(intent);
                break;
            case R.id.btn_singIn:
                signIn();
                break;
            case R.id.iv_btnback:
                onBackPressed();
                break;
        }
    }

    private void config() {
        // May be null; signIn then passes its checks but sends nothing and shows no progress.
        extra = getIntent().getExtras();
        tv_term_condition.setOnClickListener(this);
        tv_FAQ.setOnClickListener(this);
        tv_privacyPolicy.setOnClickListener(this);
        btn_signIn.setOnClickListener(this);
        btnBack.setOnClickListener(this);
    }

    // All three agreement switches must be on before signing in
    private boolean controlSwitch() {
        // Switches are checked in order and only the first unchecked one shows the dialog; all
        // three use the same message.
        if (!swt_termAgree.isChecked()) {
            scrollDownScrollView();
            alertDialog = new mAlertDialog(ctx, getResources().getString(R.string.messageAlloowTheAuotization), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                @Override
                public void onClikBtn() {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
            return false;
        } else if (!swt_reNewtermAgree.isChecked()) {
            scrollDownScrollView();
            alertDialog = new mAlertDialog(ctx, getResources().getString(R.string.messageAlloowTheAuotization), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                @Override
                public void onClikBtn() {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
            return false;
        } else if (!swt_dataAgree.isChecked()) {
            scrollDownScrollView();
            alertDialog = new mAlertDialog(ctx, getResources().getString(R.string.messageAlloowTheAuotization), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                @Override
                public void onClikBtn() {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
            return false;
        }
        return true;
    }

    private void scrollDownScrollView() {
        // Posting defers the scroll until after pending layout, so fullScroll(FOCUS_DOWN) uses the
        // final content height.
        scrollview.post(new Runnable() {
            public void run() {
                scrollview.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    private void signIn() {
        // Connectivity is checked first, so an offline user sees only the connection error and not
        // the switch prompt.
        if (!Utility.HaveInternetConnection(ctx)) {
            alertDialog = new mAlertDialog(ctx, getResources().getString(R.string.errorNotConnection), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                @Override
                public void onClikBtn() {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
        } else {
            if (controlSwitch()) {
                if (extra != null) {
                    cl_progress.setVisibility(View.VISIBLE);
                    // The "user" extra holds DataUser JSON produced by the previous screen.
                    DataUser inputUser = new Gson().fromJson(extra.getString("user"), DataUser.class);
                    // A non-empty password is replaced with 8 random characters (36^8 =
                    // 2,821,109,907,456 possible values), and the copy in psw lets the callback
                    // save it.
                    if (inputUser.Password != null && !inputUser.Password.equals("")) {
                        inputUser.Password = getRandomString(8);
                        psw = inputUser.Password;
                    }
                    // A non-empty newLanguage overrides the language carried in the extra.
                    if (global.newLanguage != null && !global.newLanguage.equals("")) {
                        inputUser.Language = global.newLanguage;
                    }
                    WsHandler wsh = new WsHandler();
                    wsh.signIn(inputUser, new WsHandler.WsHandlerCompletion() {
                        @Override
                        public void onResult(boolean success, Object result) {
                            if (success) {
                                // On success, result is the user JSON; it is kept raw under the
                                // logged-user key and also parsed into global.user.
                                Utility.salvashared("shared_key_for_logged_user", ctx, result.toString());
                                global.user = new Gson().fromJson(result.toString(), DataUser.class);
                                // This test uses the LoginType returned by the server, while the
                                // routing below uses the one that was sent.
                                if (global.user.LoginType == Enums.LoginType.EMAIL)
                                    Utility.salvashared("shared_key_password", ctx, psw);
                                Utility.salvashared("shared_key_email", ctx, global.user.Email);
                                // Non-EMAIL sign-ups get the registration message and go to Home;
                                // EMAIL sign-ups get the verification message and go to WellCome.
                                if (inputUser.LoginType != Enums.LoginType.EMAIL) {
                                    cl_progress.setVisibility(View.GONE);
                                    alertDialog = new mAlertDialog(ctx, getResources().getString(R.string.registrationMessage), getResources().getString(R.string.start), new Utility.AlertDialogCompletition() {
                                        @Override
                                        public void onClikBtn() {
                                            Utility.makeClearIntent(mActivity, Home.class);
                                        }
                                    });
                                    // Not cancelable, so the button is the only way off this
                                    // dialog and into the next screen.
                                    alertDialog.setCancelable(false);
                                    alertDialog.show();
                                } else {
                                    cl_progress.setVisibility(View.GONE);
                                    alertDialog = new mAlertDialog(ctx, getResources().getString(R.string.registrationVerificationMessage), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                                        @Override
                                        public void onClikBtn() {
                                            Utility.makeClearIntent(mActivity, WellCome.class);
                                        }
                                    });
                                    alertDialog.setCancelable(false);
                                    alertDialog.show();
                                }
                            } else {
                                cl_progress.setVisibility(View.GONE);
                                // On failure, result is expected to be a DataErrorResponse, and
                                // its Message is shown to the user.
                                DataErrorResponse dataErrorResponse = (DataErrorResponse) result;
                                alertDialog = new mAlertDialog(ctx, dataErrorResponse.Message, getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                                    @Override
                                    public void onClikBtn() {
                                        alertDialog.dismiss();
                                    }
                                });
                                alertDialog.show();
                            }
                        }

                        @Override
                        public void onError() {
                            alertDialog = new mAlertDialog(ctx, getResources().getString(R.string.genericError), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                                @Override
                                public void onClikBtn() {
                                    alertDialog.dismiss();
                                    // Retrying reruns every check in signIn and, when the user has
                                    // a password, generates a new one.
                                    signIn();
                                }
                            });
                            alertDialog.show();
                            cl_progress.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }
    }

    /**
     * Each of the sizeOfRandomString positions draws an index from 0 to 35 with a fresh
     * SecureRandom.
     */
    private static String getRandomString(int sizeOfRandomString) {
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(sizeOfRandomString);
        for (int i = 0; i < sizeOfRandomString; ++i)
            sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
        return sb.toString();
    }

    @Override
    protected void attachBaseContext(Context baseContext) {
        // The base context is wrapped with the app's chosen locale before any resources load, so
        // the getString calls above return text in that language.
        super.attachBaseContext(global.updateBaseContextLocale(baseContext));
    }
}
