/*
 * Wraps the app's web-service endpoints as asynchronous methods. Each method serializes its input
 * with Gson, posts it through a new VolleyCall and reports back through a WsHandlerCompletion.
 * Public endpoints are called with no token. Account-bound endpoints first check the expiry of the
 * auth token held by the GlobalContext user, renew it through reNewToken when it has run out, and
 * then send it as a "token " value. Server errors that carry a message reach the caller as
 * onResult(false, DataErrorResponse), and errors without one reach it as onError(). Successful
 * calls hand over either the JSON object or the JSON array that the chosen request type delivers.
 */
package it.galraro;

import android.os.Build;

import com.android.volley.Request;
import com.google.gson.Gson;

import it.galraro.dialog.mAlertDialog;
import it.galraro.engine.DataAuthToken;
import it.galraro.engine.DataErrorResponse;
import it.galraro.engine.DataFilterString;
import it.galraro.engine.DataInputAdvertising;
import it.galraro.engine.DataInputAnswer;
import it.galraro.engine.DataInputFilter;
import it.galraro.engine.DataInputLogin;
import it.galraro.engine.DataInputNotification;
import it.galraro.engine.DataInputPassword;
import it.galraro.engine.DataInputRegisterPayment;
import it.galraro.engine.DataInputResetGuid;
import it.galraro.engine.DataInputUserDevice;
import it.galraro.engine.DataUser;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class WsHandler {

    /**
     * Every method reads the service host, the Android context and the logged-in user from this
     * object. reNewToken writes the renewed token back into its user, so any later read of
     * global.user.AuthToken sees the new value.
     */
    private GlobalContext global = GlobalContext.getInstance();
    /**
     * Only contentsList uses this field: it writes its argument here and reads it back when it
     * builds the request body.
     */
    private String mlanguage;
    private mAlertDialog alertDialog;

    /**
     * Every public method here reports its outcome through one of these two callbacks. The
     * token-guarded methods wrap the caller's instance when they retry after a renewal.
     */
    public interface WsHandlerCompletion {

        /**
         * On success, result is the server's JSONObject or JSONArray. On failure it is a
         * DataErrorResponse with a non-empty Message, and contentsList can also pass false with a
         * null result.
         */
        void onResult(boolean success, Object result);

        /**
         * Carries no data. It is reached when a server error has no message, or when a token that
         * was just renewed is already expired, so the caller can only report a generic failure.
         */
        void onError();
    }
    /**
     * Fetches the nation list with no token check or auth header and passes the parsed JSON array
     * to onResult(true, ...).
     */
    public void getAllNations(final WsHandlerCompletion completion){

        // A new VolleyCall is built for each request from the GlobalContext context. The request
        // is handed to Volley, so this method returns before the reply arrives.
        VolleyCall volleyCall = new VolleyCall(global.getContext());

        // The body is an empty string because this endpoint takes no input. The leading false and
        // "" are the pair every token-free call in this class passes in place of the auth flag and
        // header value.
        volleyCall.addToRequestQueue(volleyCall.setupArrayRequest(false, "", Request.Method.POST, global.link_WS_HOST + "apiservice.asmx/getAllNation",  "", new VolleyCall.VolleyCallCompletion() {
            @Override
            public void onSucces(JSONObject result, JSONArray arrayResult, String message) {

                // Only arrayResult is forwarded. The object parameter is not used by any array
                // request here.
                completion.onResult(true, arrayResult);
            }

            @Override
            public void onError(DataErrorResponse errorResponse) {
                // A DataErrorResponse whose Message is non-null and non-empty goes to the caller
                // so the server text can be shown. For example, Message "Wrong code" gives
                // onResult(false, errorResponse), while null or "" gives onError(). Every request
                // in this class maps errors this same way.
                if (errorResponse.Message != null && !errorResponse.Message.equals("")) {
                    completion.onResult(false, errorResponse);
                } else {
                    completion.onError();
                }
            }
        }));
    }

    /**
     * Posts a DataFilterString holding the code to verifyFriendCode with no token check, and
     * forwards the server's JSON object.
     */
    public void verifyFriendCode(final DataFilterString field, final WsHandlerCompletion completion){
        String url = global.link_WS_HOST + "apiservice.asmx/verifyFriendCode";
        String input = new Gson().toJson(field, DataFilterString.class);
        VolleyCall volleyCall = new VolleyCall(global.getContext());

        // Object request: on success only the result JSONObject reaches the caller, and
        // arrayResult is ignored.
        volleyCall.addToRequestQueue(volleyCall.setupObjectRequest(false, "", Request.Method.POST, url, input, new VolleyCall.VolleyCallCompletion() {
            @Override
            public void onSucces(JSONObject result, JSONArray arrayResult, String message) {

                completion.onResult(true, result);
            }

            @Override
            public void onError(DataErrorResponse errorResponse) {
                if (errorResponse.Message != null && !errorResponse.Message.equals("")) {
                    completion.onResult(false, errorResponse);
                } else {
                    completion.onError();
                }
            }
        }));
    }

    /**
     * Posts a DataInputPassword to updatePassword under the auth token, using the renew-and-retry
     * flow described below.
     */
    public void updatePassword(final DataInputPassword field, final WsHandlerCompletion completion){


        String url = global.link_WS_HOST + "apiservice.asmx/updatePassword";

        // The body is built before the token check. A retry after renewal runs this method again
        // and serializes field anew, so the retry sends whatever the object holds when renewal
        // completes.
        String input = new Gson().toJson(field, DataInputPassword.class);

        // Token-guarded pattern used by every authenticated method. If the stored token is not
        // valid, renew it and then call this same method again. The call re-runs the check and,
        // once the token is valid, takes the else branch. A failed renewal goes straight to the
        // caller, as onError or as onResult(false, message), and is not retried. The caller's
        // completion is wrapped, so it receives the outcome of the retried call.
        if (!tokenAvaible()) {

            reNewToken(new WsHandlerCompletion() {
                @Override
                public void onResult(boolean success, Object result) {
                    if (!success) {
                        completion.onResult(false, result);
                        return;
                    }
                    updatePassword(field, new WsHandlerCompletion() {
                        @Override
                        public void onResult(boolean success, Object result) {
                            completion.onResult(success, result);
                        }

                        @Override
                        public void onError() {
                            completion.onError();
                        }
                    });
                }

                @Override
                public void onError() {
                    completion.onError();
                }
            });

        } else {
            VolleyCall volleyCall = new VolleyCall(global.getContext());

            // The header is read from global.user at the moment of sending. After a renewal, the
            // retried call therefore carries the token that reNewToken has just stored.
            volleyCall.addToRequestQueue(volleyCall.setupObjectRequest(true, "token " + global.user.AuthToken.Token, Request.Method.POST, url, input, new VolleyCall.VolleyCallCompletion() {
                @Override
                public void onSucces(JSONObject result, JSONArray arrayResult, String message) {

                    completion.onResult(true, result);
                }

                @Override
                public void onError(DataErrorResponse errorResponse) {
                    if (errorResponse.Message != null && !errorResponse.Message.equals("")) {
                        completion.onResult(false, errorResponse);
                    } else {
                        completion.onError();
                    }
                }
            }));
        }
    }

    /**
     * Posts a DataInputFilter to updateLanguage under the auth token, with the same token check
     * and retry as updatePassword.
     */
    public void updateLanguage(final DataInputFilter field, final WsHandlerCompletion completion){


        String url = global.link_WS_HOST + "apiservice.asmx/updateLanguage";

        String input = new Gson().toJson(field);

        if (!tokenAvaible()) {

            reNewToken(new WsHandlerCompletion() {
                @Override
                public void onResult(boolean success, Object result) {
                    if (!success) {
                        completion.onResult(false, result);
                        return;
                    }
                    // The retry passes the same field object, so the language sent is the one the
                    // object holds once renewal has succeeded.
                    updateLanguage(field, new WsHandlerCompletion() {
                        @Override
                        public void onResult(boolean success, Object result) {
                            completion.onResult(success, result);
                        }

                        @Override
                        public void onError() {
                            completion.onError();
                        }
                    });
                }

                @Override
                public void onError() {
                    completion.onError();
                }
            });

        } else {
            VolleyCall volleyCall = new VolleyCall(global.getContext());

            volleyCall.addToRequestQueue(volleyCall.setupObjectRequest(true, "token " + global.user.AuthToken.Token, Request.Method.POST, url, input, new VolleyCall.VolleyCallCompletion() {
                @Override
                public void onSucces(JSONObject result, JSONArray arrayResult, String message) {

                    completion.onResult(true, result);
                }

                @Override
                public void onError(DataErrorResponse errorResponse) {
                    if (errorResponse.Message != null && !errorResponse.Message.equals("")) {
                        completion.onResult(false, errorResponse);
                    } else {
                        completion.onError();
                    }
                }
            }));
        }
    }

    /**
     * Sends the whole DataUser to updateAccount under the auth token and returns the server's JSON
     * object on success.
     */
    public void updateAccount(final DataUser user, final WsHandlerCompletion completion){

        String url = global.link_WS_HOST + "apiservice.asmx/updateAccount";
        String input = new Gson().toJson(user, DataUser.class);

        if (!tokenAvaible()) {

            reNewToken(new WsHandlerCompletion() {
                @Override
                public void onResult(boolean success, Object result) {
                    if (!success) {
                        completion.onResult(false, result);
                        return;
                    }
                    // The same user object is re-serialized on the retried call, so edits made to
                    // it while renewal was pending are included.
                    updateAccount(user, new WsHandlerCompletion() {
                        @Override
                        public void onResult(boolean success, Object result) {
                            completion.onResult(success, result);
                        }

                        @Override
                        public void onError() {
                            completion.onError();
                        }
                    });
                }

                @Override
                public void onError() {
                    completion.onError();
                }
            });

        } else {
            VolleyCall volleyCall = new VolleyCall(global.getContext());

            volleyCall.addToRequestQueue(volleyCall.setupObjectRequest(true, "token " + global.user.AuthToken.Token, Request.Method.POST, url, input, new VolleyCall.VolleyCallCompletion() {
                @Override
                public void onSucces(JSONObject result, JSONArray arrayResult, String message) {

                    completion.onResult(true, result);
                }

                @Override
                public void onError(DataErrorResponse errorResponse) {
                    if (errorResponse.Message != null && !errorResponse.Message.equals("")) {
                        completion.onResult(false, errorResponse);
                    } else {
                        completion.onError();
                    }
                }
            }));
        }
    }

    /**
     * Posts a DataUser to checkSocialLogin with no token check or auth header, and forwards the
     * server's JSON object.
     */
    public void checkSocialLogin(final DataUser user, final WsHandlerCompletion completion){

        String url = global.link_WS_HOST + "apiservice.asmx/checkSocialLogin";
        String input = new Gson().toJson(user, DataUser.class);
        VolleyCall volleyCall = new VolleyCall(global.getContext());

        volleyCall.addToRequestQueue(volleyCall.setupObjectRequest(false, "", Request.Method.POST, url, input, new VolleyCall.VolleyCallCompletion() {
            @Override
            public void onSucces(JSONObject result, JSONArray arrayResult, String message) {

                completion.onResult(true, result);
            }

            @Override
            public void onError(DataErrorResponse errorResponse) {
                if (errorResponse.Message != null && !errorResponse.Message.equals("")) {
                    completion.onResult(false, errorResponse);
                } else {
                    completion.onError();
                }
            }
        }));
    }

    /**
     * Logs in with plain email and password strings and no token. The server's JSON object is
     * forwarded untouched.
     */
    public void login(String email, String password, final WsHandlerCompletion completion){

        String url = global.link_WS_HOST + "apiservice.asmx/login";

        // The two strings are wrapped in a DataInputLogin so that Gson writes them under that
        // class's Email and Password field names.
        DataInputLogin dataInputLogin = new DataInputLogin();
        dataInputLogin.Email = email;
        dataInputLogin.Password = password;

        String input = new Gson().toJson(dataInputLogin, DataInputLogin.class);

        VolleyCall volleyCall = new VolleyCall(global.getContext());

        volleyCall.addToRequestQueue(volleyCall.setupObjectRequest(false, "", Request.Method.POST, url, input, new VolleyCall.VolleyCallCompletion() {
            @Override
            public void onSucces(JSONObject result, JSONArray arrayResult, String message) {

                // Nothing in this class stores the login response. The user and AuthToken that the
                // token-guarded methods read from GlobalContext must be set elsewhere before those
                // methods are called.
                completion.onResult(true, result);

            }

            @Override
            public void onError(DataErrorResponse errorResponse) {

                if (errorResponse.Message != null && !errorResponse.Message.equals("")) {
                    completion.onResult(false, errorResponse);
                } else {
                    completion.onError();
                }

            }
        }));
    }

    /**
     * Posts the DataUser to the registerAccount endpoint with no token check or auth header, and
     * forwards the server's JSON object.
     */
    public void signIn(final DataUser user, final WsHandlerCompletion completion) {

        String url = global.link_WS_HOST + "apiservice.asmx/registerAccount";
        String input = new Gson().toJson(user, DataUser.class);
        VolleyCall volleyCall = new VolleyCall(global.getContext());

        volleyCall.addToRequestQueue(volleyCall.setupObjectRequest(false, "", Request.Method.POST, url, input, new VolleyCall.VolleyCallCompletion() {
            @Override
            public void onSucces(JSONObject result, JSONArray arrayResult, String message) {

                completion.onResult(true, result);
            }

            @Override
            public void onError(DataErrorResponse errorResponse) {
                if (errorResponse.Message != null && !errorResponse.Message.equals("")) {
                    completion.onResult(false, errorResponse);
                } else {
                    completion.onError();
                }
            }
        }));
    }

    /**
     * Posts the DataFilterString to verifyEmail with no token, and forwards the server's JSON
     * object.
     */
    public void verifyEmail(final DataFilterString field, final WsHandlerCompletion completion){
        String url = global.link_WS_HOST + "apiservice.asmx/verifyEmail";
        String input = new Gson().toJson(field);
        VolleyCall volleyCall = new VolleyCall(global.getContext());

        volleyCall.addToRequestQueue(volleyCall.setupObjectRequest(false, "", Request.Method.POST, url, input, new VolleyCall.VolleyCallCompletion() {
            @Override
            public void onSucces(JSONObject result, JSONArray arrayResult, String message) {

                completion.onResult(true, result);
            }

            @Override
            public void onError(DataErrorResponse errorResponse) {
                if (errorResponse.Message != null && !errorResponse.Message.equals("")) {
                    completion.onResult(false, errorResponse);
                } else {
                    completion.onError();
                }
            }
        }));
    }

    /**
     * Sends newGUID for the logged-in user to resetGUID under the auth token. The body is built
     * only on the branch that actually sends.
     */
    public void resetGuid(final String newGUID, final WsHandlerCompletion completion) {

        if (!tokenAvaible()) {

            reNewToken(new WsHandlerCompletion() {
                @Override
                public void onResult(boolean success, Object result) {
                    if (!success) {
                        completion.onResult(false, result);
                        return;
                    }

                    if (success) {

                        // Retries with the same newGUID string. The retried call reads UserID and
                        // the token from global.user again when it builds the request.
                        resetGuid(newGUID, new WsHandlerCompletion() {
                            @Override
                            public void onResult(boolean success, Object result) {
                                completion.onResult(success, result);
                            }

                            @Override
                            public void onError() {
                                completion.onError();
                            }
                        });

                    }
                }

                @Override
                public void onError() {
                    completion.onError();
                }
            });

        } else {

            VolleyCall vc = new VolleyCall(global.getContext());
            // The token and user ID are read only in this branch, after any renewal has already
            // replaced global.user.AuthToken.
            String token = "token " + global.user.AuthToken.Token;
            String url = global.link_WS_HOST + "apiservice.asmx/resetGUID";

            // The body is assembled here rather than taken from the caller. NewGuid is the
            // argument and UserID is the current user's ID, so global.user must be set.
            DataInputResetGuid input = new DataInputResetGuid();
            input.NewGuid = newGUID;
            input.UserID = global.user.ID;
            String json = new Gson().toJson(input, DataInputResetGuid.class);

            vc.addToRequestQueue(vc.setupObjectRequest(true, token, Request.Method.POST, url, json, new VolleyCall.VolleyCallCompletion() {
                @Override
                public void onSucces(JSONObject result, JSONArray arrayResult, String message) {

                    completion.onResult(true, result);
                }

                @Override
                public void onError(DataErrorResponse errorResponse) {
                    if (errorResponse.Message != null && !errorResponse.Message.equals("")) {
                        completion.onResult(false, errorResponse);
                    } else {
                        completion.onError();
                    }
                }
            }));
        }
    }

    /**
     * Posts the DataUser to sendBoatGUIDCopy under the auth token and forwards the JSON object.
     */
    public void sendBoatGUIDCopy(final DataUser userInput, final WsHandlerCompletion completion){

        if (!tokenAvaible()) {

            reNewToken(new WsHandlerCompletion() {
                @Override
                public void onResult(boolean success, Object result) {
                    if (!success) {
                        completion.onResult(false, result);
                        return;
                    }

                    // The retry re-enters this method, so the URL and body are built only on the
                    // pass that sends the request.
                    sendBoatGUIDCopy(userInput, new WsHandlerCompletion() {
                        @Override
                        public void onResult(boolean success, Object result) {

                            completion.onResult(success, result);
                        }

                        @Override
                        public void onError() {
                            completion.onError();
                        }
                    });
                }

                @Override
                public void onError() {
                    completion.onError();
                }
            });

        } else {

            String url = global.link_WS_HOST + "apiservice.asmx/sendBoatGUIDCopy";
            String input = new Gson().toJson(userInput);

            VolleyCall vc = new VolleyCall(global.getContext());

            vc.addToRequestQueue(vc.setupObjectRequest(true, "token " + global.user.AuthToken.Token, Request.Method.POST, url, input, new VolleyCall.VolleyCallCompletion() {
                @Override
                public void onSucces(JSONObject result, JSONArray arrayResult, String message) {

                    completion.onResult(true, result);
                }

                @Override
                public void onError(DataErrorResponse errorResponse) {
                    if (errorResponse.Message != null && !errorResponse.Message.equals("")) {
                        completion.onResult(false, errorResponse);
                    } else {
                        completion.onError();
                    }
                }
            }));
        }
    }

    /**
     * Posts the DataUser under the auth token, with the same renew-and-retry flow as the other
     * token-guarded methods.
     */
    public void sendCarGUIDCopy(final DataUser userInput, final WsHandlerCompletion completion){

        if (!tokenAvaible()) {

            reNewToken(new WsHandlerCompletion() {
                @Override
                public void onResult(boolean success, Object result) {
                    if (!success) {
                        completion.onResult(false, result);
                        return;
                    }

                    sendCarGUIDCopy(userInput, new WsHandlerCompletion() {
                        @Override
                        public void onResult(boolean success, Object result) {

                            completion.onResult(success, result);
                        }

                        @Override
                        public void onError() {
                            completion.onError();
                        }
                    });
                }

                @Override
                public void onError() {
                    completion.onError();
                }
            });

        } else {

            // The endpoint here is sendGUIDCopy. The boat and loss variants call endpoints named
            // after their own methods.
            String url = global.link_WS_HOST + "apiservice.asmx/sendGUIDCopy";
            String input = new Gson().toJson(userInput);

            VolleyCall vc = new VolleyCall(global.getContext());

            vc.addToRequestQueue(vc.setupObjectRequest(true, "token " + global.user.AuthToken.Token, Request.Method.POST, url, input, new VolleyCall.VolleyCallCompletion() {
                @Override
                public void onSucces(JSONObject result, JSONArray arrayResult, String message) {

                    completion.onResult(true, result);
                }

                @Override
                public void onError(DataErrorResponse errorResponse) {
                    if (errorResponse.Message != null && !errorResponse.Message.equals("")) {
                        completion.onResult(false, errorResponse);
                    } else {
                        completion.onError();
                    }
                }
            }));
        }
    }

    /**
     * Posts the DataUser to sendLossGUIDCopy under the auth token and forwards the server's JSON
     * object.
     */
    public void sendLossGUIDCopy(final DataUser userInput, final WsHandlerCompletion completion){

        if (!tokenAvaible()) {

            reNewToken(new WsHandlerCompletion() {
                @Override
                public void onResult(boolean success, Object result) {
                    if (!success) {
                        completion.onResult(false, result);
                        return;
                    }

                    sendLossGUIDCopy(userInput, new WsHandlerCompletion() {
                        @Override
                        public void onResult(boolean success, Object result) {

                            completion.onResult(success, result);
                        }

                        @Override
                        public void onError() {
                            completion.onError();
                        }
                    });
                }

                @Override
                public void onError() {
                    completion.onError();
                }
            });

        } else {

            String url = global.link_WS_HOST + "apiservice.asmx/sendLossGUIDCopy";
            String input = new Gson().toJson(userInput);

            VolleyCall vc = new VolleyCall(global.getContext());

            vc.addToRequestQueue(vc.setupObjectRequest(true, "token " + global.user.AuthToken.Token, Request.Method.POST, url, input, new VolleyCall.VolleyCallCompletion() {
                @Override
                public void onSucces(JSONObject result, JSONArray arrayResult, String message) {

                    completion.onResult(true, result);
                }

                @Override
                public void onError(DataErrorResponse errorResponse) {
                    if (errorResponse.Message != null && !errorResponse.Message.equals("")) {
                        completion.onResult(false, errorResponse);
                    } else {
                        completion.onError();
                    }
                }
            }));
        }
    }

    /**
     * Posts the DataUser to requestLossGUID under the auth token and forwards the server's JSON
     * object.
     */
    public void requestLossGUID(final DataUser userInput, final WsHandlerCompletion completion){

        if (!tokenAvaible()) {

            reNewToken(new WsHandlerCompletion() {
                @Override
                public void onResult(boolean success, Object result) {
                    if (!success) {
                        completion.onResult(false, result);
                        return;
                    }

                    requestLossGUID(userInput, new WsHandlerCompletion() {
                        @Override
                        public void onResult(boolean success, Object result) {
                            completion.onResult(success, result);
                        }

                        @Override
                        public void onError() {
                            completion.onError();
                        }
                    });
                }

                @Override
                public void onError() {
                    completion.onError();
                }
            });

        } else {

            String url = global.link_WS_HOST + "apiservice.asmx/requestLossGUID";
            String input = new Gson().toJson(userInput);

            VolleyCall vc = new VolleyCall(global.getContext());

            vc.addToRequestQueue(vc.setupObjectRequest(true, "token " + global.user.AuthToken.Token, Request.Method.POST, url, input, new VolleyCall.VolleyCallCompletion() {
                @Override
                public void onSucces(JSONObject result, JSONArray arrayResult, String message) {

                    completion.onResult(true, result);
                }

                @Override
                public void onError(DataErrorResponse errorResponse) {
                    if (errorResponse.Message != null && !errorResponse.Message.equals("")) {
                        completion.onResult(false, errorResponse);
                    } else {
                        completion.onError();
                    }
                }
            }));
        }
    }

    /**
     * Fetches push notifications for the DataInputNotification filter under the auth token and
     * returns them as a JSONArray.
     */
    public void getPushNotification(final DataInputNotification userInput, final WsHandlerCompletion completion){

        if (!tokenAvaible()) {

            reNewToken(new WsHandlerCompletion() {
                @Override
                public void onResult(boolean success, Object result) {
                    if (!success) {
                        completion.onResult(false, result);
                        return;
                    }

                    getPushNotification(userInput, new WsHandlerCompletion() {
                        @Override
                        public void onResult(boolean success, Object result) {

                            completion.onResult(success, result);
                        }

                        @Override
                        public void onError() {
                            completion.onError();
                        }
                    });
                }

                @Override
                public void onError() {
                    completion.onError();
                }
            });

        } else {

            VolleyCall vc = new VolleyCall(global.getContext());

            String url = global.link_WS_HOST + "apiservice.asmx/getPushNotification";
            String input = new Gson().toJson(userInput);

            // Array request, so success delivers arrayResult. sendNotification posts the same
            // input type but uses an object request.
            vc.addToRequestQueue(vc.setupArrayRequest(true, "token " + global.user.AuthToken.Token, Request.Method.POST, url, input, new VolleyCall.VolleyCallCompletion() {
                @Override
                public void onSucces(JSONObject result, JSONArray arrayResult, String message) {

                    completion.onResult(true, arrayResult);
                }

                @Override
                public void onError(DataErrorResponse errorResponse) {
                    if (errorResponse.Message != null && !errorResponse.Message.equals("")) {
                        completion.onResult(false, errorResponse);
                    } else {
                        completion.onError();
                    }
                }
            }));
        }
    }

    /**
     * Posts a DataInputRegisterPayment to registerPayment under the auth token. A failed renewal
     * returns before the payment is serialized or sent.
     */
    public void registerPayment(final DataInputRegisterPayment payment, final WsHandlerCompletion completion){

        if (!tokenAvaible()) {

            reNewToken(new WsHandlerCompletion() {
                @Override
                public void onResult(boolean success, Object result) {
                    if (!success) {
                        completion.onResult(false, result);
                        return;
                    }

                    registerPayment(payment, new WsHandlerCompletion() {
                        @Override
                        public void onResult(boolean success, Object result) {

                            completion.onResult(success, result);
                        }

                        @Override
                        public void onError() {
                            completion.onError();
                        }
                    });
                }

                @Override
                public void onError() {
                    completion.onError();
                }
            });

        } else {


            VolleyCall vc = new VolleyCall(global.getContext());

            String url = global.link_WS_HOST + "apiservice.asmx/registerPayment";
            String input = new Gson().toJson(payment, DataInputRegisterPayment.class);

            vc.addToRequestQueue(vc.setupObjectRequest(true, "token " + global.user.AuthToken.Token, Request.Method.POST, url, input, new VolleyCall.VolleyCallCompletion() {
                @Override
                public void onSucces(JSONObject result, JSONArray arrayResult, String message) {

                    completion.onResult(true, result);
                }

                @Override
                public void onError(DataErrorResponse errorResponse) {
                    if (errorResponse.Message != null && !errorResponse.Message.equals("")) {
                        completion.onResult(false, errorResponse);
                    } else {
                        completion.onError();
                    }
                }
            }));

        }
    }

    /**
     * Registers this device for the logged-in user under the auth token. The payload is built
     * entirely from stored state, which is why the method takes only a completion.
     */
    public void registerUserDevice(final WsHandlerCompletion completion) {

        if (!tokenAvaible()) {

            reNewToken(new WsHandlerCompletion() {
                @Override
                public void onResult(boolean success, Object result) {
                    if (!success) {
                        completion.onResult(false, result);
                        return;
                    }

                    registerUserDevice(new WsHandlerCompletion() {
                        @Override
                        public void onResult(boolean success, Object result) {
                            completion.onResult(success, result);
                        }

                        @Override
                        public void onError() {
                            completion.onError();
                        }
                    });
                }

                @Override
                public void onError() {
                    completion.onError();
                }
            });

        } else {

            VolleyCall vc = new VolleyCall(global.getContext());
            String token = "token " + global.user.AuthToken.Token;


            // The payload is built inside the sending branch, so UserID and the stored device
            // value are read after any renewal.
            DataInputUserDevice input = new DataInputUserDevice();
            // Platform is the fixed value 2 in both device calls. A change here must be made in
            // deleteUserDevice too.
            input.Platform = 2;
            // This Token field is the value read with Utility.leggishared under the "Device id"
            // key, not the auth token. The auth token travels only in the header.
            input.Token = Utility.leggishared("Device id", global.getContext());
            input.UserID = global.user.ID;
            // Build.MODEL is the Android device's model string, sent as the device's display name.
            input.Name = Build.MODEL;

            String json = new Gson().toJson(input);
            String url = global.link_WS_HOST + "apiservice.asmx/registerUserDevice";

            vc.addToRequestQueue(vc.setupObjectRequest(true, token, Request.Method.POST, url, json, new VolleyCall.VolleyCallCompletion() {
                @Override
                public void onSucces(JSONObject result, JSONArray arrayResult, String message) {

                    completion.onResult(true, result);
                }

                @Override
                public void onError(DataErrorResponse errorResponse) {
                    if (errorResponse.Message != null && !errorResponse.Message.equals("")) {
                        completion.onResult(false, errorResponse);
                    } else {
                        completion.onError();
                    }
                }
            }));
        }
    }

    /**
     * Removes the device registration through deleteUserDevice under the auth token, with the same
     * renew-and-retry flow as registerUserDevice.
     */
    public void deleteUserDevice(final WsHandlerCompletion completion) {

        if (!tokenAvaible()) {

            reNewToken(new WsHandlerCompletion() {
                @Override
                public void onResult(boolean success, Object result) {
                    if (!success) {
                        completion.onResult(false, result);
                        return;
                    }

                    deleteUserDevice(new WsHandlerCompletion() {
                        @Override
                        public void onResult(boolean success, Object result) {
                            completion.onResult(success, result);
                        }

                        @Override
                        public void onError() {
                            completion.onError();
                        }
                    });
                }

                @Override
                public void onError() {
                    completion.onError();
                }
            });

        } else {

            VolleyCall vc = new VolleyCall(global.getContext());
            String token = "token " + global.user.AuthToken.Token;


            // These are the same four fields as in registerUserDevice, and only the endpoint
            // differs. Any change to the payload must be made in both methods.
            DataInputUserDevice input = new DataInputUserDevice();
            input.Platform = 2;
            input.Token = Utility.leggishared("Device id", global.getContext());
            input.UserID = global.user.ID;
            input.Name = Build.MODEL;

            String json = new Gson().toJson(input);
            String url = global.link_WS_HOST + "apiservice.asmx/deleteUserDevice";

            vc.addToRequestQueue(vc.setupObjectRequest(true, token, Request.Method.POST, url, json, new VolleyCall.VolleyCallCompletion() {
                @Override
                public void onSucces(JSONObject result, JSONArray arrayResult, String message) {

                    completion.onResult(true, result);

                }

                @Override
                public void onError(DataErrorResponse errorResponse) {
                    if (errorResponse.Message != null && !errorResponse.Message.equals("")) {
                        completion.onResult(false, errorResponse);
                    } else {
                        completion.onError();
                    }
                }
            }));
        }
    }

    /**
     * Posts a DataFilterString to verifyPromoCode with no token, and forwards the server's JSON
     * object.
     */
    public void verifyPromoCode(final DataFilterString field, final WsHandlerCompletion completion){
        String url = global.link_WS_HOST + "apiservice.asmx/verifyPromoCode";
        String input = new Gson().toJson(field, DataFilterString.class);
        VolleyCall volleyCall = new VolleyCall(global.getContext());

        volleyCall.addToRequestQueue(volleyCall.setupObjectRequest(false, "", Request.Method.POST, url, input, new VolleyCall.VolleyCallCompletion() {
            @Override
            public void onSucces(JSONObject result, JSONArray arrayResult, String message) {

                completion.onResult(true, result);
            }

            @Override
            public void onError(DataErrorResponse errorResponse) {
                if (errorResponse.Message != null && !errorResponse.Message.equals("")) {
                    completion.onResult(false, errorResponse);
                } else {
                    completion.onError();
                }
            }
        }));
    }

    /**
     * Posts the DataUser to verifyRegistration with no token, and forwards the server's JSON
     * object.
     */
    public void verifyRegistration(final DataUser user, final WsHandlerCompletion completion){
        String url = global.link_WS_HOST + "apiservice.asmx/verifyRegistration";
        String input = new Gson().toJson(user, DataUser.class);
        VolleyCall volleyCall = new VolleyCall(global.getContext());

        volleyCall.addToRequestQueue(volleyCall.setupObjectRequest(false, "", Request.Method.POST, url, input, new VolleyCall.VolleyCallCompletion() {
            @Override
            public void onSucces(JSONObject result, JSONArray arrayResult, String message) {

                completion.onResult(true, result);
            }

            @Override
            public void onError(DataErrorResponse errorResponse) {
                if (errorResponse.Message != null && !errorResponse.Message.equals("")) {
                    completion.onResult(false, errorResponse);
                } else {
                    completion.onError();
                }
            }
        }));
    }

    /**
     * Fetches advertising entries for the DataInputAdvertising filter under the auth token and
     * delivers them as a JSONArray.
     */
    public void getAdvertising(final DataInputAdvertising userInput, final WsHandlerCompletion completion){

        if (!tokenAvaible()) {

            reNewToken(new WsHandlerCompletion() {
                @Override
                public void onResult(boolean success, Object result) {
                    if (!success) {
                        completion.onResult(false, result);
                        return;
                    }

                    getAdvertising(userInput, new WsHandlerCompletion() {
                        @Override
                        public void onResult(boolean success, Object result) {

                            completion.onResult(success, result);
                        }

                        @Override
                        public void onError() {
                            completion.onError();
                        }
                    });
                }

                @Override
                public void onError() {
                    completion.onError();
                }
            });

        } else {

            VolleyCall vc = new VolleyCall(global.getContext());

            String url = global.link_WS_HOST + "apiservice.asmx/getAdvertising";
            String input = new Gson().toJson(userInput);

            // Array request: only arrayResult reaches the caller on success.
            vc.addToRequestQueue(vc.setupArrayRequest(true, "token " + global.user.AuthToken.Token, Request.Method.POST, url, input, new VolleyCall.VolleyCallCompletion() {
                @Override
                public void onSucces(JSONObject result, JSONArray arrayResult, String message) {

                    completion.onResult(true, arrayResult);
                }

                @Override
                public void onError(DataErrorResponse errorResponse) {
                    if (errorResponse.Message != null && !errorResponse.Message.equals("")) {
                        completion.onResult(false, errorResponse);
                    } else {
                        completion.onError();
                    }
                }
            }));
        }
    }

    /**
     * Posts a DataInputFilter to registerAdvertisingClick under the auth token and forwards the
     * server's JSON object.
     */
    public void registerAdvertisingClick(final DataInputFilter userInput, final WsHandlerCompletion completion){

        if (!tokenAvaible()) {

            reNewToken(new WsHandlerCompletion() {
                @Override
                public void onResult(boolean success, Object result) {
                    if (!success) {
                        completion.onResult(false, result);
                        return;
                    }

                    registerAdvertisingClick(userInput, new WsHandlerCompletion() {
                        @Override
                        public void onResult(boolean success, Object result) {

                            completion.onResult(success, result);
                        }

                        @Override
                        public void onError() {
                            completion.onError();
                        }
                    });
                }

                @Override
                public void onError() {
                    completion.onError();
                }
            });

        } else {

            VolleyCall vc = new VolleyCall(global.getContext());

            String url = global.link_WS_HOST + "apiservice.asmx/registerAdvertisingClick";
            String input = new Gson().toJson(userInput);

            vc.addToRequestQueue(vc.setupObjectRequest(true, "token " + global.user.AuthToken.Token, Request.Method.POST, url, input, new VolleyCall.VolleyCallCompletion() {
                @Override
                public void onSucces(JSONObject result, JSONArray arrayResult, String message) {

                    completion.onResult(true, result);
                }

                @Override
                public void onError(DataErrorResponse errorResponse) {
                    if (errorResponse.Message != null && !errorResponse.Message.equals("")) {
                        completion.onResult(false, errorResponse);
                    } else {
                        completion.onError();
                    }
                }
            }));
        }
    }

    /**
     * Works like registerAdvertisingClick, but posts to registerAdvertisingView.
     */
    public void registerAdvertisingView(final DataInputFilter userInput, final WsHandlerCompletion completion){

        if (!tokenAvaible()) {

            reNewToken(new WsHandlerCompletion() {
                @Override
                public void onResult(boolean success, Object result) {
                    if (!success) {
                        completion.onResult(false, result);
                        return;
                    }

                    registerAdvertisingView(userInput, new WsHandlerCompletion() {
                        @Override
                        public void onResult(boolean success, Object result) {

                            completion.onResult(success, result);
                        }

                        @Override
                        public void onError() {
                            completion.onError();
                        }
                    });
                }

                @Override
                public void onError() {
                    completion.onError();
                }
            });

        } else {

            VolleyCall vc = new VolleyCall(global.getContext());

            String url = global.link_WS_HOST + "apiservice.asmx/registerAdvertisingView";
            String input = new Gson().toJson(userInput);

            vc.addToRequestQueue(vc.setupObjectRequest(true, "token " + global.user.AuthToken.Token, Request.Method.POST, url, input, new VolleyCall.VolleyCallCompletion() {
                @Override
                public void onSucces(JSONObject result, JSONArray arrayResult, String message) {

                    completion.onResult(true, result);
                }

                @Override
                public void onError(DataErrorResponse errorResponse) {
                    if (errorResponse.Message != null && !errorResponse.Message.equals("")) {
                        completion.onResult(false, errorResponse);
                    } else {
                        completion.onError();
                    }
                }
            }));
        }
    }

    /**
     * Posts a DataInputNotification to sendAbuseReport under the auth token and forwards the
     * server's JSON object.
     */
    public void sendAbuseReport(final DataInputNotification userInput, final WsHandlerCompletion completion){

        if (!tokenAvaible()) {

            reNewToken(new WsHandlerCompletion() {
                @Override
                public void onResult(boolean success, Object result) {
                    if (!success) {
                        completion.onResult(false, result);
                        return;
                    }

                    sendAbuseReport(userInput, new WsHandlerCompletion() {
                        @Override
                        public void onResult(boolean success, Object result) {

                            completion.onResult(success, result);
                        }

                        @Override
                        public void onError() {
                            completion.onError();
                        }
                    });
                }

                @Override
                public void onError() {
                    completion.onError();
                }
            });

        } else {


            String url = global.link_WS_HOST + "apiservice.asmx/sendAbuseReport";
            String token = "token " + global.user.AuthToken.Token;

            VolleyCall vc = new VolleyCall(global.getContext());
            String input = new Gson().toJson(userInput);

            vc.addToRequestQueue(vc.setupObjectRequest(true, token, Request.Method.POST, url, input, new VolleyCall.VolleyCallCompletion() {
                @Override
                public void onSucces(JSONObject result, JSONArray arrayResult, String message) {

                    completion.onResult(true, result);
                }

                @Override
                public void onError(DataErrorResponse errorResponse) {
                    if (errorResponse.Message != null && !errorResponse.Message.equals("")) {
                        completion.onResult(false, errorResponse);
                    } else {
                        completion.onError();
                    }
                }
            }));
        }
    }

    /**
     * Fetches all answers for the given language under the auth token and returns them as a
     * JSONArray.
     */
    public void answerList(final String mlanguage, final WsHandlerCompletion completion) {

        if (!tokenAvaible()) {

            reNewToken(new WsHandlerCompletion() {
                @Override
                public void onResult(boolean success, Object result) {
                    if (!success) {
                        completion.onResult(false, result);
                        return;
                    }

                    answerList(mlanguage, new WsHandlerCompletion() {
                        @Override
                        public void onResult(boolean success, Object result) {
                            completion.onResult(success, result);
                        }

                        @Override
                        public void onError() {
                            completion.onError();
                        }
                    });
                }

                @Override
                public void onError() {
                    completion.onError();
                }
            });

        } else {

            VolleyCall vc = new VolleyCall(global.getContext());
            String token = "token " + global.user.AuthToken.Token;
            String url = global.link_WS_HOST + "apiservice.asmx/getAllAnswer";

            // The filter is built here with id 0 and the mlanguage parameter. That parameter
            // shadows the field of the same name, and this method never reads or writes the field.
            DataInputFilter input = new DataInputFilter();
            input.id = 0;
            input.language = mlanguage;
            String json = new Gson().toJson(input, DataInputFilter.class);

            // The answers come back in arrayResult, the same way contentsList receives its content
            // list.
            vc.addToRequestQueue(vc.setupArrayRequest(true, token, Request.Method.POST, url, json, new VolleyCall.VolleyCallCompletion() {
                @Override
                public void onSucces(JSONObject result, JSONArray arrayResult, String message) {

                    completion.onResult(true, arrayResult);
                }

                @Override
                public void onError(DataErrorResponse errorResponse) {
                    if (errorResponse.Message != null && !errorResponse.Message.equals("")) {
                        completion.onResult(false, errorResponse);
                    } else {
                        completion.onError();
                    }
                }
            }));
        }
    }

    /**
     * Posts a DataInputAnswer to sendAnswer under the auth token and forwards the server's JSON
     * object.
     */
    public void sendAnswer(final DataInputAnswer userInput, final WsHandlerCompletion completion){

        if (!tokenAvaible()) {

            reNewToken(new WsHandlerCompletion() {
                @Override
                public void onResult(boolean success, Object result) {
                    if (!success) {
                        completion.onResult(false, result);
                        return;
                    }

                    sendAnswer(userInput, new WsHandlerCompletion() {
                        @Override
                        public void onResult(boolean success, Object result) {

                            completion.onResult(success, result);
                        }

                        @Override
                        public void onError() {
                            completion.onError();
                        }
                    });
                }

                @Override
                public void onError() {
                    completion.onError();
                }
            });

        } else {

            VolleyCall vc = new VolleyCall(global.getContext());

            String url = global.link_WS_HOST + "apiservice.asmx/sendAnswer";
            String input = new Gson().toJson(userInput);

            vc.addToRequestQueue(vc.setupObjectRequest(true, "token " + global.user.AuthToken.Token, Request.Method.POST, url, input, new VolleyCall.VolleyCallCompletion() {
                @Override
                public void onSucces(JSONObject result, JSONArray arrayResult, String message) {

                    completion.onResult(true, result);
                }

                @Override
                public void onError(DataErrorResponse errorResponse) {
                    if (errorResponse.Message != null && !errorResponse.Message.equals("")) {
                        completion.onResult(false, errorResponse);
                    } else {
                        completion.onError();
                    }
                }
            }));
        }
    }

    /**
     * The language is stored on this instance for the request, and the retry after renewal passes
     * this call's argument again, so a later contentsList call on the same WsHandler does not change
     * the language of a retry still waiting on renewal.
     */
    public void contentsList(String mlanguage, final WsHandlerCompletion completion){

        // Stored before the token check, so the sending branch below reads the language from the
        // field. On a retry, the argument is written here again first.
        this.mlanguage = mlanguage;

        if (!tokenAvaible()) {

            reNewToken(new WsHandlerCompletion() {
                @Override
                public void onResult(boolean success, Object result) {
                    if (!success) {
                        completion.onResult(false, result);
                        return;
                    }

                    contentsList(mlanguage, new WsHandlerCompletion() {
                        @Override
                        public void onResult(boolean success, Object result) {
                            completion.onResult(success, result);
                        }

                        @Override
                        public void onError() {
                            completion.onError();
                        }
                    });

                }

                @Override
                public void onError() {
                    completion.onError();
                }
            });


        } else {

            String url = global.link_WS_HOST + "apiservice.asmx/getAllContent";
            VolleyCall vc = new VolleyCall(global.getContext());
            String token = "token " + global.user.AuthToken.Token;

            DataInputFilter field = new DataInputFilter();
            field.id = 0;
            // This equals this call's argument, because it was written at the top of the same call
            // and nothing in between changes it.
            field.language = this.mlanguage;
            String json = new Gson().toJson(field, DataInputFilter.class);

            vc.addToRequestQueue(vc.setupArrayRequest(true, token, Request.Method.POST, url, json, new VolleyCall.VolleyCallCompletion() {
                @Override
                public void onSucces(JSONObject result, JSONArray arrayResult, String message) {

                    // Only contentsList checks for a missing array. A null arrayResult becomes
                    // onResult(false, null), so callers must handle a failure that has no
                    // DataErrorResponse.
                    if (arrayResult != null) {

                        completion.onResult(true, arrayResult);
                        } else {

                        completion.onResult(false,null);
                    }
                }

                @Override
                public void onError(DataErrorResponse errorResponse) {
                    if (errorResponse.Message != null && !errorResponse.Message.equals("")) {

                        completion.onResult(false, errorResponse);

                    } else {
                        completion.onError();
                    }
                }
            }));
        }
    }

    /**
     * Posts the DataInputLogin to recoveryPassword with no token, and forwards the server's JSON
     * object.
     */
    public void recoeryPassword(final DataInputLogin login, final WsHandlerCompletion completion){

        VolleyCall vc = new VolleyCall(global.getContext());

        String url = global.link_WS_HOST + "apiservice.asmx/recoveryPassword";
        String input = new Gson().toJson(login, DataInputLogin.class);

        vc.addToRequestQueue(vc.setupObjectRequest(false, "", Request.Method.POST, url, input, new VolleyCall.VolleyCallCompletion() {
            @Override
            public void onSucces(JSONObject result, JSONArray arrayResult, String message) {

                completion.onResult(true, result);
            }

            @Override
            public void onError(DataErrorResponse errorResponse) {
                if (errorResponse.Message != null && !errorResponse.Message.equals("")) {
                    completion.onResult(false, errorResponse);
                } else {
                    completion.onError();
                }
            }
        }));
    }

    /**
     * Posts a DataInputNotification to sendNotification under the auth token and returns the
     * server's JSON object.
     */
    public void sendNotification(final DataInputNotification userInput, final WsHandlerCompletion completion){

        if (!tokenAvaible()) {

            reNewToken(new WsHandlerCompletion() {
                @Override
                public void onResult(boolean success, Object result) {
                    if (!success) {
                        completion.onResult(false, result);
                        return;
                    }

                    sendNotification(userInput, new WsHandlerCompletion() {
                        @Override
                        public void onResult(boolean success, Object result) {

                            completion.onResult(success, result);
                        }

                        @Override
                        public void onError() {
                            completion.onError();
                        }
                    });
                }

                @Override
                public void onError() {
                    completion.onError();
                }
            });

        } else {


            String url = global.link_WS_HOST + "apiservice.asmx/sendNotification";
            String token = "token " + global.user.AuthToken.Token;

            VolleyCall vc = new VolleyCall(global.getContext());
            String input = new Gson().toJson(userInput);

            vc.addToRequestQueue(vc.setupObjectRequest(true, token, Request.Method.POST, url, input, new VolleyCall.VolleyCallCompletion() {
                @Override
                public void onSucces(JSONObject result, JSONArray arrayResult, String message) {

                    completion.onResult(true, result);
                }

                @Override
                public void onError(DataErrorResponse errorResponse) {
                    if (errorResponse.Message != null && !errorResponse.Message.equals("")) {
                        completion.onResult(false, errorResponse);
                    } else {
                        completion.onError();
                    }
                }
            }));
        }
    }

    /**
     * Fetches notifications for the DataInputNotification filter under the auth token as a
     * JSONArray. It takes the same input type as getPushNotification but calls a different
     * endpoint.
     */
    public void getNotification(final DataInputNotification userInput, final WsHandlerCompletion completion) {

        if (!tokenAvaible()) {

            reNewToken(new WsHandlerCompletion() {
                @Override
                public void onResult(boolean success, Object result) {
                    if (!success) {
                        completion.onResult(false, result);
                        return;
                    }

                    getNotification(userInput, new WsHandlerCompletion() {
                        @Override
                        public void onResult(boolean success, Object result) {

                            completion.onResult(success, result);
                        }

                        @Override
                        public void onError() {
                            completion.onError();
                        }
                    });
                }

                @Override
                public void onError() {
                    completion.onError();
                }
            });

        } else {

            VolleyCall vc = new VolleyCall(global.getContext());
            String url = global.link_WS_HOST + "apiservice.asmx/getNotification";
            String input = new Gson().toJson(userInput);


            vc.addToRequestQueue(vc.setupArrayRequest(true, "token " + global.user.AuthToken.Token, Request.Method.POST, url, input, new VolleyCall.VolleyCallCompletion() {
                @Override
                public void onSucces(JSONObject result, JSONArray arrayResult, String message) {

                    completion.onResult(true, arrayResult);
                }

                @Override
                public void onError(DataErrorResponse errorResponse) {
                    if (errorResponse.Message != null && !errorResponse.Message.equals("")) {
                        completion.onResult(false, errorResponse);
                    } else {
                        completion.onError();
                    }
                }
            }));
        }
    }

    /**
     * Decides whether the stored token can still be used by comparing its expiry with the device
     * clock. It makes no network call and returns false whenever the check cannot be done.
     */
    private boolean tokenAvaible() {

        boolean tokenAvaible = false;

        try {

            // The expiry string is converted from UTC to local time by Utility.UTCToLocalTime. The
            // converted text must match the pattern below for parsing to succeed.
            String estimatedServerTimeMs = Utility.UTCToLocalTime(global.user.AuthToken.Expiry);

            // A new formatter is made on each call. The pattern has no zone, so the text is read
            // in the device's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date d1 = sdf.parse(estimatedServerTimeMs);

            // new Date() is the device's current time, so a wrong device clock moves the point at
            // which renewal starts.
            Date now = new Date();

            // The comparison is strict. For an expiry that parses to 10:00:00, the token counts as
            // valid at 09:59:59 and invalid from 10:00:00 on, which sends the caller into renewal.
            if (d1.after(now)) {
                tokenAvaible = true;
            } else {
                tokenAvaible = false;
            }

        } catch (Exception e) {

            // Any exception lands here and counts as an unusable token. This includes a null user
            // or AuthToken, and a string the pattern cannot parse.
            e.printStackTrace();

            tokenAvaible = false;
        }

        return tokenAvaible;
    }

    /**
     * Asks the server for a fresh token for the current user and stores it in global.user and in
     * persistent storage. It reports success only if the new token passes tokenAvaible.
     */
    private void reNewToken(final WsHandlerCompletion completion) {

        String url = global.link_WS_HOST + "apiservice.asmx/renewToken";

        VolleyCall vc = new VolleyCall(global.getContext());

        // The body carries the current user ID and the old token, prefixed with "token " as in the
        // request headers. The expired token is therefore sent in the body, not in a header.
        DataAuthToken token = new DataAuthToken();
        token.User_id = global.user.ID;
        token.Token = "token " + global.user.AuthToken.Token;
        String json = new Gson().toJson(token, DataAuthToken.class);

        // Sent with no auth header, because every caller reaches this only after tokenAvaible()
        // has returned false.
        vc.addToRequestQueue(vc.setupObjectRequest(false, "", Request.Method.POST, url, json, new VolleyCall.VolleyCallCompletion() {
            @Override
            public void onSucces(JSONObject result, JSONArray arrayResult, String message) {

                if (result != null) {

                    // The whole AuthToken is replaced with the server's JSON, so both the new
                    // Token and the new Expiry come from this response. Fields missing from it are
                    // not carried over from the old token.
                    global.user.AuthToken = new Gson().fromJson(result.toString(), DataAuthToken.class);

                    // The updated user, new token included, is saved as JSON under this key before
                    // the expiry check. The stored copy is therefore replaced even if the check
                    // below fails.
                    Utility.salvashared("shared_key_for_logged_user", global.getContext(), new Gson().toJson(global.user));

                    // A token that is already expired would only send the retry into renewal again.
                    if (tokenAvaible())
                        completion.onResult(true, result);
                    else
                        completion.onError();
                }
            }

            @Override
            public void onError(DataErrorResponse errorResponse) {
                // A failed renewal follows the same Message rule as every request. The method
                // waiting on the renewal is not retried.
                if (errorResponse.Message != null && !errorResponse.Message.equals("")) {

                    completion.onResult(false, errorResponse);

                } else {
                    completion.onError();
                }
            }
        }));
    }
}
