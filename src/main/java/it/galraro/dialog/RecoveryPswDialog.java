/*
 * Collects an email address and asks the web service to send a password-recovery message for it.
 * Pressing send runs sendQuery, which shows a blocking progress dialog, checks the address locally
 * and then calls WsHandler. Each outcome hides the progress and shows an mAlertDialog whose button
 * handler does the dismissing. The progress and alert dialogs are kept in fields so the anonymous
 * callbacks can reach the current instances.
 */
package it.galraro.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatButton;

import it.galraro.R;
import it.galraro.Utility;
import it.galraro.WsHandler;
import it.galraro.engine.DataErrorResponse;
import it.galraro.engine.DataInputLogin;

public class RecoveryPswDialog extends Dialog {
    private Context ctx;
    private EditText et_email;
    private ProgressDialog progressBar;
    private WsHandler wsHandler = new WsHandler();
    private AppCompatButton btn_send;
    private mAlertDialog alertDialog;

    public RecoveryPswDialog(Context context) {
        super(context);
        ctx=context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_recovery_password);
        this.setCancelable(true);
        this.getWindow().setBackgroundDrawable(this.ctx.getResources().getDrawable(R.drawable.shape_stondata_8dp_piena_contorno));
        et_email = findViewById(R.id.et_email);
        btn_send = findViewById(R.id.btn_send);
        Utility.showKeyBoard(et_email);
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendQuery();
            }
        });
    }

    /**
     * Each call builds a new ProgressDialog and replaces the field, so a retry from onError works
     * with a fresh one.
     */
    private void sendQuery(){
        progressBar =  new ProgressDialog(this.ctx);
        progressBar.setCancelable(false);
        progressBar.setMessage(ctx.getResources().getString(R.string.waitingMessage));
        progressBar.show();
        // The check uses the trimmed text, while the request below sends the text exactly as
        // typed. If the check fails, the progress dialog stays visible until the alert's button is
        // pressed.
        if (!Patterns.EMAIL_ADDRESS.matcher( et_email.getText().toString().trim()).matches()) {
            alertDialog =  new mAlertDialog(ctx,  ctx.getResources().getString(R.string.notValidEmail) , ctx.getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                @Override
                public void onClikBtn() {
                    progressBar.dismiss();
                    alertDialog.dismiss();
                }
            });

            alertDialog.show(); return ;
        }
        DataInputLogin input = new DataInputLogin();
        input.Email=et_email.getText().toString();
        wsHandler.recoeryPassword(input, new WsHandler.WsHandlerCompletion() {
            @Override
            public void onResult(boolean result, Object object) {
                if (result) {
                    // On success this dialog is closed first. The alert is built on ctx rather
                    // than on this dialog, so it can still be shown afterwards.
                    RecoveryPswDialog.this.dismiss();
                    alertDialog =  new mAlertDialog(ctx, ctx.getResources().getString(R.string.recoveryPswMessage), ctx.getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                        @Override
                        public void onClikBtn() {
                            RecoveryPswDialog.this.dismiss();
                            alertDialog.dismiss();
                        }
                    });
                    progressBar.dismiss();
                    alertDialog.show();
                }else {
                    // On a false result the payload is cast to DataErrorResponse and its Message
                    // is shown. This dialog stays open so the user can correct the address.
                    DataErrorResponse response = (DataErrorResponse) object;
                    alertDialog = new mAlertDialog(ctx, response.Message , ctx.getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                        @Override
                        public void onClikBtn() {
                            alertDialog.dismiss();
                        }
                    });
                    progressBar.dismiss();
                    alertDialog.show();
                }
            }

            @Override
            public void onError() {
                progressBar.dismiss();
                alertDialog =  new mAlertDialog(ctx, ctx.getResources().getString(R.string.genericError), ctx.getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                    @Override
                    public void onClikBtn() {
                        alertDialog.dismiss();
                        // After a network error, pressing OK repeats the whole query: a new
                        // progress dialog, the validation and the request.
                        sendQuery();
                    }
                });
                alertDialog.show();

            }
        });


    }
}
