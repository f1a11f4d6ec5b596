/*
 * Shows the signed-in user's notifications in one RecyclerView under two tabs: one is filled by
 * getNotification and one by getPushNotification, and each tab uses its own adapter. The host must
 * call setParent before the activity is created, because onActivityCreated runs configList only
 * when a parent is set. configList wires the tab clicks, asks about the phone-call permission and
 * downloads the selected tab. Each download either reads that tab's cached JSON when offline, or
 * calls the web service, caches the raw answer and parses it with Gson into DataNotification
 * items. Clicks and callbacks share tabSelectedIndex, so only the tab still selected gets its list
 * shown, and a pending push ID makes the users list open that notification once.
 */
package it.galraro.fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import it.galraro.Container;
import it.galraro.Enums;
import it.galraro.GlobalContext;
import it.galraro.R;
import it.galraro.Utility;
import it.galraro.WsHandler;
import it.galraro.adapter.AdapterRvNotificationServer;
import it.galraro.adapter.AdapterRvNotifications;
import it.galraro.dialog.WarningDialog;
import it.galraro.dialog.mAlertDialog;
import it.galraro.engine.DataErrorResponse;
import it.galraro.engine.DataInputNotification;
import it.galraro.engine.DataNotification;

import java.util.ArrayList;
import java.util.Arrays;

public class Notification extends Fragment implements View.OnClickListener {

    /**
     * Set in onAttach and used for connectivity checks, shared-preference reads and writes,
     * adapters and dialogs, so it must be set before configList runs.
     */
    private Context ctx;
    /**
     * Supplies the Language and ID sent with both requests, so global.user must be set before any
     * download starts.
     */
    private GlobalContext global = GlobalContext.getInstance();
    private View parentView;
    private RecyclerView rv_notifications;
    private ConstraintLayout cl_progress;
    private TextView tv_emptyList,tv_tabFromServer,tv_tabFromUsers;
    private Container parent;
    /**
     * Shared by both downloads and kept in a field so the dialog's own completion handler can
     * dismiss it.
     */
    private  mAlertDialog alertDialog;
    /**
     * A pushNotificationID of 0 means there is nothing to open. tabSelectedIndex starts at 0,
     * which configList treats like the users tab, and only onClick changes it.
     */
    private int pushNotificationID,tabSelectedIndex;
    private WarningDialog warningDialog;

    /**
     * A nonzero ID is opened as a ReceivedNotification the next time the users list is shown, then
     * cleared.
     */
    public  void setPushNotificationID(int id){
        pushNotificationID = id;
    }

    /**
     * Must be called before onActivityCreated. The same parent is handed to both adapters and to
     * the pushed ReceivedNotification.
     */
    public void setParent(Container c){
        parent = c;
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        ctx = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Only looks up views here; listeners and data are set later in configList, which needs
        // parent.
        parentView = inflater.inflate(R.layout.fragment_notifications_list, container,false);

        rv_notifications = parentView.findViewById(R.id.rv_notifications);
        cl_progress = parentView.findViewById(R.id.cl_progress);
        tv_emptyList = parentView.findViewById(R.id.tv_emptyList);
        tv_tabFromServer = parentView.findViewById(R.id.tv_tabFromServer);
        tv_tabFromUsers = parentView.findViewById(R.id.tv_tabFromUser);
        return parentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A fragment the system re-created has no parent; the re-created Container replaces it.
        if (parent == null)
            return;

        configList();
    }

