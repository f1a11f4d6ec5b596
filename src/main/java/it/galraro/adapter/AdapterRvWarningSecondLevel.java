/*
 * Shows the same kind of DataSecondLevel warning list as AdapterRvWarningLoss, but a tap first
 * checks FreeText. When FreeText is 1, an item above the user's SubscriptionType gets a purchase
 * warning, and any other such item opens a FreeText fragment pushed onto the Container given to
 * setParent. For all other items, a level-4 requirement above the user's type is always blocked.
 * Otherwise, before the first notification a ConfirmNotifyDialog leads straight to ScannerCamera,
 * and after it any item above the user's type is blocked and the rest go through the same
 * confirm-then-scan path. setParent must be called before a permitted free-text row is tapped,
 * because that branch uses parent directly.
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

import it.galraro.Container;
import it.galraro.GlobalContext;
import it.galraro.R;
import it.galraro.ScannerCamera;
import it.galraro.Utility;
import it.galraro.dialog.ConfirmNotifyDialog;
import it.galraro.dialog.WarningDialog;
import it.galraro.engine.DataSecondLevel;
import it.galraro.fragment.FreeText;
import it.galraro.hideMenuActivities.PurchasePage;

import java.util.ArrayList;

/**
 * Binds rows from a caller-owned list; the click logic reads GlobalContext's user at tap time, not
 * at bind time.
 */
public class AdapterRvWarningSecondLevel extends RecyclerView.Adapter<AdapterRvWarningSecondLevel.MyViewHolder> {

    private Context ctx;
    private LayoutInflater inflater;
    private ArrayList<DataSecondLevel> source;
    private Activity mActivity;
    /**
     * Latest confirm dialog; its callbacks dismiss it through this field, and each tap replaces
     * it.
     */
    private ConfirmNotifyDialog confimDialog;
    /**
     * Latest warning dialog, reused by all three blocking branches.
     */
    private WarningDialog warningDialog;
    private GlobalContext global=GlobalContext.getInstance();
    /**
     * Container that receives FreeText fragments; it stays null until setParent is called.
     */
    private Container parent;

    public AdapterRvWarningSecondLevel(Context ctx, Activity mActivity, ArrayList<DataSecondLevel> source) {
        this.ctx = ctx;
        this.source = source;
        this.mActivity=mActivity;
        inflater= LayoutInflater.from(ctx);
    }

