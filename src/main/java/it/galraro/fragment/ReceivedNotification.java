/*
 * Shows one notification after loading the notification list from the web service, or from a
 * cached JSON copy when offline, and lets the user answer it. onActivityCreated starts the
 * user-list or push-list download. Each download path ends in selectNotification, which hands the
 * match to configServerNotification or configUserNotification. The user path can go on to
 * refreshList and setUpAdvertising to fill the answer list and the banner. Both buttons go through
 * sendAnswere4Loss, and the call button first passes checkPermission and
 * onRequestPermissionsResult. The dialer opens only after the server accepts the CALLED answer.
 */
package it.galraro.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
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
import it.galraro.adapter.AdapterRvAnswer;
import it.galraro.dialog.WarningDialog;
import it.galraro.dialog.mAlertDialog;
import it.galraro.engine.DataAdvertising;
import it.galraro.engine.DataErrorResponse;
import it.galraro.engine.DataInputAdvertising;
import it.galraro.engine.DataInputAnswer;
import it.galraro.engine.DataInputFilter;
import it.galraro.engine.DataInputNotification;
import it.galraro.engine.DataNotification;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Shows a single notification, picked by notificationID from either the user list or the server
 * push list. The setters must be called before the fragment's activity is created, because
 * onActivityCreated reads serverNotification and calls parent; without parent it does nothing.
 */
public class ReceivedNotification extends Fragment implements View.OnClickListener {

    /**
     * Host Container, used as the Intent context for the banner, for setImageBack, and for
     * popPreviusfragment when an answer is done or the notification is already answered.
     */
    private Container parent;
    /**
     * Progress overlay shown when a load or answer starts; the config methods, refreshList and the
     * error paths hide it again.
     */
    private ConstraintLayout cl_progress;
    /**
     * Context captured in onAttach and used for every dialog, shared-preference read, Glide call
     * and permission check.
     */
    private Context ctx;
    private View parentView;
    /**
     * Shared by every error callback; each new dialog overwrites the field, so a button handler
     * dismisses whichever dialog was created last.
     */
    private mAlertDialog alertDialog;
    private RecyclerView rv_answer;
    private ImageView iv_banner;
    private TextView tv_noConnectionBanner;
    /**
     * Same sharing rule as alertDialog: it holds the permission, call-confirmation or settings
     * dialog created most recently.
     */
    private WarningDialog warningDialog;
    /**
     * Singleton that supplies the user's Language and ID for requests, the full answersList
     * filtered by refreshList, and link_WS_HOST for banner images.
     */
    private GlobalContext global = GlobalContext.getInstance();
    /**
     * Host activity captured in onAttach; openAppSettings finishes it after launching the settings
     * screen.
     */
    private Activity mActivity;

    private TextView tv_text;
    private TextView tv_autority;
    private ImageView image;
    /**
     * Set only by the phone-number branch of configUserNotification; callPhoneNumber builds the
     * dial string from it.
     */
    private String phononuber = null;
    /**
     * Compared against DataNotification.ID in selectNotification and sent as NotificationID with
     * every answer; it stays 0 if the setter was never called.
     */
    private int notificationID;
    /**
     * Chooses the push list with its cache key and configServerNotification when true, and the
     * user list with configUserNotification when false.
     */
    private boolean serverNotification = false;
    /**
     * The banner's advertisement, stored only after a non-empty advertising list has been
     * received.
     */
    private DataAdvertising activeAdvertising;
    /**
     * Replaced as a whole on each load, whether the data came from the cache or the network.
     */
    private ArrayList<DataNotification> notificationList;

    /**
     * The only request code onRequestPermissionsResult reacts to; results for any other code are
     * ignored.
     */
    private static int REQUEST_PERMISSION_CODE = 1;


    /**
     * The fragment framework needs a public no-argument constructor to re-create the fragment, so
     * all inputs arrive through the setters.
     */
    public ReceivedNotification() {}

    public void setServerNotification(boolean serverNotification) {
        this.serverNotification = serverNotification;
    }

    public void setNotificationID(int notificationID) {
        this.notificationID = notificationID;
    }

    public void setParent(Container parent) {
        this.parent = parent;
    }