    @Override
    public void onClick(View view) {
        // The index is set before the download because the download callbacks read it to decide
        // whether to show their answer. The list is hidden first so the other tab's rows don't
        // stay visible while loading; the refresh methods show it again.
        switch (view.getId()) {

            case R.id.tv_tabFromUser:
                tabSelectedIndex = Enums.NotificationTabSelected.NOTIFICATION_FROM_USERS;
                rv_notifications.setVisibility(View.GONE);
                // The yellow tint marks the selected tab, and a null tint list clears the other
                // tab's tint.
                tv_tabFromUsers.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.yellow2)));
                tv_tabFromServer.setBackgroundTintList(null);
                downloadNotification();
                break;

            case R.id.tv_tabFromServer:
                tabSelectedIndex = Enums.NotificationTabSelected.NOTIFICATION_FROM_SERVER;
                rv_notifications.setVisibility(View.GONE);
                tv_tabFromServer.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.yellow2)));
                tv_tabFromUsers.setBackgroundTintList(null);
                donwloadServerNotification();
                break;
        }
    }

    /**
     * The retry button of the generic-error dialog calls this again, so every step, including the
     * permission check, repeats on each retry.
     */
    private void configList(){
        parent.setImageBack(false);

        tv_tabFromServer.setOnClickListener(this);
        tv_tabFromUsers.setOnClickListener(this);

        // Starts with the users tab tinted; the branch below then sets the final tint from
        // tabSelectedIndex.
        tv_tabFromUsers.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.yellow2)));
        tv_tabFromServer.setBackgroundTintList(null);

        // The permission dialog is not awaited, so the download below starts while it may still be
        // open.
        checkPermissionPhone();

        // Example: a fresh fragment has index 0 and opens the users tab; after the user taps the
        // server tab and later presses retry, the else branch reloads the server tab.
        if(tabSelectedIndex==Enums.NotificationTabSelected.NOTIFICATION_FROM_USERS || tabSelectedIndex==0) {
            rv_notifications.setVisibility(View.GONE);
            tv_tabFromUsers.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.yellow2)));
            tv_tabFromServer.setBackgroundTintList(null);
            downloadNotification();
        } else{
            rv_notifications.setVisibility(View.GONE);
            tv_tabFromServer.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.yellow2)));
            tv_tabFromUsers.setBackgroundTintList(null);
            donwloadServerNotification();
        }
    }

    private void downloadNotification(){
        // Offline, no request is made: the cached JSON is parsed if present, otherwise the spinner
        // is hidden and the empty message is shown.
        if (!Utility.HaveInternetConnection(ctx)){
            // Each tab reads and writes its own key, so offline each tab shows the list it
            // downloaded last.
            if (Utility.leggishared("shared_key_for_total_notifications_list",ctx)!= null) {
                // Gson yields a DataNotification array, which is wrapped in an ArrayList for the
                // adapter.
                ArrayList<DataNotification> dataSource = new ArrayList<>(Arrays.asList(new Gson().fromJson(Utility.leggishared("shared_key_for_total_notifications_list",ctx), DataNotification[].class)));
                tv_emptyList.setVisibility(View.GONE);
                refreshUserNotificationList(dataSource);
            }
            else {
                cl_progress.setVisibility(View.GONE);
                tv_emptyList.setVisibility(View.VISIBLE);
            }

            return;
        }
        // Online, the empty message is hidden and the spinner is shown until a callback hides it.
        tv_emptyList.setVisibility(View.GONE);
        cl_progress.setVisibility(View.VISIBLE);
        WsHandler handler = new WsHandler();
        DataInputNotification input = new DataInputNotification();

        input.Language = global.user.Language;
        input.ReceiverID = global.user.ID;

        handler.getNotification(input, new WsHandler.WsHandlerCompletion() {
            @Override
            public void onResult(boolean result, Object object) {
                if (result == true){
                    Utility.salvashared("shared_key_for_total_notifications_list",ctx,object.toString());
                    // A late answer for a tab the user has since left is only cached.
                    if (tabSelectedIndex == Enums.NotificationTabSelected.NOTIFICATION_FROM_SERVER) return;
                    // The check above returns only for the server tab, so an answer arriving while
                    // the index is still 0 is shown here.
                    ArrayList<DataNotification> dataSource = new ArrayList<>(Arrays.asList(new Gson().fromJson(object.toString(), DataNotification[].class)));

                    refreshUserNotificationList(dataSource);
                }
                else {
                    cl_progress.setVisibility(View.GONE);
                    // A false result carries a DataErrorResponse whose Message is shown. The
                    // spinner is hidden before the activity check, so it stops even when no dialog
                    // can be shown.
                    DataErrorResponse response = (DataErrorResponse)object;
                    // A detached fragment cannot resolve resources for the dialog, so nothing more
                    // is done.
                    if (getActivity() == null) return;
                    alertDialog = new mAlertDialog(ctx, response.Message,getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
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
                alertDialog = new mAlertDialog(ctx, getResources().getString(R.string.genericError),getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                    @Override
                    public void onClikBtn() {
                        // Retrying reruns configList, which downloads whichever tab is selected at
                        // that moment, not necessarily the tab that failed.
                        configList();
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
                cl_progress.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Same flow as downloadNotification but for tab 2, through getPushNotification and its own
     * cache key.
     */
    private void donwloadServerNotification(){
        if (!Utility.HaveInternetConnection(ctx)){
            if (Utility.leggishared("shared_key_for_total_push_notifications_list",ctx)!= null) {
                ArrayList<DataNotification> dataSource = new ArrayList<>(Arrays.asList(new Gson().fromJson(Utility.leggishared("shared_key_for_total_push_notifications_list",ctx), DataNotification[].class)));
                tv_emptyList.setVisibility(View.GONE);
                refreshServerNotificationList(dataSource);
            }
            else {
                cl_progress.setVisibility(View.GONE);
                tv_emptyList.setVisibility(View.VISIBLE);
            }

            return;
        }
        tv_emptyList.setVisibility(View.GONE);
        cl_progress.setVisibility(View.VISIBLE);
        WsHandler handler = new WsHandler();
        DataInputNotification input = new DataInputNotification();

        input.Language = global.user.Language;
        input.ReceiverID = global.user.ID;

        handler.getPushNotification(input, new WsHandler.WsHandlerCompletion() {
            @Override
            public void onResult(boolean result, Object object) {
                if (result == true){

                    Utility.salvashared("shared_key_for_total_push_notifications_list",ctx,object.toString());
                    // Unlike the users callback, this shows the list only when the server tab is
                    // selected, so with the initial index 0 a server answer is only cached.
                    if (tabSelectedIndex != Enums.NotificationTabSelected.NOTIFICATION_FROM_SERVER) return;
                    ArrayList<DataNotification> dataSource = new ArrayList<>(Arrays.asList(new Gson().fromJson(object.toString(), DataNotification[].class)));
                    refreshServerNotificationList(dataSource);
                }

                else {
                    cl_progress.setVisibility(View.GONE);
                    DataErrorResponse response = (DataErrorResponse)object;
                    if (getActivity() == null) return;
                    alertDialog = new mAlertDialog(ctx, response.Message,getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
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
                alertDialog = new mAlertDialog(ctx, getResources().getString(R.string.genericError),getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                    @Override
                    public void onClikBtn() {
                        // Same retry as the users download: configList reloads the tab selected at
                        // the time of the click.
                        configList();
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
                cl_progress.setVisibility(View.GONE);
            }
        });
    }

    private void refreshServerNotificationList(ArrayList<DataNotification> data){
        // A new adapter and layout manager are created on each call, replacing whatever the other
        // tab had shown.
        AdapterRvNotificationServer adapter = new AdapterRvNotificationServer(data,getActivity(),ctx);
        adapter.setParent(parent);

        rv_notifications.setLayoutManager(new LinearLayoutManager(ctx));
        rv_notifications.setAdapter(adapter);
        rv_notifications.setVisibility(View.VISIBLE);
        cl_progress.setVisibility(View.GONE);

        // With zero items the RecyclerView is still made visible, and the empty message is shown
        // along with it.
        if (data.size()==0)
            tv_emptyList.setVisibility(View.VISIBLE);
        else
            tv_emptyList.setVisibility(View.GONE);
    }

    private void refreshUserNotificationList(ArrayList<DataNotification> data){
        AdapterRvNotifications adapter = new AdapterRvNotifications(ctx,data);
        adapter.setParent(parent);

        rv_notifications.setLayoutManager(new LinearLayoutManager(ctx));
        rv_notifications.setAdapter(adapter);
        rv_notifications.setVisibility(View.VISIBLE);
        cl_progress.setVisibility(View.GONE);

        if (data.size()==0)
            tv_emptyList.setVisibility(View.VISIBLE);
        else
            tv_emptyList.setVisibility(View.GONE);


        // Reached only after the users list was shown, from cache or network. Offline with no
        // cache, the pending ID stays set until a later refresh. It is reset before pushFragment
        // so a later refresh does not open it again.
        if (pushNotificationID != 0) {
            ReceivedNotification rn = new ReceivedNotification();
            rn.setParent(parent);
            rn.setNotificationID(pushNotificationID);
            pushNotificationID = 0;
            parent.pushFragment(rn);
        }
    }

    private void checkPermissionPhone(){
        // Checked on every configList call, so while the permission is not granted the warning
        // appears on each load and retry.
        int permissionPhone = ActivityCompat.checkSelfPermission(ctx,Manifest.permission.CALL_PHONE);

        if (permissionPhone!=PackageManager.PERMISSION_GRANTED) { //have you got permission?
            warningDialog = new WarningDialog(ctx,getString(R.string.attention),getString(R.string.phonePermissionPopUpMssage), getString(R.string.continuee),0, new Utility.Dialog2BtnCompletition() {
                @Override
                public void onConfirm() {
                    warningDialog.dismiss();
                    // Uses the fragment's own requestPermissions, so the result is delivered to
                    // this fragment with request code 1.
                    requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 1);
                }

                @Override
                public void onAnnull() {
                    // Declining only closes the dialog; the download already started in configList
                    // goes on either way.
                    warningDialog.dismiss();
                }
            });
            warningDialog.show();
        }
    }

}
