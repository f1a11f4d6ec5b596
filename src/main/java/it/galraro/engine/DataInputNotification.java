/*
 * Gson request model for sending a notification: sender and receiver by ID, the receiver also by
 * GUID, plus the sender's phone, an announce ID, a message and a language.
 */
package it.galraro.engine;

import com.google.gson.annotations.SerializedName;

public class DataInputNotification {
    @SerializedName("SenderID")
    public int SenderID;
    @SerializedName("ReceiverID")
    public int ReceiverID;
    @SerializedName("ReceiverGUID")
    public String ReceiverGUID;
    @SerializedName("SenderPhone")
    public String SenderPhone;
    @SerializedName("AnnounceID")
    public int AnnounceID;
    @SerializedName("Message")
    public String Message;
    @SerializedName("Language")
    public String Language;
}
