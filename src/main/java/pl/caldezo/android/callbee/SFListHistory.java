/*
 * Records a snapshot of an SFList's state for ORMLite, and the database generates each row's id on
 * insert. Unlike SFList, the user and status are copied in as plain strings, while sf_list stays a
 * foreign link whose column holds only the list record's id.
 */
package pl.caldezo.android.callbee;

import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

public class SFListHistory {

    /**
     * The constructor leaves this at 0; ORMLite fills it in when the row is created.
     */
    @DatabaseField(generatedId = true, index = true)
    int id;

    @DatabaseField()
    String first_name;

    @DatabaseField()
    String last_name;

    @DatabaseField()
    String name;

    @DatabaseField()
    String phone_number;

    @DatabaseField()
    String email;

    @DatabaseField()
    String views;

    @DatabaseField()
    String status;

    @DatabaseField()
    Date callback_time;

    @DatabaseField()
    Date updated;

    /**
     * Text columns, not foreign links, so no row in another table is tied to these values.
     */
    @DatabaseField()
    String sf_user;

    @DatabaseField()
    String sf_status;

    @DatabaseField()
    Boolean locked;

    @DatabaseField()
    Date synced;

    @DatabaseField()
    Boolean closed;

    @DatabaseField()
    String closed_status;

    @DatabaseField()
    String descr;

    @DatabaseField(columnName = "sf_list_id", foreign = true)
    private SFList sf_list;

    @DatabaseField()
    public int user_id;

    public SFListHistory() {
    }

    /**
     * The first two parameters are sf_status and then sf_user, the reverse of the field order;
     * both are String, so swapping them compiles.
     */
    public SFListHistory(String sf_status, String sf_user, String first_name, String last_name, String name, String phone_number, String email, String views, String status, Date callback_time, Date updated, Boolean locked, Date synced, Boolean closed, String closed_status, String descr, SFList sf_list, int user_id) {
        this.first_name = first_name;
        this.last_name = last_name;
        this.name = name;
        this.phone_number = phone_number;
        this.email = email;
        this.views = views;
        this.status = status;
        this.callback_time = callback_time;
        this.updated = updated;
        this.sf_user = sf_user;
        this.sf_status = sf_status;
        this.locked = locked;
        this.synced = synced;
        this.closed = closed;
        this.closed_status = closed_status;
        this.descr = descr;
        this.sf_list = sf_list;
        this.user_id = user_id;
    }

    @Override
    public String toString() {
        // Debug text built only from the copied contact fields and updated.
        return "SFUser{" +
                ", first_name='" + first_name + '\'' +
                ", last_name='" + last_name + '\'' +
                ", phone_number='" + phone_number + '\'' +
                ", name='" + name + '\'' +
                ", email='" + email + '\'' +
                ", views='" + views + '\'' +
                ", status='" + status + '\'' +
                ", updated='" + updated + '\'' +
                '}';
    }

}
