/*
 * Request filter; Guide sets only id, to the advert ID, to register a view.
 */
package it.galraro.engine;

import com.google.gson.annotations.SerializedName;

public class DataInputFilter {
    @SerializedName("Language")
    public String language;
    @SerializedName("ID")
    public int id;
}