    /**
     * Runs before onCreateView, so ctx and mActivity are available to every later lifecycle step
     * and callback.
     */
    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        this.ctx = ctx;
        mActivity = getActivity();
    }

    /**
     * Only inflates the layout and looks up views; data loading and listeners wait for
     * onActivityCreated, so these view fields are set before any callback uses them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parentView = inflater.inflate(R.layout.fragment_received_notification, container, false);

        image = parentView.findViewById(R.id.image);
        tv_autority = parentView.findViewById(R.id.tv_autority);
        tv_text = parentView.findViewById(R.id.tv_text);
        rv_answer = parentView.findViewById(R.id.rv_asnwer);
        iv_banner = parentView.findViewById(R.id.iv_banner);
        tv_noConnectionBanner = parentView.findViewById(R.id.tv_noConnectionBanner);
        cl_progress = parentView.findViewById(R.id.cl_progress);

        return parentView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A fragment the system re-created has no parent; the re-created Container replaces it.
        if(parent == null)
            return;

        // When offline, the cached list is parsed and the views are filled synchronously inside
        // this call; when online, the result arrives later through the WsHandler callback.
        if(serverNotification)
            downloadServerNotificationList();
        else
            downloadUserNotificationList();

        parent.setImageBack(true);

        // The listeners are attached after the download starts, but a tap cannot reach them before
        // this method returns.
        iv_banner.setOnClickListener(this);
        parentView.findViewById(R.id.btn_callNow).setOnClickListener(this);
        parentView.findViewById(R.id.btn_annulla).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Each handled view id starts a different flow; taps on any other view fall through
        // without effect.
        switch (view.getId()){
            case R.id.iv_banner:
                // activeAdvertising is set only after setUpAdvertising has loaded at least one
                // element; until then a tap does nothing.
                if (activeAdvertising == null)
                    break;
                Intent intent = new Intent(parent, DetailAdvertising.class);
                // Passes the banner's advertisement as JSON under "key_advertisingSource".
                intent.putExtra("key_advertisingSource", new Gson().toJson(activeAdvertising));
                startActivity(intent);
                break;
            case R.id.btn_annulla:
                // Refusing needs no permission; on a successful answer sendAnswere4Loss pops back
                // to the previous fragment.
                sendAnswere4Loss(Enums.LossAnswere4Notification.REFUSED);
                break;
            case R.id.btn_callNow:
                // Calling goes through the permission check first; the CALLED answer is sent only
                // once CALL_PHONE is granted.
                checkPermission();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only reacts to its own request code, set by checkPermission when it asks for CALL_PHONE.
        if (requestCode == REQUEST_PERMISSION_CODE) {
            // An empty result array means the request was interrupted, so it is handled the same
            // as a denial.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // The alert's button leads to openAppSettings, where the user can grant the
                // permission by hand.
                mAlertDialog alertDialog = new mAlertDialog(ctx,getResources().getString(R.string.cameraPermissionRequire), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                    @Override
                    public void onClikBtn() {
                        openAppSettings();
                    }
                });

                alertDialog.setCancelable(true);
                // Cancelling the alert instead of pressing its button ends with a snackbar that
                // explains the call cannot be made.
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Utility.showSnackBar(parentView, getString(R.string.errorPhonePermissionDenied));
                    }
                });

                alertDialog.show();
            }else{
                // After a fresh grant the user confirms once more; only onConfirm sends the CALLED
                // answer, which then leads to dialing.
                warningDialog = new WarningDialog(ctx, getString(R.string.confirmNotificationWithNumberTitle),getString(R.string.confirmCallNumberOfNotification), ctx.getString(R.string.callNow), 0,  new Utility.Dialog2BtnCompletition() {
                    @Override
                    public void onConfirm() {
                        warningDialog.dismiss();
                        sendAnswere4Loss(Enums.LossAnswere4Notification.CALLED);
                    }
                    @Override
                    public void onAnnull() {
                        warningDialog.dismiss();
                    }
                });
                warningDialog.show();
            }
        }
    }

    /**
     * Loads the user's notifications and shows the one matching notificationID. When offline, or
     * after a server error is acknowledged, it falls back to the cached JSON. The user list and
     * the server list each have their own cache key.
     */
    private void downloadUserNotificationList(){
        // Stays visible until selectNotification configures a view or an error path hides it.
        cl_progress.setVisibility(View.VISIBLE);

        // Offline, the list comes from the user-list cache key written by the last successful
        // download.
        if(!Utility.HaveInternetConnection(ctx)){
            String s = Utility.leggishared("shared_key_for_total_notifications_list", ctx);
            // Gson parses the cached text as a JSON array of DataNotification; it is wrapped in an
            // ArrayList so it matches the field type.
            notificationList = new ArrayList<>(Arrays.asList(new Gson().fromJson(s, DataNotification[].class)));

            selectNotification(notificationList);
            return;
        }

        // The request carries only the current user's language and ID as receiver.
        WsHandler wsHandler = new WsHandler();
        DataInputNotification input = new DataInputNotification();
        input.Language = global.user.Language;
        input.ReceiverID = global.user.ID;

        wsHandler.getNotification(input, new WsHandler.WsHandlerCompletion() {

            @Override
            public void onResult(boolean result, Object response) {
                if (result) {
                    // The raw response is cached before it is parsed, so the next offline opening
                    // sees this same list.
                    Utility.salvashared("shared_key_for_total_notifications_list", ctx, response.toString());

                    notificationList = new ArrayList<>(Arrays.asList(new Gson().fromJson(response.toString(), DataNotification[].class)));
                    selectNotification(notificationList);
                } else {
                    cl_progress.setVisibility(View.GONE);

                    // On a false result the response object is cast to DataErrorResponse to read
                    // the server's message.
                    DataErrorResponse res = (DataErrorResponse)response;
                    // Once the fragment is detached, getResources would fail, so no dialog is
                    // built.
                    if (getActivity() == null) return;
                    alertDialog = new mAlertDialog(ctx, res.Message, getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                        @Override
                        public void onClikBtn() {
                            alertDialog.dismiss();

                            // After the user acknowledges the server error, the cached list is
                            // shown instead, as in the offline path.
                            String s = Utility.leggishared("shared_key_for_total_notifications_list", ctx);
                            notificationList = new ArrayList<>(Arrays.asList(new Gson().fromJson(s, DataNotification[].class)));
                            selectNotification(notificationList);


                        }
                    });
                    alertDialog.show();
                }

            }

            @Override
            public void onError() {
                // Transport failure: the overlay is hidden and the retry button reruns the whole
                // download, which shows the overlay again.
                cl_progress.setVisibility(View.GONE);
                if (getActivity() == null) return;
                alertDialog = new mAlertDialog(ctx, getResources().getString(R.string.genericError), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                    @Override
                    public void onClikBtn() {
                        downloadUserNotificationList();
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        });
    }
    /**
     * Same flow as downloadUserNotificationList, but it fetches push notifications and writes them
     * to the push list's cache key.
     */
    private void downloadServerNotificationList(){
        // Push-list counterpart: the offline read, cache write and error fallback all use the
        // push-list cache key.
        cl_progress.setVisibility(View.VISIBLE);

        if(!Utility.HaveInternetConnection(ctx)){
            String s = Utility.leggishared("shared_key_for_total_push_notifications_list", ctx);
            notificationList = new ArrayList<>(Arrays.asList(new Gson().fromJson(s, DataNotification[].class)));

            selectNotification(notificationList);
            return;
        }

        WsHandler wsHandler = new WsHandler();
        DataInputNotification input = new DataInputNotification();
        input.Language = global.user.Language;
        input.ReceiverID = global.user.ID;

        // getPushNotification is sent the same language and receiver input as the user-list
        // request.
        wsHandler.getPushNotification(input, new WsHandler.WsHandlerCompletion() {

            @Override
            public void onResult(boolean result, Object response) {
                if (result) {
                    Utility.salvashared("shared_key_for_total_push_notifications_list", ctx, response.toString());

                    notificationList = new ArrayList<>(Arrays.asList(new Gson().fromJson(response.toString(), DataNotification[].class)));
                    selectNotification(notificationList);
                } else {
                    cl_progress.setVisibility(View.GONE);

                    DataErrorResponse res = (DataErrorResponse)response;
                    if (getActivity() == null) return;
                    alertDialog = new mAlertDialog(ctx, res.Message, getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                        @Override
                        public void onClikBtn() {
                            alertDialog.dismiss();

                            String s = Utility.leggishared("shared_key_for_total_push_notifications_list", ctx);
                            notificationList = new ArrayList<>(Arrays.asList(new Gson().fromJson(s, DataNotification[].class)));
                            selectNotification(notificationList);
                        }
                    });
                    alertDialog.show();
                }

            }

            @Override
            public void onError() {
                // As in the user path, the retry button restarts the full push-list download.
                cl_progress.setVisibility(View.GONE);
                if (getActivity() == null) return;
                alertDialog = new mAlertDialog(ctx, getResources().getString(R.string.genericError), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                    @Override
                    public void onClikBtn() {
                        downloadServerNotificationList();
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        });
    }

    /**
     * The first entry whose ID equals notificationID wins. If nothing matches, or the user has
     * already left this screen, no view is updated.
     */
    private void selectNotification(ArrayList<DataNotification> notificationList){
        // The guard stops view updates after the user has left, since WsHandler callbacks can
        // arrive late.
        if (getActivity() == null) return;
        // Example: for IDs [5, 9, 9] and notificationID 9, the element at index 1 is configured
        // and the loop stops. With no match the progress overlay stays visible, because only the
        // config methods hide it.
        for(int i=0; i< notificationList.size(); i++){
            if(notificationList.get(i).ID == notificationID){
                if(serverNotification)
                    configServerNotification(notificationList.get(i));
                else
                    configUserNotification(notificationList.get(i));

                break;
            }
        }
    }

    /**
     * A push notification offers no answers, no call button and no authority line, only its title
     * and message.
     */
    private void configServerNotification(DataNotification selectedElement){
        parentView.findViewById(R.id.ll_callButton).setVisibility(View.GONE);
        rv_answer.setVisibility(View.GONE);
        tv_autority.setVisibility(View.GONE);

        // Example: title "A" and message "B" become "A<br><br>B", which Html.fromHtml shows as A,
        // a blank line, then B.
        String notifyTextHtml = selectedElement.AnnounceTitle + "<br><br>" + selectedElement.AnnounceMessage;
        tv_text.setText(Html.fromHtml(notifyTextHtml));
        tv_text.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);

        cl_progress.setVisibility(View.GONE);
    }
    /**
     * The branches are tried in order: already answered, custom message, phone number, plain
     * notification. A notification with both a custom message and a phone number therefore gets
     * the custom-message layout.
     */
    private void configUserNotification(DataNotification selectedElement){
        RelativeLayout ll_callButton = parentView.findViewById(R.id.ll_callButton);
        if(selectedElement.IDAnswer != 0){
            // A non-zero IDAnswer means this notification already has an answer, so the screen
            // closes without showing it.
            parent.popPreviusfragment();
        }else if(selectedElement.CustomMessage != null && !selectedElement.CustomMessage.equals("")){
            // The custom-message layout shows the authority line and the answer list but no call
            // button, with its text aligned to the start.
            ll_callButton.setVisibility(View.GONE);
            rv_answer.setVisibility(View.VISIBLE);
            tv_autority.setVisibility(View.VISIBLE);
            image.setImageDrawable(getResources().getDrawable(R.mipmap.icoavvisogov));

            String notifyTextHtml = selectedElement.AnnounceTitle + "<br><br>" + selectedElement.CustomMessage;
            tv_text.setText(Html.fromHtml(notifyTextHtml));
            tv_text.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);

            // refreshList fills the answers, starts the banner load and hides the overlay.
            refreshList(selectedElement);
        }else if(selectedElement.PhoneNumber != null && !selectedElement.PhoneNumber.isEmpty()){
            // The number is kept for callPhoneNumber, which runs only after the server has
            // accepted the CALLED answer.
            phononuber = selectedElement.PhoneNumber;
            tv_autority.setVisibility(View.GONE);
            image.setImageDrawable(getResources().getDrawable(R.mipmap.icomegaenabled));

            String notifyTextHtml = selectedElement.AnnounceTitle + "<br><br>" + selectedElement.AnnounceMessage;
            tv_text.setText(Html.fromHtml(notifyTextHtml));
            tv_text.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

            rv_answer.setVisibility(View.GONE);
            ll_callButton.setVisibility(View.VISIBLE);

            // This branch skips refreshList, so the overlay is hidden here and no banner is
            // loaded.
            cl_progress.setVisibility(View.GONE);
        }else{
            // A plain notification shows only the answer list, with centered text and no authority
            // line.
            ll_callButton.setVisibility(View.GONE);
            rv_answer.setVisibility(View.VISIBLE);
            tv_autority.setVisibility(View.GONE);
            image.setImageDrawable(getResources().getDrawable(R.mipmap.icomegaenabled));

            String notifyTextHtml = selectedElement.AnnounceTitle + "<br><br>" + selectedElement.AnnounceMessage;
            tv_text.setText(Html.fromHtml(notifyTextHtml));
            tv_text.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

            refreshList(selectedElement);
        }
    }
    private void refreshList(DataNotification selectedElement){
        // Filters global.answersList by Type equal to the notification's AnswerType. Example:
        // types [1, 2, 1] with AnswerType 1 leave two answers in their original order.
        ArrayList answersList = new ArrayList<>();

        for (int i=0; i< global.answersList.size(); i++) {
            if(global.answersList.get(i).Type == selectedElement.AnswerType){
                answersList.add(global.answersList.get(i));
            }
        }

        // The banner loads asynchronously; the adapter below is set up without waiting for it.
        setUpAdvertising();

        // The adapter gets the notification and the container as well as the filtered answers.
        AdapterRvAnswer answerAdapter = new AdapterRvAnswer(ctx, answersList);
        answerAdapter.setNotification(selectedElement);
        answerAdapter.setParent(parent);

        rv_answer.setLayoutManager(new LinearLayoutManager(ctx));
        rv_answer.setAdapter(answerAdapter);

        // Hidden here even though the banner request may still be in flight.
        cl_progress.setVisibility(View.GONE);
    }

    /**
     * If CALL_PHONE is missing, an explanation dialog comes before the system request. If it is
     * already granted, the CALLED answer is sent straight away, without the confirmation dialog
     * shown after a fresh grant.
     */
    private void checkPermission() {
        if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            warningDialog = new WarningDialog(ctx, getString(R.string.attention),getString(R.string.phonePermissionPopUpMssage), getString(R.string.continuee), 0,  new Utility.Dialog2BtnCompletition() {
                @Override
                public void onConfirm() {
                    warningDialog.dismiss();
                    // The fragment's own requestPermissions sends the result to this fragment's
                    // onRequestPermissionsResult, which checks REQUEST_PERMISSION_CODE.
                    requestPermissions( new String[] {Manifest.permission.CALL_PHONE}, REQUEST_PERMISSION_CODE );
                }
                @Override
                public void onAnnull() {
                    warningDialog.dismiss();
                    // Declining the explanation skips the system request and only shows the denial
                    // snackbar.
                    Utility.showSnackBar(parentView, getString(R.string.errorPhonePermissionDenied));
                }
            });
            warningDialog.show();
        } else {
            sendAnswere4Loss(Enums.LossAnswere4Notification.CALLED);
        }
    }
    /**
     * ACTION_DIAL opens the dialer with the number filled in; the user still places the call
     * there.
     */
    private void callPhoneNumber(){
        // "#31#" prefix withholds the caller ID for this call
        String uri = "#31#" + phononuber;
        // Uri.fromParts encodes the scheme-specific part, so the '#' characters stay in the number
        // and are not read as a URI fragment.
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", uri , null)));
    }
    /**
     * Offline, only the no-connection text is shown and no request is made. Online, it requests
     * ads for the answer position, shows the first one and then registers that it was viewed.
     */
    private void setUpAdvertising() {
        if(!Utility.HaveInternetConnection(ctx)){
            tv_noConnectionBanner.setVisibility(View.VISIBLE);
            return;
        }else
            tv_noConnectionBanner.setVisibility(View.GONE);

        WsHandler wsHandler = new WsHandler();
        DataInputAdvertising input = new DataInputAdvertising();
        input.Language = global.user.Language;
        input.Position = Enums.AdvertisingPosition.ANSEWR;

        wsHandler.getAdvertising(input, new WsHandler.WsHandlerCompletion() {
            @Override
            public void onResult(boolean result, Object response) {
                if (result) {
                    final ArrayList<DataAdvertising> elementList = new ArrayList<>(Arrays.asList(new Gson().fromJson(response.toString(), DataAdvertising[].class)));

                    // An empty list clears and hides the banner and leaves activeAdvertising
                    // unchanged, so taps stay ignored until an ad has loaded.
                    if (elementList.size() == 0) {
                        iv_banner.setImageDrawable(null);
                        iv_banner.setVisibility(View.GONE);
                        return;
                    }else
                        iv_banner.setVisibility(View.VISIBLE);

                    try {
                        // Only the first ad is used; any others in the list are ignored.
                        activeAdvertising = elementList.get(0);

                        // The image URL is the service host, then "uploads/", then the ad's Image
                        // value.
                        String imageLink = global.link_WS_HOST + "uploads/" + elementList.get(0).Image;
                        Glide.with(ctx).load(imageLink).into(iv_banner);
                    } catch (Exception e) {
                        // Any exception while picking or loading the ad skips the view
                        // registration below.
                        e.printStackTrace();
                        return;
                    }

                    // Registers the view of the displayed ad by its ID; the outcome is only
                    // logged, and only a transport failure reaches the user.
                    DataInputFilter input = new DataInputFilter();
                    input.id = activeAdvertising.ID;
                    wsHandler.registerAdvertisingView(input, new WsHandler.WsHandlerCompletion() {
                        @Override
                        public void onResult(boolean result, Object response) {
                            if (result)
                                Log.d("registerAdvertisingView", "OK");
                            else
                                Log.d("registerAdvertisingView", "KO");
                        }

                        @Override
                        public void onError() {
                            // The retry reruns all of setUpAdvertising, which reloads the banner
                            // and registers the view again.
                            cl_progress.setVisibility(View.GONE);
                            if (getActivity() == null) return;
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

                } else {
                    // A server error is shown once with no retry, and the banner stays as it was.
                    DataErrorResponse res = (DataErrorResponse)response;
                    if (getActivity() == null) return;
                    alertDialog = new mAlertDialog(ctx, res.Message, getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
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
                // Transport failure: the retry button reruns the whole advertising load.
                cl_progress.setVisibility(View.GONE);
                if (getActivity() == null) return;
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

    private void sendAnswere4Loss(final int answerType){
        // Offline, the user only gets a no-connection dialog; no request is sent and the overlay
        // stays hidden.
        if(!Utility.HaveInternetConnection(ctx)){
            alertDialog = new mAlertDialog(ctx, ctx.getResources().getString(R.string.errorNotConnection), ctx.getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                @Override
                public void onClikBtn() {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();

            return;
        }

        cl_progress.setVisibility(View.VISIBLE);
        WsHandler wsHandler = new WsHandler();
        DataInputAnswer input = new DataInputAnswer();

        // answerType fills both AnswerID and AnswerType, so REFUSED and CALLED each send a single
        // value in both fields.
        input.AnswerID = answerType;
        input.NotificationID = notificationID;
        input.AnswerType = answerType;
        input.NotificationSenderID = -1;

        wsHandler.sendAnswer(input, new WsHandler.WsHandlerCompletion() {
            @Override
            public void onResult(boolean result, Object response) {
                if (result) {
                    // Dialing follows only a successful response, so a rejected CALLED answer
                    // never opens the dialer.
                    if(answerType == Enums.LossAnswere4Notification.CALLED){
                        callPhoneNumber();
                    }else
                        parent.popPreviusfragment();
                } else {
                    // A rejected answer shows the server's message and keeps the user on this
                    // screen.
                    DataErrorResponse res = (DataErrorResponse)response;
                    alertDialog = new mAlertDialog(ctx, res.Message, ctx.getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                        @Override
                        public void onClikBtn() {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
                // Runs after both the success and the rejection branch, so the overlay is always
                // hidden when a response arrives.
                cl_progress.setVisibility(View.GONE);
            }

            @Override
            public void onError() {
                // Transport failure: the overlay is hidden before the retry dialog appears.
                cl_progress.setVisibility(View.GONE);
                alertDialog = new mAlertDialog(ctx, ctx.getResources().getString(R.string.genericError), ctx.getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                    @Override
                    public void onClikBtn() {
                        // The retry resends the same answerType, so a retried call answer still
                        // ends in dialing. The dialog is closed first, as the retry may show another.
                        alertDialog.dismiss();
                        sendAnswere4Loss(answerType);
                    }
                });
                alertDialog.show();
            }
        });
    }

    /**
     * Offers the app's system settings page so a permanently denied permission can be granted by
     * hand; declining just cancels the dialog.
     */
    private void openAppSettings() {
        warningDialog = new WarningDialog(ctx, getResources().getString(R.string.attention), getResources().getString(R.string.goToSettingApplication2), getResources().getString(R.string.continuee), 0,  new Utility.Dialog2BtnCompletition() {
            @Override
            public void onConfirm() {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The package URI points the settings screen at this app's own details page.
                Uri uri = Uri.fromParts("package", ctx.getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
                // The host activity is finished right after the settings screen is launched, so
                // returning from settings does not bring this screen back.
                mActivity.finish();
            }
            @Override
            public void onAnnull() {
                warningDialog.cancel();
            }
        });
        warningDialog.show();
    }


}
