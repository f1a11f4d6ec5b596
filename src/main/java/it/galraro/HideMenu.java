/*
 * Implements the slide-out side menu as a custom layout that inflates its own content, highlights
 * the user's current subscription tier and turns each row tap into navigation to another screen.
 * The host screen must call setUpMenu after construction, because the click handlers use the
 * activity and slider container it supplies. Subscription, language and login data are read from
 * the shared GlobalContext singleton. Logging out asks for confirmation, then starts a web-service
 * device removal, wipes the stored login and flag values and restarts on the WellCome screen; the
 * provider sign-out and clearing of the global user happen later, in the service callback.
 */
package it.galraro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import it.galraro.dialog.WarningDialog;
import it.galraro.dialog.mAlertDialog;
import it.galraro.hideMenuActivities.Abuse;
import it.galraro.hideMenuActivities.ChangeLanguage;
import it.galraro.hideMenuActivities.PersonalArea;
import it.galraro.hideMenuActivities.PurchasePage;
import it.galraro.hideMenuActivities.QrCodeLost;
import it.galraro.hideMenuActivities.ShareIt;
import it.galraro.hideMenuActivities.Tutorial;

//CLASSE RELATIVA AL STICK-MENU LATERALE

public class HideMenu extends ConstraintLayout implements View.OnClickListener {

    /**
     * Layout inflated into this view group by index(); index() finds the child views on the group
     * itself rather than through this reference.
     */
    private View view;
    /**
     * Set only by setUpMenu; every navigation branch in onClick starts activities from it, so
     * clicks before setUpMenu has run have no activity to use.
     */
    private Activity activity;
    /**
     * cl_slider is the outer container supplied by setUpMenu and handed to Utility.showHideMenu to
     * close the menu; cl_progress is this menu's own loading overlay, shown during logout.
     */
    private ConstraintLayout cl_slider, cl_progress;
    private Context ctx;
    private GlobalContext global = GlobalContext.getInstance();
    /**
     * Shared by the upgrade prompt and the logout confirmation; their callbacks dismiss through
     * this field, so it holds whichever of the two was created last.
     */
    private WarningDialog warningDialog;
    private mAlertDialog alertDialog;


    /**
     * All three constructors keep the context and run index(), so the menu is built the same way
     * whether it is created in code or inflated from XML.
     */
    public HideMenu(Context context) {
        super(context);
        this.ctx=context;
        index();
    }

