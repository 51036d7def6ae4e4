/*
 * ORMLite table row that ties a user id to a group and a project, with a name field.
 */
package pl.caldezo.android.callbee;

import com.j256.ormlite.field.DatabaseField;

public class SFBase {

    @DatabaseField(id = true)
    private int id;
    /**
     * Stored as a foreign id column, so a row loaded from the database holds only that id here
     * unless the object is refreshed.
     */
    @DatabaseField(columnName = "sf_group_id", foreign = true)
    public SFGroup sf_group;
    @DatabaseField(columnName = "sf_project_id", foreign = true)
    public SFProject sf_project;
    @DatabaseField
    public int user_id;
    @DatabaseField
    public String name;

    public SFBase() {
    }

    /**
     * This constructor leaves name unset, so it stays null until it is assigned.
     */
    public SFBase(int id, SFGroup sf_group, SFProject sf_project, int user_id) {
        this.id = id;
        this.sf_group = sf_group;
        this.sf_project = sf_project;
        this.user_id = user_id;
    }

    public int getId(){
        return this.id;
    }

    public SFProject getSFProject(){
        return this.sf_project;
    }

    @Override
    public String toString() {
        return "SFBase{" +
                '}';
    }

}
