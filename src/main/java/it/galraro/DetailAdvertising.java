/*
 * Shows one advertisement passed in as JSON under the "key_advertisingSource" extra, filling an
 * image, a title and a message. When the ad has a link, the next button records the click with
 * WsHandler and then opens mWebView on that URL. A purchase listener is also built, and a
 * successful purchase restarts Home. Without the extra, the screen backs out at once.
 */
package it.galraro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import it.galraro.dialog.AlertDialogWithImage;
import it.galraro.dialog.mAlertDialog;
import it.galraro.engine.DataAdvertising;
import it.galraro.engine.DataInputFilter;

import java.util.List;

public class DetailAdvertising extends AppCompatActivity implements View.OnClickListener {

    private Button btn_next;
    private mAlertDialog alertDialog;
    private BillingClient billingClient;
    private ConstraintLayout cl_progress;
    private Context ctx = this;
    private Activity mActivity = this;
    private GlobalContext global = GlobalContext.getInstance();
    /**
     * Parsed in conf; it stays null when the extras or the key are missing.
     */
    private DataAdvertising source;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_advertising);
        getWindow().setStatusBarColor(getResources().getColor(R.color.stausBarColorDark));

        btn_next = findViewById(R.id.btn_next);
        cl_progress = findViewById(R.id.cl_progreSs);
        findViewById(R.id.iv_btnback).setOnClickListener(this);
        // conf may call onBackPressed, but the rest of onCreate still runs afterwards, so the
        // billing client is built either way.
        conf();

        // One-element array so the anonymous listener can read it; nothing here writes to it, so 0
        // is always passed.
        final double doubleInt[] = {0};

        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                        Utility.handleResponseListner(ctx, billingClient, billingResult, purchases, doubleInt[0], new Utility.BillingCompletion() {
                            @Override
                            public void onSuccess() {
                                cl_progress.setVisibility(View.GONE);
                                AlertDialogWithImage actionSheetDialogWithImage = new AlertDialogWithImage(ctx, "",getResources().getString(R.string.purchaseSuccessFullMessage), getString(R.string.close), R.mipmap.icomsgsent, new Utility.AlertDialogCompletition() {
                                    @Override
                                    public void onClikBtn() {
                                        // After a successful purchase, the dialog button restarts
                                        // the app at Home through makeClearIntent.
                                        Utility.makeClearIntent(mActivity, Home.class);
                                    }
                                });
                                actionSheetDialogWithImage.show();
                                actionSheetDialogWithImage.setCancelable(false);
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
    public void onClick(View v) {

        switch (v.getId()){
            // Registration and navigation are independent: the web view opens even when
            // registerAdvertisingClick returns early offline or its request later fails.
            case R.id.btn_next:
                registerAdvertisingClick();
                Intent intent = new Intent(mActivity, mWebView.class);
                // The web view reads the link from the "url_link" extra.
                intent.putExtra("url_link", source.LinkURL);
                startActivity(intent);
                break;

            case R.id.iv_btnback:
                onBackPressed();
                break;
        }
    }

    private void conf(){

        ImageView iv = findViewById(R.id.image);
        TextView tv_title = findViewById(R.id.tv_title);
        TextView tv_message = findViewById(R.id.tv_message);

        Bundle extras = getIntent().getExtras();

        // With no extras, or no ad key, the activity backs out and source stays null.
        if (extras == null) {
            onBackPressed();
        }else {

            if (extras.containsKey("key_advertisingSource")){
                // Only the Image, Title, Message, LinkURL and ID fields of the parsed ad are used
                // in this class.
                source = new Gson().fromJson(extras.getString("key_advertisingSource"), DataAdvertising.class);
                String imageUrl = global.link_WS_HOST + "uploads/" + source.Image;
                Glide.with(ctx).load(imageUrl).into(iv);
                tv_title.setText(source.Title);
                tv_message.setText(source.Message);

                // The click listener is attached only when a link exists, so the next-button
                // branch of onClick runs only after source has been parsed.
                if (source.LinkURL == null || TextUtils.isEmpty(source.LinkURL)){
                    btn_next.setVisibility(View.GONE);
                }else {
                    btn_next.setVisibility(View.VISIBLE);
                    btn_next.setOnClickListener(this);
                }

            }else {
                onBackPressed();
            }
        }
    }

    private void  registerAdvertisingClick(){

        // Offline, the user sees a connection error and no request is sent. This path offers no
        // retry.
        if (!Utility.HaveInternetConnection(ctx)){

            alertDialog = new mAlertDialog(ctx, getResources().getString(R.string.errorNotConnection), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                @Override
                public void onClikBtn() {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
            return;
        }

        WsHandler wsHandler = new WsHandler();
        DataInputFilter filter = new DataInputFilter();
        // The request carries only the ad's ID.
        filter.id = source.ID;
        wsHandler.registerAdvertisingClick(filter, new WsHandler.WsHandlerCompletion() {
            @Override
            public void onResult(boolean status, Object result) {
                // The server's answer is only logged under the registerAdClick tag; the user sees
                // nothing.
                if (status){
                    Log.d("registerAdClick", "OK");
                }else {
                    Log.d("registerAdClick", "KO");
                }

            }

            @Override
            public void onError() {
                // The error dialog's button closes the dialog, then starts a new registration
                // attempt. Each failure therefore offers one more retry.
                alertDialog = new mAlertDialog(ctx, getResources().getString(R.string.genericError), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                    @Override
                    public void onClikBtn() {
                        alertDialog.dismiss();
                        registerAdvertisingClick();
                    }
                });
                alertDialog.show();
            }
        });
    }
}
