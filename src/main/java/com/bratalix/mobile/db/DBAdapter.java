/*
 * Stores and queries the app's local SQLite data through ORMLite DAOs taken from one DBHelper:
 * member records (Memory), login users, chat and notice messages, notices, rooms and room links,
 * posts with their media, simple users and classes. DBAdapter is a lazily created singleton, and
 * close() releases the helper and clears the singleton so that the next instance() call opens
 * everything again. Many reads and deletes are scoped to the current memory id, which is read from
 * PreManager on each call rather than cached, so switching the current memory changes what later
 * calls see. Batch inserts share mConnection: they turn autocommit off, write every row, commit,
 * and turn autocommit back on, and endBatch in the finally block rolls back when a failure left
 * that sequence unfinished. Methods that use a DAO or raw SQL catch SQLException, log it and
 * return a sentinel (-1, 0, null, false or an empty list, depending on the method), so callers
 * must check return values instead of catching exceptions.
 */
package com.bratalix.mobile.db;

import android.content.Context;
import android.util.Log;

import com.andruby.logutils.FLog;
import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.bratalix.mobile.data.Clazz;
import com.bratalix.mobile.data.LoginUser;
import com.bratalix.mobile.data.Memory;
import com.bratalix.mobile.data.Message;
import com.bratalix.mobile.data.MultiMedia;
import com.bratalix.mobile.data.Notice;
import com.bratalix.mobile.data.NoticeMessage;
import com.bratalix.mobile.data.PostData;
import com.bratalix.mobile.data.Room;
import com.bratalix.mobile.data.RoomMemory;
import com.bratalix.mobile.data.SimpleUser;
import com.bratalix.mobile.snsp.protocol.SNSP;
import com.bratalix.mobile.util.ChineseToEnglish;
import com.bratalix.mobile.util.PreManager;
import com.bratalix.mobile.util.SysConstants;
import com.bratalix.mobile.util.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Single access point to local persistence. The constructor is protected, so callers go through
 * instance(Context), and every method works on the helper and connection created by that first
 * call.
 */
public class DBAdapter {
    private static final String LOG_TAG = DBAdapter.class.getSimpleName();

    /**
     * Source of every DAO used below. It is nulled by close(), so all methods assume it is set;
     * after close() a fresh adapter must be obtained from instance() before any further call.
     */
    protected DBHelper mDbHelper;
    /**
     * Context from the first instance() call. Later calls with a different context don't replace
     * it, and methods without a context parameter use it for PreManager lookups and getPingYin.
     */
    private Context mContext;

    /**
     * Shared adapter. It is created on first use and reset to null by close().
     */
    private static DBAdapter instance;

    /**
     * One writable connection shared by every batch insert. Autocommit is switched on and off on
     * it, so all batches share its transaction state, and endBatch inspects that state to decide
     * whether to roll back.
     */
    AndroidDatabaseConnection mConnection;

    /**
     * Opens the writable database at once, so building the adapter touches the database file. The
     * connection wrapping it is opened read-write.
     */
    protected DBAdapter(Context context) {
        mContext = context;
        // OpenHelperManager counts references to the helper; the matching releaseHelper call is in
        // close().
        mDbHelper = OpenHelperManager.getHelper(context, DBHelper.class);
        mConnection = new AndroidDatabaseConnection(mDbHelper
                .getWritableDatabase(), true);
    }

    /**
     * Synchronized so that two threads making the first call at the same moment still create a
     * single adapter. The context argument is used only when the adapter is created.
     */
    public static synchronized DBAdapter instance(Context context) {
        if (instance == null) {
            instance = new DBAdapter(context);
        }
        return instance;
    }

    /**
     * The null check makes a second close() a no-op. The helper is released before the connection
     * is closed, and the fields are cleared afterwards so later code can't reach the closed
     * objects.
     */
    public void close() {
        if (mDbHelper != null) {
            OpenHelperManager.releaseHelper();
            mConnection.closeQuietly();
            mConnection = null;
            mDbHelper = null;
            // With the singleton cleared, the next instance() builds a new adapter with a new
            // helper and a new connection.
            instance = null;
        }
    }

    /**
     * Ends a batch transaction that a failing row left open on this thread, dropping the batch's
     * rows. After a commit no transaction is open and this does nothing.
     */
    private void endBatch() {
        try {
            // Each successful batch ends with setAutoCommit(true), so finding autocommit still off
            // means a batch threw after starting its transaction and before that last step.
            if (!mConnection.isAutoCommit()) {
                // A null savepoint rolls back the whole open transaction, discarding every row the
                // batch wrote before the failure.
                mConnection.rollback(null);
            }
        } catch (SQLException e) {
            // A failed rollback is only logged and is not passed back to the batch method that
            // called this.
            FLog.e(LOG_TAG, e, "[endBatch]");
        }
    }

    /**
     * Inserts the row, or replaces the row that has the same id. The return value is the caller's
     * own memoryId, not a count of changed rows; -1 means the write threw. Unlike the list form,
     * this does not set nameString.
     */
    public int insertMemory(Memory memory) {
        try {
            Dao<Memory, Integer> memoryDao = mDbHelper
                    .getMemoryDao();
            memoryDao.createOrUpdate(memory);
            return memory.memoryId;
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[insertMemory]");
            return -1;
        }
    }

    /**
     * Same insert-or-replace contract as the single insertMemory, keyed on the login user's
     * memoryId; -1 on error.
     */
    public int insertLoginUser(LoginUser loginUser) {
        try {
            Dao<LoginUser, Integer> loginUserDao = mDbHelper
                    .getLoginUserDao();
            loginUserDao.createOrUpdate(loginUser);
            return loginUser.memoryId;
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[insertLoginUser]");
            return -1;
        }
    }

    /**
     * Returns null both when no row has this id and when the query throws.
     */
    public LoginUser getLoginUser(int memoryId) {
        try {
            Dao<LoginUser, Integer> loginUserDao = mDbHelper
                    .getLoginUserDao();
            return loginUserDao.queryForId(memoryId);
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[getLoginUser]");
            return null;
        }
    }

    /**
     * Rewrites loginName and pwd together on the row whose id is memoryId. Returns the number of
     * rows changed, so 0 means no such row and -1 means an error.
     */
    public int updateLoginUser(int memoryId, String loginName, String pwd) {
        try {
            Dao<LoginUser, Integer> loginUserDao = mDbHelper
                    .getLoginUserDao();
            UpdateBuilder<LoginUser, Integer> updateBuilder = loginUserDao
                    .updateBuilder();
            updateBuilder.updateColumnValue("loginName", loginName);
            updateBuilder.updateColumnValue("pwd", pwd);
            updateBuilder.where().idEq(memoryId);
            return updateBuilder.update();
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[updateLoginUser]");
            return -1;
        }
    }

    /**
     * Returns the number of rows deleted (0 when the id is unknown), or -1 on error.
     */
    public int deleteLoginUser(int memoryId) {
        try {
            Dao<LoginUser, Integer> loginUserDao = mDbHelper
                    .getLoginUserDao();
            return loginUserDao.deleteById(memoryId);
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[deleteLoginUser]");
            return -1;
        }
    }

    /**
     * Returns 0 once every row is stored, or -1 on error.
     */
    public int insertMemory(ArrayList<Memory> memoryList) {
        try {
            Dao<Memory, Integer> memoryDao = mDbHelper
                    .getMemoryDao();
            // From here until the commit, every createOrUpdate joins one transaction on
            // mConnection, so the list is stored completely or, through endBatch, not at all.
            memoryDao.setAutoCommit(mConnection, false);
            for (Memory memory : memoryList) {
                if (memory.memoryId == 7593) {
                    Log.e("debug", "--->" + memory.groupName);
                }
                // nameString is filled from getPingYin(name) before each row is stored;
                // getMemorysByName matches its pattern against this column as well as name. Rows
                // written by the single-row insertMemory don't get it.
                memory.nameString = ChineseToEnglish.getPingYin(memory.name,
                        mContext);
                memoryDao.createOrUpdate(memory);
            }
            // Commit first, then restore autocommit; if either step is never reached, the finally
            // block's endBatch rolls the transaction back.
            memoryDao.commit(mConnection);
            memoryDao.setAutoCommit(mConnection, true);
            return 0;
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[insertMemory]");
        } finally {
            // endBatch also runs after a successful commit, where autocommit is already back on
            // and it does nothing.
            endBatch();
        }

        // Reached only through the catch block, after endBatch has undone the partial batch.
        return -1;
    }

    /**
     * Returns null both for a missing row and for a query error.
     */
    public Memory getMemory(int memoryId) {
        try {
            Dao<Memory, Integer> memoryDao = mDbHelper
                    .getMemoryDao();
            return memoryDao.queryForId(memoryId);
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[getMemory]");
            return null;
        }
    }

    /**
     * The clauses are combined left to right by ORMLite, giving (nameString LIKE p OR name LIKE p)
     * AND profileTitle NOT IN (list). A member whose profileTitle is one of the listed titles is
     * never returned, even on an exact name match. Returns null on error.
     */
    public List<Memory> getMemorysByName(String name) {
        try {
            Dao<Memory, Integer> memoryDao = mDbHelper
                    .getMemoryDao();
            QueryBuilder<Memory, Integer> queryBuilder = memoryDao
                    .queryBuilder();
            Where<Memory, Integer> where = queryBuilder.where();
            // Fixed profileTitle values that the search always leaves out of its results.
            List<String> objects = new ArrayList<String>();
            objects.add("爸爸");
            objects.add("妈妈");
            objects.add("爷爷");
            objects.add("奶奶");
            objects.add("姥姥");
            objects.add("姥爷");

            objects.add("叔叔");
            objects.add("阿姨");

            // fuzzy pattern: every character of the name separated by wildcards
            StringBuffer sb = new StringBuffer("%");
            // Example: name "ab" gives "%a%b%", which matches any value holding a and then b in
            // that order with anything between them. An empty name leaves just "%", which matches
            // every non-null value.
            for (int i = 0; i < name.length(); i++) {
                sb.append(name.substring(i, i + 1)).append("%");
            }
            Log.e("debug", "search name====" + sb.toString());
            where.like("nameString", sb.toString());
            where.or().like("name", sb.toString());
            where.and().notIn("profileTitle", objects);
            // Returns null on error rather than an empty list.
            return queryBuilder.query();
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[getMemory]");
            return null;
        }
    }

