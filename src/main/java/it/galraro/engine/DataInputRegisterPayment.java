/*
 * Gson request model for a payment: user, subscription type, amount and promo code, with
 * purchaseToken typed as Object so any value can be assigned to it.
 */
package it.galraro.engine;

import com.google.gson.annotations.SerializedName;

public class DataInputRegisterPayment {
    @SerializedName("UserID")
    public int UserID;
    @SerializedName("SubscriptionType")
    public int SubscriptionType;
    @SerializedName("Amount")
    public double Amount;
    @SerializedName("PromocodeID")
    public int PromocodeID;
    @SerializedName("purchaseToken")
    public Object purchaseToken;
}
