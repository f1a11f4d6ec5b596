/*
 * Shows a web page whose address comes from the url_link intent extra. A progress overlay covers
 * the page until it finishes loading. While it loads, injected scripts hide the page's header,
 * banner, download and footer sections. It also builds a billing client whose purchase updates go
 * to Utility.handleResponseListner, with a success dialog leading to Home. Without a connection it
 * shows a dialog instead and closes the screen when that dialog is confirmed.
 */
package it.galraro;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import it.galraro.dialog.AlertDialogWithImage;
import it.galraro.dialog.mAlertDialog;

import java.util.List;

public class mWebView extends AppCompatActivity {

    //Variabili webview
    private WebView webView;
    /**
     * Intent extras; conf reads url_link from them and loads nothing when they are null.
     */
    private Bundle extra;

    private Context ctx = mWebView.this;
    private mAlertDialog alertDialog;
    private Activity mActivity = this;
    private ConstraintLayout cl_progress;
    /**
     * Built in onCreate only when a connection is present; its listener receives purchase updates.
     */
    private BillingClient billingClient;

    private GlobalContext global = GlobalContext.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        this.getWindow().setStatusBarColor(getResources().getColor(R.color.stausBarColorDark));
        cl_progress = findViewById(R.id.cl_progress);
        //Recupero la webview in maniera corretta
        webView = findViewById(R.id.webView);
        findViewById(R.id.iv_btnback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Offline, the web view is hidden and finish() runs once the dialog is confirmed, so
        // nothing is loaded or built.
        if (!Utility.HaveInternetConnection(ctx)) {
            alertDialog = new mAlertDialog(ctx, getResources().getString(R.string.errorNotConnection), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                @Override
                public void onClikBtn() {
                    alertDialog.dismiss();
                    webView.setVisibility(View.GONE);
                    finish();
                }
            });

            alertDialog.show();
        } else {
            extra = getIntent().getExtras();
            // The overlay stays visible and the page hidden until onPageFinished swaps them, so
            // the sections are never seen before the scripts hide them.
            cl_progress.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
            //Settare i valori del settings
            webView.getSettings().setJavaScriptEnabled(true);
            //apro un allbac per capire se la pagina è stata caricata
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    //se la pagina è stata caricata mostrare la webview
                    cl_progress.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                }

                // Runs for every resource the page requests, so the hiding scripts run again many
                // times and also reach elements added after the first pass. Their results are
                // ignored by the empty callbacks.
                @Override
                public void onLoadResource(WebView view, String url) {
                    super.onLoadResource(view, url);
                    //Rimuovere sezioni dalla pagina
                    webView.evaluateJavascript("javascript: (function() {document.getElementById('header').style.display='none';}) ();", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                        }
                    });
                    webView.evaluateJavascript("javascript: (function() {document.getElementById('banner_disclaimer').style.display='none';}) ();", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                        }
                    });
                    webView.evaluateJavascript("javascript: (function() {document.getElementById('download_app').style.display='none';}) ();", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                        }
                    });
                    // Footer is matched by class, not id, so every element with that class is
                    // hidden.
                    webView.evaluateJavascript("javascript: (function() {var x = document.getElementsByClassName('footer'); var i; for (i = 0; i < x.length; i++) { x[i].style.display = 'none';}}) ();", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                        }
                    });
                }
            });
            // The client is set above before loading starts, so the first page's callbacks already
            // use it.
            conf();

            //Inizializzare le variabili per l'acquisto in APP
            billingClient = BillingClient
                    .newBuilder(this)
                    .enablePendingPurchases()
                    .setListener(new PurchasesUpdatedListener() {
                        @Override
                        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

                            // Billing results go to the shared utility; the success and error
                            // callbacks below only handle the dialogs and the progress overlay.
                            Utility.handleResponseListner(ctx, billingClient, billingResult, purchases, 0.00, new Utility.BillingCompletion() {
                                @Override
                                public void onSuccess() {
                                    cl_progress.setVisibility(View.GONE);

                                    AlertDialogWithImage alertWithImage = new AlertDialogWithImage(ctx, "", getResources().getString(R.string.purchaseSuccessFullMessage), getString(R.string.close), R.mipmap.icomsgsent, new Utility.AlertDialogCompletition() {
                                        @Override
                                        public void onClikBtn() {
                                            Utility.makeClearIntent(mActivity, Home.class);
                                        }
                                    });
                                    alertWithImage.show();
                                    // The dialog cannot be cancelled, so its button, which opens
                                    // Home through makeClearIntent, is the only way out.
                                    alertWithImage.setCancelable(false);
                                }

                                @Override
                                public void onError(String message) {
                                    cl_progress.setVisibility(View.GONE);

                                    alertDialog = new mAlertDialog(ctx, message, getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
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

    private void conf() {
        if (extra == null) { //Se l'intenet non contiene un url blocco l'esecuzione
            return;
        }
        String url = extra.getString("url_link");
        webView.loadUrl(url);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Applies the app's locale to this screen's resources before onCreate runs.
        super.attachBaseContext(global.updateBaseContextLocale(newBase));
    }
}
