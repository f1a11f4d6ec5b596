/*
 * Device model with no annotations, so Gson uses the field names as the JSON keys.
 */
package it.galraro.engine;

public class DataInputUserDevice {
    public int UserID;
    public String Token;
    public int Platform;
    public String Name;
}
