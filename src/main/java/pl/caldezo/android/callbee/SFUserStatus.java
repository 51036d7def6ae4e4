package pl.caldezo.android.callbee;

import com.j256.ormlite.field.DatabaseField;

public class SFUserStatus {


    /**
     * useGetSet makes ORMLite read the key through getId. The constructor prefixes the id with the
     * project, so a project printing as "P" with id "3" is stored as "P-3", and read back as that.
     */
    @DatabaseField(useGetSet = true, id = true, index = true)
    String id;

    @DatabaseField()
    String name;

    @DatabaseField(columnName = "sf_project_id", foreign = true)
    private SFProject sf_project;

    @DatabaseField()
    public int user_id;

    public SFUserStatus() {

    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }


    public SFUserStatus(String id, String name, SFProject sf_project, int user_id) {
        this.id = sf_project + "-" + id;
        this.name = name;
        this.sf_project = sf_project;
        this.user_id = user_id;
    }

    @Override
    public String toString() {
        return "SFStatus{" +
                ", name='" + name + '\'' +
                '}';
    }

    public String getName() {
        return name;
    }
}
