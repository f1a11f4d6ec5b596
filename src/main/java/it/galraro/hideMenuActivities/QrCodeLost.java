/*
 * Shows a screen from which the user asks the server, through WsHandler, to send a copy of the
 * car, boat or loss GUID held by global.user. It has three layouts, chosen by the integer
 * flagConf: car and boat buttons, a button that first generates a loss GUID, or a button that
 * sends the existing one. onCreate binds the views, lets conf read the flag from the launching
 * intent and arrange the layout, then builds a billing client. onClick routes each button to a
 * call4... method, which shows cl_progress and answers with an mAlertDialog kept in one shared
 * field. A successful generation stores the new GUID, saves the user and switches the screen to
 * the sending layout.
 */
package it.galraro.hideMenuActivities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.gson.Gson;

import it.galraro.Enums;
import it.galraro.GlobalContext;
import it.galraro.HideMenu;
import it.galraro.Home;
import it.galraro.R;
import it.galraro.Utility;
import it.galraro.WsHandler;
import it.galraro.dialog.AlertDialogWithImage;
import it.galraro.dialog.mAlertDialog;
import it.galraro.engine.DataErrorResponse;

import java.util.List;

public class QrCodeLost extends AppCompatActivity implements View.OnClickListener{

    /**
     * Both mActivity and ctx are this activity itself, kept under the types that the Utility and
     * dialog helpers take; the anonymous callbacks below use them instead of QrCodeLost.this.
     */
    private Activity mActivity = this;
    /**
     * Field initializers run when the activity is constructed, before attachBaseContext, so global
     * is already set when the locale wrapper needs it.
     */
    private GlobalContext global = GlobalContext.getInstance();
    private Context ctx = this;
    /**
     * Holds the most recently created mAlertDialog; the OK callbacks read this field when they are
     * clicked rather than capturing their own dialog.
     */
    private mAlertDialog alertDialog;
    /**
     * Chooses both the layout that conf applies and the call that rel_btnLoss makes; CAR_BOAT
     * stays in effect when the activity is started without extras.
     */
    private int flagConf = Enums.FlagGUIDRecoveryConf.CAR_BOAT;
    private ConstraintLayout cl_slider;
    private HideMenu menu;
    private ConstraintLayout cl_progress;
    /**
     * Built in sendBillingRequest; in this class only its own purchase listener uses it, passing
     * it on to Utility.handleResponseListner.
     */
    private BillingClient billingClient;

