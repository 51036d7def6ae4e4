/*
 * Process-wide holder for session and call state: the logged-in user, the selected project and
 * list, project view names and pages, sync and login switches, call and SIP settings, form flags
 * and recording file names. The state values live in static fields reached through one lazily
 * created instance from getInstance, with plain setter/getter pairs. Screens such as
 * DetailsActivity read the call flags here to decide whether the user may leave. Besides
 * getInstance, only getTranslation holds logic: it looks up a localized string in the database and
 * falls back to the given text.
 */
package pl.caldezo.android.callbee;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Date;

import org.acra.ACRA;

/**
 * Singleton class.
 */
public class Globals {

    /** Private constructor prevents instantiation from other classes. */
    private Globals() { }

    /**
     * Instance fields used only inside getTranslation, and reassigned from OpenHelperManager on
     * every call.
     */
    DatabaseHelper dbHelper;
    RuntimeExceptionDao<SFAppTranslation, Integer> sfAppTranslations;
    /** Instance is lazy-loaded */
    private static Globals instance = null;
    /**
     * Static, so all state is shared process-wide; the setters below write these through this,
     * which reaches the same static field.
     */
    private static int globalProjectId;
    /**
     * A count of project views plus a page number for each of views 1 to 4; they are stored
     * independently, and nothing ties the count to the four slots.
     */
    private static int globalProjectViews;
    private static int view1Page;
    private static int view2Page;
    private static int view3Page;
    private static int view4Page;
    /**
     * Kept apart from DetailsActivity's list_id, which that activity reads from its intent
     * instead.
     */
    private static int globalListId;
    private static String globalProjectName;
    private static String globalProjectView1Name;
    private static String globalProjectView2Name;
    private static String globalProjectView3Name;
    private static String globalProjectView4Name;
    private static String globalProjectCurrentViewName;
    private static String globalProjectCurrentViewId;
    private static String globalUserStatus;
    private static String globalProduct;
    /**
     * Boolean flags are boxed; each starts with the value shown, but a setter given null stores
     * null. Callers that negate a getter result, as DetailsActivity does, then throw
     * NullPointerException on unboxing.
     */
    private static Boolean allowRefresh = false;
    private static Boolean allowRecord = false;
    private static String globalRecSource;
    /**
     * allowSync and forceUpdate start true; every other initialized Boolean flag starts false.
     */
    private static Boolean allowSync = true;
    private static Boolean incoming = false;
    private static int globalUserId;
    private static Boolean incomingIdle = false;
    private static Boolean idle = false;
    private static Boolean called = false;
    private static Boolean isSyncing = false;
    private static Boolean allowLogin = false;
    private static Boolean formSaved = false;
    private static Boolean forceForm = false;
    private static Boolean forceUpdate = true;
    private static Boolean timeBuild = false;
    /**
     * Strings with no initializer start as null and int fields start at 0 until a setter runs.
     */
    private static String formData;
    private static int fileError;
    private static Date currentTime;
    private static String mode;
    private static String payment_value;
    private static String locale;
    private static Boolean blockIncoming = false;
    private static Boolean setStatus = false;
    private static String callId;
    /**
     * Starts as "IDLE"; DetailsActivity treats any other value, including null, as a call still in
     * progress.
     */
    private static String callState = "IDLE";
    /**
     * The SIP credentials, the server and the sip/userSip switches are plain values here; nothing
     * in this class connects to or checks them.
     */
    private static String sipPass;
    private static String moveToActivity;
    private static String sipUser;
    private static String sipServer;
    private static Boolean sip = false;
    private static Boolean userSip = false;
    private static int service_count;
    private static String globalUsername;
    private static String globalPassword;
    private static String fileName;
    private static String fileNameLong;

    /**
     * The setters and getters below only store and return the static fields; none of them
     * validates its argument.
     */
    public void setSipPass(String sipPass) {
        this.sipPass = sipPass;
    }

    public void setMoveToActivity(String moveToActivity) {
        this.moveToActivity = moveToActivity;
    }

    public void setSipUser(String sipUser) {
        this.sipUser = sipUser;
    }

