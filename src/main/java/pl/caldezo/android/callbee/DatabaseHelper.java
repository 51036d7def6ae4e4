/*
 * Opens the app's SQLite database through ORMLite, builds its eighteen entity tables on first use
 * and, when the stored schema version is below DATABASE_VERSION, drops and recreates all of them,
 * discarding every local row. onUpgrade relies on onCreate for the rebuild, so both methods must
 * list the same entity classes. Each entity has two lazily filled getters, one returning a checked
 * Dao and one a RuntimeExceptionDao, and each keeps its DAO in its own field so later calls return
 * the same object. Activities such as DetailActivity get the shared helper from OpenHelperManager
 * and take the runtime DAOs they need.
 */
package pl.caldezo.android.callbee;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import org.acra.ACRA;

/**
 * Android's open-helper machinery picks onCreate or onUpgrade by comparing the version stored in
 * the database file with the version passed to the constructor. ORMLite hands both callbacks a
 * ConnectionSource bound to the same SQLiteDatabase.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
  /**
   * Changing this name makes the app open a new, empty database file and leave the old file in
   * place, without going through onUpgrade.
   */
  private static final String DATABASE_NAME = "callbee_sdk_23.db"; // name of the database file for your application
  /**
   * Raising this number makes the next open run onUpgrade, which wipes and rebuilds every table;
   * for example, a device holding version 60 gets onUpgrade(..., 60, 61). A stored version above
   * this one is a downgrade, which the Android base helper rejects by throwing unless onDowngrade
   * is overridden.
   */
  private static final int DATABASE_VERSION = 61;

  /**
   * Checked DAOs, one per entity, each null until its getter first runs and then reused for the
   * life of this helper.
   */
  private Dao<SFUser, Integer> sfUserDao = null;
  private Dao<SFGroup, Integer> sfGroupDao = null;
  private Dao<SFList, Integer> sfListDao = null;
  private Dao<SFListHistory, Integer> sfListHistoryDao = null;
  private Dao<SFProject, Integer> sfProjectDao = null;
  private Dao<SFStatus, Integer> sfStatusDao = null;
  private Dao<SFNotes, Integer> sfNotesDao = null;
  private Dao<SFUserTime, Integer> sfUserTimeDao = null;
  private Dao<SFUserStatus, Integer> sfUserStatusDao = null;
  private Dao<SFBase, Integer> sfBaseDao = null;
  private Dao<SFUserPayment, Integer> sfUserPaymentDao = null;
  private Dao<SFUserPayout, Integer> sfUserPayoutDao = null;
  private Dao<SFMessages, Integer> sfMessagesDao = null;
  private Dao<SFSettings, Integer> sfSettingsDao = null;
  private Dao<SFGroupSFProject, Integer> sfGroupsfProjectDao = null;
  private Dao<SFProjectSFStatus, Integer> sfProjectsfStatusDao = null;
  private Dao<SFUserSFGroup, Integer> sfUsersfGroupDao = null;
  private Dao<SFAppTranslation, Integer> sfAppTranslationDao = null;

  /**
   * Runtime DAOs mirror the checked ones but wrap each SQLException in an unchecked exception, so
   * callers such as activities need no try/catch.
   */
  private RuntimeExceptionDao<SFAppTranslation, Integer> sfAppTranslationRuntimeDao = null;
  private RuntimeExceptionDao<SFUser, Integer> sfUserRuntimeDao = null;
  private RuntimeExceptionDao<SFGroup, Integer> sfGroupRuntimeDao = null;
  private RuntimeExceptionDao<SFList, Integer> sfListRuntimeDao = null;
  private RuntimeExceptionDao<SFListHistory, Integer> sfListHistoryRuntimeDao = null;
  private RuntimeExceptionDao<SFProject, Integer> sfProjectRuntimeDao = null;
  private RuntimeExceptionDao<SFStatus, Integer> sfStatusRuntimeDao = null;
  private RuntimeExceptionDao<SFNotes, Integer> sfNotesRuntimeDao = null;
  private RuntimeExceptionDao<SFUserTime, Integer> sfUserTimeRuntimeDao = null;
  private RuntimeExceptionDao<SFUserStatus, Integer> sfUserStatusRuntimeDao = null;
  private RuntimeExceptionDao<SFBase, Integer> sfBaseRuntimeDao = null;
  private RuntimeExceptionDao<SFUserPayment, Integer> sfUserPaymentRuntimeDao = null;
  private RuntimeExceptionDao<SFUserPayout, Integer> sfUserPayoutRuntimeDao = null;
  private RuntimeExceptionDao<SFMessages, Integer> sfMessagesRuntimeDao = null;
  private RuntimeExceptionDao<SFSettings, Integer> sfSettingsRuntimeDao = null;
  private RuntimeExceptionDao<SFGroupSFProject, Integer> sfGroupsfProjectRuntimeDao = null;
  private RuntimeExceptionDao<SFProjectSFStatus, Integer> sfProjectsfStatusRuntimeDao = null;
  private RuntimeExceptionDao<SFUserSFGroup, Integer> sfUsersfGroupRuntimeDao = null;

  public DatabaseHelper(Context context) {
    // R.raw.ormlite_config supplies precomputed table configurations, so ORMLite builds DAOs from
    // that resource instead of reading annotations by reflection; an entity whose fields change
    // needs that resource regenerated to match. The null argument selects the default cursor
    // factory.
    super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
  }

  /**
   * Runs when the database file has no schema yet, and again when onUpgrade calls it after
   * dropping everything. createTable, unlike createTableIfNotExists, throws when a table already
   * exists, so this method only succeeds on a schema where none of these eighteen tables is
   * present.
   */
  @Override public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
    try {
      TableUtils.createTable(connectionSource, SFGroup.class);
      TableUtils.createTable(connectionSource, SFList.class);
      TableUtils.createTable(connectionSource, SFListHistory.class);
      TableUtils.createTable(connectionSource, SFProject.class);
      TableUtils.createTable(connectionSource, SFStatus.class);
      TableUtils.createTable(connectionSource, SFUser.class);
      TableUtils.createTable(connectionSource, SFNotes.class);
      TableUtils.createTable(connectionSource, SFUserTime.class);
      TableUtils.createTable(connectionSource, SFUserStatus.class);
      TableUtils.createTable(connectionSource, SFBase.class);
      TableUtils.createTable(connectionSource, SFUserPayment.class);
      TableUtils.createTable(connectionSource, SFUserPayout.class);
      TableUtils.createTable(connectionSource, SFMessages.class);
      TableUtils.createTable(connectionSource, SFSettings.class);
      TableUtils.createTable(connectionSource, SFAppTranslation.class);
      TableUtils.createTable(connectionSource, SFGroupSFProject.class);
      TableUtils.createTable(connectionSource, SFProjectSFStatus.class);
      TableUtils.createTable(connectionSource, SFUserSFGroup.class);
      TableUtils.clearTable(connectionSource, SFProjectSFStatus.class);
      TableUtils.clearTable(connectionSource, SFGroupSFProject.class);
      TableUtils.clearTable(connectionSource, SFProjectSFStatus.class);
    } catch (SQLException e) {
      // The error is reported and thrown on, so the open fails and nothing is committed.
      ACRA.getErrorReporter().handleException(e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Rebuilds the schema without migrating data: whatever oldVersion and newVersion are, the
   * upgrade ends with all rows gone and empty tables recreated by onCreate.
   */
  @Override
  public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion,
      int newVersion) {
    try {
      // clearTable has no ignore-errors flag: a join table missing in the old schema has nothing
      // to clear, and the drops below and the recreate still run.
      try {
        TableUtils.clearTable(connectionSource, SFProjectSFStatus.class);
        TableUtils.clearTable(connectionSource, SFGroupSFProject.class);
        TableUtils.clearTable(connectionSource, SFProjectSFStatus.class);
      } catch (SQLException e) {
        e.printStackTrace();
      }
      // The true argument makes each drop ignore errors, so a table the old schema never had is
      // skipped quietly instead of aborting the upgrade from an older file.
      TableUtils.dropTable(connectionSource, SFGroup.class, true);
      TableUtils.dropTable(connectionSource, SFList.class, true);
      TableUtils.dropTable(connectionSource, SFListHistory.class, true);
      TableUtils.dropTable(connectionSource, SFProject.class, true);
      TableUtils.dropTable(connectionSource, SFStatus.class, true);
      TableUtils.dropTable(connectionSource, SFUser.class, true);
      TableUtils.dropTable(connectionSource, SFNotes.class, true);
      TableUtils.dropTable(connectionSource, SFUserTime.class, true);
      TableUtils.dropTable(connectionSource, SFUserStatus.class, true);
      TableUtils.dropTable(connectionSource, SFBase.class, true);
      TableUtils.dropTable(connectionSource, SFUserPayment.class, true);
      TableUtils.dropTable(connectionSource, SFUserPayout.class, true);
      TableUtils.dropTable(connectionSource, SFMessages.class, true);
      TableUtils.dropTable(connectionSource, SFSettings.class, true);
      TableUtils.dropTable(connectionSource, SFGroupSFProject.class, true);
      TableUtils.dropTable(connectionSource, SFProjectSFStatus.class, true);
      TableUtils.dropTable(connectionSource, SFUserSFGroup.class, true);
      TableUtils.dropTable(connectionSource, SFAppTranslation.class, true);
      // Called only after all eighteen drops, because its createTable calls fail on any table that
      // still exists; an entity added to onCreate but left out of this drop list would make the
      // next upgrade throw.
      onCreate(sqLiteDatabase, connectionSource);
    } catch (SQLException e) {
      // Thrown on, so the upgrade's transaction rolls back and the version stays, and onUpgrade
      // runs again at the next open.
      ACRA.getErrorReporter().handleException(e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Lazy getter: the first call asks the base helper for the DAO and stores it, and later calls
   * return the stored one. If getDao throws SQLException, the assignment never happens and the
   * field stays null, so the next call tries again.
   */
  public Dao<SFAppTranslation, Integer> getSfAppTranslationDao() throws SQLException {
    if (sfAppTranslationDao == null) {
      sfAppTranslationDao = getDao(SFAppTranslation.class);
    }
    return sfAppTranslationDao;
  }

  /**
   * Same caching as the checked getter, but through getRuntimeExceptionDao, which reports failures
   * as unchecked exceptions. The checked and runtime fields are filled independently, so an entity
   * may have one cached and not the other.
   */
  public RuntimeExceptionDao<SFAppTranslation, Integer> getSfAppTranslationRuntimeDao() {
    if (sfAppTranslationRuntimeDao == null) {
      sfAppTranslationRuntimeDao = getRuntimeExceptionDao(SFAppTranslation.class);
    }
    return sfAppTranslationRuntimeDao;
  }

  /**
   * Every entity below follows the same lazy pattern, with one checked getter and one runtime
   * getter each.
   */
  public Dao<SFUser, Integer> getSfUserDao() throws SQLException {
    if (sfUserDao == null) {
      sfUserDao = getDao(SFUser.class);
    }
    return sfUserDao;
  }

  public RuntimeExceptionDao<SFUser, Integer> getSFUserRuntimeExceptionDao() {
    if (sfUserRuntimeDao == null) {
      sfUserRuntimeDao = getRuntimeExceptionDao(SFUser.class);
    }
    return sfUserRuntimeDao;
  }

  public Dao<SFBase, Integer> getSfBaseDao() throws SQLException {
    if (sfBaseDao == null) {
      sfBaseDao = getDao(SFBase.class);
    }
    return sfBaseDao;
  }

  public RuntimeExceptionDao<SFBase, Integer> getSFBaseRuntimeExceptionDao() {
    if (sfBaseRuntimeDao == null) {
      sfBaseRuntimeDao = getRuntimeExceptionDao(SFBase.class);
    }
    return sfBaseRuntimeDao;
  }

  public Dao<SFUserTime, Integer> getSfUserTimeDao() throws SQLException {
    if (sfUserTimeDao == null) {
      sfUserTimeDao = getDao(SFUserTime.class);
    }
    return sfUserTimeDao;
  }

  public RuntimeExceptionDao<SFUserTime, Integer> getSFUserTimeRuntimeExceptionDao() {
    if (sfUserTimeRuntimeDao == null) {
      sfUserTimeRuntimeDao = getRuntimeExceptionDao(SFUserTime.class);
    }
    return sfUserTimeRuntimeDao;
  }

  public Dao<SFUserPayment, Integer> getSfUserPaymentDao() throws SQLException {
    if (sfUserPaymentDao == null) {
      sfUserPaymentDao = getDao(SFUserPayment.class);
    }
    return sfUserPaymentDao;
  }

  public RuntimeExceptionDao<SFUserPayment, Integer> getSFUserPaymentRuntimeExceptionDao() {
    if (sfUserPaymentRuntimeDao == null) {
      sfUserPaymentRuntimeDao = getRuntimeExceptionDao(SFUserPayment.class);
    }
    return sfUserPaymentRuntimeDao;
  }

  public Dao<SFUserPayout, Integer> getSfUserPayoutDao() throws SQLException {
    if (sfUserPayoutDao == null) {
      sfUserPayoutDao = getDao(SFUserPayout.class);
    }
    return sfUserPayoutDao;
  }

  /**
   * Most runtime getters end in RuntimeExceptionDao, but those for app translations, payouts and
   * messages end in RuntimeDao. Callers must use each name exactly as declared.
   */
  public RuntimeExceptionDao<SFUserPayout, Integer> getSFUserPayoutRuntimeDao() {
    if (sfUserPayoutRuntimeDao == null) {
      sfUserPayoutRuntimeDao = getRuntimeExceptionDao(SFUserPayout.class);
    }
    return sfUserPayoutRuntimeDao;
  }

  public Dao<SFMessages, Integer> getSfMessagesDao() throws SQLException {
    if (sfMessagesDao == null) {
      sfMessagesDao = getDao(SFMessages.class);
    }
    return sfMessagesDao;
  }

  public RuntimeExceptionDao<SFMessages, Integer> getSFMessagesRuntimeDao() {
    if (sfMessagesRuntimeDao == null) {
      sfMessagesRuntimeDao = getRuntimeExceptionDao(SFMessages.class);
    }
    return sfMessagesRuntimeDao;
  }

  public Dao<SFUserStatus, Integer> getSfUserStatusDao() throws SQLException {
    if (sfUserStatusDao == null) {
      sfUserStatusDao = getDao(SFUserStatus.class);
    }
    return sfUserStatusDao;
  }

  public RuntimeExceptionDao<SFUserStatus, Integer> getSFUserStatusRuntimeExceptionDao() {
    if (sfUserStatusRuntimeDao == null) {
      sfUserStatusRuntimeDao = getRuntimeExceptionDao(SFUserStatus.class);
    }
    return sfUserStatusRuntimeDao;
  }

  /**
   * From here on the checked getters start with SF instead of Sf, as in getSFGroupDao next to
   * getSfUserDao above.
   */
  public Dao<SFGroup, Integer> getSFGroupDao() throws SQLException {
    if (sfGroupDao == null) {
      sfGroupDao = getDao(SFGroup.class);
    }
    return sfGroupDao;
  }

  public RuntimeExceptionDao<SFGroup, Integer> getSFGroupRuntimeExceptionDao() {
    if (sfGroupRuntimeDao == null) {
      sfGroupRuntimeDao = getRuntimeExceptionDao(SFGroup.class);
    }
    return sfGroupRuntimeDao;
  }

  public Dao<SFList, Integer> getSFListDao() throws SQLException {
    if (sfListDao == null) {
      sfListDao = getDao(SFList.class);
    }
    return sfListDao;
  }

  public RuntimeExceptionDao<SFList, Integer> getSFListRuntimeExceptionDao() {
    if (sfListRuntimeDao == null) {
      sfListRuntimeDao = getRuntimeExceptionDao(SFList.class);
    }
    return sfListRuntimeDao;
  }

  public Dao<SFListHistory, Integer> getSFListHistoryDao() throws SQLException {
    if (sfListHistoryDao == null) {
      sfListHistoryDao = getDao(SFListHistory.class);
    }
    return sfListHistoryDao;
  }

  public RuntimeExceptionDao<SFListHistory, Integer> getSFListHistoryRuntimeExceptionDao() {
    if (sfListHistoryRuntimeDao == null) {
      sfListHistoryRuntimeDao = getRuntimeExceptionDao(SFListHistory.class);
    }
    return sfListHistoryRuntimeDao;
  }

  public Dao<SFProject, Integer> getSFProjectDao() throws SQLException {
    if (sfProjectDao == null) {
      sfProjectDao = getDao(SFProject.class);
    }
    return sfProjectDao;
  }

  public RuntimeExceptionDao<SFProject, Integer> getSFProjectRuntimeExceptionDao() {
    if (sfProjectRuntimeDao == null) {
      sfProjectRuntimeDao = getRuntimeExceptionDao(SFProject.class);
    }
    return sfProjectRuntimeDao;
  }

  public Dao<SFStatus, Integer> getSFStatusDao() throws SQLException {
    if (sfStatusDao == null) {
      sfStatusDao = getDao(SFStatus.class);
    }
    return sfStatusDao;
  }

  public RuntimeExceptionDao<SFStatus, Integer> getSFStatusRuntimeExceptionDao() {
    if (sfStatusRuntimeDao == null) {
      sfStatusRuntimeDao = getRuntimeExceptionDao(SFStatus.class);
    }
    return sfStatusRuntimeDao;
  }

  public Dao<SFNotes, Integer> getSFNotesDao() throws SQLException {
    if (sfNotesDao == null) {
      sfNotesDao = getDao(SFNotes.class);
    }
    return sfNotesDao;
  }

  public RuntimeExceptionDao<SFNotes, Integer> getSFNotesRuntimeExceptionDao() {
    if (sfNotesRuntimeDao == null) {
      sfNotesRuntimeDao = getRuntimeExceptionDao(SFNotes.class);
    }
    return sfNotesRuntimeDao;
  }

  /**
   * DAO for the join entity linking groups and projects; its table is one of those emptied at the
   * start of onUpgrade before the drops.
   */
  public Dao<SFGroupSFProject, Integer> getSFGroupsfProjectDao() throws SQLException {
    if (sfGroupsfProjectDao == null) {
      sfGroupsfProjectDao = getDao(SFGroupSFProject.class);
    }
    return sfGroupsfProjectDao;
  }

  public RuntimeExceptionDao<SFGroupSFProject, Integer> getSFGroupsfProjectRuntimeExceptionDao() {
    if (sfGroupsfProjectRuntimeDao == null) {
      sfGroupsfProjectRuntimeDao = getRuntimeExceptionDao(SFGroupSFProject.class);
    }
    return sfGroupsfProjectRuntimeDao;
  }

  public Dao<SFProjectSFStatus, Integer> getSFProjectsfStatusDao() throws SQLException {
    if (sfProjectsfStatusDao == null) {
      sfProjectsfStatusDao = getDao(SFProjectSFStatus.class);
    }
    return sfProjectsfStatusDao;
  }

  public RuntimeExceptionDao<SFProjectSFStatus, Integer> getSFProjectsfStatusRuntimeExceptionDao() {
    if (sfProjectsfStatusRuntimeDao == null) {
      sfProjectsfStatusRuntimeDao = getRuntimeExceptionDao(SFProjectSFStatus.class);
    }
    return sfProjectsfStatusRuntimeDao;
  }

  public Dao<SFUserSFGroup, Integer> getSFUsersfGroupDao() throws SQLException {
    if (sfUsersfGroupDao == null) {
      sfUsersfGroupDao = getDao(SFUserSFGroup.class);
    }
    return sfUsersfGroupDao;
  }

  public RuntimeExceptionDao<SFUserSFGroup, Integer> getSFUsersfGroupRuntimeExceptionDao() {
    if (sfUsersfGroupRuntimeDao == null) {
      sfUsersfGroupRuntimeDao = getRuntimeExceptionDao(SFUserSFGroup.class);
    }
    return sfUsersfGroupRuntimeDao;
  }

  public Dao<SFSettings, Integer> getSFSettingsDao() throws SQLException {
    if (sfSettingsDao == null) {
      sfSettingsDao = getDao(SFSettings.class);
    }
    return sfSettingsDao;
  }

  public RuntimeExceptionDao<SFSettings, Integer> getSFSettingsRuntimeExceptionDao() {
    if (sfSettingsRuntimeDao == null) {
      sfSettingsRuntimeDao = getRuntimeExceptionDao(SFSettings.class);
    }
    return sfSettingsRuntimeDao;
  }

  /**
   * Only delegates to the base class, which closes the connection source; OpenHelperManager closes
   * the shared helper when its last user releases it.
   */
  @Override
  public void close() {
    super.close();
  }
}
