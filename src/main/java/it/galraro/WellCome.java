/*
 * Entry screen offering four routes: login to an existing account, email registration, and Google
 * or Facebook sign-in. Both social routes first check connectivity. Each then either reuses a
 * cached session or launches the provider's login screen, whose result returns through
 * onActivityResult: request code 33 goes to Google and any other code to the Facebook callback
 * manager. Every successful social route builds a DataUser and ends in checkSocialLogin, which
 * asks the web service whether the user is registered. Unknown users go to SignIn with the profile
 * as JSON; known users are updated, saved to shared preferences and sent to Home.
 */
package it.galraro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;

import it.galraro.dialog.mAlertDialog;
import it.galraro.engine.DataErrorResponse;
import it.galraro.engine.DataUser;

import java.util.Arrays;

import org.json.JSONObject;

public class WellCome extends AppCompatActivity implements View.OnClickListener{

    //Variabili globali
    private GlobalContext global = GlobalContext.getInstance();
    /**
     * Set to one of the Enums.LoginType values on each click, but only the email branch passes it
     * on, as the LoginType extra; the social routes put the type on DataUser instead.
     */
    private int loginType = 0;

    //Variabili per la graficva
    private Context ctx = WellCome.this;
    private Activity activity = WellCome.this;
    /**
     * Shared by every error path: each new dialog replaces the reference, and the dismiss
     * callbacks read this field at click time, so they close the dialog created last.
     */
    private mAlertDialog alertDialog;

    //Variabili per la gestione del singin con google
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Request code that onActivityResult compares against to tell the Google sign-in result apart
     * from the Facebook one.
     */
    private final static int RC_SIGN_IN = 33;

