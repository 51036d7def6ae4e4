/*
 * Links one SFGroup to one SFProject under a caller-assigned string key; ORMLite stores only each
 * foreign object's id, in sf_group_id and sf_project_id.
 */
package pl.caldezo.android.callbee;

import com.j256.ormlite.field.DatabaseField;

public class SFGroupSFProject {

    @DatabaseField(id = true)
    String id;

    @DatabaseField(columnName = "sf_group_id", foreign = true)
    SFGroup sf_group;

    @DatabaseField(columnName = "sf_project_id", foreign = true)
    SFProject sf_project;

    @DatabaseField
    public int user_id;

    /**
     * ORMLite needs this to build instances from rows.
     */
    SFGroupSFProject() {

    }

    public SFGroupSFProject(String id, SFGroup sf_group, SFProject sf_project, int user_id) {

        this.id = id;
        this.sf_group = sf_group;
        this.sf_project = sf_project;
        this.user_id = user_id;

    }
}
