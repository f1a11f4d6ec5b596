/*
 * Gson model of a guide item under a first-level entry; FreeText puts typed text into Message, and
 * GuideDescription renders Title and Message as HTML.
 */
package it.galraro.engine;

import com.google.gson.annotations.SerializedName;

public class DataSecondLevel {
    @SerializedName("ID")
    public int ID;
    @SerializedName("Title")
    public String Title;
    @SerializedName("Message")
    public String Message;
    @SerializedName("AnswereType")
    public int AnswereType;
    @SerializedName("FreeText")
    public int FreeText;
    @SerializedName("SubscriptionRequired")
    public int SubscriptionRequired;

}
