/*
 * Collects sign-up details (email, phone, postal code, nation, optional corporate and friend
 * codes) and hands a filled DataUser, as JSON, to ConfirmSignIn. onCreate binds the views, and
 * config loads the nations into the spinner and pre-fills the email from a social-login user in
 * the intent and the friend code from shared preferences. Pressing next starts a chain of
 * asynchronous checks: controlEmail, controlPromoCode, controlFriendCode, then getDataGoToNext.
 * Each step is started by the previous step's success callback, or directly when its own code
 * field is empty. The fields nations, promoCode, friendCode and userFromSocial carry state between
 * steps, and cl_progress stays visible from the first check until a failure or the launch hides
 * it.
 */
package it.galraro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.gson.Gson;

import it.galraro.dialog.mAlertDialog;
import it.galraro.engine.DataErrorResponse;
import it.galraro.engine.DataFilterString;
import it.galraro.engine.DataNation;
import it.galraro.engine.DataPromoCode;
import it.galraro.engine.DataUser;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Sign-up screen whose next button runs server checks and local validation in a fixed order before
 * moving on.
 */
public class SignIn extends AppCompatActivity {

    /**
     * ctx and mActivity both hold this activity, so the anonymous listeners below can reach it
     * without writing SignIn.this.
     */
    private Context ctx = this;
    private Activity mActivity = this;
    /**
     * Shared singleton that supplies the current language, used both for the locale and in request
     * payloads.
     */
    private GlobalContext global = GlobalContext.getInstance();

    /**
     * Extras of the starting intent, which may be null when the activity is launched without them;
     * config and getDataGoToNext both check for that.
     */
    private Bundle extra;
    private WsHandler wsHandler = new WsHandler();

    /**
     * One field reused for every dialog, and each button callback dismisses whatever dialog is
     * stored here at that moment.
     */
    private mAlertDialog alertDialog;
    /**
     * Stays null unless the intent carries "userFromSocial". Otherwise getDataGoToNext creates an
     * empty one, then fills it and sends it on.
     */
    private DataUser userFromSocial;
    /**
     * Stays null until the nations request succeeds, and its order matches the spinner entries
     * after the placeholder.
     */
    private ArrayList<DataNation> nations;
    /**
     * Holds the verified corporate code, or null when that field was left empty.
     */
    private DataPromoCode promoCode;
    private String friendCode;


    /** InitComponet*/

    private ImageView iv_btnBack;
    private AppCompatEditText et_phone, et_email, et_cap, et_codAmico, et_codCorporate;
    private AppCompatSpinner sp_nation;
    private AppCompatButton btn_next;
    private ConstraintLayout cl_progress;








    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they would return null.
        setContentView(R.layout.signin);


        /** set color to StatusBar*/
        getWindow().setStatusBarColor(getResources().getColor(R.color.stausBarColorDark));
        /** InitView */
        et_phone=findViewById(R.id.et_phone);
        et_email=findViewById(R.id.et_email);
        et_cap=findViewById(R.id.et_cap);
        et_codAmico=findViewById(R.id.et_codFriend);
        et_codCorporate=findViewById(R.id.et_codCorporte);
        sp_nation=findViewById(R.id.sp_nation);
        btn_next=findViewById(R.id.btn_next);
        iv_btnBack=findViewById(R.id.iv_btnback);
        cl_progress=findViewById(R.id.cl_progress);

        // Read before config, which needs the extras to find a social-login user.
        extra= getIntent().getExtras();

