/*
 * Gson model of one nation: its ID, its Name and the Code2D and Code3D strings.
 */
package it.galraro.engine;

import com.google.gson.annotations.SerializedName;

public class DataNation {
    @SerializedName("ID")
    public int ID;
    @SerializedName("Name")
    public String Name;
    @SerializedName("Code2D")
    public String Code2D;
    @SerializedName("Code3D")
    public String Code3D;
}