    public void setSipServer(String sipServer) {
        this.sipServer = sipServer;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public void setCallState(String callState) {
        this.callState = callState;
    }

    /**
     * The method is named setServiceCount but stores into the field service_count, which
     * getServiceCount reads back.
     */
    public void setServiceCount(int service_count) {
        this.service_count = service_count;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileNameLong(String fileNameLong) {
        this.fileNameLong = fileNameLong;
    }

    /**
     * DetailsActivity clears blockIncoming when the user leaves without a call having been made.
     */
    public void setBlockIncoming(Boolean blockIncoming) {
        this.blockIncoming = blockIncoming;
    }

    public void setSip(Boolean sip) {
        this.sip = sip;
    }

    public void setUserSip(Boolean userSip) {
        this.userSip = userSip;
    }

    public void setTimeBuild(Boolean timeBuild) {
        this.timeBuild = timeBuild;
    }

    public void setAllowLogin(Boolean allowLogin) {
        this.allowLogin = allowLogin;
    }

    /**
     * Stores the caller's Date reference itself, so later changes to that object show through
     * getCurrentTime.
     */
    public void setCurrentTime(Date currentTime) {
        this.currentTime = currentTime;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setPaymentValue(String payment_value) {
        this.payment_value = payment_value;
    }

    public void setFormData(String formData) {
        this.formData = formData;
    }

    public void setFormSaved(Boolean formSaved) {
        this.formSaved = formSaved;
    }

    public void setForceForm(Boolean forceForm) {
        this.forceForm = forceForm;
    }

    public void setForceUpdate(Boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    /**
     * Writes the field setStatus; the matching reader is getStatus, which DetailsActivity uses to
     * check whether a status was chosen during a call.
     */
    public void setStatus(Boolean setStatus) {
        this.setStatus = setStatus;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setIsSyncing(Boolean isSyncing) {
        this.isSyncing = isSyncing;
    }

    /**
     * DetailsActivity filters its project join on this user id; it is 0 until set.
     */
    public void setGlobalUserId(int globalUserId) {
        this.globalUserId = globalUserId;
    }

    public void setFileError(int fileError) {
        this.fileError = fileError;
    }

    public void setView1Page(int view1Page) {
        this.view1Page = view1Page;
    }

    public void setView2Page(int view2Page) {
        this.view2Page = view2Page;
    }

    public void setView3Page(int view3Page) {
        this.view3Page = view3Page;
    }

    public void setView4Page(int view4Page) {
        this.view4Page = view4Page;
    }

    public void setGlobalListId(int globalListId) {
        this.globalListId = globalListId;
    }

    public void setGlobalProjectId(int globalProjectId) {
        this.globalProjectId = globalProjectId;
    }


    public void setGlobalProjectName(String globalProjectName) {
        this.globalProjectName = globalProjectName;
    }

    public void setGlobalProjectViews(int globalProjectViews) {
        this.globalProjectViews = globalProjectViews;
    }

    public void setGlobalProjectView1Name(String globalProjectView1Name) {
        this.globalProjectView1Name = globalProjectView1Name;
    }

    public void setGlobalProjectView2Name(String globalProjectView2Name) {
        this.globalProjectView2Name = globalProjectView2Name;
    }

    public void setGlobalProjectView3Name(String globalProjectView3Name) {
        this.globalProjectView3Name = globalProjectView3Name;
    }

    public void setGlobalProjectView4Name(String globalProjectView4Name) {
        this.globalProjectView4Name = globalProjectView4Name;
    }

    public void setGlobalProjectCurrentViewName(String globalProjectCurrentViewName) {
        this.globalProjectCurrentViewName = globalProjectCurrentViewName;
    }

    public void setGlobalProjectCurrentViewId(String globalProjectCurrentViewId) {
        this.globalProjectCurrentViewId = globalProjectCurrentViewId;
    }

    public void setGlobalUserStatus(String globalUserStatus) {
        this.globalUserStatus = globalUserStatus;
    }

    public void setGlobalProduct(String globalProduct) {
        this.globalProduct = globalProduct;
    }

    public void setAllowRefresh(Boolean allowRefresh) {
        this.allowRefresh = allowRefresh;
    }

    public void setAllowRecord(Boolean allowRecord) {
        this.allowRecord = allowRecord;
    }

    public void setGlobalRecSource(String globalRecSource) {
        this.globalRecSource = globalRecSource;
    }

    /**
     * DetailsActivity also attaches this username to ACRA reports when its project query fails.
     */
    public void setGlobalUsername(String globalUsername) {
        this.globalUsername = globalUsername;
    }

    public void setGlobalPassword(String globalPassword) {
        this.globalPassword = globalPassword;
    }

    public void setAllowSync(Boolean allowSync) {
        this.allowSync = allowSync;
    }

    public void setIncoming(Boolean incoming) {
        this.incoming = incoming;
    }

    /**
     * While this is true, DetailsActivity's Back and home handling shows a toast instead of
     * finishing.
     */
    public void setCalled(Boolean called) {
        this.called = called;
    }

    public Boolean getIncoming() {
        return this.incoming;
    }

    public String getSipPass() {
        return this.sipPass;
    }

    public String getMoveToActivity() {
        return this.moveToActivity;
    }

    public String getSipUser() {
        return this.sipUser;
    }

    public String getSipServer() {
        return this.sipServer;
    }

    public String getCallId() {
        return this.callId;
    }

    public Boolean getSip() {
        return this.sip;
    }

    public Boolean getUserSip() {
        return this.userSip;
    }

    public Boolean getAllowLogin() {
        return this.allowLogin;
    }

    public Boolean getTimeBuild() {
        return this.timeBuild;
    }

    /**
     * Returns the setStatus field, pairing with setStatus(Boolean).
     */
    public Boolean getStatus() {
        return this.setStatus;
    }

    public Boolean getBlockIncoming() {
        return this.blockIncoming;
    }

    public Boolean getIsSyncing() {
        return this.isSyncing;
    }

    public void setIncomingIdle(Boolean incomingIdle) {
        this.incomingIdle = incomingIdle;
    }

    public Boolean getIncomingIdle() {
        return this.incomingIdle;
    }

    public void setIdle(Boolean idle) {
        this.idle = idle;
    }

    public Boolean getIdle() {
        return this.idle;
    }

    public int getServiceCount() {
        return this.service_count;
    }

    public Boolean getCalled() {
        return this.called;
    }

    /**
     * Returned as stored; DetailsActivity compares it against the literal "IDLE".
     */
    public String getCallState() {
        return this.callState;
    }

    public String getFileName() {
        return this.fileName;
    }

    public String getFileNameLong() {
        return this.fileNameLong;
    }

    public String getPaymentValue() {
        return this.payment_value;
    }

    public Boolean getAllowSync() {
        return this.allowSync;
    }

    public Boolean getForceUpdate() {
        return this.forceUpdate;
    }

    public int getFileError() {
        return this.fileError;
    }

    /**
     * Returns the stored Date object itself, so a caller that changes it affects every later
     * reader.
     */
    public Date getCurrentTime() {
        return this.currentTime;
    }

    public int getGlobalUserId() {
        return this.globalUserId;
    }

    public int getGlobalProjectId() {
        return this.globalProjectId;
    }

    public int getGlobalListId() {
        return this.globalListId;
    }

    public int getView1Page() {
        return this.view1Page;
    }
    public int getView2Page() {
        return this.view2Page;
    }
    public int getView3Page() {
        return this.view3Page;
    }
    public int getView4Page() {
        return this.view4Page;
    }

    public String getGlobalProjectName() {
        return this.globalProjectName;
    }

    public String getMode() {
        return this.mode;
    }

    public String getFormData() {
        return this.formData;
    }

    public Boolean getFormSaved() {
        return this.formSaved;
    }

    public Boolean getForceForm() {
        return this.forceForm;
    }

    public String getLocale() {
        return this.locale;
    }

    public int getGlobalProjectViews() {
        return this.globalProjectViews;
    }

    public String getGlobalProjectView1Name() {
        return this.globalProjectView1Name;
    }

    public String getGlobalProjectView2Name() {
        return this.globalProjectView2Name;
    }

    public String getGlobalProjectView3Name() {
        return this.globalProjectView3Name;
    }

    public String getGlobalProjectView4Name() {
        return this.globalProjectView4Name;
    }

    public String getGlobalProjectCurrentViewName() {
        return this.globalProjectCurrentViewName;
    }

    public String getGlobalProjectCurrentViewId() {
        return this.globalProjectCurrentViewId;
    }

    public String getGlobalUserStatus() {
        return this.globalUserStatus;
    }

    public String getGlobalProduct() {
        return this.globalProduct;
    }

    public Boolean getAllowRefresh() {
        return this.allowRefresh;
    }

    public Boolean getAllowRecord() {
        return this.allowRecord;
    }

    public String getGlobalRecSource() {
        return this.globalRecSource;
    }

    public String getGlobalUsername() {
        return this.globalUsername;
    }

    public String getGlobalPassword() {
        return this.globalPassword;
    }


    /**
     * Looks up the row whose locale equals locale and whose name equals name with surrounding
     * spaces trimmed, and returns its translation text. With no match, or on any exception, the
     * original untrimmed name comes back. Example: ("  Save ", "pl") queries name "Save", and with
     * no such row the result is "  Save ". A null name throws inside trim, which is reported to
     * ACRA, and null is returned.
     */
    public String getTranslation(String name, String locale) {
        // Takes a helper from OpenHelperManager with the application context on each call, so this
        // works without any activity.
        dbHelper = OpenHelperManager.getHelper(CallBeeApplication.getAppContext(), DatabaseHelper.class);
        sfAppTranslations = dbHelper.getSfAppTranslationRuntimeDao();

        SFAppTranslation translation;

        try {
            QueryBuilder<SFAppTranslation, Integer> qb = sfAppTranslations.queryBuilder();
            Where<SFAppTranslation, Integer> where = qb.where();
            where.eq("locale", locale).and().eq("name", name.trim());
            // queryForFirst returns only the first matching row, or null when none match.
            translation = sfAppTranslations.queryForFirst(qb.prepare());
            if(translation != null) {
                name = translation.getTranslation();
            }
        } catch (SQLException e) {
            ACRA.getErrorReporter().handleException(e);
            e.printStackTrace();
        } catch (Exception e) {
            ACRA.getErrorReporter().handleException(e);
            e.printStackTrace();
        }

        return name;
    }

    /**
     * Returns the Singleton instance of this class, first creating it if necessary.
     * @return The instance of {@link Globals}.
     */

    public static synchronized Globals getInstance() {
        // Being synchronized on the class makes check-and-create atomic, so concurrent first calls
        // still produce a single instance.
        if (Globals.instance == null) {
            Globals.instance = new Globals();
        }
        return instance;
    }
}
