/*
 * Gson model of one advert; Guide shows its Image as the banner, registers a view by its ID and
 * passes the whole object on as JSON.
 */
package it.galraro.engine;

import com.google.gson.annotations.SerializedName;

public class DataAdvertising {
    @SerializedName("ID")
    public int ID;
    @SerializedName("Title")
    public String Title;
    @SerializedName("Message")
    public String Message;
    @SerializedName("Image")
    public String Image;
    @SerializedName("LinkURL")
    public String LinkURL;
}
