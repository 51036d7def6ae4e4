/*
 * ORMLite table row for one translated string, holding its name, type, locale and translated text,
 * with id as the primary key supplied by the caller.
 */
package pl.caldezo.android.callbee;

import com.j256.ormlite.field.DatabaseField;

public class SFAppTranslation {

    @DatabaseField(id = true)
    int id;
    @DatabaseField
    String name;
    @DatabaseField
    String type;
    @DatabaseField
    String locale;
    @DatabaseField
    String translation;

    /**
     * ORMLite needs this no-argument constructor to build objects from rows read from the
     * database.
     */
    public SFAppTranslation() {
    }

    public SFAppTranslation(int id, String name, String type, String locale, String translation
    ) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.locale = locale;
        this.translation = translation;
    }

    /**
     * Prints only name and translation, under the labels shown.
     */
    @Override
    public String toString() {
        return "SFStatus{" +
                ", name='" + name + '\'' +
                ", views='" + translation + '\'' +
                '}';
    }

    public int getId(){
        return id;
    }

    public String getName(){
        return name;
    }

    public String getType(){
        return type;
    }

    public String getLocale(){
        return locale;
    }

    public String getTranslation(){
        return translation;
    }


}
