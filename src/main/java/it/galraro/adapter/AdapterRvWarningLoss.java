/*
 * Shows a list of DataSecondLevel warnings, each row with its title rendered from HTML and an
 * enabled or disabled icon, and leads a tapped row through dialogs toward ScannerCamera. Until the
 * user's FirstNotificationSended is set, a tap shows the item's Message in a ConfirmNotifyDialog,
 * and confirming it opens the number confirmation from showNumberConfirmDialog. After that flag is
 * set, an item whose SubscriptionRequired exceeds the user's SubscriptionType gets a WarningDialog
 * pointing to PurchasePage instead. Confirming the number step starts ScannerCamera with the item
 * as JSON. User state comes from the GlobalContext singleton, and the two dialog fields are reused
 * by every row.
 */
package it.galraro.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import it.galraro.GlobalContext;
import it.galraro.R;
import it.galraro.ScannerCamera;
import it.galraro.Utility;
import it.galraro.dialog.ConfirmNotifyDialog;
import it.galraro.dialog.WarningDialog;
import it.galraro.engine.DataSecondLevel;
import it.galraro.hideMenuActivities.PurchasePage;

import java.util.ArrayList;

public class AdapterRvWarningLoss extends RecyclerView.Adapter<AdapterRvWarningLoss.MyViewHolder>{

    private Context ctx;
    private LayoutInflater inflater;
    private ArrayList<DataSecondLevel> source;
    private Activity mActivity;
    /**
     * Holds the latest ConfirmNotifyDialog so its own callbacks can dismiss it through this field;
     * each tap replaces it.
     */
    private ConfirmNotifyDialog confimDialog;
    /**
     * Shared by the purchase warning and the number confirmation, so opening one overwrites the
     * reference to the other.
     */
    private WarningDialog warningDialog;
    /**
     * Read at every bind and every click, so a change to the user's flags or subscription shows up
     * on the next bind or tap.
     */
    private GlobalContext global=GlobalContext.getInstance();

    /**
     * The list is kept as given, not copied; getItemCount and every row read it by index.
     */
    public AdapterRvWarningLoss(Context ctx, Activity mActivity, ArrayList<DataSecondLevel> source) {
        this.ctx = ctx;
        this.source = source;
        this.mActivity=mActivity;
        inflater= LayoutInflater.from(ctx);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only for layout params.
        View holder=inflater.inflate(R.layout.item_rv_avvisi_second_level,parent,false);

        return new MyViewHolder(holder);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        holder.tv_testo.setText(Html.fromHtml(source.get(position).Title));

        // Before the first notification is sent, only items with SubscriptionRequired 4 above the
        // user's SubscriptionType get the disabled icon. After it, any item above the user's
        // SubscriptionType does. Every other row gets the normal icon back.
        holder.image.setImageDrawable(ctx.getResources().getDrawable(R.mipmap.icomegaenabled));
        // Example: with SubscriptionType 2, an item requiring 3 gets the disabled icon only after
        // the first notification, while an item requiring 4 gets it in both states.
        if(global.user.FirstNotificationSended){
            if(source.get(position).SubscriptionRequired> global.user.SubscriptionType)
                holder.image.setImageDrawable(ctx.getResources().getDrawable(R.mipmap.iconamegadisabled));
        }
        else{
            if(source.get(position).SubscriptionRequired==4 && source.get(position).SubscriptionRequired> global.user.SubscriptionType)
                holder.image.setImageDrawable(ctx.getResources().getDrawable(R.mipmap.iconamegadisabled));
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the first notification no subscription check is made on tap, so a row
                // showing the disabled icon still reaches the confirm dialog.
                if(!global.user.FirstNotificationSended)
                {
                    confimDialog=new ConfirmNotifyDialog(ctx, source.get(position).Message, new Utility.Dialog2BtnCompletition() {
                        @Override
                        public void onConfirm() {
                            confimDialog.dismiss();
                            // The message dialog is dismissed first, then the number confirmation
                            // opens in its place.
                            showNumberConfirmDialog(position);
                        }

                        @Override
                        public void onAnnull() {
                            confimDialog.dismiss();
                        }
                    });
                    confimDialog.show();
                }
                else{
                        // Example: an item requiring 3 with SubscriptionType 2 opens the purchase
                        // warning, while an item requiring 2 opens the confirm dialog.
                        if (source.get(position).SubscriptionRequired > global.user.SubscriptionType) {

                            warningDialog = new WarningDialog(ctx, ctx.getResources().getString(R.string.attention), ctx.getResources().getString(R.string.subscriptionMesagge), ctx.getString(R.string.forward), 0, new Utility.Dialog2BtnCompletition() {
                                @Override
                                public void onConfirm() {
                                    warningDialog.dismiss();
                                    // Confirming leads to PurchasePage through Utility.makeIntent;
                                    // cancelling only closes the dialog.
                                    Utility.makeIntent(mActivity, PurchasePage.class);
                                }

                                @Override
                                public void onAnnull() {
                                    warningDialog.dismiss();
                                }
                            });
                            warningDialog.show();
                        } else {
                            confimDialog = new ConfirmNotifyDialog(ctx, source.get(position).Message, new Utility.Dialog2BtnCompletition() {
                                @Override
                                public void onConfirm() {
                                    confimDialog.dismiss();
                                    showNumberConfirmDialog(position);
                                }

                                @Override
                                public void onAnnull() {
                                    confimDialog.dismiss();
                                }
                            });
                            confimDialog.show();
                        }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return source.size();
    }

    /**
     * Looks up the title and icon views once per inflated row so binding does not search the
     * layout again.
     */
    class MyViewHolder extends RecyclerView.ViewHolder{
        private TextView tv_testo;
        private ImageView image;
        private MyViewHolder(View itemView) {
            super(itemView);
            tv_testo= itemView.findViewById(R.id.tv_itemAvvisiSL);
            image=itemView.findViewById(R.id.iv_itemAvvisiSL);
        }
    }


    /**
     * Second step before scanning; nothing is started unless the user confirms here.
     */
    private void showNumberConfirmDialog(int position)
    {
        warningDialog=new WarningDialog(ctx,ctx.getString(R.string.confirmNotificationWithNumberTitle),ctx.getString(R.string.confirmNotificationWithNumber),ctx.getString(R.string.confirm),0, new Utility.Dialog2BtnCompletition() {
            @Override
            public void onConfirm() {
                warningDialog.dismiss();

                Intent intent=new Intent(mActivity, ScannerCamera.class);
                // The whole item goes across as a Gson JSON string under "selectedWarning",
                // because Intent extras cannot carry the object directly.
                intent.putExtra("selectedWarning",new Gson().toJson(source.get(position)));
                // The flag goes as the string "true", not a boolean, so the reader must fetch it
                // as a String.
                intent.putExtra("flag_for_notification_with_number","true");
                mActivity.startActivity(intent);
            }

            @Override
            public void onAnnull() {

                warningDialog.dismiss();
            }
        });
        warningDialog.show();
    }
}
