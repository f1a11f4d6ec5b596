/*
 * Hosts one content screen at a time, chosen from the launching intent's extras, inside a
 * container with a header, a sliding menu and a billing purchase listener. onCreate binds the
 * views and the fragment manager, then config picks the fragment: a notificationID extra first,
 * then fromHideMenu, then tabSelectedIndex, and otherwise the car screen. set_intestation then
 * styles the header from tabSelectedIndex. replaceFragment and pushFragment keep one root entry on
 * the back stack. onBackPressed pops what was pushed above that root, lets the car, boat and guide
 * screens step back from their second level, and otherwise finishes the activity.
 */
package it.galraro;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.bumptech.glide.Glide;

import it.galraro.dialog.AlertDialogWithImage;
import it.galraro.dialog.WarningDialog;
import it.galraro.dialog.mAlertDialog;
import it.galraro.engine.DataFirstLevel;
import it.galraro.fragment.Guide;
import it.galraro.fragment.Notification;
import it.galraro.fragment.WarningCar;
import it.galraro.fragment.WarningLoss;

import java.util.ArrayList;
import java.util.List;

public class Container extends FragmentActivity implements View.OnClickListener {

    /**
     * Shared singleton that supplies the locale wrapper, the downloaded content list and the
     * server base address used in header image URLs.
     */
    private GlobalContext global = GlobalContext.getInstance();
    private Context ctx = this;
    private Activity mActivity= this;
    /**
     * Holds an Enums.TypeFragment value read from the extras. It stays 0 when the activity opens
     * from a notification or has no tab extra, and then neither set_intestation nor the tab checks
     * in onBackPressed match any case.
     */
    private int tabSelectedIndex;
    /**
     * The fragments are built with the activity. onBackPressed replaces warningCar and guide with
     * what getInstance returns, so its second-level checks act on that instance rather than
     * necessarily this one.
     */
    private WarningCar warningCar = new WarningCar();
    private Guide  guide = new Guide();
    private Notification notification = new Notification();
    private WarningLoss warningLoss = new WarningLoss();
    private  mAlertDialog alertDialog;
    private WarningDialog warningDialog;
    private HideMenu menu ;
    public android.widget.FrameLayout flContainer;
    private ConstraintLayout cl_slider;
    private ImageView iv_twit, iv_btnBack;
    /**
     * Assigned in onCreate before config runs. Every fragment transaction in this class goes
     * through it.
     */
    public FragmentManager manager;
    private TextView tv_intestation, tv_titleGuide;
    private ConstraintLayout cl_progress;
    private BillingClient billingClient;




    @Override
    public void onBackPressed() {

               // replaceFragment always leaves exactly one root entry. A count above one therefore
               // means a screen was pushed on top of it, and that screen is popped instead of
               // leaving.
               if (manager.getBackStackEntryCount() > 1){
                   popPreviusfragment();
               }else {

                   // At the root, the car/boat and guide fragments can still be showing an inner
                   // second level. refreshSource takes them back to their first level in place,
                   // and only at the first level does back close the activity.
                   if (tabSelectedIndex == Enums.TypeFragment.WARNING_CAR
                           || tabSelectedIndex == Enums.TypeFragment.WARNING_BOAT){
                       warningCar = (WarningCar) warningCar.getInstance();
                       if (warningCar.secondLevel){
                           warningCar.refreshSource();
                       }else {
                           finish();
                       }
                   }else {

                       if (tabSelectedIndex == Enums.TypeFragment.GUIDE){
                           guide = (Guide) guide.getInstance();
                           if (guide.secondLevel){
                               guide.refreshSource();
                           }else {
                               finish();
                           }
                       }else {
                           // Pet, bag and notification screens, and tab 0, have no inner level
                           // here, so back at the root closes the activity.
                           finish();
                       }
                   }
               }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate resets the translation to 0, so a nonzero value means the menu was left slid
        // open. The same toggle used by the menu button then moves it back.
        if (cl_slider.getTranslationX() != 0) {
            Utility.showHideMenu(ctx, cl_slider, menu);
        }
    }

