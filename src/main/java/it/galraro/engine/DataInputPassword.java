/*
 * Gson request model for changing the password of the user with the given ID.
 */
package it.galraro.engine;

import com.google.gson.annotations.SerializedName;

public class DataInputPassword {
    @SerializedName("ID")
    public int ID;
    @SerializedName("OldPassword")
    public String OldPassword;
    @SerializedName("NewPassword")
    public String NewPassword;
}
