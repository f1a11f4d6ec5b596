/*
 * Gson model of a top guide entry; Guide lists these entries, uses Title and Icon as the header
 * and opens the SecondLevel items.
 */
package it.galraro.engine;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class DataFirstLevel {
    @SerializedName("ID")
    public int ID;
    @SerializedName("Type")
    public int Type;
    @SerializedName("Title")
    public String Title;
    @SerializedName("Icon")
    public String Icon;
    @SerializedName("SecondLevel")
    public ArrayList<DataSecondLevel> SecondLevel;

}