    //Variabili per la gestione del singin con Facebook
    private CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wellcome);

        this.getWindow().setStatusBarColor(getResources().getColor(R.color.stausBarColorDark));

        findViewById(R.id.btn_login).setOnClickListener(WellCome.this);
        findViewById(R.id.ll_singinEmail).setOnClickListener(WellCome.this);
        findViewById(R.id.ll_singinFB).setOnClickListener(WellCome.this);
        findViewById(R.id.ll_singinG).setOnClickListener(WellCome.this);

        // Both clients must exist before any click, because onActivityResult hands every
        // non-Google result to callbackManager.
        configGoogleSingIn();
        configFacebookLogin();

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_login:
                Utility.makeIntent(activity, Login.class);
                break;
            case R.id.ll_singinEmail:
                //Creo l'intent
                loginType = Enums.LoginType.EMAIL;
                Intent intent = new Intent(activity, SignIn.class);
                //Inserisco la variabile sul tipo di login
                intent.putExtra("LoginType", loginType);
                //Chiamo l'acttività
                startActivity(intent);
                break;
            case R.id.ll_singinFB:
                loginType = Enums.LoginType.FACEBOOK;
                // Exceptions from either social flow are only printed, so a failure leaves this
                // screen unchanged.
                try {
                    facebookSignIn();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.ll_singinG:
                loginType = Enums.LoginType.GOOGLE;
                try {
                    googleSignin();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.iv_btnback:
                onBackPressed();
                break;
        }
    }

    //Metodo di ritorno dal login con facebook e Google
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only code 33 is Google's; everything else, including Facebook's own request codes, must
        // reach callbackManager so its registered callback fires.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the app's chosen locale before any resources load, so the
        // strings and layout used in onCreate follow that language.
        super.attachBaseContext(global.updateBaseContextLocale(newBase));
    }

    //region Login google
    private void googleSignin() {

        // Offline, a dialog is shown and no sign-in is attempted; pressing OK just closes it.
        if (!Utility.HaveInternetConnection(ctx)) {

            alertDialog = new mAlertDialog(ctx, getString(R.string.errorNotConnection), getString(R.string.ok), new Utility.AlertDialogCompletition() {
                @Override
                public void onClikBtn() {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();

        } else {

            //Recupero le informazioni dell'ultimo utente loggato
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
            // An account cached by an earlier Google sign-in skips the consent screen and goes
            // straight to the server check.
            if (account != null) {
                //Se l'utente ha già eseguito il login recuperarele informazioni utente

                DataUser user = new DataUser();
                user.LoginType = Enums.LoginType.GOOGLE;
                user.Email = account.getEmail();
                user.Name = account.getGivenName();
                user.Surname = account.getFamilyName();

                // The photo URL can be missing, in which case Picture keeps the value DataUser
                // starts with.
                if (account.getPhotoUrl() != null)
                    user.Picture = account.getPhotoUrl().toString();

                checkSocialLogin(user);

            } else {
                //se non si è mai eseguito il login mostrare dialog per il login
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                // The chosen account comes back in onActivityResult with RC_SIGN_IN and is read by
                // handleSignInResult.
                startActivityForResult(signInIntent, RC_SIGN_IN);
            }
        }
    }

    private void configGoogleSingIn() {

        //Configurare l'oggetto per il login
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
        // Creare un nuovo cliente
        mGoogleSignInClient = GoogleSignIn.getClient(ctx, gso);

    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        // getResult throws ApiException when the sign-in did not succeed; that case is only
        // printed and the user stays on this screen.
        try {
            //Login riuscito quindi recuperare le informazioni del profilo
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            DataUser user = new DataUser();
            user.LoginType = Enums.LoginType.GOOGLE;
            user.Email = account.getEmail();
            user.Name = account.getGivenName();
            user.Surname = account.getFamilyName();
            if (account.getPhotoUrl() != null)
                user.Picture = account.getPhotoUrl().toString();

            checkSocialLogin(user);

        } catch (ApiException e) {
            e.printStackTrace();
        }
    }
    //endregion

    //region Login Facebook
    private void configFacebookLogin() {

        // The SDK is initialised and the callback registered here, before facebookSignIn can use
        // LoginManager or onActivityResult can forward a result.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    // Runs after the login screen succeeds; the new token is now the current one,
                    // so getFbInfo can use it.
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        getFbInfo();
                    }

                    // Cancel and error are only logged, so the user simply stays on this screen.
                    @Override
                    public void onCancel() {
                        Log.d("FbLogin", "onCancelCallbackManager");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.d("FbLogin", "OnErrorCallbackManager: " + exception.getMessage());
                    }
                });
    }

    private void facebookSignIn() {

        if (!Utility.HaveInternetConnection(ctx)) {
            alertDialog = new mAlertDialog(ctx, getResources().getString(R.string.errorNotConnection), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                @Override
                public void onClikBtn() {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
        } else {
            //Recuperare l'ultimo utente che si è connesso tramite facebook
            AccessToken alreadyLogged = AccessToken.getCurrentAccessToken();

            //verificare se l'utente ha già eseguito una connessione tramite facebook
            boolean isLogged = alreadyLogged != null && !alreadyLogged.isExpired();

            // A token that exists and has not expired skips the login screen; otherwise
            // public_profile and email are requested, so the Graph call can return the email.
            if (isLogged) {
                getFbInfo();
            } else {
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
            }
        }

    }

    private void getFbInfo() {
        // Asks the Graph API for the current token's own profile; executeAsync below sends it, and
        // this callback runs when the response arrives.
        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                // A profile without email gets the generic error; any exception, such as getString
                // throwing JSONException on a missing field, is caught and shows the same dialog.
                try {
                    //Creare l'oggetto che conterrà le info del profilo
                    DataUser user = new DataUser();

                    //recuperare le informazioni dal JSONOBJECT
                    if (object.has("email")) {
                        String id = object.getString("id");

                        user.Email = object.getString("email");
                        user.LoginType = Enums.LoginType.FACEBOOK;
                        user.Name = object.getString("first_name");
                        user.Surname = object.getString("last_name");
                        // The picture address is built from the profile id rather than read from
                        // the picture field that the request also asks for.
                        user.Picture = "http://graph.facebook.com/" + id + "/picture?type=normal";

                        checkSocialLogin(user);

                    } else {

                        alertDialog = new mAlertDialog(ctx, getResources().getString(R.string.genericError), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                            @Override
                            public void onClikBtn() {
                                alertDialog.dismiss();
                            }
                        });
                        alertDialog.show();

                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    alertDialog = new mAlertDialog(ctx, getResources().getString(R.string.genericError), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                        @Override
                        public void onClikBtn() {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();

                }
            }
        });

        Bundle parameter = new Bundle();
        // The me request returns the fields listed here, so every key read in onCompleted must
        // appear in this list.
        parameter.putString("fields", "id,first_name,last_name,email,picture.type(normal)");
        request.setParameters(parameter);
        request.executeAsync();
    }

    //endregion

    //region Verifico se esiste già l'email nel database
    private void checkSocialLogin(final DataUser user) {

        // The same handler serves the lookup and the later updateAccount call.
        final WsHandler ws = new WsHandler();
        //Recuperare il CARRIER
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The network operator name is attached to the user before it is sent to the service.
        user.Carrier = telephonyManager.getNetworkOperatorName();

        //Verificare su db se l'utente è registrato o meno
        ws.checkSocialLogin(user, new WsHandler.WsHandlerCompletion() {
            @Override
            public void onResult(boolean state, Object result) {

                // When state is false, the service reported a failure and result is already a
                // DataErrorResponse, handled in the last branch.
                if (state) {
                    // The body is first read as an error response, and its Message picks the case.
                    // For example, {"Message":""} means the user is unknown, a Message holding
                    // user JSON means the user exists, and no Message means the body itself is the
                    // user.
                    DataErrorResponse res = new Gson().fromJson(result.toString(), DataErrorResponse.class);
                    // Unknown user: SignIn receives the social profile as JSON plus the login
                    // type, so registration starts prefilled.
                    if (res.Message != null && res.Message.equals("")) {
                        //creo il nuovo intent e aggiungo come parametri i dati dell'utente
                        Intent intent = new Intent(activity, SignIn.class);
                        intent.putExtra("userFromSocial", new Gson().toJson(user));
                        intent.putExtra("LoginType", user.LoginType);

                        //Passo all'activity dell'utente nuovo
                        startActivity(intent);
                    } else if (res.Message != null) {
                        //L'utente esiste
                        global.user = new Gson().fromJson(res.Message, DataUser.class);
                        // The stored user is saved before the account update, so it stays in
                        // shared preferences even if updateAccount then fails.
                        Utility.salvashared("shared_key_for_logged_user", ctx, new Gson().toJson(global.user));

                        // On success the user is saved again and Home is opened through
                        // makeClearIntent; on failure result is cast to DataErrorResponse and its
                        // Message shown.
                        ws.updateAccount(global.user, new WsHandler.WsHandlerCompletion() {
                            @Override
                            public void onResult(boolean state, Object result) {
                                if (state) {
                                    Utility.salvashared("shared_key_for_logged_user", ctx, new Gson().toJson(global.user));
                                    Utility.makeClearIntent(activity, Home.class);
                                } else {
                                    DataErrorResponse res = (DataErrorResponse) result;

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

                                alertDialog = new mAlertDialog(ctx, getResources().getString(R.string.genericError), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                                    @Override
                                    public void onClikBtn() {
                                        alertDialog.dismiss();
                                    }
                                });
                                alertDialog.show();
                            }
                        });
                    } else {

                        // Here the whole body is parsed as the user, and unlike the branch above
                        // it is saved only once updateAccount succeeds.
                        global.user = new Gson().fromJson(result.toString(), DataUser.class);

                        ws.updateAccount(global.user, new WsHandler.WsHandlerCompletion() {
                            @Override
                            public void onResult(boolean state, Object result) {
                                if (state) {
                                    Utility.salvashared("shared_key_for_logged_user", ctx, new Gson().toJson(global.user));
                                    Utility.makeClearIntent(activity, Home.class);
                                } else {
                                    DataErrorResponse res = (DataErrorResponse) result;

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

                                alertDialog = new mAlertDialog(ctx, getResources().getString(R.string.genericError), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                                    @Override
                                    public void onClikBtn() {
                                        alertDialog.dismiss();
                                    }
                                });
                                alertDialog.show();

                            }
                        });
                    }
                } else {
                    // The service's own message is shown to the user as is.
                    DataErrorResponse res = (DataErrorResponse) result;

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
                // Transport-level failure of the lookup: no navigation happens, only the generic
                // error.
                alertDialog = new mAlertDialog(ctx, getResources().getString(R.string.genericError), getResources().getString(R.string.ok), new Utility.AlertDialogCompletition() {
                    @Override
                    public void onClikBtn() {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        });

    }
    //endregion
}
