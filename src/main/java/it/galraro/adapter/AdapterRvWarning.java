/*
 * Lists first-level warning categories, each with a title and an icon that Glide loads from the
 * uploads folder of the web service host. A click passes the row's ID to the changeSource method
 * of the WarningCar fragment. setWarningCar must therefore be called before any row is clicked.
 */
package it.galraro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import it.galraro.GlobalContext;
import it.galraro.R;
import it.galraro.engine.DataFirstLevel;
import it.galraro.fragment.WarningCar;

import java.util.ArrayList;

public class AdapterRvWarning extends RecyclerView.Adapter<AdapterRvWarning.MyViewholder> {

    private Context ctx;
    private LayoutInflater inflater;
    /**
     * The owning fragment, notified on each click; it is null until setWarningCar is called.
     */
    private WarningCar warningCar;
    private ArrayList<DataFirstLevel> source;
    private GlobalContext global = GlobalContext.getInstance();

    public AdapterRvWarning(Context context, ArrayList<DataFirstLevel> dataSet){
        ctx =context;
        source=dataSet;
        inflater=LayoutInflater.from(ctx);
    }

    public void setWarningCar(WarningCar instance){
        warningCar=instance;
    }

    @NonNull
    @Override
    public MyViewholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MyViewholder(inflater.inflate(R.layout.item_rv_avvisi_first_level,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewholder holder, int position) {
        holder.tv_intestazione.setText(source.get(position).Title);
        // The same URL rule as the guide list: the host link, then "uploads/", then the Icon file
        // name.
        String path=global.link_WS_HOST +"uploads/"+ source.get(position).Icon;
        Glide.with(ctx).load(path).into(holder.image);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the ID is passed on, whereas the guide list hands over the whole
                // DataFirstLevel item.
                warningCar.changeSource(source.get(position).ID);
            }
        });
    }

    @Override
    public int getItemCount() {
        return source.size();
    }

    class MyViewholder extends RecyclerView.ViewHolder {
        private TextView tv_intestazione;
        private ImageView image;

        /**
         * The outer adapter can still use this private constructor because the holder is nested in
         * it.
         */
        private MyViewholder(View view) {
            super(view);
            image = view.findViewById(R.id.iv_itemAvvisiFL);
            tv_intestazione = view.findViewById(R.id.tv_itemAvvisiFL);
        }
    }
}
