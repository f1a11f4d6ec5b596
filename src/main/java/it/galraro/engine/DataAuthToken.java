/*
 * Gson token model; the JSON keys ID and Expire fill User_id and Expiry.
 */
package it.galraro.engine;

import com.google.gson.annotations.SerializedName;

public class DataAuthToken {
    @SerializedName("ID")
    public int User_id;
    @SerializedName("Token")
    public String Token;
    @SerializedName("Expire")
    public String Expiry;
}
