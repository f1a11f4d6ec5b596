/*
 * Screen where the user writes a free-text abuse report and sends it to the server. onCreate
 * inflates the shared free-text layout and config adapts it for this screen. Tapping send opens a
 * confirmation dialog whose confirm path calls sendAbuseReport, which posts the text with the
 * user's language and ID through WsHandler and reports the outcome in a dialog. The cl_progress
 * overlay covers the screen while that request runs and is hidden in every result path. A billing
 * client is also built, with a listener that shows purchase outcomes in dialogs.
 */
package it.galraro.hideMenuActivities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import it.galraro.GlobalContext;
import it.galraro.HideMenu;
import it.galraro.Home;
import it.galraro.R;
import it.galraro.Utility;
import it.galraro.WsHandler;
import it.galraro.dialog.AlertDialogWithImage;
import it.galraro.dialog.WarningDialog;
import it.galraro.dialog.mAlertDialog;
import it.galraro.engine.DataErrorResponse;
import it.galraro.engine.DataInputNotification;

import java.util.List;

public class Abuse extends AppCompatActivity implements View.OnClickListener {

    //UI
    private EditText et_text;
    /**
     * Slide-in menu container; it is handed to HideMenu.setUpMenu and to Utility.showHideMenu,
     * which toggles it.
     */
    private ConstraintLayout cl_slider;
    /**
     * Progress overlay, made visible when a report is sent and hidden in each result or error
     * callback.
     */
    private ConstraintLayout cl_progress;

