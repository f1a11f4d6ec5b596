/*
 * Screen where the user gets a full subscription, either by entering a promo code or by buying
 * through Google Play Billing. A promo code goes to the web service through verifyCode; when it is
 * valid, registerUserPayment records the payment, updates the shared global user and saves it. A
 * tap on the purchase text connects the billing client, queries the subscription's details and
 * launches the purchase flow; the outcome returns to the listener set in onCreate, which hands it
 * to Utility.handleResponseListner. Both paths show cl_progress while working and share the
 * alertDialog field and priceAmount.
 */
package it.galraro.hideMenuActivities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.gson.Gson;

import it.galraro.GlobalContext;
import it.galraro.HideMenu;
import it.galraro.Home;
import it.galraro.R;
import it.galraro.Utility;
import it.galraro.WsHandler;
import it.galraro.dialog.AlertDialogWithImage;
import it.galraro.dialog.mAlertDialog;
import it.galraro.engine.DataErrorResponse;
import it.galraro.engine.DataFilterString;
import it.galraro.engine.DataInputRegisterPayment;
import it.galraro.engine.DataPromoCode;

import java.util.ArrayList;
import java.util.List;

public class PurchasePage extends AppCompatActivity implements PurchasesUpdatedListener {

    /**
     * The activity keeps itself in both ctx and mActivity so anonymous listeners can reach it as a
     * Context or an Activity without qualifying this.
     */
    private Context ctx = this;
    private Activity mActivity = this;
    private GlobalContext global = GlobalContext.getInstance();
    private ImageView iv_btnBack, iv_btnMenu;
    private HideMenu menu;
    private ConstraintLayout cl_slider,cl_progress;
    private TextView tv_text1, tv_text2,tv_llPurchase;
    private EditText et_specialCode;
    private LinearLayoutCompat ll_purchase;
    private Button btn_next;

    private BillingClient billingClient;
    /**
     * Product id of the subscription; initializeBillingConnetion queries only this id and launches
     * the flow only for a result whose id matches it.
     */
    private String sku = "it.galraro.subscription_full";
    private String TAG = "BillingProcess";
    /**
     * Most recently created error dialog; each dialog's button dismisses whatever this field holds
     * when the button is pressed.
     */
    private mAlertDialog alertDialog;
    /**
     * Subscription price in currency units, set from the billing query just before the purchase
     * flow starts; until then it keeps the field default 0.0. It is sent with both billing results
     * and promo-code payments.
     */
    private double priceAmount;