    @Override
    protected void onResume() {
        super.onResume();
        // If cl_slider is shifted away from x = 0 when the activity returns, it is passed back to
        // Utility.showHideMenu; at x = 0 nothing is done. onCreate always runs before the first
        // onResume, so cl_slider is set by then.
        if(cl_slider.getTranslationX() != 0){
            Utility.showHideMenu(ctx, cl_slider,menu);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qrcode_lost);
        // This screen takes the dark status bar colour resource, while ShareIt takes the light
        // one.
        getWindow().setStatusBarColor(getResources().getColor(R.color.stausBarColorDark));

        cl_slider = findViewById(R.id.cl_slider);
        menu = findViewById(R.id.hideMenu);
        // The id is spelled cl_progreSs; this overlay is shown by each network call and hidden
        // again in every result branch.
        cl_progress = findViewById(R.id.cl_progreSs);

        // conf(false) reads key_conf_guid from the intent before any click can arrive, so flagConf
        // is settled before onClick dispatches on it.
        conf(false);
        sendBillingRequest();
    }
    /**
     * Only rel_btnLoss checks connectivity first; the car and boat buttons go straight to their
     * WsHandler calls.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_btnCar:{
                call4CarGUIDCopy();
            }break;
            case R.id.iv_btnBoat:{
                call4BoatGUIDCopy();
            }break;
            case R.id.rel_btnLoss:{
                if(Utility.HaveInternetConnection(ctx)){
                    // With flagConf at CAR_BOAT neither case matches and the click does nothing,
                    // though in that layout conf hides rel_btnLoss anyway.
                    switch (flagConf){
                        case Enums.FlagGUIDRecoveryConf.LOSS_GENERATE:{
                            call4GenerateLossGUID();
                        }break;
                        case Enums.FlagGUIDRecoveryConf.LOSS_RECOVERY:{
                            call4LossGUIDCopy();
                        }break;
                    }

                }else{
                    alertDialog = new mAlertDialog(ctx, getResources().getString(R.string.errorNotConnection), getResources().getString(R.string.ok),
                            new Utility.AlertDialogCompletition() {
                                @Override
                                public void onClikBtn() {
                                    alertDialog.dismiss();
                                }
                            });
                    alertDialog.show();
                }
            }break;
            // Back goes to Home through Utility.makeClearIntent instead of finishing, whatever
            // screen opened this one.
            case R.id.iv_btnback:{
                Utility.makeClearIntent(mActivity, Home.class);
            }break;
            // setUpMenu is called on every press before the slider is toggled, so the menu is
            // prepared against this activity and cl_slider each time.
            case R.id.iv_btnmenu:{
                menu.setUpMenu(mActivity,cl_slider);
                Utility.showHideMenu(ctx, cl_slider,menu);
            }break;
        }
    }

    /**
     * mFlag false means the layout comes from the intent; true keeps the flagConf already set in
     * code, which is how call4GenerateLossGUID moves to LOSS_RECOVERY without the intent value
     * overwriting it. The listeners are attached again on each call; setting the same listener
     * twice has no further effect.
     */
    private void conf(boolean mFlag){
        findViewById(R.id.rel_btnLoss).setOnClickListener(this);
        findViewById(R.id.iv_btnback).setOnClickListener(this);
        findViewById(R.id.iv_btnmenu).setOnClickListener(this);
        findViewById(R.id.iv_btnBoat).setOnClickListener(this);
        findViewById(R.id.iv_btnCar).setOnClickListener(this);

        TextView tv_1 = findViewById(R.id.tv_1);
        TextView tv_2 = findViewById(R.id.tv_2);
        TextView tv_btnLoss = findViewById(R.id.tv_btnLoss);
        ImageView iv_btnLoss = findViewById(R.id.iv_btnLoss);
        RelativeLayout rel_btnCarBoat = findViewById(R.id.rel_btnCarBoat);
        RelativeLayout rel_btnLoss = findViewById(R.id.rel_btnLoss);

        Bundle bundle = getIntent().getExtras();
        if(!mFlag) {
            if (!(bundle == null)) {
                // Bundle.getInt returns 0 when key_conf_guid is missing, so extras without that
                // key replace the CAR_BOAT default with 0. The switch below then applies a layout
                // only if 0 equals one of the three constants.
                flagConf = bundle.getInt("key_conf_guid");
            }
        }
        // Each case sets both texts and the visibility of both button groups, so a later call
        // fully overrides the previous layout; in the CAR_BOAT case tv_btnLoss and iv_btnLoss are
        // left as they are, since rel_btnLoss is hidden.
        switch (flagConf){
            case Enums.FlagGUIDRecoveryConf.CAR_BOAT:{
                tv_1.setText(Html.fromHtml(getString(R.string.lostQrCodeCARText1)));
                tv_2.setText(getString(R.string.lostQrCodeCARText2));
                rel_btnLoss.setVisibility(View.GONE);
                rel_btnCarBoat.setVisibility(View.VISIBLE);
            }break;
            case Enums.FlagGUIDRecoveryConf.LOSS_GENERATE:{
                tv_1.setText(Html.fromHtml(getString(R.string.lostQrCodePETText1)));
                tv_2.setText(getString(R.string.lostQrCodePETText2));
                rel_btnLoss.setVisibility(View.VISIBLE);
                rel_btnCarBoat.setVisibility(View.GONE);
                tv_btnLoss.setVisibility(View.VISIBLE);
                iv_btnLoss.setVisibility(View.GONE);
            }break;
            // LOSS_RECOVERY reuses the car texts and swaps the text label of rel_btnLoss for an
            // image, so the same button now leads to call4LossGUIDCopy.
            case Enums.FlagGUIDRecoveryConf.LOSS_RECOVERY:{
                tv_1.setText(Html.fromHtml(getString(R.string.lostQrCodeCARText1)));
                tv_2.setText(getString(R.string.lostQrCodeCARText2));
                tv_btnLoss.setVisibility(View.GONE);
                rel_btnLoss.setVisibility(View.VISIBLE);
                rel_btnCarBoat.setVisibility(View.GONE);
                iv_btnLoss.setVisibility(View.VISIBLE);
                iv_btnLoss.setImageDrawable(getDrawable(R.mipmap.twitpetgroup));
            }break;
        }
    }

