/*
 * Holds one contact record for ORMLite, keyed by an integer id that the caller supplies, with
 * names, contact details, and call and status data as text and dates. The linked SFUser and
 * SFStatus are foreign fields, so their columns hold only the referenced ids, and a loaded SFList
 * carries those objects with just their id set unless they are refreshed. Getters expose a subset
 * of the fields, and most fields are also public and read directly.
 */
package pl.caldezo.android.callbee;

import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

public class SFList {

    /**
     * The long constructor does not set this, so it stays null there; it has to be assigned
     * directly before saving if the status link is wanted.
     */
    @DatabaseField(columnName = "sf_status_id", foreign = true)
    public SFStatus sf_status;

    /**
     * Both flags start false for rows built with the no-arg constructor; the long constructor
     * overwrites them with its arguments, which may be null.
     */
    @DatabaseField
    Boolean send = false;

    @DatabaseField
    Boolean success = false;

    /**
     * Primary key that the caller must set, because ORMLite does not generate it; the index flag
     * adds a column index on it.
     */
    @DatabaseField(id = true, index = true)
    int id;

    @DatabaseField()
    public String first_name;

    @DatabaseField()
    public String last_name;

    @DatabaseField()
    public String name;

    @DatabaseField()
    public String phone_number;

    @DatabaseField()
    public String email;

    @DatabaseField()
    public String views;

    @DatabaseField()
    public String status;

    @DatabaseField()
    public Date callback_time;

    @DatabaseField()
    public Date updated;

    @DatabaseField()
    public Date created;

    @DatabaseField(columnName = "sf_user_id", foreign = true)
    public SFUser sf_user;

    @DatabaseField()
    public Boolean locked;

    @DatabaseField()
    Date synced;

    @DatabaseField()
    public Boolean closed;

    @DatabaseField()
    public String closed_status;

    @DatabaseField()
    public String descr;

    @DatabaseField()
    public String views_name;

    @DatabaseField()
    public String sf_base_id;

    @DatabaseField()
    public String product;

    /**
     * Counts are kept as String columns, so no numeric range or default is enforced here.
     */
    @DatabaseField()
    public String call_count;

    @DatabaseField()
    public String send_email;

    @DatabaseField()
    public String sms;

    @DatabaseField
    public String mms;

    @DatabaseField
    public String voice;

    @DatabaseField
    public String status_count;

    @DatabaseField
    public String sf_base_name;

    @DatabaseField
    public String form;

    @DatabaseField()
    public String payment_value;

    @DatabaseField()
    public String project;

    /**
     * Plain int column, not a foreign link to SFUser.
     */
    @DatabaseField()
    public int user_id;

    /**
     * No-arg constructor that ORMLite uses when it builds objects from query results.
     */
    public SFList() {
    }

    /**
     * Copies each argument into its field one to one. The parameter order differs from the field
     * order (sf_user is second, and send and success sit near the end), so swapping same-typed
     * arguments compiles without error.
     */
    public SFList
            (
                    int id,
                    SFUser sf_user,
                    String first_name,
                    String last_name,
                    String name,
                    String phone_number,
                    String email,
                    String views,
                    String status,
                    Date callback_time,
                    Date updated,
                    Date created,
                    Boolean locked,
                    Date synced,
                    Boolean closed,
                    String closed_status,
                    String descr,
                    String views_name,
                    String sf_base_id,
                    String product,
                    String call_count,
                    String send_email,
                    String sms,
                    String mms,
                    String voice,
                    String status_count,
                    String sf_base_name,
                    Boolean send,
                    String form,
                    String payment_value,
                    String project,
                    int user_id,
                    Boolean success
            )
    {
        this.id = id;
        this.first_name = first_name;
        this.last_name = last_name;
        this.name = name;
        this.phone_number = phone_number;
        this.email = email;
        this.views = views;
        this.status = status;
        this.callback_time = callback_time;
        this.updated = updated;
        this.created = created;
        this.sf_user = sf_user;
        this.locked = locked;
        this.synced = synced;
        this.closed = closed;
        this.closed_status = closed_status;
        this.descr = descr;
        this.views_name = views_name;
        this.sf_base_id = sf_base_id;
        this.product = product;
        this.call_count = call_count;
        this.send_email = send_email;
        this.sms = sms;
        this.mms = mms;
        this.voice = voice;
        this.status_count = status_count;
        this.sf_base_name = sf_base_name;
        this.send = send;
        this.form = form;
        this.payment_value = payment_value;
        this.project = project;
        this.user_id = user_id;
        this.success = success;
    }

    @Override
    public String toString() {
        // Builds debug text from a few contact fields and updated; null fields appear as the text
        // null through string concatenation.
        return "SFList{" +
                ", name='" + name + '\'' +
                ", last_name='" + last_name + '\'' +
                ", phone_number='" + phone_number + '\'' +
                ", name='" + name + '\'' +
                ", email='" + email + '\'' +
                ", views='" + views + '\'' +
                ", status='" + status + '\'' +
                ", updated='" + updated + '\'' +
                '}';
    }

    public int getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }
    public String getFirstName()
    {
        return first_name;
    }
    public String getLastName()
    {
        return last_name;
    }
    public String getPhone()
    {
        return phone_number;
    }
    public String getStatus()
    {
        return status;
    }
    /**
     * Null when no callback time was stored.
     */
    public Date getCallback()
    {
        return callback_time;
    }
    public Date getCreated()
    {
        return created;
    }
    public String getSFBaseId()
    {
        return sf_base_id;
    }
    /**
     * Returns the raw text; nothing here converts it to a number.
     */
    public String getCallCount()
    {
        return call_count;
    }
    public String getStatusCount()
    {
        return status_count;
    }
    public String getViews()
    {
        return views;
    }
    public String getSFBaseName()
    {
        return sf_base_name;
    }
    public String getForm()
    {
        return form;
    }

    public String getPaymentValue()
    {
        return payment_value;
    }
}
