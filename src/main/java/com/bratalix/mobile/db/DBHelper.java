/*
 * Opens the app's SQLite chat database through ORMLite, creates its tables the first time,
 * migrates older schemas in place, and hands out a DAO for each mapped entity class. The Android
 * open helper calls onCreate when the file has no schema yet, and onUpgrade when the version
 * stored in the file is below DATABASE_VERSION. Both work through the inherited connectionSource,
 * as do the DAO getters and clearTable. Callers read and write rows through the DAOs rather than
 * through SQL here.
 */
package com.bratalix.mobile.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.bratalix.mobile.data.Clazz;
import com.bratalix.mobile.data.LoginUser;
import com.bratalix.mobile.data.Memory;
import com.bratalix.mobile.data.Message;
import com.bratalix.mobile.data.MultiMedia;
import com.bratalix.mobile.data.Notice;
import com.bratalix.mobile.data.PostData;
import com.bratalix.mobile.data.Room;
import com.bratalix.mobile.data.RoomMemory;
import com.bratalix.mobile.data.SimpleUser;

import java.sql.SQLException;

/**
 * Extends ORMLite's open helper, which supplies connectionSource and passes the platform's create
 * and upgrade callbacks on to the four-argument onCreate and onUpgrade below.
 */
public class DBHelper extends OrmLiteSqliteOpenHelper {
    private static final String LOG_TAG = DBHelper.class.getSimpleName();

    /**
     * The platform keeps this number in the file's user_version. Any file stored with a lower
     * number goes through onUpgrade, so with 25 the highest branch there handles version 24.
     */
    private static final int DATABASE_VERSION = 25;

    /**
     * Name of the file in the app's database directory; a different name would open a separate,
     * empty database and leave the old file where it is.
     */
    private static final String DATABASE_NAME = "bratalix_chat.db";

    private Context mContext;

    public DBHelper(Context context) {
        // A null CursorFactory selects the default cursors. Nothing is opened or created until a
        // database is first requested from the helper.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // Builds each table from the annotations on its entity class. If one createTable throws,
        // the tables after it in the list are skipped and the error is only logged. The method
        // then returns normally, so the platform still records the file as created at
        // DATABASE_VERSION.
        try {
            TableUtils.createTable(connectionSource, Message.class);
            TableUtils.createTable(connectionSource, Room.class);
            TableUtils.createTable(connectionSource, Memory.class);
            TableUtils.createTable(connectionSource, LoginUser.class);
            TableUtils.createTable(connectionSource, RoomMemory.class);
            TableUtils.createTable(connectionSource, Notice.class);
            TableUtils.createTable(connectionSource, Clazz.class);
        } catch (SQLException e) {
            Log.e(LOG_TAG, "[onCreate]", e);
        }
    }

