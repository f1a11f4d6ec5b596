/*
 * Static helpers every screen calls: a connectivity check, string preferences, activity starts,
 * the side-menu slide, unit and time conversion, snackbar and keyboard control, and a filter over
 * the content list held in GlobalContext. Preferences all live in one private file named after the
 * package, so a key written by salvashared is read back by leggishared and dropped by
 * eliminashared. The billing handler ties Play Billing to the web service: it takes the logged
 * user from GlobalContext, registers the payment through WsHandler, then stores the updated user
 * and acknowledges the purchase.
 */
package it.galraro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;

import it.galraro.engine.DataErrorResponse;
import it.galraro.engine.DataFirstLevel;
import it.galraro.engine.DataInputRegisterPayment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

// Helpers shared by every screen: preferences, navigation, side menu, dates and the purchase result.
public class Utility {

    public interface AlertDialogCompletition {
        void onClikBtn();
    }

    public interface Dialog2BtnCompletition {
        void onConfirm();

        void onAnnull();
    }

    /**
     * handleResponseListner answers through these: onSuccess once the payment is registered, or
     * onError with the server's message or the generic error text.
     */
    public interface BillingCompletion {
        void onSuccess();

        void onError(String error);
    }

    public static boolean HaveInternetConnection(Context ctx) {
        // With no active network the info is null, which counts as offline.
        NetworkInfo info = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static SharedPreferences preferences(Context ctx) {
        return ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
    }

    public static void salvashared(String key, Context ctx, String value) {
        preferences(ctx).edit().putString(key, value).apply();
    }

    public static String leggishared(String key, Context ctx) {
        // Gives null when the key was never saved or has been removed.
        return preferences(ctx).getString(key, null);
    }

    public static void eliminashared(String key, Context ctx) {
        preferences(ctx).edit().remove(key).apply();
    }

    public static void makeIntent(Activity activity, Class<?> destination) {
        activity.startActivity(new Intent(activity, destination));
    }

    public static void makeClearIntent(Activity activity, Class<?> destination) {
        Intent intent = new Intent(activity, destination);
        // The new task replaces the current one, so the destination is alone on the back stack and
        // Back cannot return to the caller.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    // Slides the page aside by the menu's width to uncover the menu, or back (translationX 0 = closed).
    public static void showHideMenu(Context ctx, ConstraintLayout cl_slider, HideMenu menu) {
        // With a menu 300 px wide, a page at offset 0 animates to -300; any non-zero offset
        // animates back to 0.
        cl_slider.animate().translationX(cl_slider.getTranslationX() != 0 ? 0 : -menu.getWidth());
    }

    public static float convertDpToPixel(float dp, Context ctx) {
        // For example 16 dp at density 2.0 gives 32 px.
        return dp * ctx.getResources().getDisplayMetrics().density;
    }

    public static ArrayList<DataFirstLevel> filterContentListPerType(int type) {
        ArrayList<DataFirstLevel> list = new ArrayList<>();
        // contentList must already be set or the loop throws NullPointerException; matches keep
        // their order and no match gives an empty list.
        for (DataFirstLevel item : GlobalContext.getInstance().contentList) {
            if (item.Type == type)
                list.add(item);
        }
        return list;
    }

    public static Locale getLocale(Context ctx) {
        return ctx.getResources().getConfiguration().locale;
    }

    // "yyyy-MM-dd HH:mm:ss" in UTC to the same pattern in the device's time zone.
    public static String UTCToLocalTime(String utcTime) throws ParseException {
        // The parser reads in UTC while the formatter uses the device's default zone: in a zone
        // two hours ahead, 10:00:00 becomes 12:00:00, and near midnight the date rolls over. Text
        // not in this pattern throws ParseException.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ITALIAN);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ITALIAN).format(utc.parse(utcTime));
    }

    public static void showSnackBar(View view, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }

    public static void showKeyBoard(View view) {
        // The view takes focus first so the keyboard opens for it.
        view.requestFocus();
        ((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(Activity activity, View view) {
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // A purchase of the full subscription is registered with the service, then acknowledged.
    public static void handleResponseListner(final Context ctx, final BillingClient billingClient, BillingResult billingResult, List<Purchase> purchases, double amount, final BillingCompletion completion) {
        // A non-OK code or a null list falls through to the generic error at the end.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (final Purchase purchase : purchases) {
                // Only the first purchased full-subscription item is handled; pending or other
                // purchases are skipped.
                if (purchase.getSkus().contains("it.galraro.subscription_full") && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    final GlobalContext global = GlobalContext.getInstance();
                    DataInputRegisterPayment input = new DataInputRegisterPayment();
                    input.purchaseToken = purchase.getPurchaseToken();
                    // 2 marks the full subscription, both in the request and on the user once the
                    // server accepts it.
                    input.SubscriptionType = 2;
                    input.UserID = global.user.ID;
                    input.Amount = amount;
                    new WsHandler().registerPayment(input, new WsHandler.WsHandlerCompletion() {
                        @Override
                        public void onResult(boolean success, Object result) {
                            if (success) {
                                global.user.SubscriptionType = 2;
                                // The service's reply carries the new expiry in its Message field.
                                global.user.SubscriptionExpire = new Gson().fromJson(result.toString(), DataErrorResponse.class).Message;
                                // Saving the updated user under the logged-user key keeps the
                                // subscription across restarts.
                                salvashared("shared_key_for_logged_user", ctx, new Gson().toJson(global.user));
                                // Acknowledging is skipped when already done, and its result is
                                // ignored: completion is reported without waiting for it.
                                if (!purchase.isAcknowledged())
                                    billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), acknowledged -> {
                                    });
                                completion.onSuccess();
                            } else
                                completion.onError(((DataErrorResponse) result).Message);
                        }

                        @Override
                        public void onError() {
                            completion.onError(ctx.getString(R.string.genericError));
                        }
                    });
                    // Returning here keeps the generic error below from firing as well once a
                    // purchase is being registered.
                    return;
                }
            }
        }
        // Reached when the result is not OK, the list is null, or no purchase matched.
        completion.onError(ctx.getString(R.string.genericError));
    }
}
