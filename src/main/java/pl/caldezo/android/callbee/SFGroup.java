/*
 * Maps a group row for ORMLite: a caller-assigned integer key, name and description text, and
 * user_id kept as a plain int column.
 */
package pl.caldezo.android.callbee;

import com.j256.ormlite.field.DatabaseField;

public class SFGroup {

    /**
     * Matches the id column, which ORMLite names after the field.
     */
    public static final String ID_FIELD_NAME = "id";

    @DatabaseField(id = true)
    int id;

    @DatabaseField
    String name;

    @DatabaseField
    String descr;

    @DatabaseField()
    public int user_id;

    public SFGroup() {
    }

    public SFGroup(int id, String name, String descr, int user_id) {

        this.id = id;
        this.name = name;
        this.descr = descr;
        this.user_id = user_id;

    }

    @Override
    public String toString() {
        return "SFGroup{" +
                ", name='" + name + '\'' +
                ", descr='" + descr + '\'' +
                '}';
    }
}
