/*
 * A splash activity that waits 1.5 seconds and then decides where the app starts. If the launch
 * URI is an account-verification link, it verifies the stored user and logs in; otherwise init
 * restores the session. With a connection, it logs in again with stored email credentials or
 * checks the stored social login. It then loads the contents and answers lists, caches them and
 * opens Home; any failure opens WellCome. Offline, it starts from the cached lists and user. All
 * results go into the shared GlobalContext singleton, and free users also get a billing check that
 * can upgrade their subscription.
 */
package it.galraro;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.gson.Gson;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import it.galraro.dialog.mAlertDialog;
import it.galraro.engine.DataAnswer;
import it.galraro.engine.DataErrorResponse;
import it.galraro.engine.DataFirstLevel;
import it.galraro.engine.DataInputRegisterPayment;
import it.galraro.engine.DataUser;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreen extends AppCompatActivity {
    /**
     * Refers to this activity, so the anonymous callbacks below can reach it; inside those
     * callbacks `this` would mean the callback object.
     */
    private Context ctx = this;
    private Activity activity = this;
    /**
     * One handler serves login, social check, verification and the list downloads; registerPayment
     * uses its own new instance.
     */
    private WsHandler wsHandler = new WsHandler();
    /**
     * Singleton shared with other screens; this activity writes user, contentList, answersList,
     * newLanguage and link_WS_HOST into it.
     */
    private GlobalContext global = GlobalContext.getInstance();
    /**
     * Holds the dialog on screen now; the button callbacks dismiss it through this field, so it
     * must be assigned before show.
     */
    private mAlertDialog alertDialog;
    /**
     * Kept in a field because the connection callback calls queryPurchases on it after
     * startConnection returns.
     */
    private BillingClient billingClient;
    /**
     * Launch extras saved in onCreate and read only once both lists have loaded, to decide whether
     * a notificationID is passed on to Home.
     */
    private Bundle extra;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen);
        // Status bar colour for the splash only; later screens may set their own.
        this.getWindow().setStatusBarColor(getResources().getColor(R.color.stausBarColorLight));

        // **************** BEGIN - FOR DEMO *******
        if (global.demo)
            global.link_WS_HOST = "https://demo.service.example/app/";
        else
            global.link_WS_HOST = "https://www.service.example/";
        // **************** END - FOR DEMO *******

        // Check if is exist a saved notyfication;
        extra = this.getIntent().getExtras();
        // prepare channel for notify
        createNotificationChannel();
        // Total 1500 ms with 500 ms ticks that do nothing; the timer only delays routing, so
        // onStart has already run and started the Branch session when checkUriExist runs.
        CountDownTimer ct = new CountDownTimer(1500, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // Reads getIntent() at this moment, so a link delivered through onNewIntent during
                // the wait is the one checked.
                checkUriExist();
            }
        }.start();

        // Runs right away, in parallel with the timer, and only writes to the log.
        pack();
    }

    @Override
    protected void onStart(){
        super.onStart();

        // Branch object for getting information about the referring link, if any.
        Branch.BranchReferralInitListener myBranchListener = new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                // Each key is optional; a link may carry a friend code, a referral code, both or
                // neither.
                if (error == null) {
                    try {
                        if(referringParams.has("friendCode")){
                            String friendCode = referringParams.getString("friendCode");
                            // getString never yields null for a present key, but an empty value is
                            // still skipped, so an empty code never overwrites one saved earlier.
                            if(friendCode != null && !TextUtils.isEmpty(friendCode)){
                                Utility.salvashared("FriendCode from link", ctx, friendCode);
                            }
                        }
                        if (referringParams.has("referralCode")) {
                            String referralCode = referringParams.getString("referralCode");
                            if (referralCode != null && !TextUtils.isEmpty(referralCode)) {

                                Utility.salvashared("ReferralCode from link", ctx, referralCode);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // On a Branch error nothing is stored and startup goes on as normal.
                    Log.e("BranchError", error.getMessage());
                }
            }
        };

        // Initialize the Branch session
        Branch.getInstance().initSession(myBranchListener, getIntent().getData(), this);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Without this, getIntent() would still return the first launch intent and its URI, so
        // checkUriExist and the Branch session would miss the new link.
        this.setIntent(intent);
    }

    //*********************************************************************************
    @Override
    protected void attachBaseContext(Context base) {
        // Update the base context for the locale
        Context context = global.updateBaseContextLocale(base);
        // The locale is applied to the base context before the activity is built, so every
        // getResources().getString call here returns text in that locale.
        super.attachBaseContext(context);
    }

    /**
     * Maps the device language to one of five supported codes; any other language falls back to
     * English, e.g. "pt" becomes "en" and "de" stays "de".
     */
    private void setLocalLanguage (){
        String lang = Utility.getLocale (ctx).getLanguage();
        switch (lang) {
            case "it":
                global.newLanguage = "it";
                break;
            case "en":
                global.newLanguage = "en";
                break;
            case "de":
                global.newLanguage = "de";
                break;
            case "fr":
                global.newLanguage = "fr";
                break;
            case "es":
                global.newLanguage = "es";
                break;
            default:
                global.newLanguage = "en";
                break;
        }
    }
    //*********************************************************************************

    private void init () {
        // Set before any web call so the session and lists are fetched for the chosen language.
        setLocalLanguage ();


        // Online, the stored session is refreshed from the server; offline, only cached data can
        // be used.
        if(Utility.HaveInternetConnection(ctx)){
            Gson gson = new Gson();
            // The stored value is the JSON of the last user; if nothing was stored, Gson returns
            // null and the user goes to WellCome.
            DataUser loggedUser = gson.fromJson(Utility.leggishared("shared_key_for_logged_user", ctx), DataUser.class);
            if (loggedUser != null) {
                // EMAIL users log in again with saved credentials; every other login type goes
                // through checkSocialLogin with the stored user object.
                if (loggedUser.LoginType == Enums.LoginType.EMAIL) {
                    final String email = Utility.leggishared("shared_key_email", ctx);
                    final String password = Utility.leggishared("shared_key_password", ctx);

                    // Either credential missing means a full login is not possible, so the user
                    // starts over at WellCome.
                    if (email == null || password == null)
                        Utility.makeClearIntent(activity, WellCome.class);
                    else {
                        wsHandler.login(email, password, new WsHandler.WsHandlerCompletion() {
                            @Override
                            public void onResult(boolean status, Object obj) {

                                if (status) {
                                    // The server response replaces global.user; billingQuery and
                                    // getContentAndAnswerList both read global.user, so they must
                                    // come after this line.
                                    global.user = new Gson().fromJson(obj.toString(), DataUser.class);
                                    billingQuery ();
                                    // The refreshed user is saved so an offline start later can
                                    // restore it.
                                    Utility.salvashared("shared_key_for_logged_user", global.getContext(), new Gson().toJson(global.user));

                                    getContentAndAnswerList ();
                                } else
                                    Utility.makeClearIntent(activity, WellCome.class);
                            }

                            @Override
                            public void onError() {
                                Utility.makeClearIntent(activity, WellCome.class);
                            }
                        });
                    }
                } else {
                    // The current network operator name is added to the stored user before it is
                    // sent for the social check.
                    TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                    loggedUser.Carrier = manager.getNetworkOperatorName();
                    wsHandler.checkSocialLogin(loggedUser, new WsHandler.WsHandlerCompletion() {
                        @Override
                        public void onResult(boolean status, Object obj) {

                            if (status) {
                                DataErrorResponse errorResponse = new Gson().fromJson(obj.toString(), DataErrorResponse.class);
                                // Three cases: an empty Message means failure (WellCome), no
                                // Message at all means the body is a user, and any other Message
                                // is also failure. E.g. {"Message":""} goes to WellCome; a body
                                // with no Message field is parsed as DataUser.
                                if (errorResponse.Message != null && errorResponse.Message.equals("")) {
                                    Utility.makeClearIntent(activity, WellCome.class);
                                } else {
                                    if (errorResponse.Message == null) {
                                        global.user = new Gson().fromJson(obj.toString(), DataUser.class);
                                        Utility.salvashared("shared_key_for_logged_user", ctx, new Gson().toJson(global.user));

                                        // Billing runs before the list download and does not block
                                        // it; both run at once.
                                        billingQuery();

                                        getContentAndAnswerList ();

                                    } else {
                                        Utility.makeClearIntent(activity, WellCome.class);
                                    }
                                }
                            } else
                                Utility.makeClearIntent(activity, WellCome.class);
                        }

                        @Override
                        public void onError() {
                            Utility.makeClearIntent(activity, WellCome.class);
                        }
                    });
                }
            } else {
                Utility.makeClearIntent(activity, WellCome.class);
            }
        } else { // Not internet connected
            // An offline start needs both cached lists; if either is missing, the only choice
            // offered is to try again.
            if (Utility.leggishared("shared_key_for_total_contents_source", ctx) == null
                    || Utility.leggishared("shared_key_for_asnwer_source", ctx) == null) {

                alertDialog = new mAlertDialog(ctx, getResources().getString(R.string.errorNotConnection),
                        getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                    @Override
                    public void onClikBtn() {
                        alertDialog.dismiss();
                        // Retry re-runs init from the start, so it tests the connection again and
                        // takes the online path if it is back.
                        init();
                    }
                });
                // Not cancelable, so back or an outside tap cannot leave the user on a splash with
                // nothing loaded.
                alertDialog.setCancelable(false);
                alertDialog.show();

            } else {

                // Arrays.asList gives a fixed-size list; wrapping it in ArrayList lets later code
                // add and remove items.
                global.answersList = new ArrayList<>(Arrays.asList(new Gson().fromJson(Utility.leggishared("shared_key_for_asnwer_source", ctx),DataAnswer[].class)));
                global.contentList = new ArrayList<>(Arrays.asList(new Gson().fromJson(Utility.leggishared("shared_key_for_total_contents_source", ctx), DataFirstLevel[].class)));

                Gson gson = new Gson();
                DataUser loggedUser = gson.fromJson(Utility.leggishared("shared_key_for_logged_user", ctx), DataUser.class);
                // Offline, a cached user goes straight to Home without checking with the server;
                // without one the user goes to WellCome.
                if (loggedUser != null) {
                    global.user = loggedUser;
                    Utility.makeClearIntent(activity, Home.class);
                } else {
                    Utility.makeClearIntent(activity, WellCome.class);
                }
            }
        }
    } // end Init ()

    /**
     * Two downloads in order: answers are requested only after contents succeed. Each raw JSON
     * reply is saved so the offline path in init can rebuild the lists.
     */
    private void getContentAndAnswerList () {
        wsHandler.contentsList(global.user.Language, new WsHandler.WsHandlerCompletion() {
            @Override
            public void onResult(boolean status, Object obj) {

                if (status){
                    global.contentList= new ArrayList<>( Arrays.asList(new Gson().fromJson(obj.toString(), DataFirstLevel[].class)));
                    Utility.salvashared("shared_key_for_total_contents_source", ctx, obj.toString());

                    wsHandler.answerList(global.user.Language, new WsHandler.WsHandlerCompletion() {
                        @Override
                        public void onResult(boolean status, Object obj) {
                            if (status){
                                Utility.salvashared("shared_key_for_asnwer_source", ctx, obj.toString());
                                global.answersList= new ArrayList<>( Arrays.asList(new Gson().fromJson(obj.toString(), DataAnswer[].class)));

                                // No extras or no notificationID opens Home as usual; "0" is
                                // treated the same; any other value, e.g. "42", is passed to Home
                                // under the same key.
                                if (extra == null || !extra.containsKey("notificationID"))
                                    Utility.makeClearIntent(activity, Home.class);
                                else {
                                    if (extra.getString("notificationID").equals("0")) {
                                        Utility.makeClearIntent(activity, Home.class);
                                    } else {
                                        Intent intent = new Intent(activity, Home.class);
                                        intent.putExtra("notificationID", extra.getString("notificationID"));
                                        // NEW_TASK with CLEAR_TASK makes Home the root of a new
                                        // task and removes this splash from the back stack.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                    }
                                }
                            } else {
                                // The failure body is parsed as an error message and shown;
                                // dismissing it leaves the user on the splash. If parsing or
                                // showing throws, the user goes to WellCome instead.
                                try {
                                    DataErrorResponse errorMessage = new Gson().fromJson(obj.toString(), DataErrorResponse.class);
                                    alertDialog = new mAlertDialog(ctx, errorMessage.Message, getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                                        @Override
                                        public void onClikBtn() {
                                            alertDialog.dismiss();
                                        }
                                    });
                                    alertDialog.show();
                                }catch (Exception ex)
                                {
                                    ex.printStackTrace();
                                    Utility.makeClearIntent(activity, WellCome.class);
                                }
                            }
                        }
                        @Override
                        public void onError() {
                            Utility.makeClearIntent(activity, WellCome.class);
                        }
                    });
                } else {
                    // In this branch obj is cast straight to DataErrorResponse rather than parsed
                    // from JSON, so the handler must pass that type on failure.
                    DataErrorResponse errorMessage = (DataErrorResponse) obj;
                    alertDialog = new mAlertDialog(ctx, errorMessage.Message, getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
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
                Utility.makeClearIntent(activity, WellCome.class);
            }
        });
    }

    /**
     * For each signing certificate of the installed package, computes a SHA digest and logs it in
     * Base64 under the tag "KeyHash:". Nothing is returned or stored, and any error is only
     * logged.
     */
    public void pack() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (Exception e) {
            Log.e("KeyHash:", "An error occurred: ", e);
        }
    }

    /**
     * A stored user plus a data URI that contains "verifyAccount" starts verification; every other
     * case, and every failure in that chain, falls back to init.
     */
    private void checkUriExist () {
        Uri uri = getIntent().getData();
        if (uri != null) {

            if (uri.toString().contains("verifyAccount") && Utility.leggishared("shared_key_for_logged_user", ctx) != null) {
                final String psw = Utility.leggishared ("shared_key_password", ctx);
                Gson gson = new Gson();
                final DataUser input = gson.fromJson(Utility.leggishared("shared_key_for_logged_user", ctx), DataUser.class);
                // The stored password is added to the stored user before it is sent for
                // verification.
                input.Password = psw;

                wsHandler.verifyRegistration(input, new WsHandler.WsHandlerCompletion() {
                    @Override
                    public void onResult(boolean status, Object obj) {
                        if (status) {
                            // Once verified, the app logs in with the stored email and password.
                            // On success it saves the raw response and opens Home directly,
                            // skipping the list download and billing check that init does.
                            wsHandler.login(input.Email, psw, new WsHandler.WsHandlerCompletion() {
                                @Override
                                public void onResult(boolean status, Object obj) {
                                    if (status) {
                                        Utility.salvashared("shared_key_for_logged_user", ctx, obj.toString());
                                        global.user = new Gson().fromJson(obj.toString(), DataUser.class);
                                        Utility.makeClearIntent(activity, Home.class);
                                    } else {
                                        init ();
                                    }
                                }
                                @Override
                                public void onError() {
                                    init ();
                                }
                            });
                        } else {
                            init ();
                        }
                    }

                    @Override
                    public void onError() {
                        init ();
                    }
                });

            } else {
                init ();
            }
        } else {
            init ();
        }
    }

    /****************************** BILLING PROCESS ****************************************************************************************/
    private void billingQuery () {
        // Only users with SubscriptionType 1 are checked; for any other value the method just logs
        // and returns.
        Log.i("SplashBillingProcess", "First_step");
        if (global.user.SubscriptionType == 1) { // FREE user
            Log.i("SplashBillingProcess", "userSubscriptionType == FREE" );
            // Offline, a dialog's button runs billingQuery again before dismissing.
            if(!Utility.HaveInternetConnection(ctx)){
                alertDialog = new mAlertDialog(ctx, getResources().getString(R.string.errorNotConnection), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                    @Override
                    public void onClikBtn() {
                        billingQuery();
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
            }else {
                // Pending purchases must be enabled to build the client; the update listener only
                // logs how many purchases arrived.
                billingClient = BillingClient.newBuilder(ctx).enablePendingPurchases().setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
                        Log.i("SplashBillingProcess", (list == null ? 0 : list.size()) + " PurchaseList size");
                    }
                }).build();

                // The connection is asynchronous; purchases are queried only when setup returns
                // OK, and any other response code does nothing.
                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            Log.i("SplashBillingProcess", "Initialize_success");
                            // Reads the subscriptions the Play Billing library already knows,
                            // without a network round trip, so the result can be used right here
                            // in the callback.
                            Purchase.PurchasesResult queryPurchase = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                            List<Purchase> purchases = queryPurchase.getPurchasesList();
                            if (purchases.size() == 0) Log.i("SplashBillingProcess", " Empty purchases list ");

                            // Only the first SKU of each purchase is compared; every matching
                            // purchase is registered separately, and all others are only logged.
                            for (final Purchase purchase : purchases) {
                                Log.i("SplashBillingProcess", "Purchase sku > " + purchase.getSkus().get(0));
                                if (purchase.getSkus().get(0).equals("it.galraro.subscription_full")) {
                                    Log.i("SplashBillingProcess", "Purchase find" + purchase.getSkus().get(0));

                                    DataInputRegisterPayment dataPurchase = new DataInputRegisterPayment();
                                    dataPurchase.purchaseToken = purchase.getPurchaseToken();
                                    // The purchase is registered as type 2 with amount 0.0, using
                                    // its Google Play purchase token and the current user ID.
                                    dataPurchase.SubscriptionType = 2;
                                    dataPurchase.UserID = global.user.ID;
                                    dataPurchase.Amount = 0.0;

                                    new WsHandler().registerPayment(dataPurchase, new WsHandler.WsHandlerCompletion() {
                                        @Override
                                        public void onResult(boolean status, Object obj) {
                                            if (status) {
                                                DataErrorResponse dataResponse = new Gson().fromJson(obj.toString(), DataErrorResponse.class);
                                                // On success the user becomes type 2, the server
                                                // reply's Message is stored as the expiry, and the
                                                // updated user is saved again, overwriting the copy
                                                // init saved.
                                                global.user.SubscriptionType = 2;
                                                global.user.SubscriptionExpire  = dataResponse.Message;
                                                Utility.salvashared("shared_key_for_logged_user", ctx, new Gson().toJson(global.user));
                                            }
                                        }

                                        @Override
                                        public void onError() {
                                            Log.e("SplashBillingProcess", "registerPaymentError");
                                        }
                                    });

                                }else
                                    Log.i("SplashBillingProcess", " -- Any purchase find --" );
                            }
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        // A lost connection is only logged; nothing reconnects, so the check is
                        // skipped for this start.
                        Log.d("SplashBillingProcess", "Initialize_failed");
                    }
                });
            } // end if else connection
        } else // userSubscriptionType != FREE
            Log.i("SplashBillingProcess", "userSubscriptionType != FREE" );
    }
/****************************************************************************************************************************************/



    private void createNotificationChannel() {
        // Notification channels exist only on API 26 and above; older versions need no setup here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The sound is a raw resource in this package, addressed by its resource id in an
            // android.resource URI.
            Uri notySounchUr = Uri.parse("android.resource://"+ getApplicationContext().getPackageName()  +"/"+ R.raw.galraro_per_motori_sound);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // An existing "it_0" channel is left as it is, so changes to the settings below reach
            // only devices where the channel has not yet been created.
            if (notificationManager.getNotificationChannel ("it_0") == null) {
                NotificationChannel notificationChannel = new NotificationChannel("it_0", getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);

                notificationChannel.setDescription(getResources().getString(R.string.app_name));
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.BLUE);
                notificationChannel.enableVibration(true);
                notificationChannel.setShowBadge(true);

                // Per the platform rule, the values alternate between off and on times in
                // milliseconds, starting with a delay.
                notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                if (notySounchUr != null) {
                    // Ringtone usage with sonification content sets how the system plays this
                    // channel's custom sound.
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build();
                    notificationChannel.setSound(notySounchUr, audioAttributes);
                }
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }
}
