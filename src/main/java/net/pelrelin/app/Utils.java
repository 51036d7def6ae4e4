/*
 * Helpers for call recordings: the default storage folder, a random ten-digit number, a recording
 * file name built from global project, user, list and phone number, and WAV compression. compress
 * posts one pass to a Handler, only while the Globals call state is "IDLE", which is checked both
 * before posting and when the pass runs. A pass picks the first SFUserTime row waiting for
 * compression and converts its file to M4A with AndroidAudioConverter. It then marks that row and
 * the SFNotes row with the same id as compressed, with a status and an .m4a filename. The static
 * DAO and row fields are shared by every pass.
 */
package net.pelrelin.app;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import cafe.adriel.androidaudioconverter.AndroidAudioConverter;
import cafe.adriel.androidaudioconverter.callback.IConvertCallback;
import cafe.adriel.androidaudioconverter.model.AudioFormat;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.io.File;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.acra.ACRA;

import pl.caldezo.android.callbee.DatabaseHelper;
import pl.caldezo.android.callbee.Globals;
import pl.caldezo.android.callbee.SFNotes;
import pl.caldezo.android.callbee.SFUserTime;

public class Utils {

    /**
     * Globals singleton read for call state, username, project name, list id and the SIP flag, and
     * written with the generated file names.
     */
    static Globals g = Globals.getInstance();

    static DatabaseHelper dbHelper;
    static RuntimeExceptionDao<SFNotes, Integer> sfNotes;
    static RuntimeExceptionDao<SFUserTime, Integer> sfUserTimes;
    /**
     * Row picked by the latest compress pass; it stays null when no row matched or the query
     * threw.
     */
    static SFUserTime file_compress;

    List<SFNotes> daoNotes = new ArrayList<SFNotes>();
    List<SFUserTime> daoUserTime = new ArrayList<SFUserTime>();

    /**
     * Returns the external storage root with one trailing slash plus "CallBeeRecordings/", so
     * "/storage/emulated/0" gives "/storage/emulated/0/CallBeeRecordings/".
     */
    public static String getDefaultPath(Context context)
    {
        String path = normalDir(Environment.getExternalStorageDirectory().getAbsolutePath());
        return String.format("%s%s", path, "CallBeeRecordings/");
    }

    /**
     * Null or empty input is returned unchanged. Otherwise backslashes become forward slashes and
     * a slash is appended only if missing, so "C:\a\b" gives "C:/a/b/" while "/a/" stays "/a/".
     */
    private static String normalDir(String strtPath)
    {
        if(TextUtils.isEmpty(strtPath)) return strtPath;
        String path = strtPath.replace('\\', '/');
        if(!path.substring(path.length() - 1, path.length()).equals("/"))
        {
            path += "/";
        }
        return path;
    }

