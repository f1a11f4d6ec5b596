/*
 * Gson request model for answering a notification, identified by the notification, the chosen
 * answer, its type and the notification's sender.
 */
package it.galraro.engine;

import com.google.gson.annotations.SerializedName;

public class DataInputAnswer {
    @SerializedName("NotificationID")
    public int NotificationID;
    @SerializedName("AnswerID")
    public int AnswerID;
    @SerializedName("AnswerType")
    public int AnswerType;
    @SerializedName("NotificationSenderID")
    public int NotificationSenderID;
}
