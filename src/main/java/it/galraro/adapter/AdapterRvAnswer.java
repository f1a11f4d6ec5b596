/*
 * Shows the possible answers to one notification and sends the answer the user picks. Binding sets
 * each row's title from HTML and adds a click listener that opens a WarningDialog. Confirming it
 * calls sendAnswer, which checks connectivity, shows a blocking ProgressDialog and passes
 * WsHandler a DataInputAnswer built from the chosen DataAnswer and the current notification. On
 * success the parent Container swaps in a new Notification fragment; on a failure result or an
 * error, an mAlertDialog shows a message. setNotification and setParent must be called before an
 * answer is sent, because sendAnswer and its callback read both fields.
 */
package it.galraro.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import it.galraro.Container;
import it.galraro.R;
import it.galraro.Utility;
import it.galraro.WsHandler;
import it.galraro.dialog.WarningDialog;
import it.galraro.dialog.mAlertDialog;
import it.galraro.engine.DataAnswer;
import it.galraro.engine.DataErrorResponse;
import it.galraro.engine.DataInputAnswer;
import it.galraro.engine.DataNotification;
import it.galraro.fragment.Notification;

import java.util.ArrayList;

public class AdapterRvAnswer extends RecyclerView.Adapter<AdapterRvAnswer.MyViewHolder> {

    private Context ctx;
    private LayoutInflater inflater;
    private ArrayList<DataAnswer> source;
    private Container parent;
    /**
     * The notification being answered. Its ID and SenderID go into every request, so it must be
     * set before any row is confirmed.
     */
    private DataNotification notification;
    /**
     * Shared by every alert path. Each new alert replaces this reference, so the button callback
     * always dismisses the alert currently shown.
     */
    private mAlertDialog alertDialog;
    /**
     * Kept in a field so the dialog's own callbacks can dismiss it.
     */
    private WarningDialog warningDialog;

    public void setParent(Container parent){
        this.parent=parent;
    }

    public void setNotification(DataNotification notification){
        this.notification=notification;
    }

    public AdapterRvAnswer(Context context, ArrayList<DataAnswer> dataSet){
        ctx=context;
        source=dataSet;
        inflater=LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MyViewHolder(inflater.inflate(R.layout.item_rv_answer,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        // Titles are parsed as HTML, so markup in DataAnswer.Title is rendered rather than shown
        // as text.
        holder.text.setText(Html.fromHtml(source.get(position).Title));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // The dialog repeats the answer title as its message and puts the send string
                    // and the message-sent icon on its confirm button. Only onConfirm goes on to
                    // the network call.
                    warningDialog=new WarningDialog(ctx, "", source.get(position).Title,
                            ctx.getResources().getString(R.string.send),R.mipmap.icomsgsent,
                            new Utility.Dialog2BtnCompletition() {
                        @Override
                        public void onConfirm() {
                            warningDialog.dismiss();
                            sendAnswer(position);
                        }

                        @Override
                        public void onAnnull() {
                            warningDialog.dismiss();
                        }
                    });
                    warningDialog.show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return source.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView text;

        public MyViewHolder(View view) {
            super(view);

            text = view.findViewById(R.id.tv_text);
        }
    }

    private void sendAnswer(int position){
        // Without a connection, only an alert is shown; no progress dialog or request is created.
        if(!Utility.HaveInternetConnection(ctx)){
            alertDialog=new mAlertDialog(ctx, ctx.getResources().getString(R.string.errorNotConnection),
                    ctx.getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                @Override
                public void onClikBtn() {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
            return;
        }

        // Not cancelable, so the user cannot dismiss it while the request is pending. Both
        // callbacks dismiss it.
        final ProgressDialog progressDialog=new ProgressDialog(ctx);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(ctx.getResources().getString(R.string.waitingMessage));
        progressDialog.show();
        WsHandler WsH=new WsHandler();
        // This local name shadows the adapter's list, so the list is reached through this.source
        // below.
        DataInputAnswer source=new DataInputAnswer();

        // The answer ID and type come from the tapped row; the notification ID and sender ID come
        // from the notification given to setNotification.
        source.AnswerID=this.source.get(position).ID;
        source.NotificationID=this.notification.ID;
        source.AnswerType=this.source.get(position).Type;
        source.NotificationSenderID=this.notification.SenderID;

        WsH.sendAnswer(source, new WsHandler.WsHandlerCompletion() {
            @Override
            public void onResult(boolean s, Object result) {
                // On success the parent replaces the current fragment with a fresh Notification
                // fragment wired to the same container.
                if(s){
                    Notification fragment=new Notification();
                    fragment.setParent(parent);
                    parent.replaceFragment(fragment);
                }else{
                    // A false result is cast to DataErrorResponse, and its Message is shown to the
                    // user as it is.
                    DataErrorResponse errorResponse=((DataErrorResponse)result);
                    alertDialog=new mAlertDialog(ctx, errorResponse.Message,
                            ctx.getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                        @Override
                        public void onClikBtn() {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
                // Dismissed after either branch, so the blocking dialog closes once the response
                // arrives.
                progressDialog.dismiss();
            }

            @Override
            public void onError() {
                // Unlike onResult, this path closes the progress dialog before the alert appears.
                progressDialog.dismiss();
                alertDialog=new mAlertDialog(ctx, ctx.getResources().getString(R.string.genericError),
                        ctx.getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                    @Override
                    public void onClikBtn() {
                        // OK on the generic error closes it and retries the send for the same
                        // position. Each retry checks connectivity again.
                        alertDialog.dismiss();
                        sendAnswer(position);
                    }
                });
                alertDialog.show();
            }
        });
    }
}