    public HideMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.ctx=context;
        index();
    }

    public HideMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.ctx=context;
        index();
    }

    private void index() {
        // Inflating with this as the root attaches hidemenu's views directly under this layout,
        // which is why the later findViewById calls can be made on the layout itself.
        view= inflate(ctx, R.layout.hidemenu, this);
        LinearLayoutCompat ll_purchase=findViewById(R.id.ll_purchase);
        cl_progress=findViewById(R.id.cl_progress);
        TextView tv_subscruptionBasic=findViewById(R.id.tv_subscruptionBasic);
        TextView tv_subscruptionGov=findViewById(R.id.tv_subscruptionGov);
        TextView tv_subscruptionFull=findViewById(R.id.tv_subscruptionFull);

        findViewById(R.id.iv_closeMenu).setOnClickListener(this);
        findViewById(R.id.ll_share).setOnClickListener(this);
        findViewById(R.id.ll_howWork).setOnClickListener(this);
        findViewById(R.id.ll_personalArea).setOnClickListener(this);
        findViewById(R.id.ll_changeLanguage).setOnClickListener(this);
        findViewById(R.id.ll_notifySendReceived).setOnClickListener(this);
        findViewById(R.id.ll_reportAbuse).setOnClickListener(this);
        findViewById(R.id.ll_termCondition).setOnClickListener(this);
        findViewById(R.id.ll_privacy).setOnClickListener(this);
        findViewById(R.id.ll_faq).setOnClickListener(this);
        findViewById(R.id.ll_logout).setOnClickListener(this);
        findViewById(R.id.ll_guidCarBoat).setOnClickListener(this);
        findViewById(R.id.ll_guidPetBag).setOnClickListener(this);
        ll_purchase.setOnClickListener(this);


        // Highlights the tier read once at construction. 1 is basic and keeps the purchase row
        // visible, 2 is full and 4 is gov, which both hide it. Any other value leaves the layout
        // defaults, and a tier change needs a new menu instance to show up.
        switch (global.user.SubscriptionType){
            case 1:
                ll_purchase.setVisibility(VISIBLE);
                tv_subscruptionBasic.setBackgroundTintList(ColorStateList.valueOf(ctx.getResources().getColor(R.color.yellow2)));
                tv_subscruptionFull.setBackgroundTintList(null);
                tv_subscruptionGov.setBackgroundTintList(null);
                tv_subscruptionBasic.setTextColor(ctx.getResources().getColor(R.color.blue1));
                break;
            case 2:
                ll_purchase.setVisibility(GONE);
                tv_subscruptionFull.setBackgroundTintList(ColorStateList.valueOf(ctx.getResources().getColor(R.color.yellow2)));
                tv_subscruptionBasic.setBackgroundTintList(null);
                tv_subscruptionGov.setBackgroundTintList(null);
                tv_subscruptionFull.setTextColor(ctx.getResources().getColor(R.color.blue1));
                break;
            case 4:
                ll_purchase.setVisibility(GONE);
                tv_subscruptionGov.setBackgroundTintList(ColorStateList.valueOf(ctx.getResources().getColor(R.color.yellow2)));
                tv_subscruptionFull.setBackgroundTintList(null);
                tv_subscruptionBasic.setBackgroundTintList(null);
                tv_subscruptionGov.setTextColor(ctx.getResources().getColor(R.color.blue1));
        }
    }

    /**
     * Must be called before any click other than those that need nothing from the host; it
     * supplies the activity used to start screens and the container that showHideMenu collapses.
     */
    public void setUpMenu(Activity activity, ConstraintLayout cl_slider) {
        this.activity = activity;
        this.cl_slider = cl_slider;
    }


    @Override
    public void onClick(View v) {
        // Rebuilt on every click so a language changed in ChangeLanguage is picked up; the terms
        // and privacy links become link_WS_HOST + "info/" + currentLanguage + "/terms_condition"
        // or "/privacy_policy".
        String link_LP_HOST=global.link_WS_HOST + "info/" + global.currentLanguage;
        switch (v.getId()) {

            // Passes this menu and the host slider so the shared utility can animate the menu
            // closed.
            case R.id.iv_closeMenu:
                Utility.showHideMenu(ctx, cl_slider, this);
                break;

            case R.id.ll_personalArea:
                Utility.makeIntent(activity, PersonalArea.class);
                break;

            case R.id.ll_changeLanguage:
                Utility.makeIntent(activity, ChangeLanguage.class);
                break;

            case R.id.ll_howWork:
                Utility.makeIntent(activity, Tutorial.class);
                break;

            // The car/boat recovery screen opens for every tier, always with the CAR_BOAT
            // configuration flag.
            case R.id.ll_guidCarBoat:
                Intent intent=new Intent(activity, QrCodeLost.class);
                intent.putExtra("key_conf_guid",Enums.FlagGUIDRecoveryConf.CAR_BOAT);
                activity.startActivity(intent);
                break;

            case R.id.ll_guidPetBag:
                // Tiers below 2 (basic, or any lower value) get an upgrade prompt whose confirm
                // button opens the purchase page; the break inside the if leaves the switch, so
                // QrCodeLost is never opened for them.
                if(global.user.SubscriptionType<2) {
                    warningDialog = new WarningDialog(ctx, ctx.getResources().getString(R.string.attention), ctx.getResources().getString(R.string.subscriptionMesagge), "", 0, new Utility.Dialog2BtnCompletition() {
                        @Override
                        public void onConfirm() {
                            warningDialog.dismiss();
                            Utility.makeIntent(activity, PurchasePage.class);
                        }

                        @Override
                        public void onAnnull() {
                            warningDialog.dismiss();
                        }
                    });
                    warningDialog.show();
                    break;
                }

                intent=new Intent(activity, QrCodeLost.class);
                // A null or empty LossGUID means the user has no loss code yet, so the screen
                // opens in generate mode; otherwise it opens in recovery mode for the existing
                // code.
                intent.putExtra("key_conf_guid",global.user.LossGUID==null || global.user.LossGUID.isEmpty()?Enums.FlagGUIDRecoveryConf.LOSS_GENERATE:Enums.FlagGUIDRecoveryConf.LOSS_RECOVERY);
                activity.startActivity(intent);
                break;

            // Routes through Home rather than opening the list directly: Home reads the
            // "fromHideMenu" extra once its content has loaded and forwards it to Container.
            case R.id.ll_notifySendReceived:
                intent = new Intent(activity, Home.class);
                intent.putExtra("fromHideMenu", "toNotificationList");
                // NEW_TASK together with CLEAR_TASK discards the current back stack, so Home
                // starts fresh and runs its full content download before forwarding.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
                break;

            case R.id.ll_reportAbuse:
                Utility.makeIntent(activity, Abuse.class);
                break;

            case R.id.ll_termCondition:
                String url=link_LP_HOST+"/terms_condition";
               intent = new Intent(activity, mWebView.class);
                intent.putExtra("url_link", url);
                activity.startActivity(intent);
                break;

            case R.id.ll_privacy:
                 url=link_LP_HOST+"/privacy_policy";
                intent = new Intent(activity, mWebView.class);
                intent.putExtra("url_link", url);
                activity.startActivity(intent);
                break;

            // The FAQ address is host + language + "/faq", without the "info/" prefix used for
            // terms and privacy.
            case R.id.ll_faq:
                intent = new Intent(activity, mWebView.class);
                intent.putExtra("url_link", global.link_WS_HOST +global.currentLanguage+"/faq");
                activity.startActivity(intent);
                break;

            case R.id.ll_share:
                Utility.makeIntent(activity, ShareIt.class);
                break;

            case R.id.ll_purchase:
                Utility.makeIntent(activity, PurchasePage.class);
                break;

            case R.id.ll_logout:
                showLogoutDialog();
                break;
        }
    }

    /**
     * The confirm button goes to logOut(), while cancel only closes the dialog and leaves the
     * session as it is.
     */
    private void showLogoutDialog() {
        warningDialog = new WarningDialog(ctx, ctx.getResources().getString(R.string.logoutMenu), ctx.getResources().getString(R.string.logoutMessage), this.ctx.getResources().getString(R.string.exit), 0, new Utility.Dialog2BtnCompletition() {
            @Override
            public void onConfirm() {
                warningDialog.dismiss();
                logOut();
            }

            @Override
            public void onAnnull() {
                warningDialog.dismiss();
            }
        });
        warningDialog.show();
    }


    private void logOut() {
        // Offline logout shows only an error dialog and returns before anything is cleared, so the
        // user stays logged in.
        if (!Utility.HaveInternetConnection(ctx)) {
            alertDialog = new mAlertDialog(ctx, getResources().getString(R.string.errorNotConnection), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                @Override
                public void onClikBtn() {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
            return;
        }

        // Starts the device removal asynchronously; the steps below run at once and do not wait
        // for its callback, so navigation to WellCome happens whatever the service replies.
        deleteUserDevice();
        cl_progress.setVisibility(VISIBLE);
        // Removing the logged-user, email and password entries drops the saved session. Removing
        // the push flag makes Home.registerDevice register the device again after the next login,
        // and removing the purchase pop-up flag lets that pop-up appear once more.
        Utility.eliminashared("shared_key_for_logged_user",ctx);
        Utility.eliminashared("shared_key_email",ctx);
        Utility.eliminashared("shared_key_password",ctx);
        Utility.eliminashared("Push_notifications_enebled", ctx);
        Utility.eliminashared("Check_for_Purhcase-Pop-Up", ctx);
        // Opens the WellCome screen through the clear-stack helper, ending the session's screen
        // history.
        Utility.makeClearIntent(activity, WellCome.class);
    }



    //Metodo di logOut sul Servizio Web
    private void deleteUserDevice() {
        // Logs the device out on the web service, then signs out of the provider that matches the
        // user's login type.
        WsHandler wsHandler = new WsHandler();
            wsHandler.deleteUserDevice(new WsHandler.WsHandlerCompletion() {
                @Override
                public void onResult(boolean result, Object response) {
                    // Provider sign-out happens only when the service call reports success; a
                    // false result is just logged.
                    if (result) {
                        // singOut RTN per loginWithGoogle
                        if (global.user.LoginType == Enums.LoginType.GOOGLE) {
                            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
                            GoogleSignIn.getClient(ctx, gso).signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    Log.i("GoogleSingout", "Complete");
                                }
                            });
                            // logOut RTN per loginWithFacebook
                        } else if (global.user.LoginType == Enums.LoginType.FACEBOOK) {
                            LoginManager.getInstance().logOut();
                        }
                    } else {
                        Log.e("deleteUserDevice", "Error- result=false");
                    }
                    // Runs for both true and false results, so the in-memory user is cleared
                    // whatever the service replied.
                    global.user = null;
                }

                @Override
                public void onError() {
                    // A failed call also clears the user; no provider sign-out is attempted in
                    // this case.
                    global.user = null;
                    Log.e("deleteUserDevice", "Error - call failed");
                }
            });

    }
}
