/*
 * Lists notifications from the server, showing each title as HTML and its timestamp reformatted
 * for display. The timestamp goes through Utility.UTCToLocalTime, is parsed with the pattern
 * yyyy-MM-dd HH:mm:ss and is written back as dd.MM.yyyy HH:mm. A click opens a
 * ReceivedNotification fragment, marked as a server notification and given the row's ID, and
 * pushes it onto the parent Container. setParent must therefore be called first.
 */
package it.galraro.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import it.galraro.Container;
import it.galraro.R;
import it.galraro.Utility;
import it.galraro.engine.DataNotification;
import it.galraro.fragment.ReceivedNotification;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class AdapterRvNotificationServer extends RecyclerView.Adapter<AdapterRvNotificationServer.MyViewHolder> {

    private Context ctx;
    private Activity mActivity;
    private LayoutInflater inflater;
    private ArrayList<DataNotification> source;
    private Container parent;

    public void setParent(Container parent){
        this.parent=parent;
    }

    public AdapterRvNotificationServer(ArrayList<DataNotification> dataSet, Activity activity, Context context){
        ctx =context;
        mActivity=activity;
        source=dataSet;
        inflater=LayoutInflater.from(ctx);
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MyViewHolder(inflater.inflate(R.layout.item_rv_server_notification,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        holder.tv_title.setText(Html.fromHtml(source.get(position).AnnounceTitle));
        // Both patterns use Locale.ITALIAN. The display version puts the day first and drops the
        // seconds.
        SimpleDateFormat systemFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ITALIAN);
        SimpleDateFormat rightFormat=new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ITALIAN);
        // If the converted string does not match the parse pattern, the stack trace is printed and
        // tv_date is not set by this bind.
        try {
            Date date=systemFormat.parse(Utility.UTCToLocalTime(source.get(position).Timestamp));
            holder.tv_date.setText(Html.fromHtml(rightFormat.format(date)));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReceivedNotification fragment=new ReceivedNotification();
                fragment.setParent(parent);
                // The true flag marks the fragment as opened from the server list;
                // AdapterRvNotifications never calls this setter.
                fragment.setServerNotification(true);
                fragment.setNotificationID(source.get(position).ID);
                parent.pushFragment(fragment);
            }
        });
    }

    @Override
    public int getItemCount() {
        return source.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tv_title, tv_date;

        MyViewHolder(View view) {
            super(view);
            tv_date = view.findViewById(R.id.tv_date);
            tv_title = view.findViewById(R.id.tv_message);
        }
    }
}