    /**
     * With onlyChild false no isChild condition is added, so both child and non-child rows of the
     * class come back; with true only rows with isChild true do. Returns null on error.
     */
    public List<Memory> getClazzMemorys(long clazzId, boolean onlyChild) {
        try {
            Dao<Memory, Integer> memoryDao = mDbHelper
                    .getMemoryDao();
            QueryBuilder<Memory, Integer> queryBuilder = memoryDao
                    .queryBuilder();
            Where<Memory, Integer> where = queryBuilder.where();
            where.eq("clazzId", clazzId);
            if (onlyChild) {
                where.and().eq("isChild", onlyChild);
            }
            return queryBuilder.query();
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[getMemory]");
            return null;
        }
    }

    /**
     * Selects the rows whose groupName matches and whose isChild is false; the result depends only
     * on groupName. Returns null on error.
     */
    public List<Memory> getClazzMemorys(long clazzId, String groupName) {
        try {
            Dao<Memory, Integer> memoryDao = mDbHelper
                    .getMemoryDao();
            QueryBuilder<Memory, Integer> queryBuilder = memoryDao
                    .queryBuilder();
            Where<Memory, Integer> where = queryBuilder.where();
            where.eq("groupName", groupName);
            where.and().eq("isChild", false);

            return queryBuilder.query();
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[getMemory]");
            return null;
        }
    }

    /**
     * Members of the group other than the current memory, non-child rows only. notIn with a single
     * value acts as not-equal. Returns null on error.
     */
    public List<Memory> getGroupMemorysExceptSelf(String groupName) {
        try {
            Dao<Memory, Integer> memoryDao = mDbHelper
                    .getMemoryDao();
            QueryBuilder<Memory, Integer> queryBuilder = memoryDao
                    .queryBuilder();
            Where<Memory, Integer> where = queryBuilder.where();
            where.eq("isChild", false);
            where.and().eq("groupName", groupName);
            where.and().notIn("memoryId", PreManager.instance(mContext).getCurrentMemoryId());

            return queryBuilder.query();
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[getMemory]");
            return null;
        }
    }

    /**
     * Deletes the non-child rows of the group and returns how many went. It returns 0 on error
     * too, so 0 alone doesn't tell an error from an empty group.
     */
    public int deleteGroupMemorys(String groupName) {
        try {
            Dao<Memory, Integer> memoryDao = mDbHelper
                    .getMemoryDao();
            DeleteBuilder<Memory, Integer> deleteBuilder = memoryDao
                    .deleteBuilder();
            Where<Memory, Integer> where = deleteBuilder.where();
            where.eq("groupName", groupName);
            where.and().eq("isChild", false);

            return deleteBuilder.delete();
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[getMemory]");
        }
        return 0;
    }

    /**
     * Looks in room_memory for a row owned by the current memory in roomId whose targetId differs
     * from the memoryId argument. The selected column is the one filtered to the current memory
     * id, so a hit returns that id and a miss or error returns -1.
     */
    public int getMemoryId(Context context, long roomId, int memoryId) {
        try {
            Dao<RoomMemory, Integer> roomMemoryDao = mDbHelper
                    .getRoomMemoryDao();
            // Placeholders are filled in order: the current memory id, then roomId, then the
            // memoryId argument for targetId. All three are numbers, so %d writes them as plain
            // decimals.
            String sql = "select memoryId from room_memory where memoryId=%d and roomId=%d and targetId<>%d";
            GenericRawResults<Integer> rawResults = roomMemoryDao.queryRaw(String
                            .format(sql,
                                    PreManager.instance(context)
                                            .getCurrentMemoryId(), roomId,
                                    memoryId), new RawRowMapper<Integer>() {
                        @Override
                        public Integer mapRow(String[] categories,
                                              String[] values) throws SQLException {
                            // Parses the single selected column; a row with no values maps to -1.
                            return values != null && values.length > 0 ? Integer
                                    .parseInt(values[0]) : -1;
                        }
                    }
            );
            int result = -1;
            if (rawResults != null) {
                // getFirstResult gives null when no row matched, and result then keeps its -1.
                Integer ret = rawResults.getFirstResult();
                if (ret != null) {
                    result = ret;
                }
            }
            return result;
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[getMemory]");
        }
        return -1;
    }

    /**
     * True only when a row with this id exists; false for a missing row and for a query error
     * alike.
     */
    public boolean checkMemory(int memoryId) {
        try {
            Dao<Memory, Integer> memoryDao = mDbHelper
                    .getMemoryDao();

            Memory result = memoryDao.queryForId(memoryId);
            if (result != null) {
                return true;
            }
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[getMemory]");
        }
        return false;
    }

    /**
     * A null list returns at once. createIfNotExists leaves a message whose id is already stored
     * unchanged instead of overwriting it, and all the creates share one transaction on
     * mConnection.
     */
    public void insertMessage(ArrayList<Message> messageList) {
        if (messageList == null) {
            return;
        }

        try {
            Dao<Message, Integer> messageDao = mDbHelper
                    .getMessageDao();
            messageDao.setAutoCommit(mConnection, false);

            for (Message message : messageList) {
                messageDao.createIfNotExists(message);
            }
            messageDao.commit(mConnection);
            messageDao.setAutoCommit(mConnection, true);
        } catch (SQLException e) {
            // Logged with Log.e rather than FLog; the rollback still happens in finally.
            Log.e(LOG_TAG, "[insertMessage]", e);
        } finally {
            endBatch();
        }
    }


    /**
     * keyId is derived from the current memory id and the notice id, so one notice gets a
     * different key under each logged-in memory. For example, memory 12 with notice 345 gives 12 *
     * 2^32 + 345, so no two pairs share a key while notice ids stay below 2^32 (DBHelper re-keys
     * older rows the same way). noticeId must be set before the call. The passed object is
     * modified in place and returned.
     */
    public Notice getNoticeKey(Notice notice) {
        // Read on every call, so the key follows whichever memory is current at that moment.
        int myMemoryId = PreManager.instance(mContext).getCurrentMemoryId();
        // The L suffix makes the multiply run in long arithmetic; as an int product it would
        // overflow for any memory id above 0. Example: memory 3 and notice 7 give 3 * 4294967296 +
        // 7 = 12884901895.
        notice.keyId = myMemoryId * 4294967296L + notice.noticeId;
        return notice;
    }

    /**
     * Each notice gets its keyId before createOrUpdate, so the key depends on the memory
     * current at insert time. A null list is a no-op.
     */
    public void insertNotices(ArrayList<Notice> messageList) {
        if (messageList == null) {
            return;
        }

        try {
            Dao<Notice, Integer> messageDao = mDbHelper
                    .getNoticeDao();
            messageDao.setAutoCommit(mConnection, false);

            for (Notice message : messageList) {
                // Because the key is set first, storing the same notice again under the same
                // memory replaces its row instead of adding a second one.
                messageDao.createOrUpdate(getNoticeKey(message));
            }
            messageDao.commit(mConnection);
            messageDao.setAutoCommit(mConnection, true);
        } catch (SQLException e) {
            Log.e(LOG_TAG, "[insertMessage]", e);
        } finally {
            endBatch();
        }
    }

    /**
     * Despite the name, this inserts the notice when no row has its key, since createOrUpdate both
     * inserts and replaces. A null notice is ignored and errors are only logged.
     */
    public void updateNotices(Notice notice) {
        if (notice == null) {
            return;
        }
        try {
            Dao<Notice, Integer> messageDao = mDbHelper
                    .getNoticeDao();
            messageDao.createOrUpdate(getNoticeKey(notice));
        } catch (SQLException e) {
            Log.e(LOG_TAG, "[insertMessage]", e);
        }

    }

    /**
     * Stores a message as Utils.convertToMessage maps it: memoryId and postMemoryId are both the
     * current memory, and acceptMemoryId takes the message's own memory id. Returns the new local
     * id, or -1 when msg is null or the insert fails.
     */
    public int insertMessage(Context context, SNSP.SNSPMessage msg) {
        return msg == null ? -1 : insertMessage(Utils.convertToMessage(context, msg));
    }

    /**
     * Plain create with no existence check. Returns message.id as it stands after the insert, or
     * -1 when the insert throws.
     */
    public int insertMessage(Message message) {
        try {
            Dao<Message, Integer> messageDao = mDbHelper
                    .getMessageDao();

            messageDao.create(message);
            return message.id;
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[insertMessage]");
            return -1;
        }
    }

    /**
     * Returns the stored sendStatus, or 1 when the row is missing or the query throws, so a stored
     * 1 can't be told apart from those two cases.
     */
    public int getMessageSendStatus(int msgId) {
        try {
            Dao<Message, Integer> messageDao = mDbHelper
                    .getMessageDao();
            Message message = messageDao.queryForId(msgId);
            if (message != null) {
                return message.sendStatus;
            }
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[updateMessageSendStatus]");
        }
        return 1;
    }

    /**
     * Sets sendStatus on the row with local id msgId and returns the rows changed (0 when the id
     * is unknown), or -1 on error.
     */
    public int updateMessageSendStatus(int msgId, int sendStatus) {
        try {
            Dao<Message, Integer> messageDao = mDbHelper
                    .getMessageDao();
            UpdateBuilder<Message, Integer> updateBuilder = messageDao
                    .updateBuilder();
            updateBuilder.updateColumnValue("sendStatus", sendStatus).where()
                    .idEq(msgId);
            return updateBuilder.update();
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[updateMessageSendStatus]");
        }
        return -1;
    }

    /**
     * A bulk update over the whole message table: every row still at MESSAGE_SENDING becomes
     * MESSAGE_FAILED, whatever its memory or room. Returns the number of rows changed.
     */
    public int updateRetryStatusToFailed() {
        try {
            Dao<Message, Integer> messageDao = mDbHelper
                    .getMessageDao();
            UpdateBuilder<Message, Integer> updateBuilder = messageDao
                    .updateBuilder();
            updateBuilder.updateColumnValue("sendStatus", SysConstants.MESSAGE_FAILED)
                    .where().eq("sendStatus", SysConstants.MESSAGE_SENDING);
            return updateBuilder.update();
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[updateMessageSendStatus]");
        }
        return -1;
    }

