/*
 * Scans a QR or Data Matrix code with the camera and, once the user confirms, sends the warning
 * passed in through the intent to the receiver identified by the code. onCreate binds the views
 * and calls conf, which checks the camera permission and starts runScanner directly or after the
 * permission result. The decode result reaches scannerCallback, which keeps the text in
 * cameraResponse and shows the confirm and cancel buttons only for codes pointing at the service
 * host's ScanQR link. Confirm runs sendNotification, which reads that stored text, so a valid scan
 * must come before it. Most dialogs share the alertDialog field, and retries or cancels re-arm the
 * scanner through runScanner.
 */
package it.galraro;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import it.galraro.dialog.NotificationSuccesSendDialog;
import it.galraro.dialog.WarningDialog;
import it.galraro.dialog.mAlertDialog;
import it.galraro.engine.DataErrorResponse;
import it.galraro.engine.DataInputNotification;
import it.galraro.engine.DataSecondLevel;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class ScannerCamera extends AppCompatActivity {

    /**
     * Shared singleton that supplies the logged user, the service host link and the locale used by
     * this screen.
     */
    private GlobalContext global = GlobalContext.getInstance();
    /**
     * Both ctx and mActivity alias this activity so that the anonymous listeners below can reach
     * it without a qualified this.
     */
    private Context ctx = this;
    private Activity mActivity = this;
    private BarcodeView bv_scanner;
    private Button btn_annul, btn_confirm;
    private DataSecondLevel selectedWarning;
    private HideMenu menu;
    private ConstraintLayout cl_slider;
    /**
     * Raw text of the last accepted scan; sendNotification takes the receiver GUID from it, and
     * the unknown-code dialogs clear it to an empty string.
     */
    private String cameraResponse;
    /**
     * Holds the most recently created alert, and the click handlers dismiss through this field
     * rather than through their own dialog.
     */
    private mAlertDialog alertDialog;
    private WarningDialog warningDialog;
    private TextView tv_title;
    /**
     * Set only when the intent carries flag_for_notification_with_number; it makes the payload
     * include the user's phone.
     */
    private boolean notificationWithNumber = false;
    private boolean scannerPaused = false;
    /**
     * Created lazily on the first scan and reused for every beep; onDestroy releases it.
     */
    private ToneGenerator toneGen;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scanner_camera);

        getWindow().setStatusBarColor(getResources().getColor(R.color.stausBarColorDark));

        btn_annul = findViewById(R.id.btn_annulla);
        btn_confirm = findViewById(R.id.btn_next);
        ImageView btn_back = findViewById(R.id.iv_btnback);
        ImageView ivMenu = findViewById(R.id.iv_btnmenu);
        bv_scanner = findViewById(R.id.bv_scanner);
        menu = findViewById(R.id.hideMenu);
        cl_slider = findViewById(R.id.cl_slider);
        tv_title = findViewById(R.id.tv_title);
        // Runs after all views are bound, because it sets tv_title and may start the scanner,
        // which hides both buttons.
        conf();

        ivMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is set up again on every tap, just before it is shown or hidden.
                menu.setUpMenu(mActivity, cl_slider);
                Utility.showHideMenu(ctx, cl_slider, menu);
            }
        });

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Decoding stops before leaving so no scan result arrives while the activity is
                // going away.
                bv_scanner.stopDecoding();
                onBackPressed();
            }
        });

        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendNotification();
            }
        });

        btn_annul.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel discards the pending scan by re-arming the scanner, which needs a fresh
                // runScanner call after each decodeSingle result.
                runScanner();
                btn_confirm.setVisibility(View.GONE);
                btn_annul.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // override default Language set
        super.attachBaseContext(global.updateBaseContextLocale(newBase));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Lets the camera go while the screen is away; onResume takes it back if it was open.
        scannerPaused = bv_scanner.getCameraInstance() != null;
        bv_scanner.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (scannerPaused)
            bv_scanner.resume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (toneGen != null)
            toneGen.release();
    }

    public void checkCameraPermission() {
        if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            int requestCode = 1;
            String permission_list[] = {Manifest.permission.CAMERA};
            // The user's answer arrives in onRequestPermissionsResult, which starts the scanner
            // only if access was granted.
            ActivityCompat.requestPermissions(mActivity, permission_list, requestCode);
        } else {
            // Permission is already held, so scanning starts at once, still inside onCreate.
            runScanner();
        }
    }

    private void initScanner() {
        // Only these two symbologies are decoded; other barcode types in view are ignored.
        Collection<BarcodeFormat> formats = Arrays.asList(BarcodeFormat.QR_CODE, BarcodeFormat.DATA_MATRIX);
        bv_scanner.setDecoderFactory(new DefaultDecoderFactory(formats));
        bv_scanner.setTorch(false);
        bv_scanner.getCameraSettings().setAutoFocusEnabled(true);
        // Every re-arm hides both buttons, so confirm is visible only between a valid scan and the
        // next runScanner.
        btn_confirm.setVisibility(View.GONE);
        btn_annul.setVisibility(View.GONE);
    }

    private void conf() {
        // The permission check and possible scanner start come before the extras are read, while
        // the title set at the end needs selectedWarning.
        checkCameraPermission();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("selectedWarning")) {
                Gson gson = new Gson();
                // The warning travels as a JSON string and is rebuilt here into a DataSecondLevel.
                selectedWarning = gson.fromJson(extras.getString("selectedWarning"), DataSecondLevel.class);
            }
            if (extras.containsKey("flag_for_notification_with_number")){
                // Only the presence of the key matters; its value is never read.
                notificationWithNumber = true;
            }
        }
        tv_title.setText(Html.fromHtml(selectedWarning.Title));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Matches the request code used in checkCameraPermission.
        if (requestCode == 1) {
            if (grantResults.length == 0
                    || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // With an empty or denied result, the OK button leads to openAppSettings, since
                // the scanner cannot run without the camera.
                final mAlertDialog dialog = new mAlertDialog(ctx, getResources().getString(R.string.cameraPermissionRequire), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                    @Override
                    public void onClikBtn() {
                        openAppSettings();
                    }
                });
                dialog.setCancelable(true);
                dialog.show();
            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                runScanner();
            }
        }
    }

    private void openAppSettings() {
        // Asks for confirmation before leaving; declining only closes this dialog and leaves the
        // scanner unstarted.
        warningDialog = new WarningDialog(ctx, getResources().getString(R.string.attention), getResources().getString(R.string.goToSettingApplication), getResources().getString(R.string.continuee), 0,
                new Utility.Dialog2BtnCompletition() {
                    @Override
                    public void onConfirm() {
                        Intent intent = new Intent();
                        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // A package URI opens the details page of this app, where the camera
                        // permission can be turned on by hand.
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivity(intent);
                        // The activity finishes once the settings screen has been launched.
                        mActivity.finish();
                    }

                    @Override
                    public void onAnnull() {
                        warningDialog.cancel();
                    }
                }
        );
        warningDialog.show();
    }

    private void sendNotification() {
        if(!Utility.HaveInternetConnection(ctx)){
            alertDialog = new mAlertDialog(ctx, getResources().getString(R.string.errorNotConnection), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                @Override
                public void onClikBtn() {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
            return;
        }

        // The receiver GUID is everything after the first equals sign, for example a scan of
        // host/ScanQR?g=ab12 gives ab12; with no equals sign, indexOf returns -1 and the whole
        // text is kept.
        int index = cameraResponse.indexOf("=");
        final String guid = cameraResponse.substring(index + 1);
        String message = null;

        // A custom message is sent only when FreeText is exactly 1; any other value sends a null
        // message.
        if (selectedWarning.FreeText == 1) // se ha un messaggio personalizzato
            message = selectedWarning.Message;
        else
            message = null;
        
        // controllo connessione
        if(!Utility.HaveInternetConnection(ctx)){
            alertDialog = new mAlertDialog(ctx, getResources().getString(R.string.errorNotConnection), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                @Override
                public void onClikBtn() {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
            return;
        }
        
        WsHandler wsHandler = new WsHandler();
        DataInputNotification payLoad = new DataInputNotification();
        payLoad.AnnounceID = selectedWarning.ID;
        payLoad.Message = message;
        payLoad.Language = global.user.Language;
        payLoad.SenderID = global.user.ID;
        payLoad.ReceiverGUID = guid;

        // The phone number is added only when the opening intent asked for it; otherwise
        // SenderPhone is left unset.
        if(notificationWithNumber)
            payLoad.SenderPhone = global.user.Phone;

        // The result is handled in the callback: success, a server error carrying a
        // DataErrorResponse, or a failed call.
        wsHandler.sendNotification(payLoad, new WsHandler.WsHandlerCompletion() {
            @Override
            public void onResult(boolean isSuccess, Object result) {
                if (isSuccess) {
                    // The updated user, now marked as having sent a first notification, is saved
                    // as JSON under the logged-user key so the flag survives a restart.
                    global.user.FirstNotificationSended = true;
                    Utility.salvashared("shared_key_for_logged_user", ctx, new Gson().toJson(global.user));
                    NotificationSuccesSendDialog diag = new NotificationSuccesSendDialog(ctx, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Closing the success dialog ends the activity, so a scan leads to at
                            // most one successful send from this screen.
                            mActivity.finish();
                        }
                    }, "");
                    diag.show();

                    // The sound is addressed as an app raw resource through an android.resource
                    // URI and played once.
                    Uri notification = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.galraro_per_motori_sound);
                    Ringtone r = RingtoneManager.getRingtone(ctx, notification);
                    r.play();
                } else {
                    // On a false result, the payload is read as a DataErrorResponse and its server
                    // message is shown as is.
                    DataErrorResponse payload = (DataErrorResponse) result;
                    alertDialog = new mAlertDialog(ctx, payload.Message, getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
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
                // A failed call offers a retry; the button runs sendNotification again with the
                // same cameraResponse.
                alertDialog = new mAlertDialog(ctx, getResources().getString(R.string.genericError), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                    @Override
                    public void onClikBtn() {
                        alertDialog.dismiss();
                        sendNotification();
                    }
                });
                alertDialog.show();
            }
        });
    }

    /**
     * Configuration is reset before resuming the camera, so every re-arm also restores the decoder
     * formats and hides the buttons.
     */
    private void runScanner() {
        initScanner();
        bv_scanner.resume();
        // decodeSingle delivers one result and then stops, so each new scan has to go through
        // runScanner again, as the cancel button, the offline retry and the unknown-code dialog do.
        bv_scanner.decodeSingle(scannerCallback);
    }


    // A scan dialog closed by back or an outside tap re-arms the scanner, as its button does.
    private DialogInterface.OnCancelListener runScannerOnCancel = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            runScanner();
        }
    };

    private BarcodeCallback scannerCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            Log.d("cameraResult", result.getText());
            // The beep plays for any decoded code, before it is checked for connection or content.
            if (toneGen == null)
                toneGen = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
            toneGen.startTone(ToneGenerator.TONE_PROP_BEEP);
            // controllo la connessione prima di tutto
            if (!Utility.HaveInternetConnection(ctx)) {
                alertDialog = new mAlertDialog(ctx, getResources().getString(R.string.errorNotConnection), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                    @Override
                    public void onClikBtn() {
                        alertDialog.dismiss();
                        runScanner();
                    }
                });
                alertDialog.setOnCancelListener(runScannerOnCancel);
                alertDialog.show();
            } else {
                // The camera preview stops while the result waits for confirm, cancel or the
                // unknown-code dialog.
                bv_scanner.pause();
                Log.d("BarcodeResult", result.getText());
                cameraResponse = result.getText();

                if (cameraResponse.contains(global.link_WS_HOST)) {
                    if (cameraResponse.contains("ScanQR?g=")) {
                        // The buttons wait for the user's choice; nothing is sent until confirm is
                        // pressed.
                        btn_confirm.setVisibility(View.VISIBLE);
                        btn_annul.setVisibility(View.VISIBLE);
                    } else {
                        alertDialog = new mAlertDialog(ctx, getResources().getString(R.string.QRcodeUnknow), getResources().getString(R.string.continuee), new Utility.AlertDialogCompletition() {
                            @Override
                            public void onClikBtn() {
                                // The rejected text is cleared before the scanner re-arms.
                                cameraResponse = "";
                                runScanner();
                                alertDialog.dismiss();
                            }
                        });
                        alertDialog.setOnCancelListener(runScannerOnCancel);
                        alertDialog.show();
                    }
                } else {
                    alertDialog = new mAlertDialog(ctx, getResources().getString(R.string.QRcodeUnknow), getResources().getString(R.string.continuee), new Utility.AlertDialogCompletition() {
                        @Override
                        public void onClikBtn() {
                            cameraResponse = "";
                            runScanner();
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.setOnCancelListener(runScannerOnCancel);
                    alertDialog.show();
                }
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
            // Logs only the first candidate point, or a placeholder when the list is empty, so
            // get(0) is never called on an empty list.
            Log.d("cameraResulPoint", resultPoints.size() > 0 ? resultPoints.get(0).toString() : "emptyResut");
        }
    };

}
