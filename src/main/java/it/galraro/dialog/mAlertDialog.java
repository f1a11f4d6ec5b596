/*
 * Shows a message with a single button whose label the caller supplies. The button only calls
 * onClikBtn and does not dismiss the dialog. The callback must close it, as the handlers in
 * RecoveryPswDialog do by calling dismiss on the stored instance.
 */
package it.galraro.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import it.galraro.R;
import it.galraro.Utility;

public class mAlertDialog extends Dialog {
    private Context ctx;
    private Utility.AlertDialogCompletition completition;
    private String message, btnText;
    public mAlertDialog(Context context,  String message , String btnText ,  Utility.AlertDialogCompletition completition) {
        super(context);
        ctx= context;
        this.message=message;
        this.completition= completition;
        this.btnText=btnText;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_alert);
        // The window background is replaced after the content is set, using the same drawable as
        // every dialog in this package.
        this.getWindow().setBackgroundDrawable(this.ctx.getResources().getDrawable(R.drawable.shape_stondata_8dp_piena_contorno));
        Button btnOk = this.findViewById(R.id.btn_ok);
        TextView tv_message    = this.findViewById(R.id.tv_message);
        tv_message.setText(this.message);
        btnOk.setText(btnText);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                completition.onClikBtn();
            }
        });
    }
}
