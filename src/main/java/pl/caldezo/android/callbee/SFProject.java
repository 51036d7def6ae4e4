/*
 * Maps a project row for ORMLite, keyed by an integer id that the caller supplies, with its name,
 * descriptive texts, four view names, price and time settings, and SIP connection fields. Almost
 * all values are stored as text, including price, profit, level and the times, so no numeric or
 * time format is checked here. ORMLite still fills the private fields through reflection, and
 * read-only getters expose them.
 */
package pl.caldezo.android.callbee;

import com.j256.ormlite.field.DatabaseField;

public class SFProject {

    /**
     * The three SIP strings start empty for the no-arg constructor; the long constructor
     * overwrites them, with null if null is passed.
     */
    @DatabaseField
    String sip_username = "";

    @DatabaseField
    String sip_pass = "";

    @DatabaseField
    String sip_server = "";

    /**
     * Public primary key set by the caller; ORMLite does not generate it.
     */
    @DatabaseField(id=true)
    public int id;

    @DatabaseField()
    private String name;

    @DatabaseField()
    private String views;

    @DatabaseField()
    private String comment;

    @DatabaseField()
    private String view_1_name;

    @DatabaseField()
    private String view_2_name;

    @DatabaseField()
    private String view_3_name;

    @DatabaseField()
    private String view_4_name;

    @DatabaseField()
    private String price;

    @DatabaseField()
    private String form;

    @DatabaseField()
    private String info;

    @DatabaseField()
    private String type;

    @DatabaseField()
    private String icon;

    @DatabaseField()
    private String level;

    @DatabaseField()
    private String profit;

    @DatabaseField()
    private String short_name;

    @DatabaseField()
    private String mode;

    @DatabaseField()
    private String price_limit;

    /**
     * Start and end times are free text, with no parsing and no ordering check between them.
     */
    @DatabaseField()
    private String start_time;

    @DatabaseField()
    private String end_time;

    @DatabaseField()
    public int user_id;

    /**
     * Has no default, so it is null after the no-arg constructor until set; unboxing it to boolean
     * then throws NullPointerException.
     */
    @DatabaseField()
    public Boolean sip;

    /**
     * ORMLite requires this to create instances from rows.
     */
    public SFProject() {
    }

    /**
     * Assigns each argument to the field of the same name; sip and the three SIP strings come
     * last, after user_id.
     */
    public SFProject(int id,
                     String name,
                     String views,
                     String comment,
                     String view_1_name,
                     String view_2_name,
                     String view_3_name,
                     String view_4_name,
                     String price,
                     String form,
                     String info,
                     String type,
                     String icon,
                     String level,
                     String profit,
                     String short_name,
                     String mode,
                     String price_limit,
                     String start_time,
                     String end_time,
                     int user_id,
                     Boolean sip,
                     String sip_username,
                     String sip_pass,
                     String sip_server
    ) {
        this.id = id;
        this.name = name;
        this.views = views;
        this.comment = comment;
        this.view_1_name = view_1_name;
        this.view_2_name = view_2_name;
        this.view_3_name = view_3_name;
        this.view_4_name = view_4_name;
        this.price = price;
        this.form = form;
        this.info = info;
        this.type = type;
        this.icon = icon;
        this.level = level;
        this.profit = profit;
        this.short_name = short_name;
        this.mode = mode;
        this.price_limit = price_limit;
        this.start_time = start_time;
        this.end_time = end_time;
        this.user_id = user_id;
        this.sip = sip;
        this.sip_username = sip_username;
        this.sip_pass = sip_pass;
        this.sip_server = sip_server;
    }


    @Override
    public String toString() {
        // Debug text with only name, views and comment.
        return "SFProject{" +
                ", name='" + name + '\'' +
                ", views='" + views + '\'' +
                ", comment='" + comment + '\'' +
                '}';
    }

    public String getName() {
        return name;
    }

    public String getComment() {
        return comment;
    }

    public int getId()
    {
        return id;
    }

    public String getViews() {
        return views;
    }

    /**
     * The four view-name getters return the fields as stored; an unset one is null after the
     * no-arg constructor.
     */
    public String getView1Name() {
        return view_1_name;
    }

    public String getView2Name() {
        return view_2_name;
    }

    public String getView3Name() {
        return view_3_name;
    }

    public String getView4Name() {
        return view_4_name;
    }

    public String getPrice() {
        return price;
    }

    public String getForm() {
        return form;
    }

    public String getInfo() {
        return info;
    }

    public String getType() {
        return type;
    }

    public String getIcon() {
        return icon;
    }

    public String getLevel() {
        return level;
    }

    public String getProfit() {
        return profit;
    }

    public String getShortName() {
        return short_name;
    }

    public String getMode() {
        return mode;
    }

    public String getPriceLimit() {
        return price_limit;
    }

    public String getStartTime() {
        return start_time;
    }

    public String getEndTime() {
        return end_time;
    }

    /**
     * Returns the boxed value, so a caller that tests it in a condition must handle null.
     */
    public Boolean getSip() {
        return sip;
    }

    /**
     * Returns the stored text as is; it is empty by default.
     */
    public String getSipPass() {
        return sip_pass;
    }

    public String getSipUser() {
        return sip_username;
    }

    public String getSipServer() {
        return sip_server;
    }

}
