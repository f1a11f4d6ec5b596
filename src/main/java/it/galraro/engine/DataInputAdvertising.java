/*
 * Request body for adverts; Guide sends the user's Language and the position MANUALLEVEL_2.
 */
package it.galraro.engine;

import com.google.gson.annotations.SerializedName;

public class DataInputAdvertising {
    @SerializedName("Language")
    public String Language;
    @SerializedName("Position")
    public int Position;
}