    /**
     * Stores the retry count on one message and returns the rows changed, or -1 on error.
     */
    public int updateMessageSendRetryTimes(int msgId, int retryTimes) {
        try {
            Dao<Message, Integer> messageDao = mDbHelper
                    .getMessageDao();
            UpdateBuilder<Message, Integer> updateBuilder = messageDao
                    .updateBuilder();
            updateBuilder.updateColumnValue("sendRetryTimes", retryTimes)
                    .where().idEq(msgId);
            return updateBuilder.update();
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[updateMessageSendStatus]");
        }
        return -1;
    }

    /**
     * Writes the long msgId column, which is separate from the int primary key id used to find the
     * row. getAudioPath later looks messages up by this column.
     */
    public int updateMessageId(int id, long msgId) {
        try {
            Dao<Message, Integer> messageDao = mDbHelper
                    .getMessageDao();
            UpdateBuilder<Message, Integer> updateBuilder = messageDao
                    .updateBuilder();
            updateBuilder.updateColumnValue("msgId", msgId).where().idEq(id);
            return updateBuilder.update();
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[updateMessageSendStatus]");
        }
        return -1;
    }

    /**
     * Stores audioRead on one message and returns the rows changed, or -1 on error.
     */
    public int updateMessageAudioRead(int msgId, int audioRead) {
        try {
            Dao<Message, Integer> messageDao = mDbHelper
                    .getMessageDao();
            UpdateBuilder<Message, Integer> updateBuilder = messageDao
                    .updateBuilder();
            updateBuilder.updateColumnValue("audioRead", audioRead).where()
                    .idEq(msgId);
            return updateBuilder.update();
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[updateMessageAudioRead]");
        }
        return -1;
    }

    /**
     * Every notice of the given type stored under the current memory, unsorted and unpaged.
     * Returns an empty list on error, never null.
     */
    public List<Notice> getAllNoticeList(Context context, int type) {
        List<Notice> messageList = new ArrayList<Notice>();
        try {
            Dao<Notice, Integer> messageDao = mDbHelper
                    .getNoticeDao();
            QueryBuilder<Notice, Integer> queryBuilder = messageDao
                    .queryBuilder();
            Where<Notice, Integer> where = queryBuilder.where();
            where.eq("myMemoryId",
                    PreManager.instance(context).getCurrentMemoryId()).and()
                    .eq("type", type);
            messageList.addAll(queryBuilder.query());
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[getMessageList]");
        }
        return messageList;
    }

    /**
     * pageOffset is a row offset, not a page number. Returns 20 notices per call, newest
     * createTime first.
     */
    public List<Notice> getNoticeList(Context context, int type, long pageOffset) {
        List<Notice> messageList = new ArrayList<Notice>();
        try {
            Dao<Notice, Integer> messageDao = mDbHelper
                    .getNoticeDao();
            QueryBuilder<Notice, Integer> queryBuilder = messageDao
                    .queryBuilder();
            Where<Notice, Integer> where = queryBuilder.where();
            where.eq("myMemoryId",
                    PreManager.instance(context).getCurrentMemoryId()).and()
                    .eq("type", type);
            // Example: pageOffset 40 skips the 40 newest notices and returns the 41st to 60th by
            // createTime descending.
            messageList.addAll(queryBuilder.orderBy("createTime", false)
                    .limit(20l).offset(pageOffset).query());
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[getMessageList]");
        }
        return messageList;
    }
    /**
     * Reads the message table, not the notice table: the current memory's rows of this type that
     * have readStatus 0 and message_type 2. Empty list on error.
     */
    public List<Message> getNoticeUnReadList(Context context, int type) {
        List<Message> messageList = new ArrayList<Message>();
        try {
            Dao<Message, Integer> messageDao = mDbHelper
                    .getMessageDao();
            QueryBuilder<Message, Integer> queryBuilder = messageDao
                    .queryBuilder();
            Where<Message, Integer> where = queryBuilder.where();

            where.eq("memoryId",
                    PreManager.instance(context).getCurrentMemoryId()).and()
                    .eq("type", type).and().eq("readStatus", 0).and()
                    .eq("message_type", 2);
            messageList.addAll(queryBuilder.query());
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[getLastMessage]");
        }
        return messageList;
    }

    /**
     * Counts by loading every matching notice and taking the list size; an error yields 0 because
     * the list comes back empty.
     */
    public long getNoticeCount(Context context, int type) {
        return getAllNoticeList(context, type).size();
    }

    /**
     * Matches on postMemoryId, which the SNSP-converting insertMessage sets to the current memory.
     * pageNum starts at 1: the offset is (pageNum - 1) * 20, so pageNum 2 takes the 21st to 40th
     * rows by id descending. maxMsgId -1 disables the upper bound; any other value keeps only ids
     * at or below it.
     */
    public List<Message> getMessageList(Context context, long roomId,
                                        int pageNum, int maxMsgId) {
        List<Message> messageList = new ArrayList<Message>();
        try {
            Dao<Message, Integer> messageDao = mDbHelper
                    .getMessageDao();
            QueryBuilder<Message, Integer> queryBuilder = messageDao
                    .queryBuilder();
            Where<Message, Integer> where = queryBuilder.where();
            where.eq("postMemoryId",
                    PreManager.instance(context).getCurrentMemoryId()).and()
                    .eq("roomId", roomId);
            if (maxMsgId != -1) {
                where.and().le("id", maxMsgId);
            }
            messageList.addAll(queryBuilder.orderBy("id", false).limit(20l)
                    .offset((pageNum - 1) * 20l).query());
            // The query fetched the newest rows of the page first; this sort puts them back in
            // ascending id order before they are returned.
            Collections.sort(messageList, new Comparator<Message>() {

                @Override
                public int compare(Message lhs, Message rhs) {
                    return lhs.id - rhs.id;
                }
            });
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[getMessageList]");
        }
        return messageList;
    }

    /**
     * Same paging and ordering as getMessageList, but rows with message_type 2 are excluded.
     */
    public List<Message> getMessageListForChatList(Context context, long roomId,
                                                   int pageNum, int maxMsgId) {
        List<Message> messageList = new ArrayList<Message>();
        try {
            Dao<Message, Integer> messageDao = mDbHelper
                    .getMessageDao();
            QueryBuilder<Message, Integer> queryBuilder = messageDao
                    .queryBuilder();
            Where<Message, Integer> where = queryBuilder.where();
            where.eq("postMemoryId",
                    PreManager.instance(context).getCurrentMemoryId()).and()
                    .eq("roomId", roomId).and()
                    .notIn("message_type", 2);
            if (maxMsgId != -1) {
                where.and().le("id", maxMsgId);
            }
            messageList.addAll(queryBuilder.orderBy("id", false).limit(20l)
                    .offset((pageNum - 1) * 20l).query());
            Collections.sort(messageList, new Comparator<Message>() {

                @Override
                public int compare(Message lhs, Message rhs) {
                    return lhs.id - rhs.id;
                }
            });
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[getMessageList]");
        }
        return messageList;
    }

    /**
     * Only message_type 3 and the optional maxMsgId bound filter the rows; no memory id condition
     * is applied, so rows stored under every memory qualify. Paging is the same 1-based pageNum as
     * getMessageList.
     */
    public List<Message> getMessageListForCardList(Context context, int pageNum, int maxMsgId) {
        List<Message> messageList = new ArrayList<Message>();
        try {
            Dao<Message, Integer> messageDao = mDbHelper
                    .getMessageDao();
            QueryBuilder<Message, Integer> queryBuilder = messageDao
                    .queryBuilder();
            Where<Message, Integer> where = queryBuilder.where();
            where
                    .eq("message_type", 3);
            if (maxMsgId != -1) {
                where.and().le("id", maxMsgId);
            }
            messageList.addAll(queryBuilder.orderBy("id", false).limit(20l)
                    .offset((pageNum - 1) * 20l).query());
            Collections.sort(messageList, new Comparator<Message>() {

                @Override
                public int compare(Message lhs, Message rhs) {
                    return lhs.id - rhs.id;
                }
            });
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[getMessageList]");
        }
        return messageList;
    }
    /**
     * pageCount is passed straight to offset, so it counts rows, not pages: pageCount 20 returns
     * the 21st to 40th newest rows by createTime.
     */
    public List<Message> getReceiveNoticeList(Context context, int type,
                                             int pageCount) {
        List<Message> messageList = new ArrayList<Message>();
        try {
            Dao<Message, Integer> messageDao = mDbHelper
                    .getMessageDao();
            QueryBuilder<Message, Integer> queryBuilder = messageDao
                    .queryBuilder();
            Where<Message, Integer> where = queryBuilder.where();
            where.eq("memoryId",
                    PreManager.instance(context).getCurrentMemoryId()).and()
                    .eq("type", type).and()
                    .eq("message_type", 2);
            queryBuilder.orderBy("createTime", false);
            messageList.addAll(queryBuilder.limit(20l).offset(pageCount)
                    .query());
            // Collections.sort is stable, so after sorting by readStatus the newest-first order
            // from the query survives within each group; readStatus 0 rows come before readStatus
            // 1 rows.
            Collections.sort(messageList, new Comparator<Message>() {

                @Override
                public int compare(Message lhs, Message rhs) {
                    return lhs.readStatus - rhs.readStatus;
                }
            });
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[getMessageList]");
        }
        return messageList;
    }