    /**
     * Must run before a permitted free-text row is tapped; that branch passes parent to the
     * fragment and calls pushFragment on it.
     */
    public void setParent(Container parent)
    {
        this.parent=parent;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView adds the row view itself.
        View holder=inflater.inflate(R.layout.item_rv_avvisi_second_level,parent,false);

        return new MyViewHolder(holder);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {

        holder.tv_testo.setText(Html.fromHtml(source.get(position).Title));

        // Same disabled-icon rule as AdapterRvWarningLoss. SubscriptionRequired 4 is checked even
        // before the first notification. Every other row gets the normal icon back.
        holder.image.setImageDrawable(ctx.getResources().getDrawable(R.mipmap.icomegaenabled));
        // Example: with SubscriptionType 1, an item requiring 2 shows the normal icon until the
        // first notification is sent, then the disabled one; an item requiring 4 is disabled in
        // both states.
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
                // Free-text items are handled entirely in this branch; any other FreeText value
                // falls to the notification path.
                if(source.get(position).FreeText==1)
                {
                    // For free-text items the subscription check ignores FirstNotificationSended:
                    // any requirement above the user's type blocks.
                    if (source.get(position).SubscriptionRequired > global.user.SubscriptionType) {
                        String mex;
                        // Level 4 gets its own message (subscriptionMesagge2); levels 1 to 3 share
                        // subscriptionMesagge.
                        if(source.get(position).SubscriptionRequired==4)
                            mex=ctx.getString(R.string.subscriptionMesagge2);
                        else
                            mex=ctx.getString(R.string.subscriptionMesagge);
                        // The button label passed here is an empty string, where the other
                        // warnings pass the forward string; confirm still goes to PurchasePage.
                        warningDialog=new WarningDialog(ctx,ctx.getResources().getString(R.string.attention),mex,"",0,new Utility.Dialog2BtnCompletition(){
                            @Override
                            public void onConfirm() {
                                warningDialog.dismiss();
                                Utility.makeIntent(mActivity,PurchasePage.class);
                            }
                            @Override
                            public void onAnnull() {
                                warningDialog.dismiss();
                            }
                        });
                        warningDialog.show();
                    }
                    else {
                        // The fragment gets the container and the selected item before it is
                        // pushed, so both are set when it is shown.
                        FreeText freeText = new FreeText();
                        freeText.setParent(parent);
                        freeText.setSelectedWarning(source.get(position));
                        parent.pushFragment(freeText);
                    }
                }
                else
                {
                    // Example: an item requiring 4 with SubscriptionType 3 is blocked here
                    // whatever the notification state, while an item requiring 3 with type 2
                    // passes on to the checks below.
                    if (source.get(position).SubscriptionRequired > global.user.SubscriptionType && source.get(position).SubscriptionRequired==4) {

                        warningDialog=new WarningDialog(ctx,ctx.getResources().getString(R.string.attention),ctx.getResources().getString(R.string.subscriptionMesagge2),ctx.getString(R.string.forward),0,new Utility.Dialog2BtnCompletition(){
                            @Override
                            public void onConfirm() {
                                warningDialog.dismiss();
                                Utility.makeIntent(mActivity,PurchasePage.class);
                            }
                            @Override
                            public void onAnnull() {
                                warningDialog.dismiss();
                            }
                        });
                        warningDialog.show();
                    }
                    else{
                            // Before the first notification, items requiring 1 to 3 are not
                            // checked against the subscription and go straight to the confirm
                            // dialog.
                            if(!global.user.FirstNotificationSended){
                                confimDialog=new ConfirmNotifyDialog(ctx, source.get(position).Message, new Utility.Dialog2BtnCompletition() {
                                    @Override
                                    public void onConfirm() {
                                        confimDialog.dismiss();
                                        // Unlike AdapterRvWarningLoss, confirming starts
                                        // ScannerCamera at once, with no number confirmation and
                                        // no flag_for_notification_with_number extra.
                                        Intent intent=new Intent(mActivity, ScannerCamera.class);
                                        // The item travels as a Gson JSON string under
                                        // "selectedWarning".
                                        intent.putExtra("selectedWarning",new Gson().toJson(source.get(position)));
                                        mActivity.startActivity(intent);
                                    }

                                    @Override
                                    public void onAnnull() {
                                        confimDialog.dismiss();
                                    }
                                });
                                confimDialog.show();
                            }
                            else{
                                // Once the first notification is sent, any requirement above the
                                // user's type blocks. Example: requiring 2 with type 1 opens the
                                // purchase warning.
                                if (source.get(position).SubscriptionRequired > global.user.SubscriptionType) {
                                    warningDialog=new WarningDialog(ctx,ctx.getResources().getString(R.string.attention),ctx.getResources().getString(R.string.subscriptionMesagge),ctx.getString(R.string.forward),0,new Utility.Dialog2BtnCompletition(){
                                        @Override
                                        public void onConfirm() {
                                            warningDialog.dismiss();
                                            Utility.makeIntent(mActivity,PurchasePage.class);
                                        }
                                        @Override
                                        public void onAnnull() {
                                            warningDialog.dismiss();
                                        }
                                    });
                                    warningDialog.show();
                                }
                                else{
                                    // Permitted items after the first notification follow the same
                                    // confirm-then-scan path as before it.
                                    confimDialog=new ConfirmNotifyDialog(ctx, source.get(position).Message, new Utility.Dialog2BtnCompletition() {
                                        @Override
                                        public void onConfirm() {
                                            confimDialog.dismiss();
                                            Intent intent=new Intent(mActivity, ScannerCamera.class);
                                            intent.putExtra("selectedWarning",new Gson().toJson(source.get(position)));
                                            mActivity.startActivity(intent);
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
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Count comes from the shared list, so changes to it need a notify call on the adapter to
        // show up.
        return source.size();
    }

    /**
     * Caches the title and icon views for each inflated row.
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

}
