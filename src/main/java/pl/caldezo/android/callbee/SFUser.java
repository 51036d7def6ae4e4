/*
 * Maps a user account for ORMLite, keyed by a caller-supplied integer id. It holds login fields,
 * name and contact data, address, tax and bank details, payment_value and mode, and SIP connection
 * settings. Most text fields start as empty strings, but username, cc_pass and rec_source start
 * null. Getters cover the login, name, phone, rec_source, payment, mode and SIP values, and
 * setPaymentValue is the only setter.
 */
package pl.caldezo.android.callbee;

import com.j256.ormlite.field.DatabaseField;

public class SFUser {

    /**
     * Column names kept as public constants. The id, username and cc_pass fields use them as
     * columnName, and the phone_number column takes the field name, which equals PHONE_NUMBER.
     */
    public static final String ID_FIELD_NAME = "id";
    public static final String USERNAME = "username";
    public static final String CC_PASS = "cc_pass";
    public static final String PHONE_NUMBER = "phone_number";

    @DatabaseField()
    String first_name = "";

    @DatabaseField()
    String middle_name = "";

    @DatabaseField()
    String last_name = "";

    @DatabaseField()
    String phone_number = "";

    /**
     * The "0" default and the mode default apply only to the no-arg constructor; the long
     * constructor replaces every defaulted field with its argument, null included.
     */
    @DatabaseField()
    String payment_value = "0";

    @DatabaseField()
    String mode = "SZKOLENIE";

    @DatabaseField()
    String email = "";

    @DatabaseField()
    String birth_place = "";

    @DatabaseField()
    String birth_date = "";

    @DatabaseField()
    String pesel = "";

    @DatabaseField()
    String street = "";

    @DatabaseField()
    String house = "";

    @DatabaseField()
    String apt = "";

    @DatabaseField()
    String city = "";

    @DatabaseField()
    String postal_code = "";

    @DatabaseField()
    String gmina = "";

    @DatabaseField()
    String powiat = "";

    @DatabaseField()
    String wojewodztwo = "";

    @DatabaseField()
    String tax_office = "";

    @DatabaseField()
    String account = "";

    @DatabaseField()
    String bank_name = "";

    @DatabaseField()
    String sip_username = "";

    @DatabaseField()
    String sip_pass = "";

    @DatabaseField()
    String sip_server = "";

    /**
     * Starts false with the no-arg constructor; the last constructor argument replaces it.
     */
    @DatabaseField()
    public Boolean sip = false;

    /**
     * Primary key chosen by the caller, not generated by ORMLite.
     */
    @DatabaseField(columnName = ID_FIELD_NAME, id = true)
    int id;

    @DatabaseField(columnName = USERNAME)
    String username;

    @DatabaseField(columnName = CC_PASS)
    String cc_pass;

    @DatabaseField()
    String rec_source;

    /**
     * ORMLite uses this to create users from rows, and it leaves the field defaults in place.
     */
    public SFUser() {
    }

    /**
     * The parameter order differs from the field order (birth_date comes before birth_place, and
     * bank_name before account), and nearly all parameters are String, so a swapped pair compiles
     * without error.
     */
    public SFUser(int id,
                  String username,
                  String first_name,
                  String last_name,
                  String phone_number,
                  String cc_pass,
                  String rec_source,
                  String payment_value,
                  String mode,
                  String middle_name,
                  String email,
                  String birth_date,
                  String birth_place,
                  String pesel,
                  String street,
                  String house,
                  String apt,
                  String city,
                  String postal_code,
                  String gmina,
                  String powiat,
                  String wojewodztwo,
                  String tax_office,
                  String bank_name,
                  String account,
                  String sip_username,
                  String sip_pass,
                  String sip_server,
                  Boolean sip)
    {
        this.id = id;
        this.username = username;
        this.first_name = first_name;
        this.last_name = last_name;
        this.phone_number = phone_number;
        this.cc_pass = cc_pass;
        this.rec_source = rec_source;
        this.payment_value = payment_value;
        this.mode = mode;
        this.middle_name = middle_name;
        this.email = email;
        this.birth_date = birth_date;
        this.birth_place = birth_place;
        this.pesel = pesel;
        this.street = street;
        this.house = house;
        this.apt = apt;
        this.city = city;
        this.postal_code = postal_code;
        this.gmina = gmina;
        this.powiat = powiat;
        this.wojewodztwo = wojewodztwo;
        this.tax_office = tax_office;
        this.bank_name = bank_name;
        this.account = account;
        this.sip_username = sip_username;
        this.sip_pass = sip_pass;
        this.sip_server = sip_server;
        this.sip = sip;
    }

    @Override
    public String toString() {
        // Debug text with names, username and phone only; it leaves out cc_pass and the SIP
        // fields.
        return "SFUser{" +
                ", first_name='" + first_name + '\'' +
                ", last_name='" + last_name + '\'' +
                ", username='" + username + '\'' +
                ", phone_number='" + phone_number + '\'' +
                '}';
    }

    public int getId()
    {
        return id;
    }

    public String getUsername()
    {
        return username;
    }

    /**
     * Returns cc_pass, the column named by CC_PASS.
     */
    public String getPass()
    {
        return cc_pass;
    }


    public String getFirstName()
    {
        return first_name;
    }
    public String getLastName()
    {
        return last_name;
    }

    public String getPhoneNumber()
    {
        return phone_number;
    }

    public String getRecSource() {
        return rec_source;
    }

    public String getPaymentValue()
    {
        return payment_value;
    }

    public String getMode() {
        return mode;
    }

    public String getSipPass()
    {
        return sip_pass;
    }

    public String getSipUser()
    {
        return sip_username;
    }

    public String getSipServer()
    {
        return sip_server;
    }

    /**
     * Returns the boxed value; it is null only if the constructor was given null or the row was
     * loaded with null.
     */
    public Boolean getSip()
    {
        return sip;
    }

    /**
     * Changes only this object; the stored row keeps its old value until the object is written
     * back through a DAO.
     */
    public void setPaymentValue(String payment_value) {
        this.payment_value = payment_value;
    }

}