    /**
     * Like getReceiveNoticeList, but the type argument is matched against message_type and the
     * type column isn't filtered. pageCount is again a row offset, and the page is stably
     * re-sorted by readStatus.
     */
    public List<Message> getCardList(Context context, int type,
                                     int pageCount) {
        List<Message> messageList = new ArrayList<Message>();
        try {
            Dao<Message, Integer> messageDao = mDbHelper
                    .getMessageDao();
            QueryBuilder<Message, Integer> queryBuilder = messageDao
                    .queryBuilder();
            Where<Message, Integer> where = queryBuilder.where();
            where.eq("memoryId",
                    PreManager.instance(context).getCurrentMemoryId()).and()
                    .eq("message_type", type);
            queryBuilder.orderBy("createTime", false);
            messageList.addAll(queryBuilder.limit(20l).offset(pageCount)
                    .query());
            Collections.sort(messageList, new Comparator<Message>() {

                @Override
                public int compare(Message lhs, Message rhs) {
                    return lhs.readStatus - rhs.readStatus;
                }
            });
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[getMessageList]");
        }
        return messageList;
    }
    /**
     * The next 20 older than the pageCount newest, oldest createTime first, then stably re-sorted
     * by readStatus.
     */
    public List<Message> getCardListOldestFirst(Context context, int type,
                                     int pageCount) {
        List<Message> messageList = new ArrayList<Message>();
        try {
            Dao<Message, Integer> messageDao = mDbHelper
                    .getMessageDao();
            QueryBuilder<Message, Integer> queryBuilder = messageDao
                    .queryBuilder();
            Where<Message, Integer> where = queryBuilder.where();
            where.eq("memoryId",
                    PreManager.instance(context).getCurrentMemoryId()).and()
                    .eq("message_type", type);
            queryBuilder.orderBy("createTime", false);
            messageList.addAll(queryBuilder.limit(20l).offset(pageCount)
                    .query());
            // Reversing before the stable sort leaves each readStatus group in oldest-first order
            // instead of newest-first.
            Collections.reverse(messageList);
            Collections.sort(messageList, new Comparator<Message>() {

                @Override
                public int compare(Message lhs, Message rhs) {
                    return lhs.readStatus - rhs.readStatus;
                }
            });
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[getMessageList]");
        }
        return messageList;
    }
    /**
     * Counts by loading every matching row through getAllCardList; an error yields 0.
     */
    public  int getCardCount(Context context, int type){
        return getAllCardList(context,type).size();
    }
    /**
     * Every row of the current memory with this message_type, newest createTime first, unpaged.
     * Empty list on error.
     */
    public List<Message> getAllCardList(Context context, int type) {
        List<Message> messageList = new ArrayList<Message>();
        try {
            Dao<Message, Integer> messageDao = mDbHelper
                    .getMessageDao();
            QueryBuilder<Message, Integer> queryBuilder = messageDao
                    .queryBuilder();
            Where<Message, Integer> where = queryBuilder.where();
            where.eq("memoryId",
                    PreManager.instance(context).getCurrentMemoryId()).and()
                    .eq("message_type", type);
            queryBuilder.orderBy("createTime", false);
            messageList.addAll(queryBuilder.query());
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[getMessageList]");
        }
        return messageList;
    }
    /**
     * Deletes the current memory's rows whose message_type equals type. Only the deleteBuilder
     * built here is executed, and errors are only logged.
     */
    public void deleteCardList(Context context, int type) {
        try {
            Dao<Message, Integer> messageDao = mDbHelper
                    .getMessageDao();
            DeleteBuilder<Message, Integer> deleteBuilder = messageDao
                    .deleteBuilder();
            Where<Message, Integer> where = deleteBuilder.where();
            where.eq("memoryId",
                    PreManager.instance(context).getCurrentMemoryId()).and()
                    .eq("message_type", type);
            messageDao.deleteBuilder().where().eq("memoryId",
                    PreManager.instance(context).getCurrentMemoryId());
            deleteBuilder.delete();
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[getMessageList]");
        }
    }

    /**
     * Unpaged form of getReceiveNoticeList with the same readStatus ordering.
     */
    public List<Message> getReceiveNoticeList(Context context, int type) {
        List<Message> messageList = new ArrayList<Message>();
        try {
            Dao<Message, Integer> messageDao = mDbHelper
                    .getMessageDao();
            QueryBuilder<Message, Integer> queryBuilder = messageDao
                    .queryBuilder();
            Where<Message, Integer> where = queryBuilder.where();
            where.eq("memoryId",
                    PreManager.instance(context).getCurrentMemoryId()).and()
                    .eq("type", type).and()
                    .eq("message_type", 2);
            queryBuilder.orderBy("createTime", false);
            messageList.addAll(queryBuilder.query());
            // Stable sort by readStatus, as in the paged version, so newest-first order holds
            // within each read state.
            Collections.sort(messageList, new Comparator<Message>() {

                @Override
                public int compare(Message lhs, Message rhs) {
                    return lhs.readStatus - rhs.readStatus;
                }
            });
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[getMessageList]");
        }
        return messageList;
    }

    /**
     * Here pageNum is the row limit and offsetCount the row offset: offsetCount 10 with pageNum 5
     * returns the 11th to 15th newest by createTime. Unlike getReceiveNoticeList, no readStatus
     * re-sort is applied.
     */
    public List<Message> getReceiveNoticeListForRe(Context context, int type,
                                                  int offsetCount, long pageNum) {
        List<Message> messageList = new ArrayList<Message>();
        try {
            Dao<Message, Integer> messageDao = mDbHelper
                    .getMessageDao();
            QueryBuilder<Message, Integer> queryBuilder = messageDao
                    .queryBuilder();
            Where<Message, Integer> where = queryBuilder.where();
            where.eq("memoryId",
                    PreManager.instance(context).getCurrentMemoryId()).and()
                    .eq("type", type).and()
                    .eq("message_type", 2);
            queryBuilder.orderBy("createTime", false);
            messageList.addAll(queryBuilder.limit(pageNum).offset(offsetCount)
                    .query());
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[getMessageList]");
        }
        return messageList;
    }

    /**
     * Looks the message up by its local id; null when it is absent or the query throws.
     */
    public Message getMessage(int messageId) {
        try {
            Dao<Message, Integer> messageDao = mDbHelper
                    .getMessageDao();
            return messageDao.queryBuilder().where().eq("id", messageId)
                    .queryForFirst();
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[getMessage]");
        }

        return null;
    }

    /**
     * Moves one message to another room and returns the rows changed, or -1 on error.
     */
    public int updateMessageRoom(int msgId, long roomId) {
        try {
            Dao<Message, Integer> messageDao = mDbHelper
                    .getMessageDao();
            UpdateBuilder<Message, Integer> updateBuilder = messageDao
                    .updateBuilder();
            updateBuilder.updateColumnValue("roomId", roomId).where()
                    .idEq(msgId);
            return updateBuilder.update();
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[getMessage]");
        }
        return -1;
    }

    /**
     * Writes the message_read column. updateNoticeReadStatus writes readStatus, which is the column the
     * unread queries here filter on.
     */
    public int updateNoticeRead(int id, int message_read) {
        // Sets message_read on one row and returns the rows changed, or -1 on error.
        try {
            Dao<Message, Integer> messageDao = mDbHelper
                    .getMessageDao();
            UpdateBuilder<Message, Integer> updateBuilder = messageDao
                    .updateBuilder();
            updateBuilder.updateColumnValue("message_read", message_read)
                    .where().idEq(id);
            return updateBuilder.update();
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[getMessage]");
        }
        return -1;
    }
    /**
     * Writes readStatus, the column that getNewMessage, the unread counts and getNoticeUnReadList
     * compare against 0. Returns the rows changed, or -1 on error.
     */
    public int updateNoticeReadStatus(int id, int readStatus) {
        try {
            Dao<Message, Integer> messageDao = mDbHelper
                    .getMessageDao();
            UpdateBuilder<Message, Integer> updateBuilder = messageDao
                    .updateBuilder();
            updateBuilder.updateColumnValue("readStatus", readStatus)
                    .where().idEq(id);
            return updateBuilder.update();
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[getMessage]");
        }
        return -1;
    }
    /**
     * With message_type false only the current memory's message_type 2 rows are deleted; with true
     * every other message_type is deleted instead. Either way rows of other memories stay.
     */
    public void clearMessage(boolean message_type) {
        try {
            Dao<Message, Integer> messageDao = mDbHelper
                    .getMessageDao();
            DeleteBuilder<Message, Integer> deleteBuilder = messageDao
                    .deleteBuilder();
            Where<Message, Integer> where = deleteBuilder.where();
            where.eq("memoryId",
                    PreManager.instance(mContext).getCurrentMemoryId());
            if (!message_type) {
                where.and().eq("message_type", 2);
            } else {
                where.and().notIn("message_type", 2);
            }
            deleteBuilder.delete();

        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[clearMessage]");
        }
    }

    /**
     * Deletes every notice stored under the current memory; notices of other memories keep their
     * rows.
     */
    public void clearNotice() {
        try {
            Dao<Notice, Integer> messageDao = mDbHelper
                    .getNoticeDao();
            DeleteBuilder<Notice, Integer> deleteBuilder = messageDao
                    .deleteBuilder();
            deleteBuilder.where().eq("myMemoryId",
                    PreManager.instance(mContext).getCurrentMemoryId());
            deleteBuilder.delete();
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[clearNotice]");
        }
    }

    /**
     * Deletes by local primary key; an unknown id changes nothing, and errors are only logged.
     */
    public void deleteMessage(int messageId) {
        try {
            Dao<Message, Integer> messageDao = mDbHelper
                    .getMessageDao();
            messageDao.deleteById(messageId);
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[deleteMessage]");
        }
    }

    /**
     * Removes the notice only from the current memory. Copies of the same noticeId stored under
     * other memories have their own keyId and stay.
     */
    public void deleteNotice(long noticeId){
        try {
            Dao<Notice, Integer> messageDao = mDbHelper
                    .getNoticeDao();
           DeleteBuilder<Notice, Integer> deleteBuilder =  messageDao.deleteBuilder();
            deleteBuilder.where().eq("myMemoryId",
                    PreManager.instance(mContext).getCurrentMemoryId()).and().eq("noticeId", noticeId);
                   deleteBuilder.delete();
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[deleteMessage]");
        }
    }
    /**
     * Deletes the current memory's messages in one room, of every message_type.
     */
    public void deleteMessages(long roomId) {
        try {
            Dao<Message, Integer> messageDao = mDbHelper
                    .getMessageDao();
            DeleteBuilder<Message, Integer> deleteBuilder = messageDao
                    .deleteBuilder();
            deleteBuilder.where()
                    .eq("memoryId",
                            PreManager.instance(mContext)
                                    .getCurrentMemoryId()).and().eq("roomId", roomId);
            deleteBuilder.delete();
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[deleteMessage]");
        }
    }

