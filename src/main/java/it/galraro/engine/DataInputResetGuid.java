/*
 * Gson request model that sets a new GUID for the user UserID.
 */
package it.galraro.engine;

import com.google.gson.annotations.SerializedName;

public class DataInputResetGuid {

    @SerializedName("UserID")
    public int UserID;
    @SerializedName("NewGuid")
    public String NewGuid;
}
