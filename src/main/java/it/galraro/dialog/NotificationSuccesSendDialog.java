/*
 * Shows a text-only confirmation that the user can close with back or an outside tap. Closing it
 * that way calls the cancel listener passed to the constructor.
 */
package it.galraro.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import it.galraro.R;

public class NotificationSuccesSendDialog extends Dialog {
    private Context ctx;
    private DialogInterface.OnCancelListener onCancelListener;
    private String message;
    private TextView tv_message;

    public NotificationSuccesSendDialog(Context context ,DialogInterface.OnCancelListener listener ,  String message ) {
        super(context);
        this.ctx = context;
        this.message=message;
        this.onCancelListener =listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_only_text_and_image);
        this.getWindow().setBackgroundDrawable(this.ctx.getResources().getDrawable(R.drawable.shape_stondata_8dp_piena_contorno));
        // Being cancelable is what lets back or an outside tap close the dialog and so fire the
        // listener set below.
        this.setCancelable(true);
        this.setOnCancelListener(onCancelListener);
        tv_message = findViewById(R.id.tv_message);
        // A null or empty message leaves the layout's own text in place instead of blanking the
        // view.
        if (!TextUtils.isEmpty(message)){
            tv_message.setText(message);
        }
    }
}
