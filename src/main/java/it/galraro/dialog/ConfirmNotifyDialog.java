/*
 * Asks the user to confirm sending a notification, showing an HTML-formatted message with a
 * confirm button and a cancel button. The message is stored at construction and rendered in
 * onCreate. Cancel only closes the dialog and never tells the callback. Confirm only calls
 * onConfirm and leaves the dialog open, so the callback decides when to dismiss it.
 */
package it.galraro.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import it.galraro.R;
import it.galraro.Utility;

public class ConfirmNotifyDialog extends Dialog {
    private Context ctx;
    private String message;
    private Utility.Dialog2BtnCompletition completition;

    public ConfirmNotifyDialog(Context context , String message , Utility.Dialog2BtnCompletition completition){
            super(context);
            this.ctx = context;
            this.completition= completition;
            this.message=message;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_send_notification);
        this.getWindow().setBackgroundDrawable(this.ctx.getResources().getDrawable(R.drawable.shape_stondata_8dp_piena_contorno));
        Button btnConfirm= this.findViewById(R.id.btn_confirm);
        Button btnCancel= this.findViewById(R.id.btn_annulla);
        TextView tv_message = this.findViewById(R.id.tv_message);
        ImageView imageView  = this.findViewById(R.id.imageView);
        // The message is parsed as HTML, so tags are rendered as formatting, and any literal angle
        // brackets or ampersands must already be escaped by the caller.
        tv_message.setText(Html.fromHtml(message));
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConfirmNotifyDialog.this.dismiss();
            }
        });
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                 completition.onConfirm();
            }
        });
    }
}