    /**
     * Exactly one of the two icons is visible at a time. Both are wired to onBackPressed, so the
     * flag only changes which icon shows. INVISIBLE keeps the hidden icon's layout space.
     */
    public void setImageBack(boolean status){

        if (status){
            iv_btnBack.setVisibility(View.VISIBLE);
            iv_twit.setVisibility(View.INVISIBLE);
        }else {
            iv_btnBack.setVisibility(View.INVISIBLE);
            iv_twit.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.container);
        // Sets the default status bar colour; config overrides it for the pet and bag tabs.
        getWindow().setStatusBarColor(getResources().getColor(R.color.stausBarColorDark));
        flContainer = (android.widget.FrameLayout)findViewById(R.id.fl_container);
        cl_slider = findViewById(R.id.cl_slider);
        menu = findViewById(R.id.hideMenu);
        iv_twit = findViewById(R.id.iv_twit);
        iv_btnBack = findViewById(R.id.iv_btnback);
        cl_progress = findViewById(R.id.cl_progreSs);
        tv_intestation = findViewById(R.id.tv_title);
        tv_titleGuide = findViewById(R.id.tv_titleGuide);
        manager = getSupportFragmentManager();


        // The progress overlay stays up while the screen is set up, and config hides it as its
        // last step.
        cl_progress.setVisibility(View.VISIBLE);

        // The purchase listener is registered only when a connection exists at creation. Without
        // one, billingClient stays null for the life of this instance.
        if (Utility.HaveInternetConnection(ctx)) {
            updateBilling();
        }


        // Starts with the slider closed so the check in onResume reflects only later menu use.
        cl_slider.setTranslationX(0f);

        // config must run after the findViewById calls and the manager assignment above, because
        // it uses all of them.
        config();

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()){

            case R.id.iv_btnback:
            case R.id.iv_twit:
                onBackPressed();
                break;
            case R.id.iv_btnmenu:
                // setUpMenu receives the activity and the slider before the toggle, so the menu is
                // configured before it is shown.
                menu.setUpMenu(mActivity, cl_slider);
                Utility.showHideMenu(ctx, cl_slider, menu);
                break;
        }
    }

    /**
     * Runs before onCreate, so every string and resource this activity loads is resolved through
     * the context returned by updateBaseContextLocale.
     */
    @Override
    protected void attachBaseContext(Context base) {
// language config

        super.attachBaseContext(global.updateBaseContextLocale( base));
    }

    /**
     * Controlla se c'e stata una chiamata dalle notifiche se non e stata fatta
     * carica la chiamata standart
     */
    private void config(){

        findViewById(R.id.iv_btnmenu).setOnClickListener(this);
        iv_btnBack.setOnClickListener(this);
        iv_twit.setOnClickListener(this);

        // Precedence is notificationID, then fromHideMenu, then tabSelectedIndex. An intent with
        // none of them falls back to standartStartSession.
        Bundle extras = getIntent().getExtras();
        if (extras == null) extras = new Bundle();
        if (extras != null) {
            if (extras.containsKey("notificationID")) {
                int notificationID = extras.getInt("notificationID");
                this.notification.setParent(this);
                // Hands the push notification's id to the fragment before it is committed, so the
                // fragment has it when it starts.
                this.notification.setPushNotificationID(notificationID);
                replaceFragment(notification);
            }else {
                if (extras.containsKey("fromHideMenu")){
                    this.notification.setParent(this);
                    replaceFragment(notification);
                }else {
                    if (extras.containsKey("tabSelectedIndex")){
                        // Example: a value of 4 selects WARNING_BAG, which shows warningLoss in
                        // bag mode with the bag background and the red3 status bar. A value such
                        // as 7 matches no case, places no fragment and leaves the container empty.
                        tabSelectedIndex = extras.getInt("tabSelectedIndex");
                        switch (tabSelectedIndex){
                            case Enums.TypeFragment.WARNING_CAR:
                                this.warningCar.setParent(this);
                                // Car and boat share WarningCar and differ only by content list
                                // type. TypeFragment.WARNING_BOAT is 2 while
                                // ContentListType.WARNING_BOAT is 3, so the two enums' values
                                // cannot be swapped for each other.
                                this.warningCar.setContentListType(Enums.ContentListType.WARNING_CAR);
                                replaceFragment(warningCar);
                                cl_slider.setBackground(getResources().getDrawable(R.drawable.bg_gradient_with_road_car));
                                getWindow().setStatusBarColor(getResources().getColor(R.color.stausBarColorDark));
                            break;
                            case Enums.TypeFragment.WARNING_BOAT:
                                this.warningCar.setParent(this);
                                this.warningCar.setContentListType(Enums.ContentListType.WARNING_BOAT);
                                replaceFragment(warningCar);
                                cl_slider.setBackground(getResources().getDrawable(R.drawable.bg_gradient_from_top_boat));
                                getWindow().setStatusBarColor(getResources().getColor(R.color.stausBarColorDark));
                                break;
                            case Enums.TypeFragment.WARNING_PET:
                                this.warningLoss.setParent(this);
                                this.warningLoss.setTypeFragment(Enums.TypeFragment.WARNING_PET);
                                replaceFragment(warningLoss);
                                cl_slider.setBackground(getResources().getDrawable(R.drawable.bg_gradient_from_top_pet));
                                getWindow().setStatusBarColor(getResources().getColor(R.color.green2));
                                break;
                            case Enums.TypeFragment.WARNING_BAG:
                                this.warningLoss.setParent(this);
                                this.warningLoss.setTypeFragment(Enums.TypeFragment.WARNING_BAG);
                                replaceFragment(warningLoss);
                                cl_slider.setBackground(getResources().getDrawable(R.drawable.bg_gradient_from_top_bag));
                                getWindow().setStatusBarColor(getResources().getColor(R.color.red3));
                                break;
                            case Enums.TypeFragment.GUIDE:
                                this.guide.setParent(this);
                                replaceFragment(guide);
                                cl_slider.setBackground(getResources().getDrawable(R.drawable.bg_gradinent_only));
                                getWindow().setStatusBarColor(getResources().getColor(R.color.stausBarColorDark));
                                break;
                            case Enums.TypeFragment.NOTIFICATION:
                                this.notification.setParent(this);
                                replaceFragment(notification);
                                cl_slider.setBackground(getResources().getDrawable(R.drawable.bg_gradient_from_top_magafoni));
                                getWindow().setStatusBarColor(getResources().getColor(R.color.stausBarColorDark));
                                break;
                        }
                    }else {
                        standartStartSession();
                    }
                }
            }
            // set_intestation reads tabSelectedIndex, so it runs only after the switch above has
            // set it. The progress overlay is hidden once the fragment transaction has been
            // queued.
            set_intestation();
            cl_progress.setVisibility(View.GONE);
        }
    }

    /**
     * Carica delle pagine una sopra l'altra, con il metodo delle pile.
     * @param fragment
     */
    public void pushFragment(Fragment fragment) {
        // replace leaves only the new fragment in the container, and addToBackStack(null) makes
        // each push a single entry that the back key or popPreviusfragment reverses.
        FragmentTransaction trans = manager.beginTransaction();
        trans.replace(flContainer.getId(), fragment);
        trans.addToBackStack(null);
        trans.commit();

    }

    public void replaceFragment(Fragment fragment) {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry. The push that follows adds
        // one, so the back-stack count is 1 after any replace.
        manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        pushFragment(fragment);

        }

    public void popPreviusfragment() {

        // The immediate variant runs the pop synchronously, so onBackPressed sees the previous
        // fragment restored when it returns.
        manager.popBackStackImmediate();

    }

    /**
     * Shows the same screen as the WARNING_CAR case but leaves tabSelectedIndex at 0. The header
     * keeps its layout defaults, and back at the root finishes the activity without the
     * second-level check.
     */
    private void standartStartSession(){
        this.warningCar.setParent(this);
        this.warningCar.setContentListType(Enums.ContentListType.WARNING_CAR);
        replaceFragment(warningCar);
        cl_slider.setBackground(getResources().getDrawable(R.drawable.bg_gradient_with_road_car));
        getWindow().setStatusBarColor(getResources().getColor(R.color.stausBarColorDark));
    }

    private void set_intestation(){

        ImageView iv = findViewById(R.id.iv_title);
        // Assumes the title image sits in a RelativeLayout; any other parent makes this cast throw
        // ClassCastException.
        RelativeLayout.LayoutParams iv_params = (RelativeLayout.LayoutParams) iv.getLayoutParams();

        switch (tabSelectedIndex){
            case Enums.TypeFragment.WARNING_CAR:

                tv_intestation.setText(getString(R.string.app_name));
                tv_titleGuide.setVisibility(View.INVISIBLE);
                iv.setImageDrawable(getResources().getDrawable(R.mipmap.twitcarheader));
                // Converting from dp keeps the icon the same physical size across screen
                // densities. Car and notification icons are 40 dp, while boat, pet and bag icons
                // are 30 dp.
                iv_params.height = (int) Utility.convertDpToPixel(40, ctx);
                iv_params.width = (int) Utility.convertDpToPixel(40, ctx);
                iv.setLayoutParams(iv_params);
                break;

            case Enums.TypeFragment.WARNING_BOAT:
                tv_intestation.setText(getString(R.string.boat_intestation));
                tv_titleGuide.setVisibility(View.INVISIBLE);
                iv.setImageDrawable(getResources().getDrawable(R.mipmap.twitboatheader));
                iv_params.height = (int) Utility.convertDpToPixel(30, ctx);
                iv_params.width = (int) Utility.convertDpToPixel(30, ctx);
                iv.setLayoutParams(iv_params);
                break;
            case Enums.TypeFragment.WARNING_PET:
                tv_intestation.setText(getString(R.string.pet_intestation));
                tv_titleGuide.setVisibility(View.INVISIBLE);

                // Collects the WARNING_LOSS entries from the shared content list, keeping their
                // original order.
                ArrayList<DataFirstLevel> contentPetList = new ArrayList<>();
                for (DataFirstLevel item: global.contentList) {
                    if (item.Type == Enums.ContentListType.WARNING_LOSS){
                        contentPetList.add(item);
                    }
                }

                // Only index 1, the second loss entry, is used for the pet icon, loaded from
                // link_WS_HOST + "uploads/" + its Icon. With fewer than two entries, nothing is
                // loaded and the image keeps its layout drawable.
                for (int i = 0; i < contentPetList.size(); i++) {
                    if (i == 1) {
                        String imageUrl = global.link_WS_HOST + "uploads/"+ contentPetList.get(i).Icon;
                        Glide.with(ctx).load(imageUrl).into(iv);
                    }
                }
                iv_params.height = (int) Utility.convertDpToPixel(30, ctx);
                iv_params.width = (int) Utility.convertDpToPixel(30, ctx);
                iv.setLayoutParams(iv_params);

                break;
            case Enums.TypeFragment.WARNING_BAG:
                tv_intestation.setText(getString(R.string.bag_intestation));
                tv_titleGuide.setVisibility(View.INVISIBLE);

                ArrayList<DataFirstLevel> contentBagList = new ArrayList<>();
                for (DataFirstLevel item: global.contentList) {
                    if (item.Type == Enums.ContentListType.WARNING_LOSS){
                        contentBagList.add(item);
                    }
                }

                for (int i = 0; i < contentBagList.size(); i++) {
                    // The bag header uses index 0, the first loss entry, so the list needs at
                    // least one entry for an icon to load.
                    if (i == 0) {
                        String imageUrl = global.link_WS_HOST + "uploads/"+ contentBagList.get(i).Icon;
                        Glide.with(ctx).load(imageUrl).into(iv);
                    }
                }
                iv_params.height = (int) Utility.convertDpToPixel(30, ctx);
                iv_params.width = (int) Utility.convertDpToPixel(30, ctx);
                iv.setLayoutParams(iv_params);
                break;

            case Enums.TypeFragment.GUIDE:
                // The guide header shows its own title view in place of the main title and removes
                // the icon entirely with GONE.
                tv_titleGuide.setVisibility(View.VISIBLE);
                tv_intestation.setVisibility(View.INVISIBLE);
                iv.setVisibility(View.GONE);
                break;

            case Enums.TypeFragment.NOTIFICATION:
                // The main title is removed and the notification icon is shown at 40 dp.
                tv_intestation.setVisibility(View.GONE);
                tv_titleGuide.setVisibility(View.INVISIBLE);
                iv.setImageDrawable(getResources().getDrawable(R.mipmap.btnavvisi));
                iv_params.height = (int) Utility.convertDpToPixel(40, ctx);
                iv_params.width = (int) Utility.convertDpToPixel(40, ctx);
                iv.setLayoutParams(iv_params);
                break;
        }
    }

    private void updateBilling(){

        // A one-element array is used because anonymous classes can only capture effectively final
        // locals. Nothing in this class writes to it, so the listener always receives 0.
        final double doubleInt[] = {0};

        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                        // The shared helper receives the client, the result and the purchases, and
                        // reports through exactly one of the two callbacks below.
                        Utility.handleResponseListner(ctx, billingClient, billingResult, purchases, doubleInt[0], new Utility.BillingCompletion() {
                            @Override
                            public void onSuccess() {
                                cl_progress.setVisibility(View.GONE);
                                AlertDialogWithImage actionSheetDialogWithImage = new AlertDialogWithImage(ctx,"", getResources().getString(R.string.purchaseSuccessFullMessage), getString(R.string.close), R.mipmap.icomsgsent, new Utility.AlertDialogCompletition() {
                                    @Override
                                    public void onClikBtn() {
                                        // Restarts this container through makeClearIntent once the
                                        // user acknowledges the successful purchase.
                                        Utility.makeClearIntent(mActivity, Container.class);
                                    }
                                });
                                actionSheetDialogWithImage.show();
                                // Non-cancelable, so the success dialog closes only through its
                                // button, which triggers the restart.
                                actionSheetDialogWithImage.setCancelable(false);
                            }

                            @Override
                            public void onError(String error) {

                                cl_progress.setVisibility(View.GONE);

                                // Kept in a field so the button callback can reach the dialog and
                                // dismiss it.
                                alertDialog = new mAlertDialog(ctx, error, getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                                    @Override
                                    public void onClikBtn() {
                                        alertDialog.dismiss();
                                    }
                                });

                                alertDialog.show();

                            }
                        });
                    }
                }).build();



    }

}
