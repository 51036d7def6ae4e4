/*
 * Stores a titled message for an SFUser with a creation date and a read flag; ORMLite generates
 * the id unless a nonzero one is set before insert.
 */
package pl.caldezo.android.callbee;

import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

public class SFMessages {

    @DatabaseField(allowGeneratedIdInsert = true, generatedId = true)
    int id;

    /**
     * Defaults to a single-space string, because a char plus an empty string concatenates to one
     * space.
     */
    @DatabaseField()
    String message = ' ' + "";

    @DatabaseField()
    String title = ' ' + "";

    @DatabaseField()
    Boolean readed = false;

    @DatabaseField(columnName = "sf_user_id", foreign = true)
    private SFUser sf_user;

    @DatabaseField()
    Date created;

    /**
     * Leaves message, title and readed at their defaults.
     */
    public SFMessages() {

    }

    public SFMessages(String message, String title, Boolean readed, SFUser sf_user, Date created)
    {
        this.message = message;
        this.title = title;
        this.sf_user = sf_user;
        this.readed = readed;
        this.created = created;
    }

    public Date getCreated()
    {
        return created;
    }

    public String getMessage()
    {
        return message;
    }

    public String getTitle()
    {
        return title;
    }

    public Boolean getReaded()
    {
        return readed;
    }

    public Integer getId()
    {
        return id;
    }

    @Override
    public String toString() {
        return "SFNotes";
    }
}
