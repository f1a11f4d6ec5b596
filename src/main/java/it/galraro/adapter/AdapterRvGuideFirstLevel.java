/*
 * Lists first-level guide categories, each with a title and an icon that Glide fetches from the
 * uploads folder of the web service host. A click hands the chosen DataFirstLevel to the owning
 * Guide fragment, then asks it to change its source and check its heading. The calls come in that
 * order, so the selection is set before the other two run. setInstance must be called before any
 * row is clicked.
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
import it.galraro.fragment.Guide;

import java.util.ArrayList;

public class AdapterRvGuideFirstLevel extends RecyclerView.Adapter<AdapterRvGuideFirstLevel.MyViewHolder> {

    private ArrayList<DataFirstLevel> source;
    private LayoutInflater inflater;
    private Context ctx;
    /**
     * The Guide fragment that receives clicks; it is null until setInstance is called.
     */
    private Guide instance;
    private GlobalContext global=GlobalContext.getInstance();

    public AdapterRvGuideFirstLevel(Context context, ArrayList<DataFirstLevel> dataSet){
        ctx =context;
        source=dataSet;
        inflater=LayoutInflater.from(ctx);
    }

    public void setInstance(Guide fragment){
        instance=fragment;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MyViewHolder(inflater.inflate(R.layout.item_rv_guide_first_level,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        holder.text.setText(source.get(position).Title);
        // The icon URL is the host link, then "uploads/", then the item's Icon. For example, Icon
        // "car.png" gives the host link followed by "uploads/car.png".
        String path=global.link_WS_HOST +"uploads/"+ source.get(position).Icon;
        Glide.with(ctx).load(path).into(holder.image);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting the selection first lets changeSource and checkIntestation work with the
                // item just tapped.
                instance.setSelectedElement(source.get(position));
                instance.changeSource();
                instance.checkIntestation();
            }
        });
    }

    @Override
    public int getItemCount() {
        return source.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        private TextView text;

        public MyViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.iv_item);
            text=view.findViewById(R.id.tv_item);
        }
    }
}
