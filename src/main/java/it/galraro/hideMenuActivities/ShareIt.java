/*
 * Shows a share screen whose middle button, when the device is online, opens a Branch share sheet
 * for a link tied to the logged-in user's GUID. onCreate binds the slider menu, the progress
 * overlay and three buttons, and builds a billing client whose purchase results are handled as in
 * QrCodeLost. onClick routes the back, menu and share presses. sendLink builds the link object,
 * its routing properties and the sheet style, then has Branch show the sheet.
 */
package it.galraro.hideMenuActivities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.SharingHelper;
import io.branch.referral.util.LinkProperties;
import io.branch.referral.util.ShareSheetStyle;

import it.galraro.GlobalContext;
import it.galraro.HideMenu;
import it.galraro.Home;
import it.galraro.R;
import it.galraro.Utility;
import it.galraro.dialog.AlertDialogWithImage;
import it.galraro.dialog.mAlertDialog;

import java.util.List;

public class ShareIt extends AppCompatActivity implements View.OnClickListener{
    /**
     * Holds the latest mAlertDialog; its OK callbacks read this field when they are clicked.
     */
    private mAlertDialog alertDialog;
    private Activity mActivity = this;
    private ConstraintLayout cl_slider;
    private HideMenu menu;
    private Context ctx = this;
    private ConstraintLayout cl_progress;
    private BillingClient billingClient;
    /**
     * Initialized at construction, so attachBaseContext can already use it; sendLink reads
     * global.user.GUID and global.link_WS_HOST from it.
     */
    private GlobalContext global = GlobalContext.getInstance();

    @Override
    protected void onResume() {
        super.onResume();
        // Hands cl_slider back to showHideMenu when it is not at x = 0 on return; onCreate has set
        // it by then.
        if(cl_slider.getTranslationX() != 0){
            Utility.showHideMenu(ctx, cl_slider,menu);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_it);
        cl_slider = findViewById(R.id.cl_slider);
        menu = findViewById(R.id.hideMenu);
        cl_progress = findViewById(R.id.cl_progreSs);


        // Only these three views get this listener, so the switch in onClick covers every id it
        // can receive.
        findViewById(R.id.iv_btnback).setOnClickListener(this);
        findViewById(R.id.iv_btnmenu).setOnClickListener(this);
        findViewById(R.id.iv_middle).setOnClickListener(this);



        getWindow().setStatusBarColor(getResources().getColor(R.color.stausBarColorLight));
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult responseCode, List<Purchase> purchases) {
                // Every purchase update goes to Utility.handleResponseListner with this client and
                // the value 0.00; its completion hides cl_progress and then shows either a success
                // dialog or the error message.
                Utility.handleResponseListner(ctx,billingClient,responseCode,purchases,0.00, new Utility.BillingCompletion() {
                    @Override
                    public void onSuccess() {
                        cl_progress.setVisibility(View.GONE);
                        AlertDialogWithImage alert = new AlertDialogWithImage(ctx,"", getResources().getString(R.string.purchaseSuccessFullMessage),getString(R.string.close), R.mipmap.icomsgsent,
                                new Utility.AlertDialogCompletition() {
                                    @Override
                                    public void onClikBtn() {
                                        Utility.makeClearIntent(mActivity, Home.class);
                                    }
                                });
                        alert.show();
                        // setCancelable(false) comes after show and keeps back presses and outside
                        // taps from dismissing the success dialog, so its close button, which goes
                        // to Home through Utility.makeClearIntent, has to be used.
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
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_btnback:{
                Utility.makeClearIntent(mActivity, Home.class);
            }break;
            case R.id.iv_btnmenu:{
                menu.setUpMenu(mActivity,cl_slider);
                Utility.showHideMenu(ctx, cl_slider,menu);
            }break;
            case R.id.iv_middle:{
                // When offline, sendLink is not called; only an OK dialog with errorNotConnection
                // appears.
                if(Utility.HaveInternetConnection(ctx)){
                   sendLink();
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
        }
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        // Attaches the context returned by global.updateBaseContextLocale, so strings such as the
        // share texts are loaded through it.
        super.attachBaseContext(global.updateBaseContextLocale(newBase));
    }

    /**
     * The canonical identifier is "galraro/" plus the GUID, so each user gets one link identity. A
     * null GUID is concatenated as "galraro/null".
     */
    private void sendLink(){
        BranchUniversalObject buo = new BranchUniversalObject()
                .setCanonicalIdentifier("galraro/" + global.user.GUID)
                .setTitle(getString(R.string.shareGalraRo_text1))
                .setContentDescription(getString(R.string.shareGalraRo_text3))
                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                .setLocalIndexMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC);
        // The $ control parameters send desktop, iOS and Android clicks to different addresses on
        // link_WS_HOST, and friendCode carries the user's GUID in the link data, in addition to
        // the canonical identifier.
        LinkProperties lp = new LinkProperties()
                .addControlParameter("$desktop_url", global.link_WS_HOST)
                .addControlParameter("$ios_url",  global.link_WS_HOST+"/download_ios_app")
                .addControlParameter("$android_url", global.link_WS_HOST+"/download_android_app")
                .addControlParameter("$match_duration", "604800")
                .addControlParameter("friendCode", global.user.GUID);
        // The title and sharing title of the sheet reuse the strings set on buo, the copy and more
        // entries use platform drawables from android.R, and setAsFullWidthStyle(true) widens the
        // sheet.
        ShareSheetStyle shareSheetStyle = new ShareSheetStyle(ctx, getString(R.string.shareGalraRo_text1), getString(R.string.shareGalraRo_text3))
                .setCopyUrlStyle(ContextCompat.getDrawable(this, android.R.drawable.ic_menu_send), "Copy", "Added to clipboard")
                .setMoreOptionStyle(ContextCompat.getDrawable(this, android.R.drawable.ic_menu_search), "Show more")
                .addPreferredSharingOption(SharingHelper.SHARE_WITH.FACEBOOK)
                .addPreferredSharingOption(SharingHelper.SHARE_WITH.EMAIL)
                .addPreferredSharingOption(SharingHelper.SHARE_WITH.MESSAGE)
                .addPreferredSharingOption(SharingHelper.SHARE_WITH.HANGOUT)
                .setAsFullWidthStyle(true)
                .setSharingTitle(getString(R.string.shareGalraRo_text3));
        // showShareSheet receives this activity, the link properties and the style; Branch builds
        // the link and runs the sheet, reporting through the listener's four callbacks.
        buo.showShareSheet(this,lp,shareSheetStyle,new Branch.BranchLinkShareListener(){
            @Override
            public void onShareLinkDialogLaunched() {

            }

            @Override
            public void onShareLinkDialogDismissed() {

            }

            @Override
            public void onLinkShareResponse(String sharedLink, String sharedChannel, BranchError error) {

            }

            @Override
            public void onChannelSelected(String channelName) {

            }
        });
    }

}
