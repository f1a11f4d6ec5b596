/*
 * Gson model of a promo code: the code text, its subscription type, a numeric Status and a
 * readable StatusLabel.
 */
package it.galraro.engine;

import com.google.gson.annotations.SerializedName;

public class DataPromoCode {
    @SerializedName("ID")
    public int ID;
    @SerializedName("Code")
    public String Code;
    @SerializedName("SubscriptionType")
    public int SubscriptionType;
    @SerializedName("Status")
    public int Status;
    @SerializedName("StatusLabel")
    public String StatusLabel;
}
