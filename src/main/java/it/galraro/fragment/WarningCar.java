/*
 * Shows a two-level list of warnings for one content list type in a RecyclerView, with an advert
 * banner under it. refreshSource fills the first level from Utility.filterContentListPerType and
 * hands this fragment to the first-level adapter. changeSource swaps in the second-level entries
 * of one first-level ID and sets secondLevel. Both paths then either hide the banner for
 * WARNING_BOAT, or fetch an advert for the current level and put the footer guideline at 80%.
 * setContentListType and setParent must be called before onActivityCreated, since refreshSource
 * reads both.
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
import android.widget.TextView;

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
import it.galraro.adapter.AdapterRvWarning;
import it.galraro.adapter.AdapterRvWarningSecondLevel;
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

public class WarningCar extends Fragment {


    /**
     * Zero means no type was set, and refreshSource then does nothing, so the list stays empty.
     */
    private int contentListType;
    private GlobalContext global = GlobalContext.getInstance();

    private Context ctx;
    private Activity mActivity;
    private mRvLayoutManager layoutManager;
    private RecyclerView rv_avvisi;
    private ImageView iv_banner;
    /**
     * First advert returned by the web service. It stays null until one loads, and while it is
     * null the banner click does nothing.
     */
    private DataAdvertising activeAdvertising;
    /**
     * True while second-level entries are shown. setUpAdvertising reads it to choose the advert
     * position, so it must be set before that call.
     */
    public boolean secondLevel = false;
    /**
     * Container whose back image is switched on for the second level and off for the first.
     */
    private Container parent;
    private TextView tv_noConnectionBanner;
    private ConstraintLayout cl_banner;
    private Guideline gl_footer;
    /**
     * Kept in a field so the dialog's own button callback can dismiss it.
     */
    private mAlertDialog alertDialog;


    public void setContentListType(int contentListType) {
        this.contentListType = contentListType;
    }

    public void setParent(Container parent) {
        this.parent = parent;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached here and read by the asynchronous web service callbacks later.
        ctx = getContext();
        mActivity = getActivity();
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_warning, container, false);

        rv_avvisi = view.findViewById(R.id.rv_avvisi);
        iv_banner = view.findViewById(R.id.iv_banner);
        tv_noConnectionBanner = view.findViewById(R.id.tv_noConnectionBanner);
        gl_footer = view.findViewById(R.id.gl_TopFooter);
        cl_banner = view.findViewById(R.id.cl_banner);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView has bound the views, because refreshSource writes to rv_avvisi
        // and the banner views.
        refreshSource();

        iv_banner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(activeAdvertising == null)
                    return;
                Intent intent = new Intent(mActivity, DetailAdvertising.class);
                // The whole advert goes to DetailAdvertising as a JSON string under
                // key_advertisingSource.
                intent.putExtra("key_advertisingSource",  new Gson().toJson(activeAdvertising));
                startActivity(intent);

            }
        });

    }

    public void refreshSource() {
        if(contentListType == 0)
            return;

        // First level, so the container's back image is turned off.
        parent.setImageBack(false);
        AdapterRvWarning adapterRvWarning = new AdapterRvWarning(ctx, Utility.filterContentListPerType(contentListType));
        adapterRvWarning.setWarningCar(this);


        // A new layout manager and adapter are set on every refresh, replacing the previous list.
        layoutManager = new mRvLayoutManager(global.getContext());
        rv_avvisi.setLayoutManager(layoutManager);
        rv_avvisi.setAdapter(adapterRvWarning);
        // Reset before setUpAdvertising so that the request asks for ANNOUNCELEVEL_1.
        this.secondLevel = false;
        // Type 3 collapses the banner area, so it fetches no advert; every other type keeps the
        // footer guideline at 80%.
        if(this.contentListType != Enums.ContentListType.WARNING_BOAT)
            setUpAdvertising();
        if(this.contentListType == Enums.ContentListType.WARNING_BOAT)
            hideAdvertisingBanner();
        else
         dragUpFooter();
    }

    public void changeSource(int firstLevelId) {

        // Example: a firstLevelId that matches no entry gives an empty list, so the method returns
        // and the first-level list stays on screen.
        ArrayList<DataSecondLevel> dataSecondLevels = filterFirstLevelElemnts(firstLevelId, contentListType);
        if(dataSecondLevels.size() == 0)
            return;
        parent.setImageBack(true);
        AdapterRvWarningSecondLevel adapterRvWarningSecondLevel = new AdapterRvWarningSecondLevel(getContext(), mActivity, dataSecondLevels);
        adapterRvWarningSecondLevel.setParent(parent);
        layoutManager = new mRvLayoutManager(global.getContext());
        rv_avvisi.setLayoutManager(layoutManager);
        rv_avvisi.setAdapter(adapterRvWarningSecondLevel);
        // Set before setUpAdvertising so that the request asks for ANNOUNCELEVEL_2.
        this.secondLevel = true;
        if(this.contentListType != Enums.ContentListType.WARNING_BOAT)
            setUpAdvertising();
        if(this.contentListType == Enums.ContentListType.WARNING_BOAT)
            hideAdvertisingBanner();
        else
            dragUpFooter();
    }

    /**
     * Scans the first-level entries of the type in order and returns the SecondLevel list of the
     * first entry whose ID matches. With duplicate IDs the earliest entry wins. With no match it
     * returns a new empty list.
     */
    private ArrayList<DataSecondLevel> filterFirstLevelElemnts(int firstLevelId, int contentListType){
        ArrayList<DataSecondLevel> result = new ArrayList<>();

        ArrayList<DataFirstLevel> elemnts = Utility.filterContentListPerType(contentListType);

        for(int i = 0; i < elemnts.size(); i++){
            if(elemnts.get(i).ID == firstLevelId){
                result = elemnts.get(i).SecondLevel;
                break;
            }
        }

        return result;
    }

    private void setUpAdvertising(){

        // Offline: shows the no-connection label and sends no request, leaving the banner image as
        // it was.
        if(!Utility.HaveInternetConnection(ctx)){
            tv_noConnectionBanner.setVisibility(View.VISIBLE);
            return;
        }
        tv_noConnectionBanner.setVisibility(View.GONE);

        WsHandler wsHandler = new WsHandler();
        DataInputAdvertising dataInputAdvertising = new DataInputAdvertising();
        dataInputAdvertising.Language = global.user.Language;
        if(secondLevel)
            dataInputAdvertising.Position = Enums.AdvertisingPosition.ANNOUNCELEVEL_2;
        else
            dataInputAdvertising.Position = Enums.AdvertisingPosition.ANNOUNCELEVEL_1;

        wsHandler.getAdvertising(dataInputAdvertising, new WsHandler.WsHandlerCompletion() {
            @Override
            public void onResult(boolean result, Object data) {
                if(result){
                    // On success the data's toString is the JSON text of an advert array, which is
                    // parsed here.
                    ArrayList<DataAdvertising> dataAdvertisings = new ArrayList<>(Arrays.asList(new Gson().fromJson(data.toString(), DataAdvertising[].class)));
                    // An empty array clears and hides the image. activeAdvertising keeps its
                    // earlier value.
                    if(dataAdvertisings.size() == 0) {
                        iv_banner.setImageDrawable(null);
                        iv_banner.setVisibility(View.GONE);
                        return;
                    }

                    iv_banner.setVisibility(View.VISIBLE);

                    try{
                        // Only the first advert is used. The URL is host plus "uploads/" plus
                        // Image, so Image "a.jpg" gives link_WS_HOST + "uploads/a.jpg".
                        activeAdvertising = dataAdvertisings.get(0);
                        String baseImgUrl = global.link_WS_HOST + "uploads/";
                        String imgUrl = baseImgUrl + dataAdvertisings.get(0).Image;
                        Glide.with(ctx).load(imgUrl).into(iv_banner);
                    }catch (Exception e){
                        e.printStackTrace();
                        return;
                    }



                    // Reports that this advert was shown, identified by its ID. The result is only
                    // logged.
                    DataInputFilter dataInputFilter = new DataInputFilter();
                    dataInputFilter.id = activeAdvertising.ID;

                    wsHandler.registerAdvertisingView(dataInputFilter, new WsHandler.WsHandlerCompletion() {
                        @Override
                        public void onResult(boolean result, Object data) {
                            if(result)
                                Log.d("registerAdvertisingView", "OK");
                            else
                                Log.d("registerAdvertisingView", "KO");
                        }

                        @Override
                        public void onError() {
                            // getResources needs an attached fragment, so nothing is shown once
                            // the fragment has left its activity.
                            if (getActivity() == null) return;
                            // The OK button runs setUpAdvertising again, which fetches a new
                            // advert and registers its view again.
                            alertDialog = new mAlertDialog(ctx, getResources().getString(R.string.genericError), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                                @Override
                                public void onClikBtn() {
                                    setUpAdvertising();
                                    alertDialog.dismiss();
                                }
                            });
                            alertDialog.show();
                        }
                    });


                }
                else{
                    // On failure, data is expected to be a DataErrorResponse, and its Message is
                    // shown. This OK button only dismisses the dialog and does not retry.
                    DataErrorResponse dataErrorResponse = (DataErrorResponse) data;
                    if (getActivity() == null) return;

                    alertDialog = new mAlertDialog(ctx, dataErrorResponse.Message, getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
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
                // Transport error: the OK button retries the whole advert setup.
                alertDialog = new mAlertDialog(ctx, getResources().getString(R.string.genericError), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                    @Override
                    public void onClikBtn() {
                        setUpAdvertising();
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        });
    }

    /**
     * Moves the footer guideline to 95% of the height and hides the banner container, so the list
     * takes that space.
     */
    private void hideAdvertisingBanner(){
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) gl_footer.getLayoutParams();
        layoutParams.guidePercent = 0.95f;
        gl_footer.setLayoutParams(layoutParams);
        cl_banner.setVisibility(View.GONE);
    }
    /**
     * Puts the footer guideline at 80% and shows the banner container above it.
     */
    private void dragUpFooter(){
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) gl_footer.getLayoutParams();
        layoutParams.guidePercent = 0.8f;
        gl_footer.setLayoutParams(layoutParams);
        cl_banner.setVisibility(View.VISIBLE);
    }
    /**
     * Also sets the guideline to 80% and makes the banner container visible.
     */
    private void dragDownFooter(){
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) gl_footer.getLayoutParams();
        layoutParams.guidePercent = 0.8f;
        gl_footer.setLayoutParams(layoutParams);
        cl_banner.setVisibility(View.VISIBLE);
    }
    /**
     * Returns this fragment itself.
     */
    public Fragment getInstance(){
        return this;
    }
}
