/*
 * Activity where the logged-in user views and edits their profile: email, phone, postcode, nation
 * and, for email logins, password. On creation it loads the nation list from the web service into
 * a spinner, then config fills the fields from global.user and locks them. The save button toggles
 * between unlocking the fields and saveData. saveData validates with controlField, optionally
 * calls updatePassword, then hands a DataUser to updateAccount, which sends it and on success
 * stores it in shared preferences and global.user. The editable flag, the nations list and the
 * single alertDialog field are shared by these steps, and a billing client reports purchase
 * results through dialogs.
 */
package it.galraro.hideMenuActivities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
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
import it.galraro.dialog.NotificationSuccesSendDialog;
import it.galraro.dialog.mAlertDialog;
import it.galraro.engine.DataErrorResponse;
import it.galraro.engine.DataInputPassword;
import it.galraro.engine.DataNation;
import it.galraro.engine.DataUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PersonalArea extends AppCompatActivity {
    //region Variabili

    private Activity mActivity = this;
    private Context ctx = this;
    private AppCompatEditText et_email,et_phone,et_zip,et_oldPsw,et_newPsw,et_confirmPsw;
    private WsHandler wsHandler = new WsHandler();
    private AppCompatButton btn_save;
    private BillingClient billingClient;
    /**
     * global.user is read to fill and validate the form and is replaced after a successful account
     * update.
     */
    private GlobalContext global = GlobalContext.getInstance();
    private ConstraintLayout cl_progress,cl_pswSection,cl_slider;
    private ImageView btn_back,btn_menu;
    private Spinner sp_nation;
    /**
     * Parsed nation list, null until the web service answers. Entry i is shown at spinner position
     * i+1, because position 0 holds the placeholder label.
     */
    private ArrayList<DataNation> nations;
    /**
     * Read by the save button: false means the next tap unlocks the fields, true means it saves.
     */
    private boolean editable=false;
    /**
     * One field reused for every dialog, so each completion callback dismisses whichever dialog
     * was created last.
     */
    private mAlertDialog alertDialog;
    private HideMenu menu;

    //endregion

    //region LifeCycle
    @Override
    protected void onResume() {
        super.onResume();
        // showHideMenu is called only when the slider is not at translation zero; it is the same
        // call the menu button uses to toggle it.
        if(cl_slider.getTranslationX()!=0){
            Utility.showHideMenu(ctx,cl_slider,menu);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personal_area);
        // getColor(int) on Resources is the deprecated single-argument form, kept for the status
        // bar tint.
        getWindow().setStatusBarColor(getResources().getColor(R.color.stausBarColorDark));

        //region Setup Screen Element(Button,Text)

        btn_back = findViewById(R.id.iv_btnback);
        btn_save = findViewById(R.id.btn_save);
        et_email = findViewById(R.id.et_email);
        et_phone = findViewById(R.id.et_phone);
        et_zip = findViewById(R.id.et_cap);
        et_oldPsw = findViewById(R.id.et_oldPsw);
        et_newPsw = findViewById(R.id.et_newPsw);
        et_confirmPsw = findViewById(R.id.et_confirmPsw);
        cl_pswSection = findViewById(R.id.cl_passWordSection);
        sp_nation = findViewById(R.id.sp_nation);
        cl_slider = findViewById(R.id.cl_slider);
        menu = findViewById(R.id.hideMenu);
        btn_menu = findViewById(R.id.iv_btnmenu);
        cl_progress = findViewById(R.id.cl_progreSs);

        //endregion


        setUpNationsSpinner();
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // First tap unlocks the fields and relabels the button to save; the next tap runs
                // saveData, which does not relock on its own.
                if(editable==true){
                    saveData();
                }else{
                    unlockFiled();
                }
            }
        });
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.makeClearIntent(mActivity,Home.class);
            }
        });
        btn_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is set up with this activity and slider before each toggle.
                menu.setUpMenu(mActivity,cl_slider);
                Utility.showHideMenu(ctx,cl_slider,menu);
            }
        });

        //Inizializzazione Billing Client
        billingClient= BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                        // Every purchase update goes to Utility.handleResponseListner with an
                        // amount of 0.00. Success hides the overlay and shows a dialog whose
                        // button clears the stack back to Home; an error shows the returned
                        // message in a dismissable dialog.
                        Utility.handleResponseListner(ctx, billingClient, billingResult, list, 0.00, new Utility.BillingCompletion() {
                            @Override
                            public void onSuccess() {
                                //Succes
                                cl_progress.setVisibility(View.GONE);
                                AlertDialogWithImage dialog = new AlertDialogWithImage(ctx,"",getResources().getString(R.string.purchaseSuccessFullMessage),getString(R.string.close),R.mipmap.icomsgsent,new Utility.AlertDialogCompletition() {
                                    @Override
                                    public void onClikBtn() {
                                        Utility.makeClearIntent(mActivity,Home.class);
                                    }
                                });
                                dialog.show();
                                // With cancel turned off, the close button, which leads to Home,
                                // is the only way out of the success dialog.
                                dialog.setCancelable(false);

                            }

                            @Override
                            public void onError(String error) {
                                cl_progress.setVisibility(View.GONE);
                                //Andato male
                                alertDialog = new mAlertDialog(ctx,error, getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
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

    //endregion

    //region Functions

    private void config(){
        // The password section is shown only for email logins; other login types never see or send
        // password fields.
        if(global.user.LoginType==Enums.LoginType.EMAIL)
            cl_pswSection.setVisibility(View.VISIBLE);
        else
            cl_pswSection.setVisibility(View.GONE);
        et_email.setText(global.user.Email);
        et_zip.setText(global.user.Zip);
        et_phone.setText(global.user.Phone);
        // The offline path calls config with nations still null, so the spinner selection is
        // skipped and only the text fields are filled.
        if(nations!=null&&nations.size()!=0){
            if(global.user.NationID!=0){
                // position 0 of the spinner is the "nation" placeholder
                for(int i=0;i<nations.size();i++){
                    if(global.user.NationID==nations.get(i).ID){
                        // The offset skips the placeholder: NationID 7 found at nations index 2
                        // selects position 3. The loop does not stop, so a repeated ID selects its
                        // last match.
                        sp_nation.setSelection(i+1);
                    }
                }
            }
        }
        cl_progress.setVisibility(View.GONE);
        lockField();

    }
    /**
     * Relabels the button to edit, greys the email, phone and postcode text, and turns off focus
     * on the phone, postcode and password fields and the nation spinner.
     */
    private void lockField(){
        btn_save.setText(getString(R.string.edit));
        et_phone.setTextColor(getResources().getColor(R.color.gray2));
        et_email.setTextColor(getResources().getColor(R.color.gray2));
        et_zip.setTextColor(getResources().getColor(R.color.gray2));
        // Both focus flags are cleared because a tap in touch mode only reaches the field when it
        // is focusable in touch mode.
        et_phone.setFocusable(false);
        et_phone.setFocusableInTouchMode(false);
        et_zip.setFocusable(false);
        et_zip.setFocusableInTouchMode(false);
        et_oldPsw.setFocusable(false);
        et_oldPsw.setFocusableInTouchMode(false);
        et_newPsw.setFocusable(false);
        et_newPsw.setFocusableInTouchMode(false);
        et_confirmPsw.setFocusable(false);
        et_confirmPsw.setFocusableInTouchMode(false);
        sp_nation.setEnabled(false);
        sp_nation.setClickable(false);
        editable=false;
    }
    /**
     * Mirror of lockField: button labelled save, black text, focus and spinner enabled, editable
     * set to true.
     */
    private void unlockFiled(){
        btn_save.setText(getString(R.string.save));
        et_phone.setTextColor(getResources().getColor(android.R.color.black));
        et_email.setTextColor(getResources().getColor(android.R.color.black));
        et_zip.setTextColor(getResources().getColor(android.R.color.black));
        et_phone.setFocusable(true);
        et_phone.setFocusableInTouchMode(true);
        et_zip.setFocusable(true);
        et_zip.setFocusableInTouchMode(true);
        et_oldPsw.setFocusable(true);
        et_oldPsw.setFocusableInTouchMode(true);
        et_newPsw.setFocusable(true);
        et_newPsw.setFocusableInTouchMode(true);
        et_confirmPsw.setFocusable(true);
        et_confirmPsw.setFocusableInTouchMode(true);
        sp_nation.setEnabled(true);
        sp_nation.setClickable(true);
        editable=true;
    }

    private void setUpNationsSpinner(){
        cl_progress.setVisibility(View.VISIBLE);
        // When offline, an error dialog is shown and config still runs, so the form shows the
        // stored user with an unfilled spinner.
        if(Utility.HaveInternetConnection(ctx)){
            wsHandler.getAllNations(new WsHandler.WsHandlerCompletion() {
                @Override
                public void onResult(boolean success, Object body) {
                    if(success){
                        // The body text is parsed as a JSON array of DataNation and wrapped in a
                        // growable ArrayList.
                        nations = new ArrayList<>(Arrays.asList(new Gson().fromJson(body.toString(), DataNation[].class)));
                        ArrayList<String> names = new ArrayList<>();
                        // The placeholder goes first, so names holds nations.size()+1 entries,
                        // matching the index offset used in config and updateAccount.
                        names.add(getResources().getString(R.string.nation));
                        for(DataNation nation:nations){
                            names.add(nation.Name);
                        }
                        ArrayAdapter<String> adapter= new ArrayAdapter<>(ctx, R.layout.item_spinner,names);
                        sp_nation.setAdapter(adapter);
                        config();
                    }else{
                        // On a server-reported failure the body is cast to DataErrorResponse, and
                        // its button leaves the screen through onBackPressed.
                        DataErrorResponse response = (DataErrorResponse) body;
                        alertDialog = new mAlertDialog(ctx,response.Message, getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                            @Override
                            public void onClikBtn() {
                                alertDialog.dismiss();
                                onBackPressed();
                            }
                        });
                        alertDialog.show();
                        cl_progress.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onError() {
                    cl_progress.setVisibility(View.GONE);
                    alertDialog = new mAlertDialog(ctx,getResources().getString(R.string.genericError), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                        @Override
                        public void onClikBtn() {
                            alertDialog.dismiss();
                            // Retrying re-runs the whole load, which shows the overlay again and,
                            // on success, refills and relocks the form.
                            setUpNationsSpinner();
                        }
                    });
                    alertDialog.show();
                }
            });
        }else{
            alertDialog = new mAlertDialog(ctx,getResources().getString(R.string.errorNotConnection), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                @Override
                public void onClikBtn() {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
            config();
        }
    }

    private void saveData(){
        // Connectivity is checked before the overlay is shown, so going offline leaves the screen
        // unchanged apart from the dialog.
        if(!Utility.HaveInternetConnection(ctx)){
            alertDialog = new mAlertDialog(ctx,getResources().getString(R.string.errorNotConnection), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                @Override
                public void onClikBtn() {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
            return;
        }
        cl_progress.setVisibility(View.VISIBLE);
        // controlField hides the overlay itself only in its first branch, so it is hidden again
        // here for every failed check.
        if(controlField()==false){
            cl_progress.setVisibility(View.GONE);
            return;
        }
        // Same trigger as controlField's password block, so by this point all three password
        // fields are filled, the new one has at least 8 characters, the old one matches the stored
        // value and the confirmation matches.
        if(global.user.LoginType==Enums.LoginType.EMAIL&&(!TextUtils.isEmpty(et_oldPsw.getText())||!TextUtils.isEmpty(et_newPsw.getText())||!TextUtils.isEmpty(et_confirmPsw.getText()))){
            final DataInputPassword input = new DataInputPassword();
            input.ID = global.user.ID;
            input.NewPassword = et_newPsw.getText().toString();
            input.OldPassword = et_oldPsw.getText().toString();
            wsHandler.updatePassword(input, new WsHandler.WsHandlerCompletion() {
                @Override
                public void onResult(boolean success,Object body) {
                    if(success){
                        // The new password replaces the stored one that controlField compares
                        // against. The base for the account update is then read from the
                        // logged-user JSON in shared preferences rather than from global.user.
                        Utility.salvashared("shared_key_password",ctx,et_newPsw.getText().toString());
                        String jsonUser = Utility.leggishared("shared_key_for_logged_user",ctx);
                        final DataUser input = new Gson().fromJson(jsonUser,DataUser.class);
                        updateAccount(input);
                    }else{
                        cl_progress.setVisibility(View.GONE);
                        DataErrorResponse response = (DataErrorResponse) body;
                        alertDialog = new mAlertDialog(ctx,response.Message, getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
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
                    alertDialog = new mAlertDialog(ctx,getResources().getString(R.string.genericError), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                        @Override
                        public void onClikBtn() {
                            alertDialog.dismiss();
                            // Retrying calls saveData again, so connectivity and every field check
                            // run once more before resending.
                            saveData();
                        }
                    });
                    alertDialog.show();
                }
            });
        }else{
            // The Gson round trip builds a separate DataUser, so the edits made in updateAccount
            // do not reach global.user until the server accepts them.
            updateAccount(new Gson().fromJson(new Gson().toJson(global.user),DataUser.class));
        }

    }
    private void updateAccount(final DataUser input){
        // The caller's object is overwritten with the ID, carrier, phone, postcode and nation
        // taken from the screen and the current user.
        input.ID = global.user.ID;
        // Carrier is the network operator name reported by TelephonyManager at save time.
        input.Carrier = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
        input.Phone = et_phone.getText().toString();
        input.Zip = et_zip.getText().toString();
        // Subtracting one maps the spinner to nations; controlField has already ruled out position
        // 0, so position 3 reads nations.get(2).
        input.Nation = nations.get(sp_nation.getSelectedItemPosition()-1).Name;
        input.Nation2D = nations.get(sp_nation.getSelectedItemPosition()-1).Code2D;
        input.NationID = nations.get(sp_nation.getSelectedItemPosition()-1).ID;
        wsHandler.updateAccount(input, new WsHandler.WsHandlerCompletion() {
            @Override
            public void onResult(boolean success,Object body) {
                if(success){
                    // The token from the current user is copied in before the update is saved, so
                    // the stored JSON and the new global.user both keep it.
                    input.AuthToken = global.user.AuthToken;
                    Utility.salvashared("shared_key_for_logged_user",ctx,new Gson().toJson(input));
                    global.user = input;
                    // The overlay stays up behind this dialog, and cancelling the dialog leaves
                    // the screen through onBackPressed.
                    new NotificationSuccesSendDialog(ctx, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            onBackPressed();
                        }
                    },getString(R.string.updatedAccount)).show();
                }else{
                    cl_progress.setVisibility(View.GONE);
                    DataErrorResponse response = (DataErrorResponse) body;
                    alertDialog = new mAlertDialog(ctx,response.Message, getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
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
                alertDialog = new mAlertDialog(ctx,getResources().getString(R.string.genericError), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                    @Override
                    public void onClikBtn() {
                        // The retry resends the same input object, with the field values captured
                        // at the first attempt.
                        updateAccount(input);
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        });
    }

    /**
     * Runs the checks in order and stops at the first failure, which shows its dialog and returns
     * false. The order is required fields, email pattern, phone pattern, then the password rules.
     */
    private boolean controlField(){
        // A position below 1 means the placeholder is selected or the spinner has no items.
        if(TextUtils.isEmpty(et_email.getText())||TextUtils.isEmpty(et_phone.getText())||TextUtils.isEmpty(et_zip.getText())||sp_nation.getSelectedItemPosition()<1){
            alertDialog = new mAlertDialog(ctx,getResources().getString(R.string.allFieldRequired), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                @Override
                public void onClikBtn() {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
            cl_progress.setVisibility(View.GONE);
            return false;
        }
      else if(!Patterns.EMAIL_ADDRESS.matcher(et_email.getText().toString().trim()).matches()){
            alertDialog = new mAlertDialog(ctx,getResources().getString(R.string.notValidEmail), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                @Override
                public void onClikBtn() {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
            return false;
        }
      else if(!Patterns.PHONE.matcher(et_phone.getText().toString().trim()).matches()){
            alertDialog = new mAlertDialog(ctx,getResources().getString(R.string.notValidPhone), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                @Override
                public void onClikBtn() {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
            return false;
        }else if(global.user.LoginType==Enums.LoginType.EMAIL&&(!et_newPsw.getText().toString().equals("")||!et_oldPsw.getText().toString().equals("")||!et_confirmPsw.getText().toString().equals(""))){
            if(et_newPsw.getText().toString().equals("")||et_oldPsw.getText().toString().equals("")||et_confirmPsw.getText().toString().equals("")){
                alertDialog = new mAlertDialog(ctx,getResources().getString(R.string.renewPswMessage), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                    @Override
                    public void onClikBtn() {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
                return false;
            }
            // Length is counted on the raw text: a 7-character password is rejected and an
            // 8-character one passes.
            if(et_newPsw.getText().toString().length()<8){
                alertDialog = new mAlertDialog(ctx,getResources().getString(R.string.newPswNotValid), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                    @Override
                    public void onClikBtn() {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
                return false;
            }
            // The old password is checked against the copy in shared preferences, not against the
            // server.
            if(!et_oldPsw.getText().toString().equals(Utility.leggishared("shared_key_password",ctx))){
                alertDialog = new mAlertDialog(ctx,getResources().getString(R.string.oldPswNotEqual), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                    @Override
                    public void onClikBtn() {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
                return false;
            }
            // The confirmation must equal the new password exactly, case and spaces included.
            if(!et_newPsw.getText().toString().equals(et_confirmPsw.getText().toString())){
                alertDialog = new mAlertDialog(ctx,getResources().getString(R.string.cofirmPswNotEqual), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                    @Override
                    public void onClikBtn() {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
                return false;
            }
        }
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is passed through global.updateBaseContextLocale before the activity
        // uses it, so strings and other resources are looked up through the returned context.
        super.attachBaseContext(global.updateBaseContextLocale(newBase));
    }

    //endregion
}
