/*
 * Runs the main screen: it downloads the content and answer lists into GlobalContext, then wires
 * the category tiles, loads their icons and decides what to show next. After both downloads
 * succeed, conf() forwards a notification or side-menu request to Container, or else offers the
 * one-time purchase pop-up. The unread-notification badge is refreshed on every resume from the
 * server, or from the last cached list when offline. Each web-service failure opens a dialog whose
 * button repeats the request that failed.
 */
package it.galraro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import it.galraro.dialog.WarningDialog;
import it.galraro.dialog.mAlertDialog;
import it.galraro.engine.DataAnswer;
import it.galraro.engine.DataErrorResponse;
import it.galraro.engine.DataFirstLevel;
import it.galraro.engine.DataInputNotification;
import it.galraro.engine.DataNotification;
import it.galraro.hideMenuActivities.PurchasePage;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Tiles get their click listeners only inside conf(), so they do nothing until the content load
 * has finished or the offline dialog has been confirmed.
 */
public class Home extends AppCompatActivity implements View.OnClickListener {

    /**
     * Context and activity references to this screen, kept so anonymous callbacks can use them
     * without qualifying this.
     */
    private Context ctx = this;
    private Activity mActivity = this;
    private GlobalContext global = GlobalContext.getInstance();
    private ConstraintLayout cl_progress;
    private mAlertDialog alertDialog;
    private WarningDialog warningDialog;


    /**
     * Only the layout, status bar colour and progress overlay are set up here; the rest of the
     * setup waits for the asynchronous content download.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        getWindow().setStatusBarColor(getResources().getColor(R.color.blue5));
        cl_progress=findViewById(R.id.cl_progress);
        getContentAndAnswerList();
    }

    //CONTROLLA SE SONO PRESENTI CONTENUTI PER IL TIPO INDICATO
    private boolean controlSourceSize(int contentListType, int index) {
        // Returns whether the tile for this content type has anything to show, using the content
        // list filtered by type.
        ArrayList<DataFirstLevel> list = Utility.filterContentListPerType(contentListType);
        // For WARNING_LOSS, index picks a specific entry, which must exist and have at least one
        // SecondLevel item; any other type only needs one entry. For example, with a single loss
        // entry, index 1 gives size 1 <= 1, so false and the pet tile does nothing.
        return contentListType==Enums.ContentListType.WARNING_LOSS?list.size()<=index||list.get(index).SecondLevel.size()==0?false:true:list.size()==0?false:true;
    }


    /**
     * Opens Container with the fragment index of the selected tab.
     */
    private void go2Container(int index) {
        Intent intent = new Intent(mActivity, Container.class);
        intent.putExtra("tabSelectedIndex", index);
        startActivity(intent);
    }


    /**
     * Each content tile opens Container only if its content check passes; otherwise the tap is
     * silently ignored.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.rel_warningCar:
                if(controlSourceSize(Enums.ContentListType.WARNING_CAR, 0))
                    go2Container(Enums.TypeFragment.WARNING_CAR);
                break;

            case R.id.rel_warningBoat:
                if(controlSourceSize(Enums.ContentListType.WARNING_BOAT, 0))
                    go2Container(Enums.TypeFragment.WARNING_BOAT);
                break;

            // The pet tile uses loss entry 1 and the bag tile entry 0, the same order conf() uses
            // when loading their icons.
            case R.id.rel_warningPet:
                if(controlSourceSize(Enums.ContentListType.WARNING_LOSS, 1))
                    go2Container(Enums.TypeFragment.WARNING_PET);
                break;

            case R.id.rel_warningBag:
                if(controlSourceSize(Enums.ContentListType.WARNING_LOSS, 0))
                    go2Container(Enums.TypeFragment.WARNING_BAG);
                break;

            case R.id.rel_guide:
                if(controlSourceSize(Enums.ContentListType.GUIDE, 0))
                    go2Container(Enums.TypeFragment.GUIDE);
                break;

            // The notifications tile opens Container without any content check.
            case R.id.rel_notification:
                go2Container(Enums.TypeFragment.NOTIFICATION);
                break;
        }
    }

    /**
     * Refreshes the badge every time the screen returns, for example after notifications were read
     * in Container.
     */
    @Override
    protected void onResume() {
        super.onResume();
        downloadNotification();
    }