    //Class
    private WarningDialog warning;
    /**
     * Reassigned by every error or result path, so each button callback dismisses whichever dialog
     * this field holds when it is clicked.
     */
    private mAlertDialog alertDialog;
    private BillingClient billingClient;
    private HideMenu menu;
    /**
     * ctx and mActivity both point at this activity so anonymous callbacks, where this means the
     * callback, can reach it.
     */
    private Context ctx = this;
    private Activity mActivity = this;
    /**
     * Shared singleton that supplies the logged-in user (Language, ID) and the locale wrapper used
     * in attachBaseContext.
     */
    private GlobalContext global = GlobalContext.getInstance();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.freetext);
        getWindow().setStatusBarColor(getResources().getColor(R.color.stausBarColorDark));
        et_text = findViewById(R.id.et_freeText);
        // et_text must already be assigned here because config clears it and sets its hint.
        cl_progress = findViewById(R.id.cl_progress);
        config();

        // Purchase updates are passed with 0.0 to Utility.handleResponseListner, which reports
        // back through onSuccess or onError.
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                Utility.handleResponseListner(ctx, billingClient, billingResult, list, 0.0, new Utility.BillingCompletion() {
                    @Override
                    public void onSuccess() {
                        cl_progress.setVisibility(View.GONE);
                        // A local dialog that shadows the alertDialog field; made non-cancelable
                        // below, so its button, which clears the stack back to Home, is the only
                        // way out.
                        AlertDialogWithImage alertDialog = new AlertDialogWithImage(ctx, "", getResources().getString(R.string.purchaseSuccessFullMessage), getString(R.string.close), R.mipmap.icomsgsent, new Utility.AlertDialogCompletition() {
                            @Override
                            public void onClikBtn() {

                                Utility.makeClearIntent(mActivity, Home.class);

                            }
                        });
                        alertDialog.show();
                        alertDialog.setCancelable(false);
                    }

                    @Override
                    public void onError(String Error) {
                        cl_progress.setVisibility(View.GONE);
                        // The error text from billing is shown as the dialog message; OK only
                        // dismisses it.
                        alertDialog = new mAlertDialog(ctx, Error, getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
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

    private void config() {

        cl_slider = findViewById(R.id.cl_slider);
        menu = findViewById(R.id.hideMenu);
        TextView tv_intestazione = findViewById(R.id.tv_intestazione);
        TextView tv_title = findViewById(R.id.tv_titleAbuse);
        Button btn_send = findViewById(R.id.btn_send);
        // Adapts the generic free-text header: icon hidden, handler bar shown, header row kept in
        // layout but invisible.
        findViewById(R.id.iv_intestazione).setVisibility(View.GONE);
        findViewById(R.id.cl_hadler).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_intestazione).setVisibility(View.INVISIBLE);
        findViewById(R.id.iv_btnmenu).setOnClickListener(this);
        findViewById(R.id.iv_btnback).setOnClickListener(this);
        btn_send.setText(getString(R.string.send));
        btn_send.setOnClickListener(this);
        tv_title.setVisibility(View.VISIBLE);
        tv_title.setText(getResources().getString(R.string.reportAbuse));
        // The hidden menu is bound to the slider once here, before any menu-button tap can toggle
        // it.
        menu.setUpMenu(mActivity, cl_slider);
        et_text.setText("");
        et_text.setHint(getResources().getString(R.string.abuseTextHint));
    }

    @Override
    public void onClick(View v) {
        // Only the menu, back and send buttons register this listener; any other id falls through
        // with no action.
        switch (v.getId()) {
            case R.id.iv_btnmenu:
                Utility.showHideMenu(ctx, cl_slider, menu);
                break;
            case R.id.iv_btnback:
                Utility.makeClearIntent(mActivity, Home.class);
                break;
            case R.id.btn_send:
                try {
                    // Nothing is sent until the user confirms; cancel just dismisses the dialog
                    // and keeps the typed text.
                    warning = new WarningDialog(ctx, getString(R.string.reportAbuse), getString(R.string.abuseMessagge), getString(R.string.send), 0, new Utility.Dialog2BtnCompletition() {
                        @Override
                        public void onConfirm() {
                            warning.dismiss();
                            sendAbuseReport();
                        }

                        @Override
                        public void onAnnull() {
                            warning.dismiss();
                        }
                    });

                    warning.show();
                } catch (Exception e) {
                    e.printStackTrace();
                    // If building or showing the confirmation throws, a generic error dialog
                    // appears and its OK button sends the report directly, without the
                    // confirmation step.
                    alertDialog = new mAlertDialog(ctx, getResources().getString(R.string.genericError), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                        @Override
                        public void onClikBtn() {
                            alertDialog.dismiss();
                            sendAbuseReport();
                        }
                    });
                    alertDialog.show();
                }


                break;
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every context this activity uses is wrapped with the locale from GlobalContext, so
        // strings follow the language saved in the app.
        super.attachBaseContext(global.updateBaseContextLocale(newBase));
    }


    /**
     * The message is read from the text field at call time; no empty or length check happens here,
     * so an empty field sends an empty Message.
     */
    private void sendAbuseReport() {
        cl_progress.setVisibility(View.VISIBLE);
        WsHandler wsHandler = new WsHandler();
        DataInputNotification Data = new DataInputNotification();
        Data.Language = global.user.Language;
        Data.SenderID = global.user.ID;
        Data.Message = et_text.getText().toString();
        wsHandler.sendAbuseReport(Data, new WsHandler.WsHandlerCompletion() {
            @Override
            public void onResult(boolean isSuccess, Object response) {
                if (isSuccess) {
                    alertDialog = new mAlertDialog(ctx, getResources().getString(R.string.abuseSuccessMessage), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                        @Override
                        public void onClikBtn() {
                            alertDialog.dismiss();
                            Utility.makeClearIntent(mActivity, Home.class);
                        }
                    });
                    alertDialog.show();
                    alertDialog.setCancelable(false);
                } else {
                    // A failed result is expected to carry a DataErrorResponse, whose Message is
                    // shown as-is.
                    DataErrorResponse error = (DataErrorResponse) response;
                    alertDialog = new mAlertDialog(ctx, error.Message, getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                        @Override
                        public void onClikBtn() {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
                // Runs after either branch's dialog is shown, so the overlay is cleared on both
                // success and server-side failure.
                cl_progress.setVisibility(View.GONE);
            }

            @Override
            public void onError() {
                cl_progress.setVisibility(View.GONE);
                alertDialog = new mAlertDialog(ctx, getResources().getString(R.string.genericError), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                    @Override
                    public void onClikBtn() {
                        // OK here retries: sendAbuseReport runs again with the field's current
                        // text, showing the overlay again before this dialog is dismissed.
                        sendAbuseReport();
                        alertDialog.dismiss();

                    }
                });
                alertDialog.show();
            }
        });
    }
}
