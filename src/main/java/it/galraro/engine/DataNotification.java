/*
 * Gson model of one notification: sender, receiver, timestamp, phone and custom message, along
 * with the chosen answer's ID, type, message, time and title and the announce's title and message.
 */
package it.galraro.engine;

import com.google.gson.annotations.SerializedName;

public class DataNotification {
    @SerializedName("ID")
    public int ID;
    @SerializedName("InOut")
    public String InOut;
    @SerializedName("SenderID")
    public int SenderID;
    @SerializedName("ReceiverID")
    public int ReceiverID;
    @SerializedName("IDAnswer")
    public int IDAnswer;
    @SerializedName("AnswerType")
    public int AnswerType;
    @SerializedName("AnswerMessage")
    public String AnswerMessage;
    @SerializedName("AnswerTimestamp")
    public String AnswerTimestamp;
    @SerializedName("Timestamp")
    public String Timestamp;
    @SerializedName("PhoneNumber")
    public String PhoneNumber;
    @SerializedName("CustomMessage")
    public String CustomMessage;
    /**
     * Only the annotation string has to match the server's key AnsewerTitle; the Java field can be
     * renamed freely without breaking the mapping.
     */
    @SerializedName("AnsewerTitle")
    public String AnsewerTitle;
    @SerializedName("AnnounceTitle")
    public String AnnounceTitle;
    @SerializedName("AnnounceMessage")
    public String AnnounceMessage;
}