    /**
     * Each branch runs for exactly one old version and must itself add every column that version
     * lacks. Branches do not chain. For example, a database at 22 gets only the four activated,
     * loggedOnRecently, subUsername and subPassword columns on each of memory and login_user, and
     * its notice rows re-keyed. Raising DATABASE_VERSION means adding a branch for the current
     * version and adding the new columns or statements to every existing branch.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Only java.sql.SQLException, thrown by TableUtils, is caught here. execSQL reports
        // failure with Android's unchecked android.database.SQLException, which leaves this
        // method. The platform runs the upgrade inside a transaction, so that rolls back the
        // branch's earlier statements and the stored version stays at the old number.
        try {
            Log.v("log","onUpdate");
            
            // Versions below 18 are not migrated. The nine listed tables are dropped with all
            // their rows, and the schema is rebuilt from scratch. Passing true ignores errors, so
            // a table that never existed does not stop the remaining drops.
            if (oldVersion < 18) {
                TableUtils.dropTable(connectionSource, Message.class, true);
                TableUtils.dropTable(connectionSource, Room.class, true);
                TableUtils.dropTable(connectionSource, Memory.class, true);
                TableUtils.dropTable(connectionSource, Notice.class, true);
                TableUtils.dropTable(connectionSource, LoginUser.class, true);
                TableUtils.dropTable(connectionSource, RoomMemory.class, true);
                TableUtils.dropTable(connectionSource, PostData.class, true);
                TableUtils.dropTable(connectionSource, MultiMedia.class, true);
                TableUtils.dropTable(connectionSource, SimpleUser.class, true);
                
                // Recreates the tables that onCreate lists, all of them empty.
                onCreate(database, connectionSource);
                
            } else if (oldVersion == 18) {
                // add column sendRetryTimes for Message
                database.execSQL("ALTER TABLE message ADD COLUMN sendRetryTimes integer default 0");
                
                // ADD COLUMN without a default leaves the new column NULL in every existing row;
                // only sendRetryTimes above starts at 0. SQLite rejects adding a column that
                // already exists, so each statement may run at most once against a given file.
                database.execSQL("ALTER TABLE memory ADD COLUMN authKey string");
                database.execSQL("ALTER TABLE login_user ADD COLUMN authKey string");
                database.execSQL("ALTER TABLE memory ADD COLUMN nameString string");
                database.execSQL("ALTER TABLE login_user ADD COLUMN nameString string");
                database.execSQL("ALTER TABLE memory ADD COLUMN headMinUri string");
                database.execSQL("ALTER TABLE login_user ADD COLUMN headMinUri string");
                database.execSQL("ALTER TABLE memory ADD COLUMN subChannel string");
                database.execSQL("ALTER TABLE memory ADD COLUMN subServerHost string");
                database.execSQL("ALTER TABLE memory ADD COLUMN subServerPort string");

                database.execSQL("ALTER TABLE login_user ADD COLUMN subChannel string");
                database.execSQL("ALTER TABLE login_user ADD COLUMN subServerHost string");
                database.execSQL("ALTER TABLE login_user ADD COLUMN subServerPort string");
                database.execSQL("ALTER TABLE memory ADD COLUMN activated bool;");
                database.execSQL("ALTER TABLE memory ADD COLUMN loggedOnRecently bool;");
                database.execSQL("ALTER TABLE login_user ADD COLUMN activated bool;");
                database.execSQL("ALTER TABLE login_user ADD COLUMN loggedOnRecently bool;");
                database.execSQL("ALTER TABLE memory ADD COLUMN subUsername string;");
                database.execSQL("ALTER TABLE memory ADD COLUMN subPassword string;");
                database.execSQL("ALTER TABLE login_user ADD COLUMN subUsername string;");
                database.execSQL("ALTER TABLE login_user ADD COLUMN subPassword string;");
                // Re-keys every notice row. 4294967296 is 2^32, so myMemoryId fills the high 32
                // bits and noticeId the low 32. For example, myMemoryId 3 and noticeId 7 give 3 *
                // 4294967296 + 7 = 12884901895. Two rows get the same key only if both ids match,
                // provided noticeId stays between 0 and 4294967295.
                database.execSQL("UPDATE notice SET keyId = myMemoryId * 4294967296 + noticeId");
            } else if (oldVersion == 19) {
            	// Version 19 already has sendRetryTimes, and the rest of the block is identical to
            	// the 18 branch.
            	database.execSQL("ALTER TABLE memory ADD COLUMN authKey string");
            	database.execSQL("ALTER TABLE login_user ADD COLUMN authKey string");
            	database.execSQL("ALTER TABLE memory ADD COLUMN nameString string");
            	database.execSQL("ALTER TABLE login_user ADD COLUMN nameString string");
            	database.execSQL("ALTER TABLE memory ADD COLUMN headMinUri string");
            	database.execSQL("ALTER TABLE login_user ADD COLUMN headMinUri string");
            	// These statements end in a semicolon and the ones in the 18 branch do not;
            	// execSQL runs a single statement either way.
            	database.execSQL("ALTER TABLE memory ADD COLUMN subChannel string;");
                database.execSQL("ALTER TABLE memory ADD COLUMN subServerHost string;");
                database.execSQL("ALTER TABLE memory ADD COLUMN subServerPort string;");
                database.execSQL("ALTER TABLE login_user ADD COLUMN subChannel string;");
                database.execSQL("ALTER TABLE login_user ADD COLUMN subServerHost string;");
                database.execSQL("ALTER TABLE login_user ADD COLUMN subServerPort string;");
                database.execSQL("ALTER TABLE memory ADD COLUMN activated bool;");
                database.execSQL("ALTER TABLE memory ADD COLUMN loggedOnRecently bool;");
                database.execSQL("ALTER TABLE login_user ADD COLUMN activated bool;");
                database.execSQL("ALTER TABLE login_user ADD COLUMN loggedOnRecently bool;");
                database.execSQL("ALTER TABLE memory ADD COLUMN subUsername string;");
                database.execSQL("ALTER TABLE memory ADD COLUMN subPassword string;");
                database.execSQL("ALTER TABLE login_user ADD COLUMN subUsername string;");
                database.execSQL("ALTER TABLE login_user ADD COLUMN subPassword string;");
                database.execSQL("UPDATE notice SET keyId = myMemoryId * 4294967296 + noticeId");
			} else if (oldVersion == 20) {
				// This branch adds no authKey column and no sendRetryTimes column; it starts at
				// nameString on both tables.
				database.execSQL("ALTER TABLE memory ADD COLUMN nameString string");
				database.execSQL("ALTER TABLE login_user ADD COLUMN nameString string");
				database.execSQL("ALTER TABLE memory ADD COLUMN headMinUri string");
				database.execSQL("ALTER TABLE login_user ADD COLUMN headMinUri string");
				
				database.execSQL("ALTER TABLE memory ADD COLUMN subChannel string;");
                database.execSQL("ALTER TABLE memory ADD COLUMN subServerHost string;");
                database.execSQL("ALTER TABLE memory ADD COLUMN subServerPort string;");
                database.execSQL("ALTER TABLE login_user ADD COLUMN subChannel string;");
                database.execSQL("ALTER TABLE login_user ADD COLUMN subServerHost string;");
                database.execSQL("ALTER TABLE login_user ADD COLUMN subServerPort string;");
                database.execSQL("ALTER TABLE memory ADD COLUMN activated bool;");
                database.execSQL("ALTER TABLE memory ADD COLUMN loggedOnRecently bool;");
                database.execSQL("ALTER TABLE login_user ADD COLUMN activated bool;");
                database.execSQL("ALTER TABLE login_user ADD COLUMN loggedOnRecently bool;");
                database.execSQL("ALTER TABLE memory ADD COLUMN subUsername string;");
                database.execSQL("ALTER TABLE memory ADD COLUMN subPassword string;");
                database.execSQL("ALTER TABLE login_user ADD COLUMN subUsername string;");
                database.execSQL("ALTER TABLE login_user ADD COLUMN subPassword string;");
                // The same re-keying as in every branch from 18 up. The new value depends only on
                // myMemoryId and noticeId, so running it twice gives the same keys.
                database.execSQL("UPDATE notice SET keyId = myMemoryId * 4294967296 + noticeId");
			} else if (oldVersion == 21) {
                // Version 21 receives only the sub-server, flag and sub-credential columns on both
                // tables, plus the notice re-keying.
                database.execSQL("ALTER TABLE memory ADD COLUMN subChannel string;");
                database.execSQL("ALTER TABLE memory ADD COLUMN subServerHost string;");
                database.execSQL("ALTER TABLE memory ADD COLUMN subServerPort string;");
                database.execSQL("ALTER TABLE login_user ADD COLUMN subChannel string;");
                database.execSQL("ALTER TABLE login_user ADD COLUMN subServerHost string;");
                database.execSQL("ALTER TABLE login_user ADD COLUMN subServerPort string;");
                database.execSQL("ALTER TABLE memory ADD COLUMN activated bool;");
                database.execSQL("ALTER TABLE memory ADD COLUMN loggedOnRecently bool;");
                database.execSQL("ALTER TABLE login_user ADD COLUMN activated bool;");
                database.execSQL("ALTER TABLE login_user ADD COLUMN loggedOnRecently bool;");
                database.execSQL("ALTER TABLE memory ADD COLUMN subUsername string;");
                database.execSQL("ALTER TABLE memory ADD COLUMN subPassword string;");
                database.execSQL("ALTER TABLE login_user ADD COLUMN subUsername string;");
                database.execSQL("ALTER TABLE login_user ADD COLUMN subPassword string;");
                database.execSQL("UPDATE notice SET keyId = myMemoryId * 4294967296 + noticeId");
			}  else if (oldVersion == 22) {
                database.execSQL("ALTER TABLE memory ADD COLUMN activated bool;");
                database.execSQL("ALTER TABLE memory ADD COLUMN loggedOnRecently bool;");
                database.execSQL("ALTER TABLE login_user ADD COLUMN activated bool;");
                database.execSQL("ALTER TABLE login_user ADD COLUMN loggedOnRecently bool;");
                database.execSQL("ALTER TABLE memory ADD COLUMN subUsername string;");
                database.execSQL("ALTER TABLE memory ADD COLUMN subPassword string;");
                database.execSQL("ALTER TABLE login_user ADD COLUMN subUsername string;");
                database.execSQL("ALTER TABLE login_user ADD COLUMN subPassword string;");
                database.execSQL("UPDATE notice SET keyId = myMemoryId * 4294967296 + noticeId");
			} else if (oldVersion == 23) {
                // Version 23 needs only subUsername and subPassword on memory and login_user, then
                // the notice re-keying.
                database.execSQL("ALTER TABLE memory ADD COLUMN subUsername string;");
                database.execSQL("ALTER TABLE memory ADD COLUMN subPassword string;");
                database.execSQL("ALTER TABLE login_user ADD COLUMN subUsername string;");
                database.execSQL("ALTER TABLE login_user ADD COLUMN subPassword string;");
                database.execSQL("UPDATE notice SET keyId = myMemoryId * 4294967296 + noticeId");
			} else if (oldVersion == 24) {
                // Notice keys were memory id times notice id, which two pairs can share.
                database.execSQL("UPDATE notice SET keyId = myMemoryId * 4294967296 + noticeId");
			}
                
        } catch (SQLException e) {
            // The error is logged and swallowed. A failed drop or create in the first branch
            // therefore still returns normally, and the platform records the new version.
            Log.e(LOG_TAG, "[onUpgrade]", e);
        }
    }

    /**
     * DaoManager caches DAOs by connection source and class, so repeated calls return the same
     * instance instead of building a new one. The second type argument is the id type used by
     * lookups such as queryForId.
     */
    public Dao<Message, Integer> getMessageDao() throws SQLException {
        return DaoManager.createDao(connectionSource, Message.class);
    }