        config();

        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the chain of checks, and only the last step opens the next screen.
                controlEmail();
            }
        });


        iv_btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Hides the keyboard when the spinner is touched. Returning false leaves the touch
        // unconsumed, so the spinner still opens.
        sp_nation.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Utility.hideKeyboard(mActivity,view);
                return false;
            }
        });

        sp_nation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Selection is only logged, and the chosen position is read later in controlField
                // and getDataGoToNext.
                Log.i("info", String.valueOf(i));

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


    } //END onCreate

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the current language before any resources are loaded, so all
        // strings on this screen follow that locale.
        super.attachBaseContext(global.updateBaseContextLocale(newBase));
    }


    private void config(){
        // The nations request is asynchronous, so the rest of config runs without waiting for it.
        setUpNationsSpinner();

        if(extra!=null && extra.containsKey("userFromSocial")){
            String userJson = extra.getString("userFromSocial");
            Gson gson=new Gson();
            userFromSocial=gson.fromJson(userJson,DataUser.class);
            et_email.setText(userFromSocial.Email);
            // The email comes from the social account, so the field is made unfocusable and the
            // user cannot edit it.
            et_email.setFocusable(false);
            et_email.setFocusableInTouchMode(false);
        }


        // Pre-fills a friend code saved from an opened link, and skips this when nothing is saved
        // under that key.
        if(Utility.leggishared("FriendCode from link",ctx)!=null){
            et_codAmico.setText(Utility.leggishared("FriendCode from link",ctx));
        }

    }

    private void setUpNationsSpinner(){
        // Without a connection only a notice is shown, with no retry, and the spinner is left
        // without entries.
        if (!Utility.HaveInternetConnection(ctx)) {
            alertDialog=new mAlertDialog(ctx, getResources().getString(R.string.errorNotConnection), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                @Override
                public void onClikBtn() {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
        } else {
            wsHandler.getAllNations(new WsHandler.WsHandlerCompletion() {
                @Override
                public void onResult(boolean result, Object obj) {
                    if(result){
                        // The success payload's string form is parsed as a JSON array of
                        // DataNation.
                        nations = new ArrayList<>(Arrays.asList(new Gson().fromJson(obj.toString(), DataNation[].class)));
                        ArrayList<String> nationsString = new ArrayList<>();
                        // The placeholder takes position 0, so spinner position p maps to
                        // nations.get(p - 1).
                        nationsString.add(getResources().getString(R.string.nation));
                        for (DataNation i : nations ) {
                            nationsString.add(i.Name);
                        }

                        ArrayAdapter<String> adapter =
                                new ArrayAdapter<>(ctx, R.layout.item_spinner, nationsString);
                        sp_nation.setAdapter(adapter);
                    }else{
                        // On a false result the payload is cast to DataErrorResponse, and its
                        // Message becomes the dialog text.
                        DataErrorResponse dataErrorResponse=(DataErrorResponse) obj;
                        alertDialog= new mAlertDialog(ctx, dataErrorResponse.Message, getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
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
                    alertDialog=new mAlertDialog(ctx, getResources().getString(R.string.genericError), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                        @Override
                        public void onClikBtn() {
                            alertDialog.dismiss();
                            // Dismissing the generic-error dialog reruns the whole nations
                            // request.
                            setUpNationsSpinner();
                        }
                    });
                    alertDialog.show();
                }
            });
        }
    }

    private void controlEmail(){
        if (!Utility.HaveInternetConnection(ctx)) {
            alertDialog=new mAlertDialog(ctx, getResources().getString(R.string.errorNotConnection), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                @Override
                public void onClikBtn() {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
        } else {
            // The overlay is shown before the first request, and every later failure path hides it
            // again.
            cl_progress.setVisibility(View.VISIBLE);

            DataFilterString email=new DataFilterString();
            email.Filter=et_email.getText().toString();
            // The current language goes along with the email, next to the typed address.
            email.Language=global.currentLanguage;

            wsHandler.verifyEmail(email, new WsHandler.WsHandlerCompletion() {
                @Override
                public void onResult(boolean result, Object obj) {
                    if(result){
                        // A valid email moves on to the corporate code check while the overlay
                        // stays visible.
                        controlPromoCode();
                    }else{
                        cl_progress.setVisibility(View.GONE);
                        DataErrorResponse dataErrorResponse=(DataErrorResponse) obj;
                        alertDialog= new mAlertDialog(ctx, dataErrorResponse.Message, getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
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
                    alertDialog=new mAlertDialog(ctx, getResources().getString(R.string.genericError), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                        @Override
                        public void onClikBtn() {
                            alertDialog.dismiss();
                            // The OK button repeats this email check from the start.
                            controlEmail();
                        }
                    });
                    alertDialog.show();
                }
            });
        }
      }

    private void controlPromoCode(){
        if (!Utility.HaveInternetConnection(ctx)) {
            alertDialog=new mAlertDialog(ctx, getResources().getString(R.string.errorNotConnection), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                @Override
                public void onClikBtn() {
                    alertDialog.dismiss();
                }
            });
            // Hidden here because controlEmail showed it before calling this step.
            cl_progress.setVisibility(View.GONE);
            alertDialog.show();
        } else {
            // Only an exactly empty field skips verification, so text made only of spaces is sent
            // to the server as a code.
            if(!et_codCorporate.getText().toString().equals("")){
                DataFilterString codice=new DataFilterString();
                codice.Filter=et_codCorporate.getText().toString();

                wsHandler.verifyPromoCode(codice, new WsHandler.WsHandlerCompletion() {
                    @Override
                    public void onResult(boolean result, Object obj) {
                        if(result){
                            // Keeps the server's promo details, whose Code, ID and
                            // SubscriptionType getDataGoToNext copies into the user.
                            promoCode= new Gson().fromJson(obj.toString(),DataPromoCode.class);
                            controlFriendCode();
                        }else{
                            cl_progress.setVisibility(View.GONE);
                            DataErrorResponse dataErrorResponse=(DataErrorResponse) obj;
                            alertDialog= new mAlertDialog(ctx, dataErrorResponse.Message, getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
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
                        alertDialog=new mAlertDialog(ctx, getResources().getString(R.string.genericError), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                            @Override
                            public void onClikBtn() {
                                alertDialog.dismiss();
                                controlPromoCode();
                            }
                        });
                        alertDialog.show();
                    }
                });
            }else{
                // Reset so a code verified on an earlier attempt is not reused after the field is
                // cleared.
                promoCode = null;
                controlFriendCode();
            }
        }
    }

    private void controlFriendCode(){
        if (!Utility.HaveInternetConnection(ctx)) {
            alertDialog=new mAlertDialog(ctx, getResources().getString(R.string.errorNotConnection), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                @Override
                public void onClikBtn() {
                    alertDialog.dismiss();
                }
            });
            cl_progress.setVisibility(View.GONE);
            alertDialog.show();
        } else {
            if(!et_codAmico.getText().toString().equals("")){
                DataFilterString codice=new DataFilterString();
                codice.Filter=et_codAmico.getText().toString();

                wsHandler.verifyFriendCode(codice, new WsHandler.WsHandlerCompletion() {
                    @Override
                    public void onResult(boolean result, Object obj) {
                        if(result){
                            // The field is read again when the callback runs, so this stores
                            // whatever text is in it at that moment.
                            friendCode=et_codAmico.getText().toString();
                            getDataGoToNext(promoCode,friendCode);
                        }else{
                            DataErrorResponse dataErrorResponse=(DataErrorResponse) obj;
                            alertDialog= new mAlertDialog(ctx, dataErrorResponse.Message, getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                                @Override
                                public void onClikBtn() {
                                    alertDialog.dismiss();
                                }
                            });
                            cl_progress.setVisibility(View.GONE);
                            alertDialog.show();
                        }
                    }

                    @Override
                    public void onError() {
                        cl_progress.setVisibility(View.GONE);
                        alertDialog=new mAlertDialog(ctx, getResources().getString(R.string.genericError), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                            @Override
                            public void onClikBtn() {
                                alertDialog.dismiss();
                                controlFriendCode();
                            }
                        });
                        alertDialog.show();
                    }
                });
            }else{
                // Reset for the same reason as promoCode, so an earlier friend code does not carry
                // over.
                friendCode = null;
                getDataGoToNext(promoCode,friendCode);
            }
        }
    }

    private void getDataGoToNext(DataPromoCode promoCodeData,String friendCodeData) {

        // Stays 0 without extras. Bundle.getInt also returns 0 when the "LoginType" key is
        // missing.
        int loginType=0;
        if (extra != null) {
            loginType = extra.getInt("LoginType");
        }

        // Local field checks run only after all server checks pass, and on failure controlField
        // has already shown a dialog and hidden the overlay.
        if (!controlField()) return;
        // Users who did not come from a social login start from an empty DataUser.
        if (userFromSocial == null) userFromSocial = new DataUser();


        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Records the name of the current network operator, taken from the telephony service.
        userFromSocial.Carrier = manager.getNetworkOperatorName();
        userFromSocial.LoginType =loginType;
        userFromSocial.SubscriptionType = 1;

        userFromSocial.Email = et_email.getText().toString();
        userFromSocial.Phone = et_phone.getText().toString();
        userFromSocial.Zip = et_cap.getText().toString();
        userFromSocial.Language=global.currentLanguage;

        // position 0 is the placeholder entry, so nations are offset by one
        int nationPos = sp_nation.getSelectedItemPosition();
        // Example: choosing the third spinner entry gives position 3, which reads nations.get(2).
        // Position 0 is the placeholder, and controlField has already rejected it.
        if (nationPos != 0) {
            userFromSocial.Nation = nations.get(nationPos - 1).Name;
            userFromSocial.Nation2D = nations.get(nationPos - 1).Code2D;
            userFromSocial.NationID = nations.get(nationPos - 1).ID;
        }
        // A verified corporate code supplies the promo code, its ID and the subscription type.
        if (promoCodeData!= null) {
            userFromSocial.Promocode = promoCodeData.Code;
            userFromSocial.PromocodeID = promoCodeData.ID;
            userFromSocial.SubscriptionType = promoCodeData.SubscriptionType;
        }

        // The friend code is copied only when non-empty, so FriendGUID otherwise keeps any value
        // the social user already had.
        if (friendCodeData != null && !friendCodeData.equals("")){
            userFromSocial.FriendGUID = friendCodeData;
        }

        // Only email logins get the fixed Password value, and other login types keep whatever the
        // user object held.
        if(userFromSocial.LoginType==Enums.LoginType.EMAIL){
            userFromSocial.Password = "Password";
        }

        // The referral code from a link is applied and then removed from shared preferences, so it
        // is attached to one sign-up only.
        if(Utility.leggishared("ReferralCode from link",ctx)!=null){
            userFromSocial.ReferralCode=Utility.leggishared("ReferralCode from link",ctx);
            Utility.eliminashared("ReferralCode from link",ctx);
        }

        Intent intent = new Intent(this, ConfirmSignIn.class);
        // The next screen receives the user as a JSON string under "user", not as a Parcelable.
        intent.putExtra("user", new Gson().toJson(userFromSocial, DataUser.class));
        startActivity(intent);

        // This activity is not finished, so going back from ConfirmSignIn returns here with the
        // fields still filled.
        cl_progress.setVisibility(View.GONE);
    }

    /**
     * Checks run in a fixed order and stop at the first failure, which shows its own message. The
     * method returns true only when every check passes.
     */
    private boolean controlField(){
         // Rejects an empty email, phone or postal code, or the placeholder nation at position 0.
         if (TextUtils.isEmpty(et_email.getText()) || TextUtils.isEmpty(et_phone.getText()) ||
                TextUtils.isEmpty(et_cap.getText()) || sp_nation.getSelectedItemPosition() == 0) {


             alertDialog=new mAlertDialog(ctx, getResources().getString(R.string.allFieldRequired), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                 @Override
                 public void onClikBtn() {
                     alertDialog.dismiss();
                 }
             });
             alertDialog.show();
             cl_progress.setVisibility(View.GONE);
            return false;
        }

        // The email is trimmed before matching Patterns.EMAIL_ADDRESS, while getDataGoToNext
        // stores the untrimmed text.
        if (!Patterns.EMAIL_ADDRESS.matcher(et_email.getText().toString().trim()).matches()) {

            alertDialog=new mAlertDialog(ctx, getResources().getString(R.string.notValidEmail), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                @Override
                public void onClikBtn() {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
            cl_progress.setVisibility(View.GONE);
            return false;
        }

        // The phone is likewise trimmed and matched against Patterns.PHONE, the framework's loose
        // pattern for phone numbers.
        if (!Patterns.PHONE.matcher(et_phone.getText().toString().trim()).matches()) {
            alertDialog=new mAlertDialog(ctx, getResources().getString(R.string.notValidPhone), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                @Override
                public void onClikBtn() {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
            cl_progress.setVisibility(View.GONE);
            return false;
        }

        return true;

    }

}