    /**
     * One row per room (group by roomId) for the current memory's messages, excluding message_type
     * 2 and 3. The condition roomName<>'' also drops messages whose room has no row, because the
     * LEFT JOIN leaves roomName NULL there. Rooms come back ordered by message.id descending.
     */
    public List<Message> getLastMessage(Context context) {
        List<Message> messageList = new ArrayList<Message>();
        String sql = "select *, message.createTime as createTime,room.roomType as roomType,room.roomName as roomName,room.clazzId as clazzId from message LEFT JOIN room on (message.roomId=room.roomId) where memoryId=%d and message_type not in (2,3) and room.roomName<>'' group by message.roomId order by message.id desc";
        try {
            Dao<Message, Integer> messageDao = mDbHelper
                    .getMessageDao();
            GenericRawResults<Message> rawResults = messageDao.queryRaw(String.format(
                    sql, PreManager.instance(context).getCurrentMemoryId()),
                    new RawRowMapper<Message>() {
                        @Override
                        public Message mapRow(String[] categories, String[] values)
                                throws SQLException {
                            Message message = new Message();
                            // Columns are matched by name and copied one by one; null values and
                            // names not listed below leave the Message field at its default.
                            for (int i = 0, len = categories.length; i < len; i++) {
                                if (values[i] != null) {
                                    // select * returns roomId, createTime and clazzId from both
                                    // tables, followed by the aliased columns. Each match
                                    // overwrites the field, so the alias that comes last is the
                                    // value kept.
                                    if (categories[i].equals("id")) {
                                        message.id = Integer
                                                .parseInt(values[i]);
                                    } else if (categories[i].equals("roomId")) {
                                        message.roomId = Long
                                                .parseLong(values[i]);
                                    } else if (categories[i]
                                        .equals("postMemoryId")) {
                                        message.postMemoryId = Integer
                                                .parseInt(values[i]);
                                    } else if (categories[i]
                                        .equals("acceptMemoryId")) {
                                        message.acceptMemoryId = Integer
                                                .parseInt(values[i]);
                                    } else if (categories[i].equals("fileName")) {
                                        message.fileName = values[i];
                                    } else if (categories[i]
                                        .equals("createTime")) {
                                        message.createTime = Long
                                                .parseLong(values[i]);
                                    } else if (categories[i].equals("fileUri")) {
                                        message.fileUri = values[i];
                                    } else if (categories[i]
                                        .equals("nextFileUri")) {
                                        message.nextFileUri = values[i];
                                    } else if (categories[i].equals("filePath")) {
                                        message.filePath = values[i];
                                    } else if (categories[i]
                                        .equals("nextFilePath")) {
                                        message.nextFilePath = values[i];
                                    } else if (categories[i].equals("content")) {
                                        message.content = values[i];
                                    } else if (categories[i]
                                        .equals("messageType")) {
                                        message.messageType = Integer
                                                .parseInt(values[i]);
                                    } else if (categories[i]
                                        .equals("sendStatus")) {
                                        message.sendStatus = Integer
                                                .parseInt(values[i]);
                                    } else if (categories[i].equals("type")) {
                                        message.type = Integer
                                                .parseInt(values[i]);
                                    } else if (categories[i].equals("memoryId")) {
                                        message.memoryId = Integer
                                                .parseInt(values[i]);
                                    } else if (categories[i]
                                        .equals("readStatus")) {
                                        message.readStatus = Integer
                                                .parseInt(values[i]);
                                    } else if (categories[i].equals("isClass")) {
                                        message.isClass = Integer
                                                .parseInt(values[i]);
                                    } else if (categories[i]
                                        .equals("relativeType")) {
                                        message.relativeType = Integer
                                                .parseInt(values[i]);
                                    } else if (categories[i]
                                        .equals("roomName")) {
                                        message.roomName = values[i];
                                    } else if (categories[i].equals("clazzId")) {
                                        message.clazzId = Integer
                                                .parseInt(values[i]);
                                    } else if (categories[i]
                                        .equals("roomType")) {
                                        message.roomType = Integer
                                                .parseInt(values[i]);
                                    } else if (categories[i]
                                        .equals("message_type")) {
                                        message.message_type = Integer
                                                .parseInt(values[i]);
                                    }
                                }
                            }
                            return message;
                        }
                    });
            // Loads all mapped rows into the list; on error the list stays empty.
            messageList.addAll(rawResults.getResults());

        } catch (SQLException e) {

            FLog.e(LOG_TAG, e, "[getLastMessage]");

        }
        return messageList;
    }

    /**
     * Per room, counts the current memory's unread (readStatus 0) message_type 1 rows and carries
     * that room's acceptMemoryId and roomName. Rooms without a non-empty name are left out, as in
     * getLastMessage.
     */
    public ArrayList<NoticeMessage> getNoticeMessage(Context context) {
        ArrayList<NoticeMessage> messageList = new ArrayList<NoticeMessage>();
        String sql = "select count(id) as count, message.roomId as roomId,message.acceptMemoryId as acceptMemoryId,room.roomName as roomName from message LEFT JOIN room on (message.roomId=room.roomId) where message.memoryId=%d and message.readStatus=0 and message.message_type=1 and room.roomName<>'' group by message.roomId";
        try {
            Dao<Message, Integer> messageDao = mDbHelper
                    .getMessageDao();
            GenericRawResults<NoticeMessage> rawResults = messageDao.queryRaw(
                    String.format(sql,
                            PreManager.instance(context).getCurrentMemoryId()),
                    new RawRowMapper<NoticeMessage>() {
                        @Override
                        public NoticeMessage mapRow(String[] categories,
                                                    String[] values) throws SQLException {
                            NoticeMessage noticeMessage = new NoticeMessage();
                            for (int i = 0, len = categories.length; i < len; i++) {
                                if (values[i] != null) {
                                    // count is the alias of count(id) in the SQL above and becomes
                                    // messageCount.
                                    if (categories[i].equals("count")) {
                                        noticeMessage.messageCount = Integer
                                                .parseInt(values[i]);
                                    } else if (categories[i].equals("roomId")) {
                                        noticeMessage.roomId = Long
                                                .parseLong(values[i]);
                                    } else if (categories[i]
                                        .equals("acceptMemoryId")) {
                                        noticeMessage.acceptMemoryId = Integer
                                                .parseInt(values[i]);
                                    } else if (categories[i]
                                        .equals("roomName")) {
                                        noticeMessage.roomName = values[i];
                                    }
                                }
                            }
                            return noticeMessage;
                        }
                    });
            messageList.addAll(rawResults.getResults());

        } catch (SQLException e) {

            FLog.e(LOG_TAG, e, "[getLastMessage]");

        }
        return messageList;
    }

    /**
     * Takes the memory id as an argument instead of reading PreManager. Returns the unread
     * messages of one room in ascending id order, or null when the query throws.
     */
    public List<Message> getNewMessage(int myMemoryId, long roomId) {
        List<Message> msgs = null;
        try {
            Dao<Message, Integer> messageDao = mDbHelper
                    .getMessageDao();
            msgs = messageDao.queryBuilder().orderBy("id", true).where()
                    .eq("roomId", roomId).and().eq("memoryId", myMemoryId)
                    .and().eq("readStatus", 0).query();
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[getMessageList]");
        }

        if (msgs != null) {
            FLog.v(LOG_TAG, "new message count:" + msgs.size());
        } else {
            FLog.v(LOG_TAG, "new message is null");
        }

        return msgs;
    }

    /**
     * Unread messages of the current memory in one room, any message_type. Returns 0 on error.
     */
    public long getNewMessageCount(Context context, long roomId) {

        long count = 0;
        try {
            Dao<Message, Integer> messageDao = mDbHelper
                    .getMessageDao();
            count = messageDao.queryBuilder()
                    .where()
                    .eq("memoryId",
                            PreManager.instance(context).getCurrentMemoryId())
                    .and().eq("roomId", roomId).and().eq("readStatus", 0)
                    .countOf();
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[getMessageList]");
        }
        return count;
    }

    /**
     * Unread message_type 1 rows of the current memory across all rooms. There is no room join
     * here, so messages in rooms without a name are counted, whereas getNoticeMessage leaves them
     * out.
     */
    public long getNewMessageAllCount(Context context) {

        long count = 0;
        try {
            Dao<Message, Integer> messageDao = mDbHelper
                    .getMessageDao();
            count = messageDao.queryBuilder()
                    .where()
                    .eq("memoryId",
                            PreManager.instance(context).getCurrentMemoryId())
                    .and().eq("readStatus", 0).and().eq("message_type", 1)
                    .countOf();
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[getMessageList]");
        }
        return count;
    }

    /**
     * Sets readStatus to 1 on every current-memory message in the room, whatever its message_type.
     * Returns the rows changed, or -1 on error.
     */
    public int updateNewMessageReaded(Context context, long roomId) {

        try {
            Dao<Message, Integer> messageDao = mDbHelper
                    .getMessageDao();
            UpdateBuilder<Message, Integer> updateBuilder = messageDao
                    .updateBuilder();
            updateBuilder.updateColumnValue("readStatus", 1)
                    .where()
                    .eq("memoryId",
                            PreManager.instance(context).getCurrentMemoryId())
                    .and().eq("roomId", roomId);

            return updateBuilder.update();
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[getMessageList]");
        }
        return -1;
    }

    /**
     * Same update as updateMessageRoom, but an error returns 0 here instead of -1.
     */
    public int updateMessageRoomId(int messageId, long roomId) {
        int result = 0;
        try {
            Dao<Message, Integer> messageDao = mDbHelper
                    .getMessageDao();
            UpdateBuilder<Message, Integer> updateBuilder = messageDao
                    .updateBuilder();
            updateBuilder.updateColumnValue("roomId", roomId).where()
                    .idEq(messageId);
            result = updateBuilder.update();
            return result;
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[updateMessageRoomId]");
        }
        return result;
    }