    public Dao<Notice, Integer> getNoticeDao() throws SQLException {
        return DaoManager.createDao(connectionSource, Notice.class);
    }

    public Dao<SimpleUser, Integer> getSimpleUserDao() throws SQLException {
        return DaoManager.createDao(connectionSource, SimpleUser.class);
    }

    /**
     * PostData and Room use Long ids; every other getter here uses Integer.
     */
    public Dao<PostData, Long> getPostDataDao() throws SQLException {
        return DaoManager.createDao(connectionSource, PostData.class);
    }

    public Dao<MultiMedia, Integer> getMultimediaDao() throws SQLException {
        return DaoManager.createDao(connectionSource, MultiMedia.class);
    }

    /**
     * Like every getter here, it passes SQLException on to the caller instead of logging it.
     */
    public Dao<Room, Long> getRoomDao() throws SQLException {
        return DaoManager.createDao(connectionSource, Room.class);
    }

    public Dao<Memory, Integer> getMemoryDao() throws SQLException {
        return DaoManager.createDao(connectionSource, Memory.class);
    }

    public Dao<LoginUser, Integer> getLoginUserDao() throws SQLException {
        return DaoManager.createDao(connectionSource, LoginUser.class);
    }

    public Dao<RoomMemory, Integer> getRoomMemoryDao() throws SQLException {
        return DaoManager.createDao(connectionSource, RoomMemory.class);

    }
    
    /**
     * Clazz is one of the tables onCreate creates.
     */
    public Dao<Clazz, Integer> getClazzDao() throws SQLException {
        return DaoManager.createDao(connectionSource, Clazz.class);

    }

    /**
     * Deletes every row of the table mapped by clazz but keeps the table and its columns. clazz
     * must be a class that ORMLite can map to a table. A failure is only logged, so the caller
     * cannot tell whether any rows remain.
     */
    public void clearTable(Class<?> clazz) {
        try {
            TableUtils.clearTable(connectionSource, clazz);
        } catch (SQLException e) {
            Log.e(LOG_TAG, "[clearTable]", e);
        }
    }

}
