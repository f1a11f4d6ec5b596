/*
 * Lists the second-level entries of one first-level guide category and gates each entry by
 * subscription level. If a row's SubscriptionRequired exceeds the user's SubscriptionType in
 * GlobalContext, a click opens a WarningDialog that can start PurchasePage. Otherwise the click
 * builds a GuideDescription fragment with the entry, the parent Container and the first-level
 * item, and pushes it onto the container. setParent must be called before an unlocked row is
 * clicked.
 */
package it.galraro.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import it.galraro.Container;
import it.galraro.GlobalContext;
import it.galraro.R;
import it.galraro.Utility;
import it.galraro.dialog.WarningDialog;
import it.galraro.engine.DataFirstLevel;
import it.galraro.engine.DataSecondLevel;
import it.galraro.fragment.GuideDescription;
import it.galraro.hideMenuActivities.PurchasePage;

import java.util.ArrayList;

public class AdapterRvGuideSecondLevel extends RecyclerView.Adapter<AdapterRvGuideSecondLevel.MyViewHolder> {

    private Context ctx;
    private LayoutInflater inflater;
    /**
     * Passed to GuideDescription as its title source; the rows themselves come from its
     * SecondLevel list.
     */
    private DataFirstLevel sourceFirst;
    private ArrayList<DataSecondLevel> source;
    /**
     * The Activity used to launch PurchasePage from the subscription dialog.
     */
    private Activity mActivity;
    private Container parent;
    private WarningDialog warningDialog;
    private GlobalContext global=GlobalContext.getInstance();

    public AdapterRvGuideSecondLevel(Context context, Activity mActivity, DataFirstLevel firstLevel){
        ctx =context;
        sourceFirst=firstLevel;
        inflater=LayoutInflater.from(ctx);
        // Rows are read from firstLevel.SecondLevel, so that list must be non-null when the
        // adapter is built.
        source = firstLevel.SecondLevel;
        this.mActivity=mActivity;
    }

    public void setParent(Container container){parent=container;}

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MyViewHolder(inflater.inflate(R.layout.item_rv_guide_second_level,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        holder.text.setText(source.get(position).Title);
        // hide the lock icon when the user's subscription covers this item
        if(source.get(position).SubscriptionRequired<= global.user.SubscriptionType){
            holder.image.setVisibility(View.INVISIBLE);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the icon test inverted, so the lock icon and the click behaviour agree:
                // a locked row never opens its description.
                if(source.get(position).SubscriptionRequired> global.user.SubscriptionType){
                    // Confirm dismisses the dialog and opens the purchase page; cancel only
                    // dismisses it.
                    warningDialog=new WarningDialog(ctx, ctx.getResources().getString(R.string.attention),
                            ctx.getResources().getString(R.string.subscriptionMesagge),"",0,
                            new Utility.Dialog2BtnCompletition() {
                        @Override
                        public void onConfirm() {
                            warningDialog.dismiss();
                            Utility.makeIntent(mActivity, PurchasePage.class);
                        }

                        @Override
                        public void onAnnull() {
                            warningDialog.dismiss();
                        }
                    });
                    warningDialog.show();
                }else{
                    // The description gets its content, its container and its parent category
                    // before it is pushed onto the container.
                    GuideDescription fragment=new GuideDescription();
                    fragment.setContentSource(source.get(position));
                    fragment.setInstance(parent);
                    fragment.setTitleSource(sourceFirst);
                    parent.pushFragment(fragment);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return source.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView text;
        private ImageView image;
        private RelativeLayout rel_lock;

        public MyViewHolder(View view) {
            super(view);
            rel_lock=view.findViewById(R.id.rel_itemLock);
            text=view.findViewById(R.id.tv_item);
            image=view.findViewById(R.id.iv_item);
        }
    }
}
