/*
 * Describes a status for ORMLite, keyed by a caller-supplied integer id and linked to one
 * SFProject through a foreign column that stores only the project's id. It holds display data such
 * as name, tint and position, date and time options, and a call limit. For each of email, sms, mms
 * and voice it pairs a text with a Boolean send flag. Getters expose the values, and success is
 * the only Boolean with a default.
 */
package pl.caldezo.android.callbee;

import com.j256.ormlite.field.DatabaseField;

public class SFStatus {

    /**
     * Starts false for the no-arg constructor; the long constructor replaces it with its last
     * argument.
     */
    @DatabaseField()
    Boolean success = false;

    @DatabaseField(id = true)
    int id;

    @DatabaseField()
    String name;

    @DatabaseField()
    String views;

    @DatabaseField()
    String to_views;

    @DatabaseField()
    String type;

    /**
     * Int column that is 0 when not set; nothing here checks order or uniqueness among statuses.
     */
    @DatabaseField()
    int position;

    @DatabaseField()
    String tint;

    /**
     * These Boolean flags have no default, so they are null until set, and unboxing them to
     * boolean throws NullPointerException.
     */
    @DatabaseField()
    Boolean show_date;

    @DatabaseField()
    Boolean show_time;

    @DatabaseField()
    String add_date;

    @DatabaseField()
    String add_time;

    /**
     * Stored as text; no numeric range is checked here.
     */
    @DatabaseField()
    String call_limit;

    @DatabaseField()
    String email;

    @DatabaseField()
    Boolean send_email;

    @DatabaseField
    String sms;

    @DatabaseField()
    Boolean send_sms;

    @DatabaseField()
    String mms;

    @DatabaseField()
    Boolean send_mms;

    @DatabaseField()
    String voice;

    @DatabaseField()
    Boolean send_voice;

    @DatabaseField()
    Boolean force_form;

    @DatabaseField()
    String payment_value;

    @DatabaseField()
    public int user_id;

    /**
     * Only the project id is written; after a query, the SFProject carries just its id unless it
     * is refreshed.
     */
    @DatabaseField(columnName = "sf_project_id", foreign = true)
    SFProject sf_project;

    public SFStatus() {
    }

    /**
     * Copies each argument to the same-named field; sf_project and success come after user_id at
     * the end.
     */
    public SFStatus(int id,
                    String name,
                    String views,
                    String to_views,
                    String type,
                    int position,
                    String tint,
                    Boolean show_date,
                    Boolean show_time,
                    String add_date,
                    String add_time,
                    String call_limit,
                    String email,
                    Boolean send_email,
                    String sms,
                    Boolean send_sms,
                    String mms,
                    Boolean send_mms,
                    String voice,
                    Boolean send_voice,
                    Boolean force_form,
                    String payment_value,
                    int user_id,
                    SFProject sf_project,
                    Boolean success
                    )
    {
        this.id = id;
        this.name = name;
        this.views = views;
        this.to_views = to_views;
        this.type = type;
        this.position = position;
        this.tint = tint;
        this.show_date = show_date;
        this.show_time = show_time;
        this.add_date = add_date;
        this.add_time = add_time;
        this.call_limit = call_limit;
        this.email = email;
        this.send_email = send_email;
        this.sms = sms;
        this.send_sms = send_sms;
        this.mms = mms;
        this.send_mms = send_mms;
        this.voice = voice;
        this.send_voice = send_voice;
        this.force_form = force_form;
        this.payment_value = payment_value;
        this.user_id = user_id;
        this.sf_project = sf_project;
        this.success = success;
    }

    @Override
    public String toString() {
        // Debug text with only name and views; SFProjectSFStatus.getSFStatusId also returns this
        // text.
        return "SFStatus{" +
                ", name='" + name + '\'' +
                ", views='" + views + '\'' +
                '}';
    }

    public String getName()
    {
        return name;
    }

    public int getId()
    {
        return id;
    }

    public String getType()
    { return type; }

    /**
     * The Boolean getters return the boxed values, so a null flag reaches the caller as null.
     */
    public Boolean getShowDate() { return show_date; }

    public Boolean getShowTime() { return show_time; }

    public Boolean getSendEmail() { return send_email; }

    public Boolean getSendSms() { return send_sms; }

    public Boolean getSendMms() { return send_mms; }

    public Boolean getSendVoice() { return send_voice; }

    public String getViews() {
        return views;
    }

    public String getToViews() {
        return to_views;
    }

    public String getTint() {
        return tint;
    }

    public String getEmail() {
        return email;
    }

    public String getSms() {
        return sms;
    }

    public String getMms() {
        return mms;
    }

    public String getVoice() {
        return voice;
    }

    public String getCallLimit() {
        return call_limit;
    }

    public String getAddDate()
    {
        return add_date;
    }

    public String getAddTime()
    {
        return add_time;
    }

    public Boolean getForceForm()
    {
        return force_form;
    }

    public String getPaymentValue() {
        return payment_value;
    }

    /**
     * Never null after the no-arg constructor, but it can be after the long one if null was
     * passed.
     */
    public Boolean getSuccess() { return success; }
}
