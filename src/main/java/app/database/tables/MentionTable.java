/*
 * Stores the mentions inside chat messages, one row per mention holding its message id, the
 * mentioned talker's id and start and end indices. replaceForMessage writes mentions one message
 * at a time and clears that message's old rows first. deleteSeenBefore prunes a conversation's
 * mentions by joining against the messages table. MentionQuery narrows reads, for example by
 * message id, and MentionCursor turns each row back into a Mention.
 */
package app.database.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.prividor.android.api.Mention;

import java.util.List;

public class MentionTable extends SqlUtils {
    private static final String TABLE_NAME = "mentions";
    private static final String COL_MESSAGE_ID = "messageId";
    private static final String COL_TALKER_ID = "talkerId";
    private static final String COL_START_INDEX = "startIndex";
    private static final String COL_END_INDEX = "endIndex";
    private static final String COL_MENTION_ID = "mentionId";

    static {
        qualifyAll(TABLE_NAME, COL_MENTION_ID, COL_MESSAGE_ID, COL_TALKER_ID,
            COL_START_INDEX, COL_END_INDEX);
    }

    public static void create(SQLiteDatabase db) {
        TableBuilder table = new TableBuilder(TABLE_NAME);
        table.addColumn(COL_MENTION_ID, "INTEGER", "PRIMARY KEY",
            "AUTOINCREMENT");
        table.addColumn(COL_MESSAGE_ID, "INTEGER");
        table.addColumn(COL_TALKER_ID, "INTEGER");
        table.addColumn(COL_START_INDEX, "INTEGER");
        table.addColumn(COL_END_INDEX, "INTEGER");
        execSql(db, table.createTableSql());
        // A non-unique index on the message id backs the lookups and deletes that filter on that
        // column.
        execSql(db, buildIndexSql(TABLE_NAME, false, COL_MESSAGE_ID));
    }

    public static void upgrade(SQLiteDatabase db, int oldVersion) {
        // Databases older than version 43 get the whole table and its index created here.
        if (oldVersion < 43) {
            create(db);
        }
    }

    public static long insert(SQLiteDatabase db, long messageId,
        Mention mention) {
        // insertOrThrow raises on failure instead of returning -1, which lets replaceForMessage
        // roll back its whole batch.
        return db.insertOrThrow(TABLE_NAME, null,
            toValues(messageId, mention));
    }

    private static ContentValues toValues(long messageId, Mention mention) {
        ContentValues cv = new ContentValues();
        cv.put(COL_MESSAGE_ID, messageId);
        cv.put(COL_TALKER_ID, mention.getTalker().getId());
        // The indices array is read as start at position 0 and end at position 1, so it must hold
        // at least two entries.
        cv.put(COL_START_INDEX, mention.getIndices()[0]);
        cv.put(COL_END_INDEX, mention.getIndices()[1]);
        return cv;
    }

    public static void replaceForMessage(SQLiteDatabase db, long messageId,
        List<Mention> models) {
        // Ids of zero or below return at once, leaving the table untouched.
        if (messageId <= 0) {
            return;
        }
        db.beginTransaction();
        try {
            // Old mentions are always removed first, so a null or empty list clears the message's
            // mentions; the delete and the inserts commit or roll back together.
            deleteForMessage(db, messageId);
            if (models != null && models.size() > 0) {
                for (Mention mention : models) {
                    MentionTable.insert(db, messageId, mention);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public static void deleteForMessage(SQLiteDatabase db, long messageId) {
        db.delete(TABLE_NAME, COL_MESSAGE_ID + " = ?",
            toStringArray(new long[]{messageId}));
    }

    public static void deleteSeenBefore(SQLiteDatabase db, long conversationId,
        long latestRemoteTimestamp) {
        String sql;
        // A positive timestamp limits the delete to seen messages at or before it, and zero or
        // less drops that limit. Example: timestamp 1000 removes mentions of seen messages stamped
        // 1000 or earlier, while 0 removes the mentions of every seen message in the conversation.
        if (latestRemoteTimestamp > 0) {
            sql = "DELETE FROM " + TABLE_NAME + "\n" +
                "        WHERE messageId IN (\n" +
                "                SELECT messages._id FROM messages\n" +
                "                INNER JOIN " + TABLE_NAME + "\n" +
                "                ON (messages._id=" + TABLE_NAME + "." + COL_MESSAGE_ID +
                ")\n" +
                "                WHERE messages.conversationId=" + conversationId +
                "\n" +
                "                      AND seen=1 \n" +
                "                      AND timestamp<=" + latestRemoteTimestamp + ")";
        } else {
            sql = "DELETE FROM " + TABLE_NAME + "\n" +
                "        WHERE messageId IN (\n" +
                "                SELECT messages._id FROM messages\n" +
                "                INNER JOIN " + TABLE_NAME + "\n" +
                "                ON (messages._id=" + TABLE_NAME + "." + COL_MESSAGE_ID +
                ")\n" +
                "                WHERE messages.conversationId=" + conversationId +
                "\n" +
                "AND seen=1)";
        }
        // The conversation id and timestamp are long values placed straight into the SQL text, so
        // only digits and a minus sign can appear there.
        db.execSQL(sql);
    }

    public static final class MentionQuery
        extends QueryBuilder<MentionQuery> {
        /**
         * Root query with no clauses; derived queries link back to it through newInstance.
         */
        public static final MentionQuery ALL = new MentionQuery();

        static {
            new MentionQuery(null, null, null, null, null, null, 1);
        }

        private MentionQuery() {
            super(null, null, null, null, null, null, null);
        }

        MentionQuery(MentionQuery parent, String[] columns,
            String selection, String[] selectionArgs, String groupBy,
            String orderBy, Integer limit) {
            super(parent, columns, selection, selectionArgs, groupBy,
                orderBy, limit);
        }

        @Override
        protected MentionQuery newInstance(String[] columns, String selection,
            String[] selectionArgs, String groupBy, String orderBy,
            Integer limit) {
            return new MentionQuery(this, columns, selection, selectionArgs,
                groupBy, orderBy, limit);
        }

        @Override
        public MentionCursor query(SQLiteDatabase db) {
            // Wraps the plain cursor so that callers get Mention objects built by readRow.
            return new MentionCursor(super.query(db));
        }

        public List<Mention> readAll(SQLiteDatabase db) {
            return query(db).readAll();
        }

        public MentionQuery whereMessageId(long messageId) {
            // The message id is passed as a bound string argument.
            return whereEquals(COL_MESSAGE_ID, messageId);
        }

        @Override
        public String getTable() {
            return TABLE_NAME;
        }
    }

    public static final class MentionCursor
        extends SqlUtils.EntityCursor<Mention> {
        public MentionCursor(Cursor cursor) {
            super(cursor);
        }

        @Override
        public Mention readRow() {
            // The stored mentionId is not read back; the Mention carries only the message id, the
            // talker id and the two indices.
            return Mention.newBuilder()
                .messageId(columnLong(COL_MESSAGE_ID))
                .talkerId(columnLong(COL_TALKER_ID))
                .startIndex(columnInt(COL_START_INDEX))
                .endIndex(columnInt(COL_END_INDEX))
                .build();
        }
    }
}
