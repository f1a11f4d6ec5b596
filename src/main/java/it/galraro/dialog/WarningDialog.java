/*
 * Asks the user to confirm or cancel a warning that has a title, a message, an optional image and
 * an optional confirm label. The values arrive in the constructor and are applied to the layout in
 * onCreate. Cancel calls onAnnull and then closes the dialog. Confirm only calls onConfirm and
 * leaves the dialog open, so dismissing after confirmation is up to the callback.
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

public class WarningDialog extends Dialog {
    private Context ctx ;
    private Utility.Dialog2BtnCompletition completition;
    private TextView tv_title, tv_message;
    private Button btnConfirm, btnAnnull;
    private String title, message , btnConfirmText;
    private  ImageView image;
    private int imagePath;

    public WarningDialog(Context context,  String title , String message , String btnConfirmText ,int imagePath  , Utility.Dialog2BtnCompletition completition) {
        super(context);
        ctx = context;
        this.completition = completition;
        this.title=title;
        this.message=message;
        this.btnConfirmText=btnConfirmText;
        this.imagePath=imagePath;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_warning);
        this.getWindow().setBackgroundDrawable(this.ctx.getResources().getDrawable(R.drawable.shape_stondata_8dp_piena_contorno));
        btnConfirm = this.findViewById(R.id.btn_confirm);
        btnAnnull = this.findViewById(R.id.btn_annulla);
        tv_title = this.findViewById(R.id.tv_titolo);
        tv_message = this.findViewById(R.id.tv_contenuto);
        image = this.findViewById(R.id.image);
        // An empty label keeps the confirm text defined in the layout. btnConfirmText is
        // dereferenced here, so it must not be null.
        if (!btnConfirmText.equals("")) {
            btnConfirm.setText(btnConfirmText);
        }if(imagePath!=0){
            image.setImageDrawable(ctx.getResources().getDrawable(imagePath));
        }
        tv_title.setText(title);tv_message.setText(message);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                completition.onConfirm();
            }
        });
        btnAnnull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onAnnull runs before dismiss on every cancel click, so the dialog is still open
                // while it executes.
                completition.onAnnull();
                WarningDialog.this.dismiss();
            }
        });
    }
}
