/*
 * Fragment that shows one guide item: the parent entry's Icon as the title image and the item's
 * Title and Message as HTML. The host sets titleSource, contentSource and the Container through
 * the setters before the view is created. config runs once the activity exists, and if either
 * source is missing it pops back instead of drawing.
 */
package it.galraro.fragment;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import it.galraro.Container;
import it.galraro.GlobalContext;
import it.galraro.R;
import it.galraro.engine.DataFirstLevel;
import it.galraro.engine.DataSecondLevel;

public class GuideDescription extends Fragment {

    private GlobalContext global = GlobalContext.getInstance();
    private ImageView iv_title;
    private TextView tv_content;
    private TextView tv_title;
    /**
     * The container, used only to pop back when a source is missing.
     */
    private Container instance;

    private DataFirstLevel titleSource;
    private DataSecondLevel contentSource;

    public void setInstance(Container instance) {
        this.instance = instance;
    }

    public void setTitleSource(DataFirstLevel titleSource) {
        this.titleSource = titleSource;
    }

    public void setContentSource(DataSecondLevel contentSource) {
        this.contentSource = contentSource;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_descrioption_guide,container,false);
        iv_title = view.findViewById(R.id.iv_title);
        tv_content = view.findViewById(R.id.tv_content);
        tv_title = view.findViewById(R.id.tv_title);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        config();
    }

    private void config(){
        // When either source is missing, it returns to the previous fragment. A fragment the system
        // re-created has no instance; the re-created Container then replaces its whole back stack.
        if(contentSource == null | titleSource == null) {
            if(instance != null)
                instance.popPreviusfragment();
            return;
        }

        // Same URL rule as Guide's header: the host, then uploads/, then the entry's Icon with no
        // separator added.
        String url = global.link_WS_HOST+ "uploads/"+titleSource.Icon;

        Glide.with(getContext()).load(url).into(iv_title);

        // Html.fromHtml turns tags in the text into styling, for example b tags around a word
        // render it in bold.
        tv_title.setText(Html.fromHtml(contentSource.Title));
        tv_content.setText(Html.fromHtml(contentSource.Message));

    }
}
