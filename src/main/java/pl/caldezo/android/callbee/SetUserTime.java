/*
 * Singleton that appends one SFUserTime row per status change. setStatus opens the ORMLite helper,
 * then loads the current user from the global user id and the list record from the given id. It
 * creates the row with one timestamp for all three dates, plus the global project name, the global
 * user id and the current call id. The recording name it stores depends on whether the app is in
 * SIP mode.
 */
package pl.caldezo.android.callbee;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.Date;

public class SetUserTime {
    Globals g = Globals.getInstance();
    private static SetUserTime instance;

    DatabaseHelper dbHelper;

    RuntimeExceptionDao<SFList, Integer> sfLists;
    RuntimeExceptionDao<SFListHistory, Integer> sfListsHistory;
    RuntimeExceptionDao<SFUser, Integer> sfUsers;
    RuntimeExceptionDao<SFUserTime, Integer> sfUserTimes;
    RuntimeExceptionDao<SFStatus, Integer> sfStatuses;
    RuntimeExceptionDao<SFGroup, Integer> sfGroups;
    RuntimeExceptionDao<SFNotes, Integer> sfNotes;
    RuntimeExceptionDao<SFUserSFGroup, Integer> sfUsersfGroups;
    RuntimeExceptionDao<SFProject, Integer> sfProjects;
    RuntimeExceptionDao<SFProjectSFStatus, Integer> sfProjectsSFStatuses;
    RuntimeExceptionDao<SFGroupSFProject, Integer> sfGroupsSFProjects;

    SFUser user;
    SFList record;
    SFUserTime userTime;

    private SetUserTime() {}

    public void setStatus(String action, String record_name, int id, String status, String new_payment, String filename){
        // The helper and the DAOs are fetched again on every call and then kept in fields.
        dbHelper = OpenHelperManager.getHelper(CallBeeApplication.getAppContext(), DatabaseHelper.class);
        sfUsers = dbHelper.getSFUserRuntimeExceptionDao();
        sfUserTimes = dbHelper.getSFUserTimeRuntimeExceptionDao();
        sfLists = dbHelper.getSFListRuntimeExceptionDao();
        user = sfUsers.queryForId(g.getGlobalUserId());
        // The record is null when no list row has this id; the row is then stored without a list
        // link.
        record = sfLists.queryForId(id);
        Date date = new Date();
        // file name without its extension
        String filename_new  = "";
        if(filename != null) {
            // A non-null filename must contain a '.', because lastIndexOf gives -1 otherwise and
            // substring then throws; "rec.3gp" becomes "rec" and is stored as "rec.m4a".
            filename_new = filename.substring(0, filename.lastIndexOf('.'));
        }
        if(record!=null) {
            // In non-SIP mode the recording is saved under an .m4a name, so a null filename yields
            // just ".m4a", while SIP mode keeps the filename as given.
            if (!g.getSip()) {
                userTime = new SFUserTime(user, date, date, date, 0, action, record, null, record_name, filename, filename_new + ".m4a", false, false, false, status, g.getGlobalProjectName(), new_payment, null, g.getGlobalUserId(), g.getCallId());
                sfUserTimes.create(userTime);
            } else {
                userTime = new SFUserTime(user, date, date, date, 0, action, record, null, record_name, filename, filename, false, false, false, status, g.getGlobalProjectName(), new_payment, null, g.getGlobalUserId(), g.getCallId());
                sfUserTimes.create(userTime);
            }
        }else{
            userTime = new SFUserTime(user, date, date, date, 0, action, null, null, record_name, filename, filename_new + ".m4a", false, false, false, status, g.getGlobalProjectName(), new_payment, null, g.getGlobalUserId(), g.getCallId());
            sfUserTimes.create(userTime);
        }
    }

    public static synchronized SetUserTime getInstance() {
        if (instance == null) {
            instance = new SetUserTime();
        }
        return instance;
    }
}