    /**
     * The client is built here with pending purchases enabled. Every purchase update is handed to
     * Utility.handleResponseListner together with this client and the value 0.00, and its
     * completion decides which dialog appears.
     */
    private void sendBillingRequest(){
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult responseCode, List<Purchase> purchases) {
                Utility.handleResponseListner(ctx,billingClient,responseCode,purchases,0.00, new Utility.BillingCompletion() {
                    @Override
                    public void onSuccess() {
                        cl_progress.setVisibility(View.GONE);
                        // On success the close button of the dialog goes to Home through
                        // Utility.makeClearIntent; setCancelable(false) after show keeps back
                        // presses and outside taps from dismissing it, so that button has to be
                        // used.
                        AlertDialogWithImage alert = new AlertDialogWithImage(ctx,"", getResources().getString(R.string.purchaseSuccessFullMessage),getString(R.string.close), R.mipmap.icomsgsent,
                                new Utility.AlertDialogCompletition() {
                                    @Override
                                    public void onClikBtn() {
                                        Utility.makeClearIntent(mActivity, Home.class);
                                    }
                                });
                        alert.show();
                        alert.setCancelable(false);
                    }

                    @Override
                    public void onError(String message) {
                        cl_progress.setVisibility(View.GONE);
                        alertDialog = new mAlertDialog(ctx, message, getResources().getString(R.string.ok),
                                new Utility.AlertDialogCompletition() {
                                    @Override
                                    public void onClikBtn() {
                                        alertDialog.dismiss();
                                    }
                                });
                        alertDialog.show();
                    }
                });
            }
        }).build();
    }

    /**
     * Asks WsHandler to create a loss GUID for global.user. The success result is read as JSON
     * text, the failure result as a DataErrorResponse object, and onError offers a retry.
     */
    private void call4GenerateLossGUID(){
        cl_progress.setVisibility(View.VISIBLE);
        new WsHandler().requestLossGUID(global.user, new WsHandler.WsHandlerCompletion() {
            @Override
            public void onResult(boolean success, Object result) {
                if(success){
                    cl_progress.setVisibility(View.GONE);
                    // On success the result is turned into a string with toString and parsed as
                    // DataErrorResponse; its Message field carries the new GUID, which is stored
                    // on the shared user object.
                    DataErrorResponse d = new Gson().fromJson(result.toString(), DataErrorResponse.class);
                    global.user.LossGUID = d.Message;

                    // The whole user is serialized again and passed to Utility.salvashared under
                    // shared_key_for_logged_user, in the same JSON form that Gson gives
                    // global.user.
                    Utility.salvashared("shared_key_for_logged_user",ctx, new Gson().toJson(global.user));

                    alertDialog = new mAlertDialog(ctx, getResources().getString(R.string.lostQrCodeCallSucces), getResources().getString(R.string.ok),
                            new Utility.AlertDialogCompletition() {
                                @Override
                                public void onClikBtn() {
                                    alertDialog.dismiss();
                                    // The screen moves to LOSS_RECOVERY only after OK is pressed;
                                    // conf(true) keeps that flag instead of rereading
                                    // key_conf_guid, which would restore the launch value.
                                    flagConf = Enums.FlagGUIDRecoveryConf.LOSS_RECOVERY;
                                    conf(true);
                                }
                            });
                    alertDialog.show();
                }else{
                    cl_progress.setVisibility(View.GONE);
                    // On failure result is cast to DataErrorResponse, so WsHandler has to deliver
                    // that type in this branch; its Message is shown as it is.
                    DataErrorResponse d = (DataErrorResponse) result;
                    alertDialog = new mAlertDialog(ctx, d.Message, getResources().getString(R.string.ok),
                            new Utility.AlertDialogCompletition() {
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
                cl_progress.setVisibility(View.GONE);
                alertDialog = new mAlertDialog(ctx, getResources().getString(R.string.genericError), getResources().getString(R.string.ok),
                        new Utility.AlertDialogCompletition() {
                            @Override
                            public void onClikBtn() {
                                // Pressing OK after onError starts the same request again and
                                // shows cl_progress anew; there is no retry limit, and each
                                // failure offers another attempt.
                                call4GenerateLossGUID();
                                alertDialog.dismiss();
                            }
                        });
                alertDialog.show();
            }
        });
    }
    /**
     * Asks WsHandler to send a copy of the existing loss GUID for global.user; it follows the
     * shape of call4GenerateLossGUID but only shows dialogs and changes no state.
     */
    private void call4LossGUIDCopy(){
        cl_progress.setVisibility(View.VISIBLE);
        new WsHandler().sendLossGUIDCopy(global.user, new WsHandler.WsHandlerCompletion() {
            @Override
            public void onResult(boolean success, Object result) {
                if(success){
                    cl_progress.setVisibility(View.GONE);
                    alertDialog = new mAlertDialog(ctx, getResources().getString(R.string.lostQrCodeCallSucces), getResources().getString(R.string.ok),
                            new Utility.AlertDialogCompletition() {
                                @Override
                                public void onClikBtn() {
                                    alertDialog.dismiss();
                                }
                            });
                    alertDialog.show();
                }else{
                    cl_progress.setVisibility(View.GONE);
                    DataErrorResponse d = (DataErrorResponse) result;
                    alertDialog = new mAlertDialog(ctx, d.Message, getResources().getString(R.string.ok),
                            new Utility.AlertDialogCompletition() {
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
                cl_progress.setVisibility(View.GONE);
                alertDialog = new mAlertDialog(ctx, getResources().getString(R.string.genericError), getResources().getString(R.string.ok),
                        new Utility.AlertDialogCompletition() {
                            @Override
                            public void onClikBtn() {
                                call4LossGUIDCopy();
                                alertDialog.dismiss();
                            }
                        });
                alertDialog.show();
            }
        });
    }
    /**
     * Same flow as call4LossGUIDCopy, calling sendCarGUIDCopy; it is reached from iv_btnCar
     * without a connectivity check.
     */
    private void call4CarGUIDCopy(){
        cl_progress.setVisibility(View.VISIBLE);
        new WsHandler().sendCarGUIDCopy(global.user, new WsHandler.WsHandlerCompletion() {
            @Override
            public void onResult(boolean success, Object result) {
                if(success){
                    cl_progress.setVisibility(View.GONE);
                    alertDialog = new mAlertDialog(ctx, getResources().getString(R.string.lostQrCodeCallSucces), getResources().getString(R.string.ok),
                            new Utility.AlertDialogCompletition() {
                                @Override
                                public void onClikBtn() {
                                    alertDialog.dismiss();
                                }
                            });
                    alertDialog.show();
                }else{
                    cl_progress.setVisibility(View.GONE);
                    DataErrorResponse d = (DataErrorResponse) result;
                    alertDialog = new mAlertDialog(ctx, d.Message, getResources().getString(R.string.ok),
                            new Utility.AlertDialogCompletition() {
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
                cl_progress.setVisibility(View.GONE);
                alertDialog = new mAlertDialog(ctx, getResources().getString(R.string.genericError), getResources().getString(R.string.ok),
                        new Utility.AlertDialogCompletition() {
                            @Override
                            public void onClikBtn() {
                                call4CarGUIDCopy();
                                alertDialog.dismiss();
                            }
                        });
                alertDialog.show();
            }
        });
    }
    /**
     * Same as call4CarGUIDCopy except that it calls sendBoatGUIDCopy; the retry in onError calls
     * this method again.
     */
    private void call4BoatGUIDCopy(){
        cl_progress.setVisibility(View.VISIBLE);
        new WsHandler().sendBoatGUIDCopy(global.user, new WsHandler.WsHandlerCompletion() {
            @Override
            public void onResult(boolean success, Object result) {
                if(success){
                    cl_progress.setVisibility(View.GONE);
                    alertDialog = new mAlertDialog(ctx, getResources().getString(R.string.lostQrCodeCallSucces), getResources().getString(R.string.ok),
                            new Utility.AlertDialogCompletition() {
                                @Override
                                public void onClikBtn() {
                                    alertDialog.dismiss();
                                }
                            });
                    alertDialog.show();
                }else{
                    cl_progress.setVisibility(View.GONE);
                    DataErrorResponse d = (DataErrorResponse) result;
                    alertDialog = new mAlertDialog(ctx, d.Message, getResources().getString(R.string.ok),
                            new Utility.AlertDialogCompletition() {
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
                cl_progress.setVisibility(View.GONE);
                alertDialog = new mAlertDialog(ctx, getResources().getString(R.string.genericError), getResources().getString(R.string.ok),
                        new Utility.AlertDialogCompletition() {
                            @Override
                            public void onClikBtn() {
                                call4BoatGUIDCopy();
                                alertDialog.dismiss();
                            }
                        });
                alertDialog.show();
            }
        });
    }

    /**
     * Passes the system base context to global.updateBaseContextLocale and attaches the returned
     * context, so the getString and getResources calls above resolve against it.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(global.updateBaseContextLocale(newBase));
    }

}
