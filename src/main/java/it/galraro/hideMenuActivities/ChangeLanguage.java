/*
 * Screen for picking the app language from five options and saving the choice to the server.
 * config seeds both language and previusLanguage from the logged-in user and highlights that
 * option; each option tap overwrites language and moves the highlight through setTint, and confirm
 * hands language to setNewLanguage. setNewLanguage checks connectivity, asks for confirmation,
 * then sends the user ID and code through WsHandler.updateLanguage. On success it stores the code
 * in the global user, persists that user as JSON, sets global.newLanguage and clears the stack
 * back to Home, where the locale wrapper in attachBaseContext applies to new activities. A billing
 * client is also built, with a listener that shows purchase outcomes.
 */
package it.galraro.hideMenuActivities;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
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
import com.google.gson.Gson;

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
import it.galraro.engine.DataInputFilter;

import java.util.List;

public class ChangeLanguage extends AppCompatActivity implements View.OnClickListener {

    //Ui
    private TextView tv_english, tv_italian, tv_german, tv_spanish, tv_french;
    /**
     * Views are all found in onCreate before config runs, since config attaches listeners to them
     * and tints them.
     */
    private Button btnConfirm;
    private ImageView btnMenu, btnBack;
    /**
     * Progress overlay shown while updateLanguage runs and hidden in every result path.
     */
    private ConstraintLayout cl_progress;
    private ConstraintLayout cl_slider;

    //Class
    private BillingClient billingClient;
    private HideMenu menu;
    private Context ctx = this;
    private Activity mActivity = this;
    private mAlertDialog alertDialog;
    /**
     * language is the currently selected two-letter code and is what gets sent; previusLanguage is
     * the code at screen start, used only to restore the highlight when offline.
     */
    private String language, previusLanguage;
    /**
     * Kept in a field so its own button callbacks can dismiss it.
     */
    private WarningDialog warningDialog;
    private GlobalContext global = GlobalContext.getInstance();

