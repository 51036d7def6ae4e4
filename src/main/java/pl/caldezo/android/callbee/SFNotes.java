/*
 * Stores a note written against an SFList by an SFUser, with status and project text and file name
 * fields, plus send, compressed and uploaded flags that start false. Both links are foreign, so
 * only the referenced ids are written to sf_user_id and sf_list_id. The database generates the id
 * unless a nonzero id is supplied, which allowGeneratedIdInsert keeps.
 */
package pl.caldezo.android.callbee;

import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

public class SFNotes {

    /**
     * The constructor does not take this, so it starts at 0 and changes only through direct
     * assignment.
     */
    @DatabaseField()
    public int fail_count;

    /**
     * The "0" default applies only to the no-arg constructor; the long constructor replaces it
     * with its argument.
     */
    @DatabaseField()
    String payment_value = "0";

    @DatabaseField()
    Boolean send = false;

    @DatabaseField()
    Boolean compressed = false;

    @DatabaseField()
    Boolean uploaded = false;

    /**
     * These explicit nulls match the Java default, so the columns stay empty until set.
     */
    @DatabaseField()
    String file_status = null;

    @DatabaseField()
    String call_id = null;

    @DatabaseField(allowGeneratedIdInsert = true, generatedId = true)
    int id;

    @DatabaseField(columnName = "sf_user_id", foreign = true)
    private SFUser sf_user;

    @DatabaseField(columnName = "sf_list_id", foreign = true)
    private SFList sf_list;

    @DatabaseField()
    String note;

    @DatabaseField()
    Date created;

    @DatabaseField()
    String status;

    @DatabaseField()
    String views_name;

    @DatabaseField()
    String project;

    @DatabaseField()
    String filename;

    @DatabaseField()
    String filename_long;

    @DatabaseField()
    String filename_long_new;

    @DatabaseField()
    public int user_id;

    public SFNotes() {

    }

    public SFNotes(
            int id,
            String note,
            SFUser sf_user,
            SFList sf_list,
            Date created,
            String status,
            Boolean send,
            String views_name,
            String project,
            String payment_value,
            String filename,
            String filename_long,
            String filename_long_new,
            String file_status,
            int user_id,
            String call_id,
            Boolean compressed,
            Boolean uploaded
    ) {
        // An id of 0 lets ORMLite generate one on insert; any other value is inserted as given.
        this.id = id;
        this.sf_user = sf_user;
        this.sf_list = sf_list;
        this.note = note;
        this.created = created;
        this.status = status;
        this.send = send;
        this.views_name = views_name;
        this.project = project;
        this.payment_value = payment_value;
        this.filename = filename;
        this.filename_long = filename_long;
        this.filename_long_new = filename_long_new;
        this.file_status = file_status;
        this.user_id = user_id;
        this.call_id = call_id;
        this.compressed = compressed;
        this.uploaded = uploaded;
    }

    @Override
    public String toString() {
        return "SFNotes{" +
                ", note='" + note + '\'' +
                '}';
    }

    public String getNote()
    {
        return note;
    }
    public Date getCreated()
    {
        return created;
    }

    public String getStatus()
    {
        return status;
    }

    public String getViewsName()
    {
        return views_name;
    }
}