    /**
     * Wraps the base context with the locale chosen in GlobalContext, so resources load in the
     * app's selected language.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(global.updateBaseContextLocale(base));
    }

    /**
     * Runs once the content and answer lists are available, or after the offline dialog is
     * confirmed, in which case it uses whatever content list GlobalContext already holds.
     */
    private void conf() {
        downloadNotification();
        // registerDevice has its own guards, so calling it every time conf() runs only reaches the
        // service while the device is not yet registered.
        registerDevice();
        findViewById(R.id.rel_warningCar).setOnClickListener(this);
        findViewById(R.id.rel_warningBoat).setOnClickListener(this);
        findViewById(R.id.rel_warningPet).setOnClickListener(this);
        findViewById(R.id.rel_warningBag).setOnClickListener(this);
        findViewById(R.id.rel_guide).setOnClickListener(this);
        findViewById(R.id.rel_notification).setOnClickListener(this);

        ImageView iv_btnTwitbag = findViewById(R.id.iv_btnTwitbag);
        ImageView iv_btnTwitpet = findViewById(R.id.iv_btnTwitpet);
        // Keeps only the loss entries in their server order; entry 0 supplies the bag icon and
        // entry 1 the pet icon, and any further entries are skipped.
        ArrayList<DataFirstLevel> list = new ArrayList<>();
        for (DataFirstLevel data : global.contentList) {
            if (data.Type == Enums.ContentListType.WARNING_LOSS) list.add(data);
        }
        // With one loss entry only the bag icon loads, and with none both image views keep their
        // layout defaults.
        for (int i = 0; i < list.size(); i++) {
            if (i == 0)
                Glide.with(ctx).load(global.link_WS_HOST + "uploads/" + list.get(0).Icon).into(iv_btnTwitbag);
            else if (i == 1)
                Glide.with(ctx).load(global.link_WS_HOST + "uploads/" + list.get(1).Icon).into(iv_btnTwitpet);
        }

        // Extras decide the next step: a push notification ID wins over a side-menu request, and
        // with neither the purchase pop-up check runs.
        Bundle extras = getIntent().getExtras();
        if(extras!=null){
            if (extras.containsKey("notificationID")) {
                // The notification ID arrives as a string and is parsed to an int before it is
                // forwarded.
                int idNotification = Integer.parseInt(extras.getString("notificationID"));
                Intent intent = new Intent(mActivity, Container.class);
                intent.putExtra("notificationID", idNotification);
                startActivity(intent);
            } else if (extras.containsKey("fromHideMenu")) {
                Intent intent = new Intent(mActivity, Container.class);
                intent.putExtra("fromHideMenu", extras.getString("fromHideMenu"));
                startActivity(intent);
            } else {
                checkPurchasePopup();
            }
        }
        else checkPurchasePopup();
    }

    /*
* Mostra una sola volta il popup di acquisto se l'utente ha la
* sottoscrizione BASE
* */
    private void checkPurchasePopup() {
        // The flag is saved right after the dialog is shown, so a basic-tier user sees the pop-up
        // at most once per saved flag, whichever button they press; logout clears it again.
        if(Utility.leggishared("Check_for_Purhcase-Pop-Up", ctx)==null && global.user.SubscriptionType==1){ // se il tipo di sottoscrizione è "base, mostraq il popup"
            warningDialog =new WarningDialog(ctx, getResources().getString(R.string.app_name), getResources().getString(R.string.purchasePopup_messagge), getResources().getString(R.string.forward), 0, new Utility.Dialog2BtnCompletition() {
                @Override
                public void onConfirm() {
                    Utility.makeIntent(mActivity,PurchasePage.class);
                    warningDialog.dismiss();
                }

                @Override
                public void onAnnull() {
                    checkFirstNotificationFree();
                }
            });
            // Not cancelable, so the user must pick one of the two buttons, and only the cancel
            // path goes on to the free-notification hint.
            warningDialog.setCancelable(false);
            warningDialog.show();
            Utility.salvashared("Check_for_Purhcase-Pop-Up", ctx,"true");

        }
        // Hides the overlay on every path, including when no pop-up is shown, which marks the end
        // of the start-up sequence.
        cl_progress.setVisibility(View.GONE);
    }

