/*
 * Gson model of one answer, with each field filled from the JSON key named in its annotation.
 */
package it.galraro.engine;

import com.google.gson.annotations.SerializedName;

public class DataAnswer {

    @SerializedName("Title")
    public String Title;
    @SerializedName("Messagge")
    public String Messagge;
    @SerializedName("Type")
    public int Type;
    @SerializedName("ID")
    public int ID;

}
