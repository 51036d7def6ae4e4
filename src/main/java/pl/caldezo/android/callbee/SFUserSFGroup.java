/*
 * ORMLite join row linking one SFUser to one SFGroup, keyed by a caller-supplied string id. Its
 * foreign columns use the two name constants so queries can reference them.
 */
package pl.caldezo.android.callbee;

import com.j256.ormlite.field.DatabaseField;

public class SFUserSFGroup {
    public static final String USER_ID_FIELD_NAME = "sf_user_id";
    public static final String GROUP_ID_FIELD_NAME = "sf_group_id";
    @DatabaseField(id = true)
    String id;

    @DatabaseField(columnName = USER_ID_FIELD_NAME, foreign = true)
    SFUser sf_user;

    @DatabaseField(columnName = GROUP_ID_FIELD_NAME, foreign = true)
    SFGroup sf_group;

    @DatabaseField()
    public int user_id;

    /**
     * ORMLite needs this to build rows it reads back.
     */
    SFUserSFGroup() {
    }

    public SFUserSFGroup(String id, SFUser sf_user, SFGroup sf_group, int user_id) {
        this.id = id;
        this.sf_user = sf_user;
        this.sf_group = sf_group;
        this.user_id = user_id;

    }

    public SFGroup getSFGroup() {
        return sf_group;
    }

}
