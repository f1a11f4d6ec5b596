/*
 * Gson model of a user account: identity, contact details, promo code, subscription, nation,
 * language and status, plus a nested DataAuthToken.
 */
package it.galraro.engine;

import com.google.gson.annotations.SerializedName;

public class DataUser {

    @SerializedName("ID")
    public int ID;
    @SerializedName("GUID")
    public String GUID;
    @SerializedName("Email")
    public String Email;
    @SerializedName("Password")
    public String Password;
    @SerializedName("Name")
    public String Name;
    @SerializedName("Surname")
    public String Surname;
    @SerializedName("Phone")
    public String Phone;
    @SerializedName("Picture")
    public String Picture;
    @SerializedName("ReferralCode")
    public String ReferralCode;
    @SerializedName("PromocodeID")
    public int PromocodeID;
    @SerializedName("Promocode")
    public String Promocode;
    @SerializedName("LoginType")
    public int LoginType;
    @SerializedName("SubscriptionType")
    public int SubscriptionType;
    /**
     * SubscriptionExpire and RegisterDate are kept as raw strings, and Gson does no date parsing
     * on them.
     */
    @SerializedName("SubscriptionExpire")
    public String SubscriptionExpire;
    @SerializedName("NationID")
    public int NationID;
    @SerializedName("Nation")
    public String Nation;
    @SerializedName("Nation2D")
    public String Nation2D;
    @SerializedName("Zip")
    public String Zip;
    @SerializedName("Language")
    public String Language;
    /**
     * Gson fills Enabled from a JSON number but FirstNotificationSended from a JSON true or false,
     * so the two flags need different JSON types.
     */
    @SerializedName("Enabled")
    public int Enabled;
    @SerializedName("RegisterDate")
    public String RegisterDate;
    @SerializedName("Carrier")
    public String Carrier;
    @SerializedName("FriendGUID")
    public String FriendGUID;
    @SerializedName("LossGUID")
    public String LossGUID;
    @SerializedName("FirstNotificationSended")
    public boolean FirstNotificationSended;
    /**
     * The nested token is parsed with DataAuthToken's own key names, for example its ID lands in
     * User_id.
     */
    @SerializedName("AuthToken")
    public DataAuthToken AuthToken;

}
