/*
 * Lists the user's notifications with status and direction icons, an HTML title and a local
 * timestamp reformatted for display. An IDAnswer of 0 marks a pending notification and any other
 * value a resolved one. An InOut of "OUT", in any case, picks the outgoing icon; anything else
 * picks the incoming one. A click opens a ReceivedNotification for the row, pushed onto the parent
 * Container, only if someone else sent the notification and it is still unanswered. setParent must
 * be called before such a click.
 */
package it.galraro.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import it.galraro.Container;
import it.galraro.GlobalContext;
import it.galraro.R;
import it.galraro.Utility;
import it.galraro.engine.DataNotification;
import it.galraro.fragment.ReceivedNotification;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class AdapterRvNotifications extends RecyclerView.Adapter<AdapterRvNotifications.MyViewHolder> {

    private Context ctx;
    private LayoutInflater inflater;
    private ArrayList<DataNotification> source;
    private Container parent;
    private GlobalContext global=GlobalContext.getInstance();

    public void setParent(Container parent){
        this.parent=parent;
    }

    public AdapterRvNotifications(Context context, ArrayList<DataNotification> dataSet) {
        ctx =context;
        source=dataSet;
        inflater=LayoutInflater.from(ctx);
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MyViewHolder(inflater.inflate(R.layout.item_rv_notifications,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        // An IDAnswer of 0 means no answer yet. For example, 0 shows the pending icon and 17 shows
        // the resolved one.
        if(source.get(position).IDAnswer==0){
            holder.iv_status.setImageDrawable(ctx.getResources().getDrawable(R.mipmap.icoalertpending));
        }else{
            holder.iv_status.setImageDrawable(ctx.getResources().getDrawable(R.mipmap.icoalertresolved));
        }
        // equalsIgnoreCase makes "out" and "Out" count as outgoing, while "IN" or any other value
        // gets the incoming icon. A null InOut throws here.
        if(source.get(position).InOut.equalsIgnoreCase("OUT")){
            holder.iv_InOut.setImageDrawable(ctx.getResources().getDrawable(R.mipmap.iconout));
        }else{
            holder.iv_InOut.setImageDrawable(ctx.getResources().getDrawable(R.mipmap.iconin));
        }

        holder.tv_message.setText(Html.fromHtml(source.get(position).AnnounceTitle));
        // This is the same conversion as in AdapterRvNotificationServer: the UTC timestamp becomes
        // local time, is parsed, and is shown day first without seconds. A parse failure only
        // prints the trace.
        SimpleDateFormat systemFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ITALIAN);
        SimpleDateFormat rightFormat=new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ITALIAN);
        try {
            Date date=systemFormat.parse(Utility.UTCToLocalTime(source.get(position).Timestamp));
            holder.tv_date.setText(Html.fromHtml(rightFormat.format(date)));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A notification the current user sent is matched by SenderID against
                // global.user.ID, and clicking it does nothing.
                if(source.get(position).SenderID== global.user.ID){
                    return;
                }
                // An answered notification shows a snackbar instead of opening, so only pending
                // notifications from others reach the answer screen.
                if(source.get(position).IDAnswer!=0){
                    Utility.showSnackBar(holder.itemView,ctx.getString(R.string.alreadyResponse));
                    return;
                }
                ReceivedNotification frag=new ReceivedNotification();
                frag.setParent(parent);
                frag.setNotificationID(source.get(position).ID);
                parent.pushFragment(frag);
            }
        });
    }

    @Override
    public int getItemCount() {
        return source.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_status;
        TextView tv_message, tv_date;
        ImageView iv_InOut;

        public MyViewHolder(View view) {
            super(view);
            iv_status = view.findViewById(R.id.image);
            tv_message = view.findViewById(R.id.tv_message);
            tv_date=view.findViewById(R.id.tv_date);
            iv_InOut=view.findViewById(R.id.iv_InOut);
        }
    }
}
