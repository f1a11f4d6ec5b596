/*
 * Gson login request that holds Email and Password under JSON keys of the same names.
 */
package it.galraro.engine;

import com.google.gson.annotations.SerializedName;

public class DataInputLogin {
    @SerializedName("Email")
    public String Email;
    @SerializedName("Password")
    public String Password;
}
