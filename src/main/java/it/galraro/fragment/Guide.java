/*
 * Fragment that shows the guide as a two-level list inside Container. refreshSource fills the list
 * with GUIDE entries from Utility and shows the static footer. changeSource swaps in the selected
 * entry's SecondLevel items, shows the banner footer and requests an advert. The flag secondLevel
 * records which level is shown; it decides what onActivityCreated rebuilds, how drawFooter lays
 * out the footer and whether a late advert answer is kept. The host sets parent, and for the
 * second level also selectedElement and secondLevel, before the view exists.
 */
package it.galraro.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import it.galraro.Container;
import it.galraro.DetailAdvertising;
import it.galraro.Enums;
import it.galraro.GlobalContext;
import it.galraro.R;
import it.galraro.Utility;
import it.galraro.WsHandler;
import it.galraro.adapter.AdapterRvGuideFirstLevel;
import it.galraro.adapter.AdapterRvGuideSecondLevel;
import it.galraro.dialog.mAlertDialog;
import it.galraro.engine.DataAdvertising;
import it.galraro.engine.DataErrorResponse;
import it.galraro.engine.DataFirstLevel;
import it.galraro.engine.DataInputAdvertising;
import it.galraro.engine.DataInputFilter;
import it.galraro.engine.DataSecondLevel;
import it.galraro.mRvLayoutManager;

import java.util.ArrayList;
import java.util.Arrays;

public class Guide extends Fragment {
    private Context ctx;
    /**
     * Singleton read for an app context, the server host prefix and the current user's Language.
     */
    private GlobalContext global = GlobalContext.getInstance();

    private Container parent;
    private RecyclerView rv_guide;
    private LinearLayout ll_intestation;
    private TextView tv_intestation;
    private ImageView iv_intestation;
    private ImageView iv_infoFooter,iv_footer,iv_banner;
    private Guideline gl_footer;
    private TextView tv_noConnectionBanner;

    private mRvLayoutManager layoutManager;
    /**
     * The first-level entry whose SecondLevel items and header are shown; it is set from outside
     * before changeSource or checkIntestation runs.
     */
    private DataFirstLevel selectedElement;
    /**
     * The advert currently in the banner; a banner tap needs it, and drawFooter clears it on the
     * first level.
     */
    private DataAdvertising activeAdvertising;
    /**
     * Public so the host can pick the level before the view is built; true means the SecondLevel
     * items and the banner footer.
     */
    public boolean secondLevel = false;

    private Activity mActivity;
    /**
     * Holds the most recent dialog so that its own button handler can dismiss it.
     */
    private it.galraro.dialog.mAlertDialog alertDialog;

    public void setSelectedElement(DataFirstLevel selectedElement) {
        this.selectedElement = selectedElement;
    }

    public void setParent(Container parent){
        this.parent = parent;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Context and activity are captured once here, because changeSource and the advert
        // callbacks use them later.
        ctx = getContext();
        mActivity = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guide,container,false);
        rv_guide = view.findViewById(R.id.rv_guide);
        ll_intestation = view.findViewById(R.id.ll_intestazione);
        tv_intestation = view.findViewById(R.id.tv_intestazione);
        iv_intestation = view.findViewById(R.id.iv_intestazione);
        gl_footer = view.findViewById(R.id.gl_TopFooter);
        iv_footer = view.findViewById(R.id.iv_footer);
        iv_infoFooter = view.findViewById(R.id.iv_infoFooter);
        iv_banner = view.findViewById(R.id.iv_banner);
        tv_noConnectionBanner = view.findViewById(R.id.tv_noConnectionBanner);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A fragment the system re-created has no parent; the re-created Container replaces it.
        if(parent == null)
            return;
        // Rebuilds whichever level was last chosen; for example, secondLevel left true by an
        // earlier visit reloads the SecondLevel list and requests a new advert.
        if(secondLevel){
            changeSource();
        }else{
            refreshSource();
        }

