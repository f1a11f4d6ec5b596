/*
 * Gson model pairing a Filter string with a Language string.
 */
package it.galraro.engine;

import com.google.gson.annotations.SerializedName;

public class DataFilterString {
    @SerializedName("Filter")
    public String Filter;
    @SerializedName("Language")
    public String Language;
}
