/*
 * ORMLite-mapped row for one payment action by a user, with optional foreign links to an SFUser
 * and an SFList plus plain text columns for action, status, project and value. ORMLite builds rows
 * through the no-argument constructor and fills the fields itself, while the full constructor sets
 * every column directly. Only the created and action dates have getters.
 */
package pl.caldezo.android.callbee;

import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

public class SFUserPayment {

    /**
     * id = true makes this the primary key with no generation, so every caller must supply a
     * distinct id.
     */
    @DatabaseField(id = true, index = true)
    int id;

    /**
     * Being foreign, only the SFUser's id goes into sf_user_id, and a loaded row holds an SFUser
     * with just that id set.
     */
    @DatabaseField(canBeNull = true, columnName = "sf_user_id", foreign = true)
    private SFUser sf_user;

    @DatabaseField(canBeNull = true)
    String action;

    @DatabaseField(canBeNull = true)
    Date action_date;

    @DatabaseField()
    Date updated;

    @DatabaseField()
    Date created;

    @DatabaseField(canBeNull = true, columnName = "sf_list_id", foreign = true)
    private SFList sf_list;

    @DatabaseField(canBeNull = true)
    String status;

    @DatabaseField(canBeNull = true)
    String project;

    @DatabaseField(canBeNull = true)
    String payment_value;

    @DatabaseField()
    public int user_id;


    /**
     * ORMLite calls this when it turns a query result into an object.
     */
    public SFUserPayment() {

    }

    public SFUserPayment(int id, SFUser user, Date created, Date updated,
                         Date action_date, String action, SFList sf_list, String status,
                         String project, String value, int user_id) {
        this.id = id;
        this.sf_user = user;
        this.action = action;
        this.action_date = action_date;
        this.updated = updated;
        this.created = created;
        this.sf_list = sf_list;
        this.status = status;
        this.project = project;
        this.payment_value = value;
        this.user_id = user_id;

    }

    @Override
    public String toString(){
        return "SFNotes{" +
                ", note='" + action + '\'' +
                '}';
    }

    public Date getCreated() {
        return created;
    }
    public Date getActionDate() {
        return action_date;
    }
}
