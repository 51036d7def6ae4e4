/*
 * Holds the howto, regulations and education texts under a caller-supplied integer id for ORMLite,
 * and exposes them through read-only getters.
 */
package pl.caldezo.android.callbee;

import com.j256.ormlite.field.DatabaseField;

public class SFSettings {

    /**
     * Not generated: the caller picks the key, and index adds a column index on it.
     */
    @DatabaseField(id = true, index = true)
    int id;

    @DatabaseField()
    String howto;

    @DatabaseField()
    String regulations;

    @DatabaseField()
    String education;

    public SFSettings() {
    }

    public SFSettings(int id, String howto, String regulations, String education) {
        this.id = id;
        this.howto = howto;
        this.regulations = regulations;
        this.education = education;
    }

    public String getHowto() {
        return howto;
    }

    public int getId() {
        return id;
    }

    public String getRegulations() {
        return regulations;
    }

    public String getEducation() {
        return education;
    }

    @Override
    public String toString() {
        // Fixed label that includes no field values.
        return "Settings";
    }
}
