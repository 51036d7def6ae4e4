/*
 * Gson data holder for one record, with each field mapped to the JSON key named in its annotation;
 * being Serializable, instances can be put in intents and bundles.
 */
package pl.caldezo.android.callbee;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Records implements Serializable {

    @SerializedName("name")
    public String name;
    @SerializedName("descr")
    public String descr;
    @SerializedName("id")
    public int id;
    @SerializedName("status")
    public String status;
    @SerializedName("phone_number")
    public String phone_number;

}
