/*
 * Joins one SFProject to one SFStatus under a caller-supplied string key, storing only the
 * referenced ids in sf_project_id and sf_status_id.
 */
package pl.caldezo.android.callbee;

import com.j256.ormlite.field.DatabaseField;

public class SFProjectSFStatus {

    @DatabaseField(id = true)
    String id;

    @DatabaseField(columnName = "sf_project_id", foreign = true)
    SFProject sf_project;

    @DatabaseField(columnName = "sf_status_id", foreign = true)
    SFStatus sf_status;

    @DatabaseField()
    public int user_id;

    SFProjectSFStatus() {

    }

    public SFProjectSFStatus(String id, SFProject sf_project, SFStatus sf_status, int user_id) {

        this.id = id;
        this.sf_project = sf_project;
        this.sf_status = sf_status;
        this.user_id = user_id;

    }

    /**
     * Returns the SFStatus.toString text, which carries name and views rather than the id field; a
     * null sf_status throws NullPointerException.
     */
    public String getSFStatusId()
    {
        return sf_status.toString();
    }

    public String getSFProjectId()
    {
        return sf_project.toString();
    }
}
