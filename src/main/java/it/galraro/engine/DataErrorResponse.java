/*
 * Gson model of a failed call; Guide shows its Message in a dialog.
 */
package it.galraro.engine;

import com.google.gson.annotations.SerializedName;

public class DataErrorResponse {
    @SerializedName("Status")
    public int Status;
    @SerializedName("Message")
    public String Message;

}