    /**
     * Stores the local file path of one message and returns the rows changed; an error returns 0.
     */
    public int updateMessageFilePath(int messageId, String filePath) {
        int result = 0;
        try {
            Dao<Message, Integer> messageDao = mDbHelper
                    .getMessageDao();
            UpdateBuilder<Message, Integer> updateBuilder = messageDao
                    .updateBuilder();
            updateBuilder.updateColumnValue("filePath", filePath).where()
                    .idEq(messageId);
            result = updateBuilder.update();
            return result;
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[updateMessageFilePath]");
        }
        return result;
    }

    /**
     * Looks the message up by local id; null when it is missing, on error, or when no path was
     * stored.
     */
    public String getMessageFilePath(int msgId) {
        try {
            Dao<Message, Integer> messageDao = mDbHelper
                    .getMessageDao();
            Message message = messageDao.queryForId(msgId);
            if (message != null) {
                return message.filePath;
            }
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[updateMessageFilePath]");
        }
        return null;
    }
    /**
     * Looks the message up by the long msgId column rather than the primary key and uses the first
     * match. Null when nothing matches or the query throws.
     */
    public  String getAudioPath(long msgId){
        Message message = null;
        try {
            Dao<Message, Integer> messageDao = mDbHelper
                    .getMessageDao();
           List<Message> ms =  messageDao.queryForEq("msgId", msgId);
            if(ms !=null && ms.size()>0){
                message =ms.get(0);
            }
            if (message != null) {
                return message.filePath;
            }
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[updateMessageFilePath]");
        }
        return null;

    }
    /**
     * Deletes every message of the current memory, across all rooms and message types.
     */
    public void cleanChat(Context context) {
        try {
            Dao<Message, Integer> messageDao = mDbHelper
                    .getMessageDao();
            DeleteBuilder<Message, Integer> deleteBuilder = messageDao
                    .deleteBuilder();
            deleteBuilder.where().eq("memoryId",
                    PreManager.instance(context).getCurrentMemoryId());
            deleteBuilder.delete();
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[cleanChat]");
        }

    }

    /**
     * Empties these five tables for every memory, not just the current one. Login users, notices,
     * posts, media and simple users are left in place.
     */
    public void clearOlderData() {
        mDbHelper.clearTable(Room.class);
        mDbHelper.clearTable(RoomMemory.class);
        mDbHelper.clearTable(Message.class);
        mDbHelper.clearTable(Memory.class);
        mDbHelper.clearTable(Clazz.class);
    }

    /**
     * Empties the room and room_memory tables for all memories; the context argument isn't used.
     */
    public void cleanRoomInfo(Context context) {
        mDbHelper.clearTable(Room.class);
        mDbHelper.clearTable(RoomMemory.class);
    }

    /**
     * createIfNotExists leaves rooms that are already stored unchanged, so a changed name in
     * roomList isn't written here; the single-room insertRoom uses createOrUpdate and does
     * overwrite.
     */
    public void insertRoom(ArrayList<Room> roomList) {
        try {
            Dao<Room, Long> roomDao = mDbHelper.getRoomDao();
            roomDao.setAutoCommit(mConnection, false);
            for (Room room : roomList) {
                roomDao.createIfNotExists(room);
            }
            roomDao.commit(mConnection);
            roomDao.setAutoCommit(mConnection, true);
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[insertRoom]");
        } finally {
            endBatch();
        }
    }

    /**
     * Distinct positive room ids used by the current memory's messages that have no room row with
     * a non-empty name. A room whose name is NULL or empty counts as missing. Only roomId is set
     * on the returned Room objects.
     */
    public ArrayList<Room> getRoomNameNullList(Context context) {
        ArrayList<Room> roomList = new ArrayList<Room>();
        String sql = "select distinct roomId from message where memoryId=%d and roomId not in (select roomId from room where roomName<>'') and roomId>0";
        try {
            Dao<Room, Long> roomDao = mDbHelper.getRoomDao();
            GenericRawResults<Room> rawResults = roomDao.queryRaw(String.format(
                            sql, PreManager.instance(context).getCurrentMemoryId()),
                    new RawRowMapper<Room>() {
                        @Override
                        public Room mapRow(String[] categories, String[] values)
                                throws SQLException {
                            Room room = new Room();
                            // The query selects roomId alone, so that is the only field copied.
                            for (int i = 0, len = categories.length; i < len; i++) {
                                if (values[i] != null) {
                                    if (categories[i].equals("roomId")) {
                                        room.roomId = Long
                                                .parseLong(values[i]);
                                    }
                                }
                            }
                            return room;
                        }
                    });
            roomList.addAll(rawResults.getResults());

        } catch (SQLException e) {

            FLog.e(LOG_TAG, e, "[getLastMessage]");

        }
        return roomList;
    }

    /**
     * Looks the room up by primary key; null when it is missing or the query throws.
     */
    public Room getRoom(long roomId) {
        try {
            Dao<Room, Long> roomDao = mDbHelper.getRoomDao();
            return roomDao.queryForId(roomId);
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[getRoom]");
        }

        return null;
    }

    /**
     * First room whose clazzId matches; with no ordering, which row is first when several match is
     * left to the database. Returns -1 when none matches.
     */
    public long getRoomId(int clazzId) {
        try {
            Dao<Room, Long> roomDao = mDbHelper.getRoomDao();
            Room room = roomDao.queryBuilder().where().eq("clazzId", clazzId)
                    .queryForFirst();
            if (room != null) {
                return room.roomId;
            }
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[getRoom]");
        }

        return -1l;
    }

    public long getRoomId(Context context, int targetId) {
        // The inner select finds the room that links the current memory to targetId; the outer
        // select keeps it only if its clazzId is 0. A scalar subquery uses its first row when
        // several links match.
        String sql = "select roomId from room where clazzId=0 and roomId=(select roomId from room_memory where memoryId=%d and targetId=%d)";
        try {
            Dao<Room, Long> roomDao = mDbHelper.getRoomDao();
            GenericRawResults<Room> rawResults = roomDao.queryRaw(String.format(sql,
                            PreManager.instance(context).getCurrentMemoryId(),
                            targetId),
                            new RawRowMapper<Room>() {
                                @Override
                                public Room mapRow(String[] categories, String[] values)
                                        throws SQLException {
                                    Room room = new Room();
                                    // The query returns one column, so values[0] holds the room
                                    // id.
                                    room.roomId = Long
                                                .parseLong(values[0]);
                                    FLog.i(LOG_TAG,"values[0] = %s,values size = %d",values[0],values.length);
                                    return room;
                                }
                            });
            Room room = rawResults.getFirstResult();
            if (room != null) {
                return room.roomId;
            }
        } catch (SQLException e) {

            FLog.e(LOG_TAG, e, "[getRoomId]");

        }
        return -1;
    }

    /**
     * True only when a room with this id exists; false for a missing room or an error.
     */
    public boolean checkRoom(long roomId) {
        try {
            Dao<Room, Long> roomDao = mDbHelper
                    .getRoomDao();

            Room result = roomDao.queryForId(roomId);
            if (result != null) {
                return true;
            }
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[checkRoom]");
        }

        return false;
    }

    /**
     * Builds a room from the four arguments and inserts or fully replaces the stored row. Returns
     * the number of lines changed as reported by createOrUpdate, or -1 on error.
     */
    public int insertRoom(long roomId, int clazzId, String roomName, int roomType) {
        try {
            Room room = new Room();
            room.roomId = roomId;
            room.clazzId = clazzId;
            room.roomName = roomName;
            room.roomType = roomType;
            Dao<Room, Long> roomDao = mDbHelper.getRoomDao();
            Dao.CreateOrUpdateStatus createStatus = roomDao.createOrUpdate(room);
            return createStatus.getNumLinesChanged();
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[deleteRoom]");
        }
        return -1;
    }

    public void deleteRoom(long roomId) {
        try {
            Dao<Room, Long> roomDao = mDbHelper.getRoomDao();
            roomDao.deleteById(roomId);
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[deleteRoom]");
        }
    }

    public int insertRoomMemory(Context context, long roomId, int memoryId) {
        try {
            RoomMemory roomMemory = new RoomMemory();
            roomMemory.roomId = roomId;
            // The link's owner is always the current memory; the memoryId argument becomes
            // targetId.
            roomMemory.memoryId = PreManager.instance(context)
                    .getCurrentMemoryId();
            roomMemory.targetId = memoryId;

            // A link already stored for this (room, target, current memory) triple returns 1
            // without writing, and create also returns 1 for one inserted row, so the result
            // doesn't tell new from existing. -1 means an error.
            if (!checkRoomMemory(context, roomId, memoryId)) {
                Dao<RoomMemory, Integer> roomMemoryDao = mDbHelper
                        .getRoomMemoryDao();
                return roomMemoryDao.create(roomMemory);
            } else {
                return 1;
            }
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[insertRoomMemory]");
        }

        return -1;
    }

    /**
     * Keys are target memory ids and values are room ids, so each target maps to one room per
     * call. Existing triples are skipped, and the creates run in one transaction on mConnection.
     * Returns 0 once every link is stored, or -1 on error.
     */
    public int insertRoomMemory(Context context, HashMap<Integer, Long> roomMemoryMap) {
        try {
            Dao<RoomMemory, Integer> roomMemoryDao = mDbHelper
                    .getRoomMemoryDao();
            roomMemoryDao.setAutoCommit(mConnection, false);
            for (Integer memoryId : roomMemoryMap.keySet()) {
                // Each entry is checked separately; the map's value is the room id and its key the
                // target memory id.
                if (!checkRoomMemory(context, roomMemoryMap.get(memoryId), memoryId)) {
                    RoomMemory roomMemory = new RoomMemory();
                    // PreManager is read for each entry, and every created link is owned by the
                    // current memory.
                    roomMemory.memoryId = PreManager.instance(context)
                            .getCurrentMemoryId();
                    roomMemory.roomId = roomMemoryMap.get(memoryId);
                    roomMemory.targetId = memoryId;
                    roomMemoryDao.create(roomMemory);
                }
            }
            roomMemoryDao.commit(mConnection);
            roomMemoryDao.setAutoCommit(mConnection, true);
            return 0;
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[insertMemory]");
        } finally {
            endBatch();
        }
        return -1;
    }