    @Override
    protected void onResume() {
        super.onResume();
        // A nonzero X translation on the slider is passed to Utility.showHideMenu on each resume;
        // at zero nothing is done.
        if(cl_slider.getTranslationX() != 0)Utility.showHideMenu(ctx,cl_slider,menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_language);
        getWindow().setStatusBarColor(getResources().getColor(R.color.stausBarColorDark));
        tv_english = findViewById(R.id.tv_english);
        tv_italian = findViewById(R.id.tv_italian);
        tv_german = findViewById(R.id.tv_german);
        tv_spanish = findViewById(R.id.tv_spanish);
        tv_french = findViewById(R.id.tv_french);
        btnConfirm = findViewById(R.id.btn_confirm);
        btnMenu = findViewById(R.id.iv_btnmenu);
        btnBack = findViewById(R.id.iv_btnback);
        cl_slider = findViewById(R.id.cl_slider);
        menu = findViewById(R.id.hideMenu);
        cl_progress = findViewById(R.id.cl_progress);
        // config must run after every findViewById above, since it wires listeners and calls
        // setTint on these views.
        config();
        // Purchase updates are passed with 0.0 to Utility.handleResponseListner; success shows a
        // non-cancelable dialog leading to Home, errors show a dismissible one.
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                Utility.handleResponseListner(ctx, billingClient, billingResult, list, 0.0, new Utility.BillingCompletion() {
                    @Override
                    public void onSuccess() {
                        cl_progress.setVisibility(View.GONE);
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
        // Option taps only change local state: for example tapping tv_german sets language to "de"
        // and setTint("de") highlights German and clears the other four; nothing is sent until
        // btn_confirm.
        switch (v.getId()) {
            case R.id.tv_english:
                language = "en";
                setTint(language);
                break;
            case R.id.tv_italian:
                language = "it";
                setTint(language);
                break;
            case R.id.tv_spanish:
                language = "es";
                setTint(language);
                break;
            case R.id.tv_german:
                language = "de";
                setTint(language);
                break;
            case R.id.tv_french:
                language = "fr";
                setTint(language);
                break;
            case R.id.btn_confirm:
               // Sends the current selection even when it equals previusLanguage; the server call
               // still happens after confirmation.
               setNewLanguage(language);
                break;
            case R.id.iv_btnmenu:
                // The menu is bound to the slider on every tap here, just before it is toggled.
                menu.setUpMenu(mActivity,cl_slider);
                Utility.showHideMenu(ctx,cl_slider,menu);
                break;
            case R.id.iv_btnback:
                Utility.makeClearIntent(mActivity,Home.class);
                break;
        }
    }


    private void config() {
        // Both fields start from the stored user language, so confirming without a tap resends
        // that same code.
        language = global.user.Language;
        previusLanguage = global.user.Language;
        tv_english.setOnClickListener(this);
        tv_italian.setOnClickListener(this);
        tv_german.setOnClickListener(this);
        tv_spanish.setOnClickListener(this);
        tv_french.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        btnMenu.setOnClickListener(this);
        setTint(language);
    }

    private void setTint(String language) {
        // Exactly one option gets the yellow2 background tint and the other four have their tint
        // cleared; a code outside these five cases leaves all tints unchanged.
        switch (language) {
            case "en":
                tv_english.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.yellow2)));
                tv_italian.setBackgroundTintList(null);
                tv_french.setBackgroundTintList(null);
                tv_spanish.setBackgroundTintList(null);
                tv_german.setBackgroundTintList(null);
                break;
            case "it":
                tv_italian.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.yellow2)));
                tv_english.setBackgroundTintList(null);
                tv_french.setBackgroundTintList(null);
                tv_spanish.setBackgroundTintList(null);
                tv_german.setBackgroundTintList(null);
                break;
            case "es":
                tv_spanish.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.yellow2)));
                tv_english.setBackgroundTintList(null);
                tv_french.setBackgroundTintList(null);
                tv_italian.setBackgroundTintList(null);
                tv_german.setBackgroundTintList(null);
                break;
            case "fr":
                tv_french.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.yellow2)));
                tv_english.setBackgroundTintList(null);
                tv_italian.setBackgroundTintList(null);
                tv_spanish.setBackgroundTintList(null);
                tv_german.setBackgroundTintList(null);
                break;
            case "de":
                tv_german.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.yellow2)));
                tv_english.setBackgroundTintList(null);
                tv_french.setBackgroundTintList(null);
                tv_spanish.setBackgroundTintList(null);
                tv_italian.setBackgroundTintList(null);
                break;
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every context this activity uses is wrapped with the locale from GlobalContext, so its
        // strings follow the saved language.
        super.attachBaseContext(global.updateBaseContextLocale(newBase));
    }

    /**
     * Takes the code as a final parameter so the nested callbacks and the retry path reuse the
     * same value.
     */
    private void setNewLanguage(final String language) {
        if(!Utility.HaveInternetConnection(ctx)){

            alertDialog = new mAlertDialog(ctx, getResources().getString(R.string.errorNotConnection),getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                @Override
                public void onClikBtn() {

                    alertDialog.dismiss();

                }

            });
            alertDialog.show();
            // Only the highlight is reset; the language field keeps the new selection, so a later
            // confirm still sends it.
            setTint(previusLanguage);
            return;
        }

        final WsHandler wsHandler = new WsHandler();
        // The request is built and sent only from onConfirm; cancelling leaves the selection and
        // highlight as they are.
        warningDialog = new WarningDialog(ctx, "", getResources().getString(R.string.answerConfirmLanguage), getResources().getString(R.string.confirm), 0, new Utility.Dialog2BtnCompletition() {
            @Override
            public void onConfirm() {
                warningDialog.dismiss();
                cl_progress.setVisibility(View.VISIBLE);
                // The request carries just the user ID and the chosen code.
                DataInputFilter dataInputFilter = new DataInputFilter();
                dataInputFilter.id = global.user.ID;
                dataInputFilter.language = language;
                wsHandler.updateLanguage(dataInputFilter, new WsHandler.WsHandlerCompletion() {
                    @Override
                    public void onResult(boolean isSuccess, Object response) {

                        if (isSuccess) {
                            cl_progress.setVisibility(View.GONE);
                            // The in-memory user is updated first so the JSON saved next already
                            // holds the new language.
                            global.user.Language = language;
                            // The whole user object is serialized with Gson and stored under this
                            // key, so the new language survives a restart.
                            Utility.salvashared("shared_key_for_logged_user",ctx,new Gson().toJson(global.user));
                            global.newLanguage = language;
                            // Clearing back to Home after global.newLanguage is set lets the next
                            // screens be created with the new locale.
                            Utility.makeClearIntent(mActivity,Home.class);

                        } else {
                            cl_progress.setVisibility(View.GONE);
                            // A failed result is expected to carry a DataErrorResponse, whose
                            // Message is shown; global state is left unchanged.
                            DataErrorResponse error = (DataErrorResponse) response;
                            alertDialog = new mAlertDialog(ctx, error.Message,getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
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
                        alertDialog = new mAlertDialog(ctx, getResources().getString(R.string.genericError),getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                            @Override
                            public void onClikBtn() {
                                alertDialog.dismiss();
                                // Retry re-enters setNewLanguage, so the connectivity check and
                                // the confirmation dialog run again before a new request.
                                setNewLanguage(language);

                            }

                        });
                        alertDialog.show();
                    }
                });

            }

            @Override
            public void onAnnull() {

                // Cancel only closes the dialog; language and the highlight stay on the chosen
                // option.
                warningDialog.dismiss();
            }
        });

        warningDialog.show();
    }



}
