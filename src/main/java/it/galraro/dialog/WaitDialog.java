/*
 * Shows a waiting message that the user cannot close with back or an outside tap, so whoever shows
 * it must call dismiss when the work ends.
 */
package it.galraro.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import it.galraro.R;

public class WaitDialog extends Dialog {
    private Context ctx ;
    private String message;
    private TextView tv_message;
    public WaitDialog(Context context , String message) {
        super(context);
        ctx = context;
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setBackgroundDrawable(this.ctx.getResources().getDrawable(R.drawable.shape_stondata_8dp_piena_contorno));
        this.setCancelable(false);
        this.setContentView(R.layout.dialog_wait);
        tv_message = this.findViewById(R.id.tv_message);
        // The text is set unconditionally, so a null message leaves the view empty.
        tv_message.setText(message);
    }
}