    /**
     * Counts links matching room, target and current memory. An error also returns false, which
     * lets the insert methods go on and attempt a create.
     */
    public boolean checkRoomMemory(Context context, long roomId, int memoryId) {
        try {
            Dao<RoomMemory, Integer> roomMemoryDao = mDbHelper
                    .getRoomMemoryDao();
            long result = roomMemoryDao
                    .queryBuilder()
                    .where()
                    .eq("roomId", roomId)
                    .and()
                    .eq("targetId", memoryId)
                    .and()
                    .eq("memoryId",
                            PreManager.instance(context).getCurrentMemoryId())
                    .countOf();
            if (result > 0) {
                return true;
            }
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[checkRoomMemory]");
        }

        return false;
    }

    /**
     * Sets the signature on the Memory row with this id and returns the rows changed, or -1 on
     * error.
     */
    public int updateMemorySignature(int currentMemoryId, String signature) {
        try {
            Dao<Memory, Integer> memoryDao = mDbHelper
                    .getMemoryDao();

            UpdateBuilder<Memory, Integer> updateBuilder = memoryDao
                    .updateBuilder();
            updateBuilder.updateColumnValue("signature", signature);
            updateBuilder.where().idEq(currentMemoryId);

            return updateBuilder.update();

        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "updateMemorySignature");
        }
        return -1;
    }

    /**
     * Writes fileKey on the LoginUser row. updateMemoryPicture writes the same column on the Memory
     * row.
     */
    public int updateLoginUserPicture(int currentMemoryId, String fileKey) {
        // Returns the rows changed, 0 when no login user has this id, or -1 on error.
        try {
            Dao<LoginUser, Integer> loginUserDao = mDbHelper
                    .getLoginUserDao();

            UpdateBuilder<LoginUser, Integer> updateBuilder = loginUserDao
                    .updateBuilder();
            updateBuilder.updateColumnValue("fileKey", fileKey);
            updateBuilder.where().idEq(currentMemoryId);

            return updateBuilder.update();

        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "updateMemoryPictrue");
        }
        return -1;
    }

    /**
     * Writes fileKey on the Memory row. updateLoginUserPicture writes the LoginUser row.
     */
    public int updateMemoryPicture(int currentMemoryId, String fileKey) {
        // Returns the rows changed, 0 when no Memory row has this id, or -1 on error.
        try {
            Dao<Memory, Integer> memoryDao = mDbHelper
                    .getMemoryDao();

            UpdateBuilder<Memory, Integer> updateBuilder = memoryDao
                    .updateBuilder();
            updateBuilder.updateColumnValue("fileKey", fileKey);
            updateBuilder.where().idEq(currentMemoryId);

            return updateBuilder.update();

        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "updateMemoryPictrue");
        }
        return -1;
    }

    /**
     * Changes only pwd; updateLoginUser writes loginName and pwd together.
     */
    public int updateLoginUserPassword(int currentMemoryId, String password) {
        try {

            Dao<LoginUser, Integer> loginUserDao = mDbHelper
                    .getLoginUserDao();
            UpdateBuilder<LoginUser, Integer> updateBuilder = loginUserDao
                    .updateBuilder();
            updateBuilder.updateColumnValue("pwd", password);
            updateBuilder.where().idEq(currentMemoryId);
            return updateBuilder.update();
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[updateLoginUser]");
        }
        return -1;
    }

    /**
     * Inserts or replaces every post by id inside one transaction on mConnection; on an error
     * endBatch discards the whole list.
     */
    public void insertPostData(ArrayList<PostData> list) {
        try {
            Dao<PostData, Long> postDao = mDbHelper
                    .getPostDataDao();
            postDao.setAutoCommit(mConnection, false);

            for (PostData postData : list) {
                postDao.createOrUpdate(postData);
            }

            postDao.commit(mConnection);
            postDao.setAutoCommit(mConnection, true);
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[insertPostData]");
        } finally {
            endBatch();
        }
    }

    /**
     * Plain create with no existence check, so passing the same media again adds further rows;
     * checkMultiMedia is the lookup for that. All rows share one transaction.
     */
    public void insertMultiMedia(ArrayList<MultiMedia> list) {
        try {
            Dao<MultiMedia, Integer> mediaDao = mDbHelper
                    .getMultimediaDao();
            mediaDao.setAutoCommit(mConnection, false);

            for (MultiMedia media : list) {
                mediaDao.create(media);
            }

            mediaDao.commit(mConnection);
            mediaDao.setAutoCommit(mConnection, true);
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[insertMultiMedia]");
        } finally {
            endBatch();
        }
    }

    /**
     * Media rows whose targetId equals postId; an empty list, not null, on error.
     */
    public List<MultiMedia> getMultiMedia(long postId) {
        List<MultiMedia> list;
        try {
            Dao<MultiMedia, Integer> mediaDao = mDbHelper
                    .getMultimediaDao();
            QueryBuilder<MultiMedia, Integer> query = mediaDao.queryBuilder();
            Where<MultiMedia, Integer> where = query.where();

            where.eq("targetId", postId);

            return query.query();
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[getMultiMedia]");
            list = new ArrayList<MultiMedia>();
        }
        return list;
    }

    /**
     * True when at least one media row has this targetId and media type; false also on error.
     */
    public boolean checkMultiMedia(int targetId, int mediaType) {
        try {
            Dao<MultiMedia, Integer> mediaDao = mDbHelper
                    .getMultimediaDao();

            QueryBuilder<MultiMedia, Integer> query = mediaDao.queryBuilder();
            long result = query.where().eq("targetId", targetId).and()
                    .eq("meidaType", mediaType).countOf();
            if (result > 0) {
                return true;
            }
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[checkMultiMedia]");
        }
        return false;
    }

    /**
     * A post is identified by the (memoryId, postId) pair, so the same postId may be stored once
     * for each memory.
     */
    public boolean checkPost(int memoryId, long postId) {
        try {
            Dao<PostData, Long> postDao = mDbHelper
                    .getPostDataDao();
            long result = postDao.queryBuilder().where()
                    .eq("memoryId", memoryId).and().eq("postId", postId)
                    .countOf();
            if (result > 0) {
                return true;
            }
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[checkPost]");
        }
        return false;
    }

    /**
     * Posts already stored for memoryId are skipped before conversion, and the rest are written by
     * the batch insertPostData in one transaction. When every post is already known, nothing is
     * written.
     */
    public void insertSnspPost(int memoryId, List<SNSP.SNSPPost> list) {

        ArrayList<PostData> postList = new ArrayList<PostData>();
        ArrayList<MultiMedia> mediaList = new ArrayList<MultiMedia>();
        for (SNSP.SNSPPost post : list) {
            if (!checkPost(memoryId, post.getPostId())) {
                postList.add(Utils.convertToPostData(memoryId, post));
                post.getMultimediasCount();
            }
        }
        Log.v("log", "size:" + postList.size());
        if (postList.size() > 0) {
            insertPostData(postList);
        }
        if (mediaList.size() > 0) {
            insertMultiMedia(mediaList);
        }
    }

    /**
     * The single-post path goes through insertPostData(int, PostData), which repeats the checkPost
     * test and only creates.
     */
    public void insertSnspPost(int memoryId, SNSP.SNSPPost post) {
        ArrayList<MultiMedia> mediaList = new ArrayList<MultiMedia>();
        insertPostData(memoryId, Utils.convertToPostData(memoryId, post));
        post.getMultimediasCount();
        if (mediaList.size() > 0) {
            insertMultiMedia(mediaList);
        }
    }

    /**
     * Creates the post only when checkPost finds no (memoryId, postId) row; unlike the batch form
     * it never replaces an existing post.
     */
    public void insertPostData(int memoryId, PostData post) {
        try {
            Dao<PostData, Long> postDao = mDbHelper
                    .getPostDataDao();
            if (!checkPost(memoryId, post.postId)) {
                postDao.create(post);
            }
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[insertPostData]");
        }
    }

    /**
     * Top-level posts (replyPostId 0) by the user that getUserId maps to memoryId, newest postId
     * first, at most 20. getUserId returns 0 when no simple_user row exists, so the filter then
     * matches userId 0. Returns null on error.
     */
    public List<PostData> getPostData(int memoryId, long postId,
                                      int motionEvent, boolean first) {
        try {
            Dao<PostData, Long> postDao = mDbHelper
                    .getPostDataDao();
            QueryBuilder<PostData, Long> query = postDao.queryBuilder();

            query.orderBy("postId", false);
            Where<PostData, Long> where = query.where();
            where.eq("userId", getUserId(memoryId));
            // 2: load older posts, 1: load newer posts
            if (motionEvent == 2) {
                // first includes the anchor post itself: with postId 500, true gives posts up to
                // and including 500 and false gives posts below 500.
                if (first) {
                    where.and().le("postId", postId);
                } else {
                    where.and().lt("postId", postId);
                }

            } else if (motionEvent == 1) {
                where.and().gt("postId", postId);
            }
            where.and().eq("replyPostId", 0);
            where.and().eq("memoryId", memoryId);
            // Since rows are ordered newest first, the newer-posts branch returns the 20 highest
            // ids above the anchor: with anchor 100 and posts 101 to 150 stored, that is 131 to
            // 150. Any other motionEvent adds no bound and returns the newest 20.
            query.limit(20l);

            return query.query();
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[getPostData]");
        }
        return null;
    }

    /**
     * Same paging rules as getPostData, but posts by every user stored under memoryId qualify, not
     * just the memory's own user. Returns null on error.
     */
    public List<PostData> getMomentsPostData(int memoryId, long postId,
                                             int motionEvent, boolean first) {
        try {
            Dao<PostData, Long> postDao = mDbHelper
                    .getPostDataDao();
            QueryBuilder<PostData, Long> query = postDao.queryBuilder();

            query.orderBy("postId", false);
            Where<PostData, Long> where = query.where();
            where.eq("replyPostId", 0);

            if (motionEvent == 2) {
                if (first) {
                    where.and().le("postId", postId);
                } else {
                    where.and().lt("postId", postId);
                }

            } else if (motionEvent == 1) {
                where.and().gt("postId", postId);
            }
            where.and().eq("memoryId", memoryId);
            query.limit(20l);

            return query.query();
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[getPostData]");
        }
        return null;
    }

    /**
     * First post with this postId under any memory; null when none exists or on error.
     */
    public PostData getPostData(long postId) {
        PostData data;
        try {

            Dao<PostData, Long> postDao = mDbHelper
                    .getPostDataDao();
            QueryBuilder<PostData, Long> query = postDao.queryBuilder();
            Where<PostData, Long> where = query.where();
            where.eq("postId", postId);

            data = query.queryForFirst();

        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[getPostData]");
            data = null;
        }
        return data;
    }

    /**
     * Looks the user up by primary key; null when missing or on error.
     */
    public SimpleUser getSimpleUser(int userId) {
        SimpleUser user;
        try {
            Dao<SimpleUser, Integer> userDao = mDbHelper
                    .getSimpleUserDao();

            user = userDao.queryForId(userId);
            return user;
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[getSimpleUser]");
        }
        return null;
    }

    /**
     * Maps a memory id to its simple_user id with a raw query. Returns 0 when no row matches, when
     * the id is NULL, or on error.
     */
    public int getUserId(int memoryId) {
        try {
            Dao<SimpleUser, Integer> userDao = mDbHelper
                    .getSimpleUserDao();

            String sql = "select id from simple_user where memoryId=%d";
            GenericRawResults<Integer> rawResults = userDao.queryRaw(
                    String.format(sql,
                            memoryId),
                    new RawRowMapper<Integer>() {

                        @Override
                        public Integer mapRow(String[] colNames,
                                              String[] resultColumns) throws SQLException {
                            if (colNames != null) {
                                int len = colNames.length;

                                for (int i = 0; i < len; i++) {
                                    if (colNames[i].equals("id")) {

                                        return Integer
                                                .parseInt(resultColumns[i] == null ? "0"
                                                        : resultColumns[i]);
                                    }
                                }
                            }
                            return 0;
                        }
                    });
            Integer result = rawResults.getFirstResult();
            if (result != null) {
                return result;
            }
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[getPostTimeline]");
        }
        return 0;
    }

    /**
     * Every user is converted before the transaction starts; the rows are then inserted or
     * replaced by id in one transaction on mConnection.
     */
    public void insertSimpleUser(List<SNSP.SNSPSimpleUser> users) {
        try {
            ArrayList<SimpleUser> userList = new ArrayList<SimpleUser>();
            for (SNSP.SNSPSimpleUser user : users) {
                userList.add(Utils.converToSimpleUser(user));
            }

            Dao<SimpleUser, Integer> userDao = mDbHelper
                    .getSimpleUserDao();
            userDao.setAutoCommit(mConnection, false);

            for (SimpleUser user : userList) {
                userDao.createOrUpdate(user);
            }

            userDao.commit(mConnection);
            userDao.setAutoCommit(mConnection, true);
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[insertSimpleUser]");
        } finally {
            endBatch();
        }
    }

    /**
     * Highest postId among the current memory's own posts. max() over no rows still yields one row
     * holding NULL, which the mapper turns into 0, so an empty table gives 0.
     */
    public long getPostTimeline(Context context) {
        try {

            Dao<PostData, Long> postDao = mDbHelper
                    .getPostDataDao();

            String sql = "select max(postId) as id from post_data where userId=(select id from simple_user where memoryId=%d) and memoryId=%d";
            GenericRawResults<Long> rawResults = postDao.queryRaw(String.format(sql,
                            PreManager.instance(context).getCurrentMemoryId(),
                            PreManager.instance(context).getCurrentMemoryId()),
                    new RawRowMapper<Long>() {

                        @Override
                        public Long mapRow(String[] colNames,
                                           String[] resultColumns) throws SQLException {
                            if (colNames != null) {
                                int len = colNames.length;

                                for (int i = 0; i < len; i++) {
                                    if (colNames[i].equals("id")) {
                                        return Long
                                                .parseLong(resultColumns[i] == null ? "0"
                                                        : resultColumns[i]);
                                    }
                                }
                            }
                            return (long) 0;
                        }
                    });
            // The aggregate query always produces exactly one row, so there is a first result to
            // return.
            return rawResults.getFirstResult();

        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[getPostTimeline]");
        }
        return 0;

    }

    /**
     * With byTimeLine true, the highest postId of any post stored under the current memory; with
     * false, posts by the memory's own user are left out. Returns 0 when nothing matches or on
     * error.
     */
    public long getMomentsTimeline(Context context, boolean byTimeLine) {
        try {

            Dao<PostData, Long> postDao = mDbHelper
                    .getPostDataDao();

            String sql = "select max(postId) as id from post_data where memoryId=%d";
            if (!byTimeLine) {
                sql += " and userId<>(select id from simple_user where memoryId=%d)";
            }
            // The id is passed twice even when the SQL has a single %d; String.format ignores
            // surplus arguments, so both forms of the query work.
            GenericRawResults<Long> rawResults = postDao
                    .queryRaw(String.format(sql, PreManager
                                            .instance(context).getCurrentMemoryId(), PreManager
                                            .instance(context).getCurrentMemoryId()),
                            new RawRowMapper<Long>() {

                                @Override
                                public Long mapRow(String[] colNames,
                                                   String[] resultColumns) throws SQLException {
                                    if (colNames != null) {
                                        int len = colNames.length;

                                        for (int i = 0; i < len; i++) {
                                            if (colNames[i].equals("id")) {
                                                return Long
                                                        .parseLong(resultColumns[i] == null ? "0"
                                                                : resultColumns[i]);
                                            }
                                        }
                                    }
                                    return (long) 0;
                                }
                            });
            return rawResults.getFirstResult();

        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[getMomentsTimeline]");
        }
        return 0;

    }



    /**
     * Replies with praiseCount 0 count as comments; replies with a positive praiseCount are praise
     * rows, which getPostPraise reads. Empty list on error.
     */
    public List<PostData> getPostComment(long postId, int memoryId) {
        List<PostData> list;
        try {
            Dao<PostData, Long> postDao = mDbHelper
                    .getPostDataDao();
            QueryBuilder<PostData, Long> query = postDao.queryBuilder();

            Where<PostData, Long> where = query.where();
            where.eq("replyPostId", postId).and().eq("praiseCount", 0).and()
                    .eq("memoryId", memoryId);

            list = query.query();

            return list;
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[getPostComment]");
        }
        list = new ArrayList<PostData>();
        return list;
    }

    /**
     * The inner query selects the userId of each praise reply; the outer query returns the
     * SimpleUser rows whose id is in that set. A user who praised twice appears once, and a
     * praiser with no simple_user row doesn't appear. Empty list on error.
     */
    public List<SimpleUser> getPostPraise(long postId, int memoryId) {
        List<SimpleUser> list;
        try {
            Dao<PostData, Long> postDao = mDbHelper
                    .getPostDataDao();
            QueryBuilder<PostData, Long> query = postDao.queryBuilder();
            query.selectColumns("userId");

            Where<PostData, Long> where = query.where();
            where.eq("replyPostId", postId).and().gt("praiseCount", 0).and()
                    .eq("memoryId", memoryId);

            Dao<SimpleUser, Integer> userDao = mDbHelper.getSimpleUserDao();
            QueryBuilder<SimpleUser, Integer> querySimpleUser = userDao
                    .queryBuilder();
            Where<SimpleUser, Integer> userWhere = querySimpleUser.where();
            userWhere.in("id", query);
            list = querySimpleUser.query();

            return list;
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[getPostPraise]");
        }
        list = new ArrayList<SimpleUser>();
        return list;

    }

    /**
     * Catches any Exception, not only SQLException, so a failure here is logged and not thrown.
     */
    public void clearClazz() {
        try {
            mDbHelper.clearTable(Clazz.class);
        } catch (Exception e) {
            FLog.e(LOG_TAG, e, "[insertMemory]");
        }
    }

    /**
     * Inserts or replaces the class by id and returns its clazzId, or -1 on error.
     */
    public long insertClazz(Clazz clazz) {
        try {
            Dao<Clazz, Integer> clazzDao = mDbHelper
                    .getClazzDao();
            clazzDao.createOrUpdate(clazz);
            return clazz.clazzId;
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[insertMemory]");
            return -1;
        }
    }

    /**
     * Only classes with memberCount above 0, in ascending clazzId order. Empty list on error.
     */
    public List<Clazz> getAllClazzs() {
        List<Clazz> clazzList = new ArrayList<Clazz>();
        try {
            Dao<Clazz, Integer> clazzDao = mDbHelper
                    .getClazzDao();
            QueryBuilder<Clazz, Integer> queryBuilder = clazzDao
                    .queryBuilder();
            Where<Clazz, Integer> where = queryBuilder.where();
            where.gt("memberCount", 0);
            clazzList.addAll(queryBuilder.orderBy("clazzId", true).query());
        } catch (SQLException e) {
            FLog.e(LOG_TAG, e, "[getMessageList]");
        }
        return clazzList;

    }

    /**
     * Returns a list holding the class only when its memberCount is above 0; an empty list when it
     * is missing, has no members, or the query throws.
     */
    public List<Clazz> getClazzByClazzId(int clazzId) {
        List<Clazz> clazzList = new ArrayList<Clazz>();
        try {
            Dao<Clazz, Integer> clazzDao = mDbHelper
                    .getClazzDao();
            QueryBuilder<Clazz, Integer> queryBuilder = clazzDao
                    .queryBuilder();
            Where<Clazz, Integer> where = queryBuilder.where();
            where.gt("memberCount", 0).and().eq("clazzId", clazzId);
            clazzList.addAll(queryBuilder.query());
        } catch (SQLException e) {

            FLog.e(LOG_TAG, e, "[getMessageList]");

        }
        return clazzList;

    }
}