        iv_banner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the advert details. activeAdvertising is null until a banner has loaded,
                // and a tap on the empty banner does nothing.
                if(activeAdvertising == null)
                    return;
                // The advert is serialised with Gson, so DetailAdvertising receives it as a string
                // extra under key_advertisingSource.
                Intent intent = new Intent(parent, DetailAdvertising.class);
                Gson gson = new Gson();
                String jsonAdvert = gson.toJson(activeAdvertising);
                intent.putExtra("key_advertisingSource",jsonAdvert);
                startActivity(intent);
            }
        });
    }

    /**
     * Shows the first level: GUIDE entries, a new layout manager, no header and the static footer.
     */
    public void refreshSource(){
        // Tells the container the first level is showing; changeSource passes true instead.
        parent.setImageBack(false);

        ArrayList<DataFirstLevel> firstLevelList = Utility.filterContentListPerType(Enums.ContentListType.GUIDE);

        AdapterRvGuideFirstLevel mAdapter = new AdapterRvGuideFirstLevel(getContext(),
                firstLevelList);
        mAdapter.setInstance(this);

        layoutManager = new mRvLayoutManager(global.getContext());
        rv_guide.setLayoutManager(layoutManager);
        rv_guide.setAdapter(mAdapter);
        // Has to be set before drawFooter, which reads it to choose the static footer and to drop
        // any advert.
        secondLevel = false;

        ll_intestation.setVisibility(View.GONE);
        drawFooter();
    }
    /**
     * Switches to the second level for selectedElement. An entry with an empty SecondLevel list
     * falls back to refreshSource, so it stays on the first level and no advert is requested.
     * Otherwise it installs the second-level adapter, draws the banner footer and requests an
     * advert. The header is shown only by checkIntestation, which is not called here.
     */
    public void changeSource(){
        if(selectedElement.SecondLevel.size() == 0){
            refreshSource();
            return;
        }
        parent.setImageBack(true);

        AdapterRvGuideSecondLevel mAdapter = new AdapterRvGuideSecondLevel(ctx,mActivity,selectedElement);
        mAdapter.setParent(parent);
        layoutManager = new mRvLayoutManager(global.getContext());
        rv_guide.setLayoutManager(layoutManager);
        rv_guide.setAdapter(mAdapter);
        // Set before drawFooter and setUpAdvertising; once this turns false, advert answers are
        // dropped.
        secondLevel = true;

        drawFooter();

        setUpAdvertising();
    }

    /**
     * Shows the header with the entry's Title and Icon only on the second level with an entry
     * selected; in every other case it hides the header.
     */
    public void checkIntestation(){
        if(!secondLevel){
            ll_intestation.setVisibility(View.GONE);
            return;
        }
        if(selectedElement == null){
            ll_intestation.setVisibility(View.GONE);
            return;
        }
        tv_intestation.setText(selectedElement.Title);
        // No slash is added, so for example Icon a.png becomes the host followed by uploads/a.png;
        // the host value itself has to end with a slash.
        String url = global.link_WS_HOST+ "uploads/"+selectedElement.Icon;

        Glide.with(ctx).load(url).into(iv_intestation);

        ll_intestation.setVisibility(View.VISIBLE);
    }

    /**
     * Lays out the footer for the current level. Both branches put the guideline at 0.80: the
     * second level shows only the banner, while the first shows the two static footer images and
     * hides and clears the banner.
     */
    private void drawFooter(){
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)gl_footer.getLayoutParams();
        if(secondLevel){
            params.guidePercent = (float)0.80;
            iv_banner.setVisibility(View.VISIBLE);
            iv_footer.setVisibility(View.GONE);
            iv_infoFooter.setVisibility(View.GONE);
        }else{
            params.guidePercent = (float)0.80;
            iv_infoFooter.setVisibility(View.VISIBLE);
            iv_footer.setVisibility(View.VISIBLE);
            // Clears the drawable and its advert so an old advert cannot reappear when the banner
            // is shown again.
            iv_banner.setImageDrawable(null);
            activeAdvertising = null;
            iv_banner.setVisibility(View.GONE);
        }
        // Assigning the params back is what makes the layout apply the new guidePercent.
        gl_footer.setLayoutParams(params);
    }

    /**
     * Returns the SecondLevel list of the first GUIDE entry whose ID matches, or a new empty list
     * if none does; a match returns the entry's own list, not a copy.
     */
    private ArrayList<DataSecondLevel> filterFirstLevelElemnts(int ID){
        ArrayList<DataSecondLevel> valueList = new ArrayList<>();
        ArrayList<DataFirstLevel> firstLevelList = Utility.filterContentListPerType(Enums.ContentListType.GUIDE);

        for(int index = 0;index<firstLevelList.size();index++){
            if(firstLevelList.get(index).ID == ID){
                valueList = firstLevelList.get(index).SecondLevel;
                break;
            }
        }

        return valueList;
    }

    public Fragment getInstance(){ return this; }

    /**
     * Requests the second-level advert. Offline, it shows the no-connection text and stops;
     * online, it asks the server with the user's Language and position MANUALLEVEL_2. On success
     * it keeps the first advert, loads its image into the banner and registers a view for it,
     * while an empty list hides the banner. A server failure shows its Message with OK only, and
     * an onError dialog's OK retries the whole request.
     */
    private void setUpAdvertising(){
        if(!Utility.HaveInternetConnection(ctx)){
            tv_noConnectionBanner.setVisibility(View.VISIBLE);
            return;
        }else{
            tv_noConnectionBanner.setVisibility(View.GONE);
        }

        WsHandler callHandler = new WsHandler();

        DataInputAdvertising dataInput = new DataInputAdvertising();
        dataInput.Language = global.user.Language;
        dataInput.Position = Enums.AdvertisingPosition.MANUALLEVEL_2;
        callHandler.getAdvertising(dataInput, new WsHandler.WsHandlerCompletion() {
            @Override
            public void onResult(final boolean success, final Object response) {
                if(success){
                    // A late answer after the user went back to the first level is dropped.
                    if(!secondLevel)
                        return;
                    // The response text is parsed as a JSON array of adverts; for example, []
                    // gives an empty list, which clears and hides the banner.
                    DataAdvertising[] advArray = new Gson().fromJson(response.toString(),DataAdvertising[].class);
                    ArrayList<DataAdvertising> lstAdv = new ArrayList<DataAdvertising>(Arrays.asList(advArray));
                    if(lstAdv.size() == 0){
                        iv_banner.setImageDrawable(null);
                        iv_banner.setVisibility(View.GONE);
                        return;
                    }

                    iv_banner.setVisibility(View.VISIBLE);
                    try{
                        // Only the first advert is used; any further ones in the array are
                        // ignored.
                        activeAdvertising = lstAdv.get(0);
                        String url = global.link_WS_HOST+ "uploads/"+lstAdv.get(0).Image;
                        Glide.with(ctx).load(url).into(iv_banner);
                    }catch (Exception ex){
                        ex.printStackTrace();
                        // If setting up the image load throws, the method stops here and no view
                        // is registered, though activeAdvertising is already set, so a tap still
                        // opens it.
                        return;
                    }

                    //register view
                    DataInputFilter dataInputFilter = new DataInputFilter();
                    // The view is registered for the same advert that the banner now shows.
                    dataInputFilter.id = activeAdvertising.ID;

                    callHandler.registerAdvertisingView(dataInputFilter, new WsHandler.WsHandlerCompletion() {
                        @Override
                        public void onResult(boolean success, Object response) {
                            // The registration result is only logged; the user sees nothing either
                            // way.
                            if(success){
                                Log.d("registerAdvertisingView","OK");
                            }else{
                                Log.d("registerAdvertisingView","KO");
                            }
                        }

                        @Override
                        public void onError() {
                            // No dialog is built once the fragment has left its activity, because
                            // getResources throws on a detached fragment.
                            if (getActivity() == null) return;
                            alertDialog = new mAlertDialog(ctx, getResources().getString(R.string.genericError),
                                    getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                                @Override
                                public void onClikBtn() {
                                    alertDialog.dismiss();
                                    // OK repeats the whole advert request, not just the
                                    // registration, so another advert may be shown and registered.
                                    setUpAdvertising();
                                }
                            });
                            alertDialog.show();
                        }
                    });

                }else{
                    // A failed result carries a DataErrorResponse object rather than JSON text;
                    // its Message is shown with a plain OK and no retry.
                    DataErrorResponse errorResponse = (DataErrorResponse)response;
                    if (getActivity() == null) return;
                    alertDialog = new mAlertDialog(ctx, errorResponse.Message,
                            getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                        @Override
                        public void onClikBtn() {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
            }
            @Override
            public void onError() {
                if (getActivity() == null) return;
                alertDialog = new mAlertDialog(ctx, getResources().getString(R.string.genericError),
                        getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                    @Override
                    public void onClikBtn() {
                        alertDialog.dismiss();
                        // The retry runs setUpAdvertising again, which also checks the connection
                        // again first.
                        setUpAdvertising();
                    }
                });
                alertDialog.show();
            }
        });

    }

}
