/*
 * Shows a one-button alert with an image, a title and a message, all passed to the constructor.
 * They are bound to the layout's views only when the dialog is first created. Pressing the button
 * runs the caller's callback and then closes the dialog itself, so the callback does not need to
 * dismiss it.
 */
package it.galraro.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import it.galraro.R;
import it.galraro.Utility;

public class AlertDialogWithImage extends Dialog {
    private Context ctx;
    private String message , title ,btnText;
    private Utility.AlertDialogCompletition completition;
    private int imagePath;
    /**
     * imagePath is a drawable resource id, not a file path. It is resolved in onCreate, so it must
     * name an existing drawable by the time the dialog is shown.
     */
    public AlertDialogWithImage(Context context ,  String title , String message , String btnText, int imagePath,  Utility.AlertDialogCompletition completition ) {
        super(context);
        this.ctx= context;
        this.title = title ;
        this.message = message;
        this.btnText= btnText;
        this.imagePath = imagePath;
        this.completition = completition;
    }
    @Override
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_alert_with_icon);
        this.getWindow().setBackgroundDrawable(this.ctx.getResources().getDrawable(R.drawable.shape_stondata_8dp_piena_contorno));
        ImageView image = findViewById(R.id.image);
        TextView tvTitle = findViewById(R.id.tv_title);
        TextView tvMessage  = findViewById(R.id.tv_message);
        Button btnConfirm = findViewById(R.id.btn_confirm);
        image.setImageDrawable(ctx.getResources().getDrawable(imagePath));
        tvTitle.setText(title);
        tvMessage.setText(message);
        btnConfirm.setText(btnText);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback runs before dismiss, so the dialog is still open while it executes.
                completition.onClikBtn();
                AlertDialogWithImage.this.dismiss();
            }
        });

    }
}