    /*
    * Se l'utente non ha ancora inviato la prima notifica gratuita
    * mostra il popup relativo.
    * */
    private void checkFirstNotificationFree(){
     // Offered only after the purchase pop-up was declined, and only while the user has not yet
     // sent their free first notification.
     if(!global.user.FirstNotificationSended) {
         alertDialog=new mAlertDialog(ctx, getString(R.string.firtNotificationPopupMessage), getString(R.string.start), new Utility.AlertDialogCompletition() {
             @Override
             public void onClikBtn() {
                 alertDialog.dismiss();
             }
         });
         alertDialog.show();
         }
    }


    /**
     * Loads content first and answers second; the answers request is made only after the content
     * list has been stored, and conf() runs only when both succeed.
     */
    private void getContentAndAnswerList() {
        if (!Utility.HaveInternetConnection(ctx)) {
            alertDialog = new mAlertDialog(ctx, getResources().getString(R.string.errorNotConnection), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                @Override
                public void onClikBtn() {
                    // Offline, confirming the dialog skips both downloads and still runs conf(),
                    // so the screen builds from previously loaded data.
                    conf();
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
            return;
        }

        cl_progress.setVisibility(View.VISIBLE);
        WsHandler wsHandler = new WsHandler();
        wsHandler.contentsList(global.user.Language,  new WsHandler.WsHandlerCompletion() {
            @Override
            public void onResult(boolean result, Object response) {
                if (result) {
                    // Replaces the global content list with the parsed JSON array; the tile checks
                    // and icon loading read from it.
                    global.contentList = new ArrayList<>(Arrays.asList(new Gson().fromJson(response.toString(), DataFirstLevel[].class)));
                    wsHandler.answerList(global.user.Language,  new WsHandler.WsHandlerCompletion() {
                        @Override
                        public void onResult(boolean result, Object response) {
                            if (result) {
                                global.answersList = new ArrayList<>(Arrays.asList(new Gson().fromJson(response.toString(), DataAnswer[].class)));
                                conf();
                            } else {
                                // On a false result the response is parsed as JSON into an error
                                // object whose message is shown to the user.
                                DataErrorResponse dataErrorResponse = new Gson().fromJson(response.toString(), DataErrorResponse.class);
                                alertDialog = new mAlertDialog(ctx, dataErrorResponse.Message, getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                                    @Override
                                    public void onClikBtn() {
                                        alertDialog.dismiss();
                                        // Confirming the error restarts the whole chain from the
                                        // content download, not just the answers request.
                                        getContentAndAnswerList();
                                    }
                                });
                                alertDialog.show();
                                cl_progress.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onError() {
                            alertDialog = new mAlertDialog(ctx, getResources().getString(R.string.genericError), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                                @Override
                                public void onClikBtn() {
                                    alertDialog.dismiss();
                                    getContentAndAnswerList();
                                }
                            });
                            alertDialog.show();
                        }
                    });
                } else {
                    DataErrorResponse dataErrorResponse = new Gson().fromJson(response.toString(), DataErrorResponse.class);
                    alertDialog = new mAlertDialog(ctx, dataErrorResponse.Message, getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                        @Override
                        public void onClikBtn() {
                            alertDialog.dismiss();
                            getContentAndAnswerList();
                        }
                    });
                    alertDialog.show();
                    cl_progress.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError() {
                alertDialog = new mAlertDialog(ctx, getResources().getString(R.string.genericError), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                    @Override
                    public void onClikBtn() {
                        alertDialog.dismiss();
                        getContentAndAnswerList();
                    }
                });
                alertDialog.show();
            }
        });
    }

    /**
     * Keeps the badge current: online it downloads and caches the full notification list, offline
     * it uses the last cached copy.
     */
    private void downloadNotification() {

        //if not connected read from sharedPreferences
        if(!Utility.HaveInternetConnection(ctx)){
            String savedList = Utility.leggishared("shared_key_for_total_notifications_list", ctx);
            // With no cached list the badge is handled with an empty list, so it is hidden.
            ArrayList<DataNotification> list = savedList == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(new Gson().fromJson(savedList, DataNotification[].class)));
            handleBadge(list);
            return;
       }

        // Overlay shared with the start-up sequence; the result and error callbacks below hide it
        // again.
        cl_progress.setVisibility(View.VISIBLE);
        WsHandler wsHandler = new WsHandler();
        DataInputNotification dataInputNotification=new DataInputNotification();
        dataInputNotification.Language=global.user.Language;
        dataInputNotification.ReceiverID=global.user.ID;
        wsHandler.getNotification(dataInputNotification, new WsHandler.WsHandlerCompletion() {
            @Override
            public void onResult(boolean result, Object response) {
                if (result) {
                    // The raw JSON response is cached before parsing, so the offline path can
                    // rebuild the same list later.
                    Utility.salvashared("shared_key_for_total_notifications_list",ctx,  response.toString());
                    ArrayList<DataNotification> list = new ArrayList<>(Arrays.asList(new Gson().fromJson(response.toString(), DataNotification[].class)));
                    handleBadge(list);
                } else {
                    // Here the failure response is cast directly to the error object instead of
                    // being parsed from JSON as in the content download.
                    DataErrorResponse dataErrorResponse = (DataErrorResponse) response;
                    alertDialog = new mAlertDialog(ctx, dataErrorResponse.Message, getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                        @Override
                        public void onClikBtn() {
                            downloadNotification();
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
                cl_progress.setVisibility(View.GONE);
            }

            @Override
            public void onError() {
                alertDialog = new mAlertDialog(ctx, getResources().getString(R.string.genericError), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                    @Override
                    public void onClikBtn() {
                        downloadNotification();
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
                cl_progress.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Counts notifications received by this user, not sent by them, that still have no answer,
     * where an IDAnswer of 0 means unanswered.
     */
    public void handleBadge(ArrayList<DataNotification> list) {
        RelativeLayout rel_badgeTabNotifiche = findViewById(R.id.rel_badgeTabNotifiche);
        TextView tv_badge = findViewById(R.id.tv_badge);
        ArrayList<DataNotification> listReceived = new ArrayList<>();
        // Notifications sent by the current user are dropped. For example, from 3 notifications
        // with one sent by the user and one received but answered, the count is 1.
        for (DataNotification d : list) if (d.SenderID != global.user.ID) listReceived.add(d);
        int count = 0;
        for (DataNotification d : listReceived) if (d.IDAnswer == 0) count++;
        // A count of zero hides the badge entirely instead of showing "0".
        if (count != 0) {
            rel_badgeTabNotifiche.setVisibility(View.VISIBLE);
            tv_badge.setText(String.valueOf(count));
        } else {
            rel_badgeTabNotifiche.setVisibility(View.GONE);
        }
    }


    //registerDevice viene chiamato dalla funzione conf()
    private void registerDevice() {
        // Returns without a request when offline, when no device ID is saved, or when the
        // registered flag is already stored.
        if (!Utility.HaveInternetConnection(ctx)) return;
        if ((Utility.leggishared("Device id", ctx) == null)) {
            return;
            }
        if ((Utility.leggishared("Push_notifications_enebled", ctx) != null)) return;
        WsHandler wsHandler = new WsHandler();
        wsHandler.registerUserDevice( new WsHandler.WsHandlerCompletion() {
            @Override
            public void onResult(boolean result, Object response) {
                if (result) {
                    // Storing the flag stops later conf() runs from registering again, until
                    // logout in HideMenu removes it.
                    Utility.salvashared("Push_notifications_enebled", ctx, "true");
                } else {
                    DataErrorResponse dataErrorResponse = (DataErrorResponse) response;
                    alertDialog = new mAlertDialog(ctx, dataErrorResponse.Message, getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                        @Override
                        public void onClikBtn() {
                            // Confirming the error retries the registration, which first checks
                            // the same guards again.
                            registerDevice();
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
            }

            @Override
            public void onError() {
                alertDialog = new mAlertDialog(ctx, getResources().getString(R.string.genericError), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                    @Override
                    public void onClikBtn() {
                        registerDevice();
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        });
    }


}
