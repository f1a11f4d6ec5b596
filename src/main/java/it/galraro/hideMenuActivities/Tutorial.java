/*
 * Shows the tutorial screen with a dark status bar, an HTML-formatted heading and back and menu
 * buttons, and builds a billing client whose purchase updates go to Utility.handleResponseListner.
 * On success the progress overlay is hidden and a non-cancelable dialog leads to Home; on error a
 * dialog shows the message until it is dismissed. The slide-out menu state lives in cl_slider,
 * which both the menu button and onResume pass to Utility.showHideMenu. The base context is
 * wrapped with GlobalContext's locale before any resource is read.
 */
package it.galraro.hideMenuActivities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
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
import it.galraro.dialog.AlertDialogWithImage;
import it.galraro.dialog.mAlertDialog;

import java.util.List;

public class Tutorial extends AppCompatActivity implements View.OnClickListener {

    private HideMenu menu;
    private ConstraintLayout cl_progress;
    private GlobalContext global = GlobalContext.getInstance();
    private ConstraintLayout cl_slider;
    /**
     * Both fields hold this activity so the anonymous billing and dialog callbacks can reach it
     * without qualifying Tutorial.this.
     */
    private Context ctx = this;
    private Activity mActivity = this;
    private BillingClient billingClient;
    /**
     * Kept in a field so that the dialog's own button callback can dismiss the same instance.
     */
    private mAlertDialog alertDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial);
        getWindow().setStatusBarColor(getResources().getColor(R.color.stausBarColorDark));

        TextView tvIntestation = findViewById(R.id.tv_2);
        cl_slider = findViewById(R.id.cl_slider);
        menu = findViewById(R.id.hideMenu);
        cl_progress = findViewById(R.id.cl_progreSs);
        tvIntestation.setText(Html.fromHtml(getResources().getString(R.string.tutorialTextIntestation)));

        findViewById(R.id.iv_btnback).setOnClickListener(this);
        findViewById(R.id.iv_btnmenu).setOnClickListener(this);

        // The client is only built here; the listener fires for purchase updates delivered to it,
        // and enablePendingPurchases is required by the billing library before build.
        billingClient = BillingClient
                .newBuilder(this)
                .enablePendingPurchases()
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                        // Every billing outcome is routed through the shared utility, which calls
                        // back onSuccess or onError.
                        Utility.handleResponseListner(ctx, billingClient, billingResult, purchases, 0, new Utility.BillingCompletion() {
                            @Override
                            public void onSuccess() {
                                cl_progress.setVisibility(View.GONE);
                                AlertDialogWithImage dialog = new AlertDialogWithImage(ctx, "", getResources().getString(R.string.purchaseSuccessFullMessage), getString(R.string.close), R.mipmap.icomsgsent,
                                        new Utility.AlertDialogCompletition() {
                                            @Override
                                            public void onClikBtn() {
                                                Utility.makeClearIntent(mActivity, Home.class);
                                            }
                                        });
                                dialog.show();
                                // With cancel disabled, the close button, which clears the back
                                // stack and opens Home, is the only way out of the dialog.
                                dialog.setCancelable(false);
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
    protected void onResume() {
        super.onResume();

        // A nonzero horizontal offset means the slider is still shifted, so returning to the
        // screen toggles it once more.
        if (cl_slider.getTranslationX() != 0){
            Utility.showHideMenu(ctx, cl_slider, menu);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // attachBaseContext runs before onCreate, so the layout and strings loaded there already
        // use the wrapped locale.
        super.attachBaseContext(global.updateBaseContextLocale(base));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_btnback:
                Utility.makeClearIntent(mActivity, Home.class);
                break;
            case R.id.iv_btnmenu:
                // The menu is set up with this activity and slider before each toggle.
                menu.setUpMenu(mActivity, cl_slider);
                Utility.showHideMenu(ctx, cl_slider, menu);
                break;
        }
    }
}
