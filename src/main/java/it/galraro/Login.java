/*
 * Signs a user in and preloads the data the home screen needs before opening it. A click on the
 * login button runs getData, which checks connectivity and non-empty fields, then chains three
 * WsHandler requests: login, then the content list, then the answer list. Each request starts only
 * from the previous one's success branch. Results are parsed with Gson into fields of the shared
 * GlobalContext singleton, and the user, email and password are also saved through
 * Utility.salvashared. Failed results show an mAlertDialog, and network errors offer a retry that
 * reruns getData from the start.
 */
package it.galraro;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.gson.Gson;

import it.galraro.dialog.RecoveryPswDialog;
import it.galraro.dialog.mAlertDialog;
import it.galraro.engine.DataAnswer;
import it.galraro.engine.DataErrorResponse;
import it.galraro.engine.DataFirstLevel;
import it.galraro.engine.DataUser;

import java.util.ArrayList;
import java.util.Arrays;

public class Login extends AppCompatActivity {

    /**
     * Both fields hold this activity, so the anonymous callbacks below can pass it where an
     * Activity or a Context is needed.
     */
    private Activity activity = this;
    private Context ctx = this;

    /**
     * Shared singleton that getData writes the parsed user, new language, content list and answer
     * list into.
     */
    private GlobalContext global = GlobalContext.getInstance();
    private WsHandler wsHandler = new WsHandler();
    /**
     * Reassigned for every dialog shown, and each OK callback dismisses whatever dialog this field
     * holds when it is clicked.
     */
    private mAlertDialog alertDialog;

    private AppCompatButton btn_login;
    private AppCompatEditText et_email, et_psw;
    private TextView tv_recoveryPsw;
    /**
     * Progress overlay, made visible when requests start and hidden again on errors and after the
     * login result.
     */
    private ConstraintLayout cl_progress;
    private ImageView iv_btnBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        getWindow().setStatusBarColor(getResources().getColor(R.color.stausBarColorDark));

        et_email = findViewById(R.id.et_email);
        et_psw = findViewById(R.id.et_password);
        btn_login = findViewById(R.id.btn_login);
        tv_recoveryPsw = findViewById(R.id.tv_recoveryPsw);
        iv_btnBack = findViewById(R.id.iv_btnback);

        cl_progress = findViewById(R.id.cl_progress);

        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getData();
            }
        });

        iv_btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        tv_recoveryPsw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declared locally, so opening password recovery does not replace the alertDialog
                // field that the request callbacks dismiss.
                RecoveryPswDialog alertDialog = new RecoveryPswDialog(ctx);
                alertDialog.show();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Hands the superclass the context returned by global.updateBaseContextLocale, so
        // resources this activity loads come from that context.
        super.attachBaseContext(global.updateBaseContextLocale(newBase));
    }

    /**
     * Returns false if either field is empty, for example email "a@b" with an empty password;
     * whitespace-only text counts as filled.
     */
    private boolean controlField(){
        boolean area = true;

        if(et_email.getText().toString().equals("")) area = false;
        if(et_psw.getText().toString().equals("")) area = false;

        return area;
    }

    private void getData(){

        // Without a connection no request is sent, and the dialog only offers OK with no retry.
        if(!Utility.HaveInternetConnection(ctx)){
            alertDialog = new mAlertDialog(ctx, getResources().getString(R.string.errorNotConnection), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                @Override
                public void onClikBtn() {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
            return;
        }

        // Empty fields end the attempt silently: no dialog is shown and the overlay stays hidden.
        if(!controlField()) return;

        cl_progress.setVisibility(View.VISIBLE);

        // Captured as finals so the callbacks save exactly the submitted values, even if the
        // fields are edited while the request runs.
        final String email = et_email.getText().toString();
        final String psw = et_psw.getText().toString();

        wsHandler.login(email, psw, new WsHandler.WsHandlerCompletion() {
            @Override
            public void onResult(boolean success, Object content) {

                if(success){

                    // The success payload's string form is read as DataUser JSON, then serialized
                    // back to JSON for storage.
                    global.user = new Gson().fromJson(content.toString(), DataUser.class);
                    Utility.salvashared("shared_key_for_logged_user", global.getContext(), new Gson().toJson(global.user));

                    Utility.salvashared("shared_key_email", ctx, email);
                    Utility.salvashared ("shared_key_password", ctx, psw);

                    // The user's Language becomes the new app language and is the language passed
                    // to both list requests below.
                    global.newLanguage = global.user.Language;

                    wsHandler.contentsList(global.user.Language, new WsHandler.WsHandlerCompletion() {
                        @Override
                        public void onResult(boolean success, Object content) {
                            if(success){

                                // Gson yields an array, which is copied into a resizable ArrayList
                                // rather than kept as the fixed-size Arrays.asList view.
                                global.contentList = new ArrayList<DataFirstLevel>( Arrays.asList( new Gson().fromJson(content.toString(), DataFirstLevel[].class)));

                                wsHandler.answerList(global.user.Language, new WsHandler.WsHandlerCompletion() {
                                    @Override
                                    public void onResult(boolean success, Object content) {
                                        if(success){
                                            global.answersList = new ArrayList<DataAnswer>( Arrays.asList( new Gson().fromJson(content.toString(), DataAnswer[].class)));
                                            // Only after login, contents and answers all succeed
                                            // does control move to Home.
                                            Utility.makeClearIntent(activity, Home.class);
                                        }else{                              //KO
                                            // A failed result carries a DataErrorResponse whose
                                            // Message is shown, with no retry offered.
                                            DataErrorResponse dataErrorResponse = (DataErrorResponse) content;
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
                                        // A network error here offers a retry, but getData
                                        // restarts from the login request rather than from this
                                        // step.
                                        cl_progress.setVisibility(View.GONE);
                                        alertDialog = new mAlertDialog(ctx, getResources().getString(R.string.genericError), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                                            @Override
                                            public void onClikBtn() {
                                                alertDialog.dismiss();
                                                getData();
                                            }
                                        });
                                        alertDialog.show();
                                    }
                                });

                            }else{                              //KO
                                DataErrorResponse dataErrorResponse = (DataErrorResponse) content;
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
                                    getData();
                                }
                            });
                            alertDialog.show();
                        }
                    });



                }else{                              //KO
                    DataErrorResponse dataErrorResponse = (DataErrorResponse) content;
                    alertDialog = new mAlertDialog(ctx, dataErrorResponse.Message, getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                        @Override
                        public void onClikBtn() {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }

                // Runs after either branch of the login result, so in the success branch the
                // overlay is hidden once the content request has been started.
                cl_progress.setVisibility(View.GONE);


            }

            @Override
            public void onError() {
                cl_progress.setVisibility(View.GONE);
                alertDialog = new mAlertDialog(ctx, getResources().getString(R.string.genericError), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                    @Override
                    public void onClikBtn() {
                        alertDialog.dismiss();
                        getData();
                    }
                });
                alertDialog.show();
            }
        });

    }


}