    public static void compress(final Context con) {

        // new Handler() binds to the Looper of the calling thread, so compress must be called from
        // a thread with a Looper, and the pass runs on that thread.
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The state is checked again because it can change between posting and running; a
                // non-idle state makes the pass do nothing.
                if(g.getCallState().equals("IDLE")){
                    dbHelper = OpenHelperManager.getHelper(con, DatabaseHelper.class);
                    sfNotes = dbHelper.getSFNotesRuntimeExceptionDao();
                    sfUserTimes = dbHelper.getSFUserTimeRuntimeExceptionDao();
                    file_compress = null;
                    try {
                        QueryBuilder<SFUserTime, Integer> builder = sfUserTimes.queryBuilder();
                        // Candidates are rows not yet uploaded or compressed, with both
                        // filename_long and filename_long_new set. queryForFirst returns one such
                        // row or null, so each pass handles at most one recording.
                        builder.where().eq("uploaded", false).and().isNotNull("filename_long_new").and().isNotNull("filename_long").and().eq("compressed", false);
                        PreparedQuery<SFUserTime> preparedQuery = builder.prepare();
                        file_compress = sfUserTimes.queryForFirst(preparedQuery);
                    } catch (SQLException e) {
                        ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
                        ACRA.getErrorReporter().handleException(e);
                        e.printStackTrace();
                    }catch (Exception e) {
                        ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
                        ACRA.getErrorReporter().handleException(e);
                        e.printStackTrace();
                    }

                    // instanceof is false for null, so this also covers no matching row and a
                    // failed query.
                    if(file_compress instanceof SFUserTime && file_compress.getFilenameLong() != null){
                        // The callbacks keep this run's row, whatever a later run picks.
                        final SFUserTime file_compress = Utils.file_compress;

                        File wavFile = new File(file_compress.getFilenameLong());
                        if (wavFile.exists()) {
                                // Conversion finishes asynchronously, so these callbacks run after
                                // compress has returned and use the captured row rather than the
                                // static field.
                                IConvertCallback callback = new IConvertCallback() {
                                    @Override
                                    public void onSuccess(File convertedFile) {

                                        UpdateBuilder notesBuilder = sfNotes.updateBuilder();
                                        UpdateBuilder userTimeBuilder = sfUserTimes.updateBuilder();
                                        try {
                                            // The SFNotes row updated is the one whose id equals
                                            // the SFUserTime row's id.
                                            notesBuilder.where().eq("id", file_compress.id);
                                            notesBuilder.updateColumnValue("uploaded", false);
                                            notesBuilder.updateColumnValue("compressed", true);
                                            notesBuilder.updateColumnValue("file_status","COMPRESSED");
                                            // Only the text after the last dot is replaced, so
                                            // "/rec/a_b.wav" becomes "/rec/a_b.m4a". A path with
                                            // no dot makes substring throw. The generic catch then
                                            // reports it before either update runs, and the file
                                            // is not deleted.
                                            String newFilename = file_compress.getFilenameLong().substring(0, file_compress.getFilenameLong().lastIndexOf('.')) + ".m4a";
                                            notesBuilder.updateColumnValue("filename_long", newFilename );
                                            notesBuilder.update();

                                            userTimeBuilder.where().eq("id", file_compress.id);
                                            userTimeBuilder.updateColumnValue("uploaded", false);
                                            userTimeBuilder.updateColumnValue("compressed", true);
                                            userTimeBuilder.updateColumnValue("file_status","COMPRESSED");
                                            String newFilenameAndroid = file_compress.getFilenameLong().substring(0, file_compress.getFilenameLong().lastIndexOf('.')) + ".m4a";
                                            userTimeBuilder.updateColumnValue("filename_long", newFilenameAndroid );
                                            userTimeBuilder.update();

                                            // The in-memory row still holds the old path, so this
                                            // deletes the original WAV. It is reached only after
                                            // both rows point to the .m4a name.
                                            File fdelete = new File(file_compress.getFilenameLong());
                                            fdelete.delete();

                                        } catch (SQLException e) {
                                            ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
                                            ACRA.getErrorReporter().handleException(e);
                                            e.printStackTrace();
                                        }catch (Exception e) {

                                            ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
                                            ACRA.getErrorReporter().handleException(e);
                                            e.printStackTrace();
                                        }

                                    }

                                    @Override
                                    public void onFailure(Exception error) {

                                        // A failed conversion still sets compressed to true, so
                                        // the candidate query no longer selects this row. Its
                                        // status is "COMPRESS FAIL" and it gets the .m4a name,
                                        // while the original file is kept.
                                        UpdateBuilder notesBuilder = sfNotes.updateBuilder();
                                        UpdateBuilder userTimeBuilder = sfUserTimes.updateBuilder();
                                        try {
                                            notesBuilder.where().eq("id", file_compress.id);
                                            notesBuilder.updateColumnValue("uploaded", false);
                                            notesBuilder.updateColumnValue("compressed", true);
                                            notesBuilder.updateColumnValue("file_status","COMPRESS FAIL");
                                            String newFilename = file_compress.getFilenameLong().substring(0, file_compress.getFilenameLong().lastIndexOf('.')) + ".m4a";
                                            notesBuilder.updateColumnValue("filename_long", newFilename );
                                            notesBuilder.update();

                                            userTimeBuilder.where().eq("id", file_compress.id);
                                            userTimeBuilder.updateColumnValue("uploaded", false);
                                            userTimeBuilder.updateColumnValue("compressed", true);
                                            userTimeBuilder.updateColumnValue("file_status","COMPRESS FAIL");
                                            String newFilenameAndroid = file_compress.getFilenameLong().substring(0, file_compress.getFilenameLong().lastIndexOf('.')) + ".m4a";
                                            userTimeBuilder.updateColumnValue("filename_long", newFilenameAndroid );
                                            userTimeBuilder.update();

                                        } catch (SQLException e) {
                                            ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
                                            ACRA.getErrorReporter().handleException(e);
                                            e.printStackTrace();
                                        }catch (Exception e) {

                                            ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
                                            ACRA.getErrorReporter().handleException(e);
                                            e.printStackTrace();
                                        }
                                    }
                                };
                                // The outcome is delivered only through the callback above;
                                // convert() returns nothing to check here.
                                AndroidAudioConverter.with(con)
                                        // Your current audio file
                                        .setFile(wavFile)
                                        // Your desired audio format
                                        .setFormat(AudioFormat.M4A)
                                        // An callback to know when conversion is finished
                                        .setCallback(callback)
                                        // Start conversion
                                        .convert();
                        }else{
                            // A missing recording marks both rows compressed with status "FILE NOT
                            // FOUND" and the .m4a name, so later passes skip them.
                            UpdateBuilder notesBuilder = sfNotes.updateBuilder();
                            UpdateBuilder userTimeBuilder = sfUserTimes.updateBuilder();
                            try {
                                notesBuilder.where().eq("id", file_compress.id);
                                notesBuilder.updateColumnValue("uploaded", false);
                                notesBuilder.updateColumnValue("compressed", true);
                                notesBuilder.updateColumnValue("file_status","FILE NOT FOUND");
                                String newFilename = file_compress.getFilenameLong().substring(0, file_compress.getFilenameLong().lastIndexOf('.')) + ".m4a";
                                notesBuilder.updateColumnValue("filename_long", newFilename );
                                notesBuilder.update();

                                userTimeBuilder.where().eq("id", file_compress.id);
                                userTimeBuilder.updateColumnValue("uploaded", false);
                                userTimeBuilder.updateColumnValue("compressed", true);
                                userTimeBuilder.updateColumnValue("file_status","FILE NOT FOUND");
                                String newFilenameAndroid = file_compress.getFilenameLong().substring(0, file_compress.getFilenameLong().lastIndexOf('.')) + ".m4a";
                                userTimeBuilder.updateColumnValue("filename_long", newFilenameAndroid );
                                userTimeBuilder.update();
                            } catch (SQLException e) {
                                ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
                                ACRA.getErrorReporter().handleException(e);
                                e.printStackTrace();
                            }catch (Exception e) {

                                ACRA.getErrorReporter().putCustomData("username", g.getGlobalUsername());
                                ACRA.getErrorReporter().handleException(e);
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        };

        // When the state is not idle, nothing is scheduled and compress sets up no retry.
        if(g.getCallState().equals("IDLE")){
            handler.post(runnable);
        }
    }

    public static String makeRandNumber()
    {
        // Math.random is in [0,1), so x runs from 1000000000 up to below 9999999999 and always has
        // ten digits. For example, 0.5 gives 4499999999.5 + 1000000000, truncated to 5499999999.
        long x = (long) ((Math.random() * 8999999999L) + 1000000000L);

        return String.valueOf(x);
    }

    public static String makeFileName(String phoneNumber)
    {
        // "kk" writes hours 1 to 24, and the pattern yields fourteen digits with no separators.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddkkmmss");
        Date now = new Date();
        // Project name, username, list id, phone number and timestamp are joined by underscores.
        String result = g.getGlobalProjectName() + "_" + g.getGlobalUsername() + "_" + g.getGlobalListId() + "_" + phoneNumber + "_" + sdf.format(now);

        // Every occurrence of the literal "+48" is removed. Spaces and then any other whitespace
        // become underscores, so "Proj X" becomes "Proj_X".
        result = result.replace("+48","");
        result = result.replaceAll(" ","_");
        result = result.replaceAll("\\s","_");
        // The .wav name is always stored, but the .mp3 long name is stored only when the SIP flag
        // is set. The returned name has no extension.
        g.setFileName(result + ".wav");

        if(g.getSip()) {
            g.setFileNameLong(result + ".mp3");
        }
        return result;
    }
}
