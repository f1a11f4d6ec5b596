/*
 * Lists the second-level entries of one WARNING_LOSS first-level entry, reusing the
 * fragment_warning layout with its advert banner always hidden. setTypeFragment chooses the entry
 * and must be called before onActivityCreated. onActivityCreated calls refreshSource, which builds
 * the adapter once. No advert is requested.
 */
package it.galraro.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import it.galraro.Container;
import it.galraro.Enums;
import it.galraro.GlobalContext;
import it.galraro.R;
import it.galraro.Utility;
import it.galraro.adapter.AdapterRvWarningLoss;
import it.galraro.engine.DataFirstLevel;
import it.galraro.engine.DataSecondLevel;
import it.galraro.mRvLayoutManager;

import java.util.ArrayList;

public class WarningLoss extends Fragment {
    /**
     * Defaults to 0, which selects the first WARNING_LOSS entry.
     */
    private int typeFragment;
    private GlobalContext global = GlobalContext.getInstance();
    private Context ctx;
    private Activity mActivity;
    private RecyclerView rv_avvisi;
    private ConstraintLayout cl_banner;
    /**
     * Inflated root, kept so hideAdvertisingBanner can look up the banner and guideline views.
     */
    private View parentView;
    private Container parent;

    public void setTypeFragment(int type){
        typeFragment = type;
    }

    public void setParent(Container parent){this.parent = parent;}
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context comes from onAttach, before any view exists.
        ctx = context;
        mActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       parentView = inflater.inflate(R.layout.fragment_warning, container, false);
       rv_avvisi = parentView.findViewById(R.id.rv_avvisi);
       cl_banner = parentView.findViewById(R.id.cl_banner);

       return parentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so rv_avvisi and parentView are already set.
        refreshSource();
    }

    /**
     * A typeFragment of 3 picks the second type 4 element (index 1); any other value picks the
     * first. The type 4 list must hold that index, or get throws IndexOutOfBoundsException.
     */
    private void refreshSource(){
        int filterIndex = 0;
        if(typeFragment == Enums.TypeFragment.WARNING_PET)
            filterIndex = 1;
        DataFirstLevel firstLevelElement= Utility.filterContentListPerType(Enums.ContentListType.WARNING_LOSS).get(filterIndex);
        // The entry's SecondLevel list goes to the adapter as the row source.
        ArrayList<DataSecondLevel> secondLevelsElement = firstLevelElement.SecondLevel;
        AdapterRvWarningLoss adapterRvWarningLoss = new AdapterRvWarningLoss(ctx, mActivity, secondLevelsElement);
        rv_avvisi.setLayoutManager(new mRvLayoutManager(global.getContext()));
        rv_avvisi.setAdapter(adapterRvWarningLoss);
        cl_banner.setVisibility(View.GONE);
        hideAdvertisingBanner();
    }

    private void hideAdvertisingBanner(){
        // The views are looked up again from parentView. Setting the guideline to 95% gives the
        // list nearly the full height.
        ConstraintLayout cl_banner = parentView.findViewById(R.id.cl_banner);
        Guideline gl_footer = parentView.findViewById(R.id.gl_TopFooter);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) gl_footer.getLayoutParams();
        layoutParams.guidePercent = 0.95f;
        gl_footer.setLayoutParams(layoutParams);
        cl_banner.setVisibility(View.GONE);

    }


}