    @Override
    protected void onResume() {
        super.onResume();

        // A non-zero horizontal translation means the slider is away from its resting position
        // when the activity returns. It is then passed to the same showHideMenu call the menu
        // button uses.
        if (cl_slider.getTranslationX() != 0) {
            Utility.showHideMenu(ctx, cl_slider, menu);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchase);
        getWindow().setStatusBarColor(getResources().getColor(R.color.stausBarColorDark));

        iv_btnBack = findViewById(R.id.iv_btnback);
        iv_btnMenu = findViewById(R.id.iv_btnmenu);
        menu = findViewById(R.id.hideMenu);
        cl_slider = findViewById(R.id.cl_slider);
        tv_text1 = findViewById(R.id.text);
        tv_text2 = findViewById(R.id.text1);
        tv_llPurchase = findViewById(R.id.tv_llpurchase);
        et_specialCode = findViewById(R.id.et_specialCode);
        ll_purchase = findViewById(R.id.ll_purchase);
        btn_next = findViewById(R.id.btn_next);
        cl_progress = findViewById(R.id.cl_progress);


        tv_text1.setText(getResources().getString(R.string.purchaseText1));
        tv_text2.setText(getResources().getString(R.string.purchaseText2));
        tv_llPurchase.setText(Html.fromHtml(getResources().getString(R.string.purchaseTextBtn)));

        iv_btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.makeClearIntent(mActivity, Home.class);
            }
        });

        iv_btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The menu is set up against the slider on every tap, before it is shown or
                // hidden.
                menu.setUpMenu(mActivity, cl_slider);
                Utility.showHideMenu(ctx, cl_slider, menu);
            }
        });

        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty code is ignored without any message; any other text, spaces included,
                // is sent for verification.
                if(!et_specialCode.getText().toString().equals(""))
                verifyCode(et_specialCode.getText().toString());
            }
        });

        tv_llPurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every tap starts a new connection attempt and, if it succeeds, a new price query
                // and purchase flow.
                initializeBillingConnetion();

            }
        });

        // Purchase results from this client go to the anonymous listener below and not to the
        // activity's own onPurchasesUpdated. The client must exist before the purchase text is
        // tapped, since initializeBillingConnetion uses it directly.
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                        // The verification and recording of the purchase are left to Utility,
                        // which gets the client, the result, the purchases and the price saved
                        // from the SKU query; only the UI outcome is handled here.
                        Utility.handleResponseListner(ctx,billingClient,billingResult,list, priceAmount,new Utility.BillingCompletion() {
                            @Override
                            public void onSuccess() {
                                cl_progress.setVisibility(View.GONE);

                                // This local dialog hides the alertDialog field; it cannot be
                                // cancelled, so the only way out is its button, which clears back
                                // to Home.
                                AlertDialogWithImage alertDialog= new AlertDialogWithImage(ctx, "", getResources().getString(R.string.purchaseSuccessFullMessage), getString(R.string.close), R.mipmap.icomsgsent, new Utility.AlertDialogCompletition() {
                                    @Override
                                    public void onClikBtn() {
                                        Utility.makeClearIntent(mActivity, Home.class);
                                    }
                                });
                                alertDialog.show();
                                alertDialog.setCancelable(false);

                            }

                            @Override
                            public void onError(String error) {
                                cl_progress.setVisibility(View.GONE);

                                alertDialog = new mAlertDialog(ctx, error, getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void attachBaseContext(Context newBase) {

        // The incoming context is replaced by the one from global.updateBaseContextLocale before
        // it is attached, so every resource lookup in this activity goes through the returned
        // context.
        super.attachBaseContext(global.updateBaseContextLocale(newBase));

    }



    private void verifyCode(String code)
    {
        // Without a connection only a snackbar is shown: no progress overlay and no request.
        if (!Utility.HaveInternetConnection(ctx)) {
            Utility.showSnackBar(btn_next,getResources().getString(R.string.errorNotConnection));
            return;
        }
        cl_progress.setVisibility(View.VISIBLE);

        WsHandler wsHandler = new WsHandler();
        DataFilterString dataFilterString= new DataFilterString();
        // The promo code travels to the service in the Filter field of a generic string-filter
        // object.
        dataFilterString.Filter= code;
        wsHandler.verifyPromoCode(dataFilterString, new WsHandler.WsHandlerCompletion() {
            @Override
            public void onResult(boolean result, Object object) {

                if (result) {

                    // On success the payload is JSON text that is parsed with Gson. The failure
                    // branch below instead casts the payload straight to DataErrorResponse, so the
                    // two branches expect different object types.
                    DataPromoCode promoCode= new Gson().fromJson(object.toString(), DataPromoCode.class);

                    DataInputRegisterPayment dataInputRegisterPayment= new DataInputRegisterPayment();
                    // The payment record joins the promo code's id and subscription type with the
                    // current price and the logged-in user's id.
                    dataInputRegisterPayment.PromocodeID=promoCode.ID;
                    dataInputRegisterPayment.Amount=priceAmount;
                    dataInputRegisterPayment.SubscriptionType=promoCode.SubscriptionType;
                    dataInputRegisterPayment.UserID=global.user.ID;

                    // The overlay stays visible here; registerUserPayment hides it when its own
                    // request ends.
                    registerUserPayment(dataInputRegisterPayment);
                }
                else {
                    cl_progress.setVisibility(View.GONE);
                    DataErrorResponse dataErrorResponse = (DataErrorResponse) object;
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
                cl_progress.setVisibility(View.GONE);
                alertDialog = new mAlertDialog(ctx, getResources().getString(R.string.genericError), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                    @Override
                    public void onClikBtn() {
                        alertDialog.dismiss();
                        // The dialog's only button both dismisses it and retries the same code, so
                        // a request that keeps failing brings the dialog back after each try.
                        verifyCode(code);
                    }
                });
                alertDialog.show();
            }
        });


    }

    private void registerUserPayment(final DataInputRegisterPayment input)
    {
        WsHandler wsHandler = new WsHandler();
        wsHandler.registerPayment(input, new WsHandler.WsHandlerCompletion() {
            @Override
            public void onResult(boolean result, Object object) {

                if (result) {

                    // On success the response uses the DataErrorResponse shape, and its Message
                    // field carries the new subscription expiry, stored below.
                    DataErrorResponse dataErrorResponse= new Gson().fromJson(object.toString(), DataErrorResponse.class);

                    cl_progress.setVisibility(View.GONE);
                    global.user.SubscriptionType= input.SubscriptionType;
                    global.user.SubscriptionExpire=dataErrorResponse.Message;
                    // The updated user is saved as JSON under the logged-user key, so the new
                    // subscription type and expiry persist beyond the in-memory global user.
                    Utility.salvashared("shared_key_for_logged_user",ctx,new Gson().toJson(global.user));

                    AlertDialogWithImage alertDialog= new AlertDialogWithImage(ctx, "", getResources().getString(R.string.purchaseSuccessFullMessage), getString(R.string.close), R.mipmap.icomsgsent, new Utility.AlertDialogCompletition() {
                        @Override
                        public void onClikBtn() {
                            Utility.makeClearIntent(mActivity, Home.class);
                        }
                    });
                    alertDialog.show();
                    alertDialog.setCancelable(false);
                }
                else {
                    cl_progress.setVisibility(View.GONE);
                    DataErrorResponse dataErrorResponse = (DataErrorResponse) object;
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
                cl_progress.setVisibility(View.GONE);
                alertDialog = new mAlertDialog(ctx, getResources().getString(R.string.genericError), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                    @Override
                    public void onClikBtn() {
                        alertDialog.dismiss();
                        // The retry resends the same payment record and does not check the
                        // connection again.
                        registerUserPayment(input);
                    }
                });
                alertDialog.show();
            }
        });

    }

    private void initializeBillingConnetion()
    {
        // With no connection nothing happens: no message and no connection attempt.
        if (Utility.HaveInternetConnection(ctx)) {

            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {

                    // Any setup code other than OK ends the flow with nothing shown to the user.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                        Log.d(TAG, "Initialize successful");

                        List<String> skuList = new ArrayList<>();
                        skuList.add(sku);

                        // The query asks for subscription-type products and names only the single
                        // configured id.
                        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                                .setSkusList(skuList)
                                .setType(BillingClient.SkuType.SUBS)
                                .build();
                        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

                                // the list is null when the query fails
                                if (skuDetailsList == null) {
                                    // A null list ends the attempt silently, and so does a list
                                    // without the configured id.
                                    return;
                                }

                                for (SkuDetails skuDetails : skuDetailsList) {
                                    if (skuDetails.getSku().equals(sku)) {

                                        // The price arrives in micros, millionths of a currency
                                        // unit; for example, 4990000 / 1000000.0 gives 4.99. The
                                        // floating-point divisor keeps the fraction that integer
                                        // division would drop.
                                        priceAmount=skuDetails.getPriceAmountMicros()/1000000.0;
                                        BillingFlowParams.Builder billingFlow = BillingFlowParams.newBuilder().setSkuDetails(skuDetails);
                                        // The returned code only says whether the flow started,
                                        // and it is just logged; the purchase itself is reported
                                        // to the listener built in onCreate.
                                        BillingResult successFullResoult = billingClient.launchBillingFlow(mActivity, billingFlow.build());
                                        if (successFullResoult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                            Log.d(TAG, "response code valid ");
                                        }
                                        else {
                                            Log.d(TAG, "response code not valid");
                                        }
                                    }
                                }
                            }
                        });
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // A lost connection is only logged; it is not retried, and the next tap on the
                    // purchase text starts a new connection.
                    Log.d(TAG, "Initialize_failed");
                }
            });


        }
    }

    /**
     * Left empty, and never called by the client built in onCreate, which was given its own
     * listener.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {


    }

}
