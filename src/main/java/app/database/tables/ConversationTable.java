/*
 * Maps conversations between SQLite rows and ConversationInfo objects. createTable and the upgrade
 * methods shape the conversations table, toContentValues turns a model into column values for
 * insert and update, and ConversationCursor.readRow turns a row back into a model. Lookups go
 * either through the chainable ConversationQuery or through static methods that assemble SQL,
 * often joined with participations on conversationId to filter by contact. save chooses between
 * updating by local id, updating by remote id and inserting. rebuildSummary recomputes the stored
 * participant names from the contact table and saves them back, and upgradeTable and
 * rebuildSummaries run it over many conversations.
 */
package app.database.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;
import java.util.Set;

import app.model2.Contact;
import app.model2.ConversationInfo;
import app.core.util.StringUtils;
import app.core.util.Joiner;

public abstract class ConversationTable extends SqlUtils {
    private static final String TABLE = "conversations";

    /**
     * Default projection for most queries here. readRow looks up each of these columns by name, so
     * a column added to the table must also be added here or readRow cannot read it.
     */
    public static final String[] COLUMNS = qualifyAll(TABLE,
            "_id",
            "remoteId",
            "title",
            "displayName",
            "summary",
            "timestamp",
            "oneToOne",
            "firstRemoteMessageId",
            "firstUnexpiredRemoteMessageId",
            "lastRemoteMessageId",
            "eariestSynchronizedRemoteMessageId",
            "latestSynchronizedRemoteMessageId",
            "mutedUntil",
            "archivedState",
            "officialGroup",
            "shareable",
            "shareUrl",
            "messageRetentionPeriod",
            "currentCallStartedAt",
            "currentCallJoinedAt",
            "currentCallBannerMessage",
            "conferenceCallCode",
            "editable",
            "markedUnread"
        );

    /**
     * COLUMNS plus participations.lastViewedRemoteMessageId, filled in by the static block below.
     * queryUnread selects it so the cursor can answer getLastViewedRemoteMessageId.
     */
    private static final String[] CONVERSATION_COLUMNS = new String[COLUMNS.length + 1];

    static {
        System.arraycopy(COLUMNS, 0, CONVERSATION_COLUMNS, 0, COLUMNS.length);
        CONVERSATION_COLUMNS[COLUMNS.length] = qualify("participations", "lastViewedRemoteMessageId");
    }

    /**
     * Reads the current row into a ConversationInfo. It also exposes two columns that only some of
     * the queries here select.
     */
    public static final class ConversationCursor extends EntityCursor<ConversationInfo> {
        public ConversationCursor(Cursor cursor) {
            super(cursor);
        }

        /**
         * Among the queries here, only queryListWithLastMessage selects lastMessageFailed. It is 1
         * when the newest message of the conversation has state 1.
         */
        public boolean hasLastMessageFailed() {
            return columnBoolean("lastMessageFailed");
        }

        /**
         * Selected by queryListWithLastMessage and queryUnread. In the former, the left join
         * leaves it NULL for conversations the contact has no participation row in.
         */
        public long getLastViewedRemoteMessageId() {
            return columnLong("lastViewedRemoteMessageId");
        }

        @Override
        public ConversationInfo readRow() {
            // Stored as TEXT, so it is parsed back to a Long here. A NULL column keeps the value
            // null, and text such as "-1" becomes -1L.
            final String messageRetentionPeriod = columnString("messageRetentionPeriod");

            final ConversationInfo.Builder builder = ConversationInfo.newBuilder();

            builder.setLocalId(columnLong("_id"));
            builder.setRemoteId(columnLong("remoteId"));
            builder.setTitle(columnString("title"));
            // The displayName column holds the participant names that rebuildSummary writes.
            builder.setParticipants(columnString("displayName"));
            builder.setSummary(columnString("summary"));
            builder.setTimestamp(columnLong("timestamp"));
            builder.setOneToOne(columnBoolean("oneToOne"));
            builder.setFirstRemoteMessageId(columnLong("firstRemoteMessageId"));
            builder.setFirstUnexpiredRemoteMessageId(columnLong("firstUnexpiredRemoteMessageId"));
            builder.setLastRemoteMessageId(columnLong("lastRemoteMessageId"));
            builder.setEarliestSynchronizedRemoteMessageId(columnLong("eariestSynchronizedRemoteMessageId"));
            builder.setLatestSynchronizedRemoteMessageId(columnLong("latestSynchronizedRemoteMessageId"));
            builder.setMutedUntil(columnLong("mutedUntil"));
            builder.setArchivedStateOrdinal(columnInt("archivedState"));
            builder.setOfficial(columnBoolean("officialGroup"));
            builder.setShareable(columnBoolean("shareable"));
            builder.setShareUrl(columnString("shareUrl"));
            builder.setMessageRetentionPeriod(messageRetentionPeriod == null ? null : Long.valueOf(messageRetentionPeriod));
            builder.setCurrentCallStartedAt(columnLong("currentCallStartedAt"));
            builder.setCurrentCallJoinedAt(columnLong("currentCallJoinedAt"));
            builder.setCurrentCallBannerMessage(columnString("currentCallBannerMessage"));
            builder.setConferenceCallCode(columnString("conferenceCallCode"));
            builder.setEditable(columnBoolean("editable"));
            builder.setMarkedUnread(columnBoolean("markedUnread"));

            return builder.build();
        }
    }

    /**
     * Builds the table for a fresh database with every current column. It then indexes timestamp,
     * which the descending orderings use, and remoteId, which the lookups and the upsert by remote
     * id use.
     */
    public static void createTable(SQLiteDatabase database) {
        final TableBuilder builder = new TableBuilder(TABLE);

        builder.addColumn("_id", "INTEGER", "PRIMARY KEY", "AUTOINCREMENT");
        builder.addColumn("remoteId", "INTEGER");
        builder.addColumn("title", "TEXT");
        builder.addColumn("displayName", "TEXT", "NOT NULL");
        builder.addColumn("summary", "TEXT");
        builder.addColumn("timestamp", "INTEGER", "NOT NULL");
        builder.addColumn("oneToOne", "INTEGER", "NOT NULL");
        builder.addColumn("firstRemoteMessageId", "INTEGER");
        builder.addColumn("firstUnexpiredRemoteMessageId", "INTEGER");
        builder.addColumn("lastRemoteMessageId", "INTEGER");
        builder.addColumn("eariestSynchronizedRemoteMessageId", "INTEGER");
        builder.addColumn("latestSynchronizedRemoteMessageId", "INTEGER");
        builder.addColumn("mutedUntil", "INTEGER");
        builder.addColumn("archivedState", "INTEGER", "NOT NULL", "DEFAULT '0'");
        builder.addColumn("officialGroup", "INTEGER", "NOT NULL", "DEFAULT '0'");
        builder.addColumn("shareable", "INTEGER", "DEFAULT '0'");
        builder.addColumn("shareUrl", "TEXT");
        builder.addColumn("messageRetentionPeriod", "TEXT");
        builder.addColumn("currentCallStartedAt", "INTEGER", "NOT NULL", "DEFAULT '0'");
        builder.addColumn("currentCallJoinedAt", "INTEGER", "NOT NULL", "DEFAULT '0'");
        builder.addColumn("currentCallBannerMessage", "TEXT");
        builder.addColumn("conferenceCallCode", "TEXT");
        builder.addColumn("editable", "INTEGER", "DEFAULT 1");
        builder.addColumn("markedUnread", "INTEGER", "DEFAULT 0");

        execSql(database, builder.createTableSql());

        execSql(database, buildIndexSql(TABLE, false, new String[]{"timestamp"}));
        execSql(database, buildIndexSql(TABLE, false, new String[]{"remoteId"}));
    }

    /**
     * Each check is independent, so an older database gets every column added since its version.
     * For example, versionFrom 25 adds messageRetentionPeriod, firstUnexpiredRemoteMessageId, the
     * four call columns, editable and markedUnread, while versionFrom 47 or later adds nothing.
     * versionTo is not consulted.
     */
    public static void addLegacyColumns(SQLiteDatabase database, int versionFrom, int versionTo) {
        if (versionFrom < 8) {
            addColumn(database, TABLE, "mutedUntil", "INTEGER");
        }

        if (versionFrom < 20) {
            addColumn(database, TABLE, "officialGroup", "INTEGER", "NOT NULL", "DEFAULT '0'");
        }

        if (versionFrom < 21) {
            addColumn(database, TABLE, "shareable", "INTEGER", "DEFAULT '0'");
            addColumn(database, TABLE, "shareUrl", "TEXT");
        }

        if (versionFrom < 24) {
            addColumn(database, TABLE, "archivedState", "INTEGER", "DEFAULT '0'");
        }

        if (versionFrom < 27) {
            addColumn(database, TABLE, "messageRetentionPeriod", "TEXT");
        }

        if (versionFrom < 28) {
            // Rows that exist when this column is added get -1, whereas createTable gives the
            // column no default.
            addColumn(database, TABLE, "firstUnexpiredRemoteMessageId", "INTEGER", "DEFAULT '-1'");
        }

        if (versionFrom < 31) {
            addColumn(database, TABLE, "currentCallStartedAt", "INTEGER", "DEFAULT '0'");
            addColumn(database, TABLE, "currentCallJoinedAt", "INTEGER", "DEFAULT '0'");
            addColumn(database, TABLE, "currentCallBannerMessage", "TEXT");
            addColumn(database, TABLE, "conferenceCallCode", "TEXT");
        }

        if (versionFrom < 42) {
            addColumn(database, TABLE, "editable", "INTEGER", "DEFAULT 1");
        }

        if (versionFrom < 47) {
            addColumn(database, TABLE, "markedUnread", "INTEGER", "DEFAULT 0");
        }
    }

    /**
     * Needs the columns from addLegacyColumns to be present, because readRow reads every column
     * and the update below writes messageRetentionPeriod.
     */
    public static void upgradeTable(SQLiteDatabase database, int versionFrom, int versionTo) {
        switch (versionFrom) {
            // Only a database at exactly version 1 gets every conversation's participant names
            // rebuilt, newest first, with the stored account email left out of the names.
            case 1:
                final String primaryEmailAddress = AuthorizationTable.getCurrentEmailAddress(database);
                // With no stored account email nothing is rebuilt, and this early return also
                // skips the messageRetentionPeriod update below.
                if (primaryEmailAddress == null) {
                    return;
                }

                final ConversationCursor cursor = ConversationQuery.INSTANCE.orderByTimestampDesc().query(database);
                try {
                    while (cursor.moveToNext()) {
                        rebuildSummary(database, cursor.readRow(), primaryEmailAddress);
                    }
                } finally {
                    // Closed in finally so that an exception from rebuildSummary does not leave
                    // the cursor open.
                    cursor.close();
                }

                break;
        }

        // Official groups get a retention period of -1. The column has TEXT affinity, so SQLite
        // keeps the value as the text "-1", which readRow parses back to -1L.
        if (versionFrom < 27) {
            final ContentValues values = new ContentValues();
            values.put("messageRetentionPeriod", -1);
            database.update(TABLE, values, "officialGroup = ?", toStringArray(1L));
        }
    }

    /**
     * Builds "contactId = <id> AND (title LIKE ...)" with the id written in as a number. It
     * returns the builder so callers can append more conditions. contactId is not a conversations
     * column, so it resolves against the joined participations table.
     */
    private static StringBuilder buildContactTitleSelection(long contactId, String searchTitle) {
        final StringBuilder selection = new StringBuilder();

        selection.append("contactId");
        selection.append(" = ");
        selection.append(contactId);
        selection.append(" AND (");

        appendLike(selection, "title", containsPattern(searchTitle));

        selection.append(")");

        return selection;
    }

    /**
     * _id is never put, so an insert gets a fresh autoincrement id and an update by _id keeps the
     * row's id. Boolean values are stored as 1 or 0.
     */
    private static ContentValues toContentValues(ConversationInfo conversation) {
        final ContentValues values = new ContentValues();

        values.put("remoteId", conversation.getRemoteId());
        values.put("title", conversation.getTitle());
        values.put("displayName", conversation.getParticipants());
        values.put("summary", conversation.getSummary());
        values.put("timestamp", conversation.getTimestamp());
        values.put("oneToOne", conversation.isOneToOne());
        values.put("firstRemoteMessageId", conversation.getFirstRemoteMessageId());
        values.put("firstUnexpiredRemoteMessageId", conversation.getFirstUnexpiredRemoteMessageId());
        values.put("lastRemoteMessageId", conversation.getLastRemoteMessageId());
        values.put("eariestSynchronizedRemoteMessageId", conversation.getEarliestSynchronizedRemoteMessageId());
        values.put("latestSynchronizedRemoteMessageId", conversation.getLatestSynchronizedRemoteMessageId());
        values.put("mutedUntil", conversation.getMutedUntil());
        values.put("archivedState", conversation.getArchivedState().getCode());
        values.put("officialGroup", conversation.isOfficial());
        values.put("shareable", conversation.isShareable());
        values.put("shareUrl", conversation.getShareUrl());

        // Stored as text to match the TEXT column; null stays SQL NULL.
        final Long messageRetentionPeriod = conversation.getMessageRetentionPeriod();
        values.put("messageRetentionPeriod", messageRetentionPeriod == null ? null : String.valueOf(messageRetentionPeriod));

        values.put("currentCallStartedAt", conversation.getCurrentCallStartedAt());
        values.put("currentCallJoinedAt", conversation.getCurrentCallJoinedAt());
        values.put("currentCallBannerMessage", conversation.getCurrentCallBannerMessage());

        // Put only when present. An update then leaves an existing code in place when the model
        // has none, and an insert leaves the column NULL.
        final String conferenceCallCode = conversation.getConferenceCallCode();
        if (conferenceCallCode != null) {
            values.put("conferenceCallCode", conferenceCallCode);
        }

        values.put("editable", conversation.isEditable());
        values.put("markedUnread", conversation.isMarkedUnread());

        return values;
    }

    /**
     * Chainable query over conversations. Each where or order call yields a new instance through
     * newInstance, and INSTANCE is the empty starting point with no selection, ordering or limit.
     */
    public static final class ConversationQuery extends QueryBuilder<ConversationQuery> {
        public static final ConversationQuery INSTANCE = new ConversationQuery();

        static {
            new ConversationQuery(null, null, null, null, null, null, 1);
        }

        private ConversationQuery() {
            this(null, null, null, null, null, null, null);
        }

        private ConversationQuery(ConversationQuery parent, String[] columns, String selection, String[] selectionArgs, String groupBy, String orderBy, Integer limit) {
            super(parent, columns, selection, selectionArgs, groupBy, orderBy, limit);
        }

        /**
         * Runs the same query but wraps the result in a LongCursor instead of a
         * ConversationCursor.
         */
        public LongCursor openCursor(SQLiteDatabase database) {
            return new LongCursor(super.query(database));
        }

        @Override
        public ConversationCursor query(SQLiteDatabase database) {
            return new ConversationCursor(super.query(database));
        }

        public List<ConversationInfo> queryAll(SQLiteDatabase database) {
            return query(database).readAll();
        }

        public ConversationQuery whereRemoteId(long remoteId) {
            return whereEquals("remoteId", remoteId);
        }

        public ConversationQuery whereArchivedStateAny() {
            return whereNotEquals("archivedState", ConversationInfo.ArchiveState.UNARCHIVED.getCode())
                    .whereNotEquals("archivedState", ConversationInfo.ArchiveState.ARCHIVED.getCode());
        }

        public ConversationQuery whereUnarchived() {
            return whereNotEquals("archivedState", ConversationInfo.ArchiveState.UNARCHIVED.getCode());
        }

        public ConversationQuery orderByTimestampDesc() {
            return orderBy(new String[]{"conversations.timestamp DESC"});
        }

        public ConversationQuery whereRecentlyArchived() {
            return whereEquals("archivedState", ConversationInfo.ArchiveState.RECENTLY_ARCHIVED.getCode());
        }

        @Override
        protected ConversationQuery newInstance(String[] columns, String selection, String[] selectionArgs, String groupBy, String orderBy, Integer limit) {
            // Passes this as the parent, so the new instance is linked to the query it was derived
            // from.
            return new ConversationQuery(this, columns, selection, selectionArgs, groupBy, orderBy, limit);
        }

        @Override
        public String getTable() {
            return TABLE;
        }

        /**
         * Falls back to COLUMNS when no projection was chosen for this query.
         */
        @Override
        public String[] getColumns() {
            final String[] columns = super.getColumns();
            return columns == null ? COLUMNS : columns;
        }
    }

    /**
     * Looks up the first row matching whereClause, with whereValue bound to its one placeholder. A
     * result of 0 is taken to mean no row, and the conversation is inserted. Otherwise the found
     * row is overwritten by _id and its id is returned. For example, whereClause "remoteId = ?"
     * with value 77 matching row 5 updates row 5 and returns 5.
     */
    public static long upsert(SQLiteDatabase database, ConversationInfo conversation, String whereClause, long whereValue) {
        final long localId = countWhereEquals(database, whereClause, whereValue);
        if (localId != 0) {
            database.update(TABLE, toContentValues(conversation), "_id = ?", new String[]{String.valueOf(localId)});
            return localId;
        } else {
            return insert(database, conversation);
        }
    }

    /**
     * insertOrThrow raises an SQLException instead of returning -1, for example when displayName
     * is null against its NOT NULL constraint.
     */
    public static long insert(SQLiteDatabase database, ConversationInfo conversation) {
        return database.insertOrThrow(TABLE, null, toContentValues(conversation));
    }

    /**
     * Implicit join of conversations with participations that keeps conversations the given
     * contact has a participation row in. The contact id is bound to the placeholder.
     */
    public static ConversationCursor queryByContact(SQLiteDatabase database, long contactId, boolean sortByTimestamp) {
        final String[] selectionArgs = new String[]{String.valueOf(contactId)};

        return new ConversationCursor(query(database,
                TABLE + ", participations",
                COLUMNS,
                "participations.conversationId = " + TABLE + "._ID AND " +
                "participations.contactId = ?" +
                (sortByTimestamp ? " ORDER BY conversations.timestamp DESC" : ""),
                selectionArgs));
    }

    /**
     * With an empty search title it falls back to queryNonOneToOne, which filters on neither
     * contactId nor officialGroup. Otherwise it keeps group conversations of the contact whose
     * title contains the text, whose remoteId is outside notIn and that are official, newest
     * first.
     */
    public static ConversationCursor queryOfficialGroups(SQLiteDatabase database, long contactId, String searchTitle, long[] notIn, Integer limit) {
        if (StringUtils.isEmpty(searchTitle)) {
            return queryNonOneToOne(database, notIn, limit);
        } else {
            final StringBuilder selection = buildContactTitleSelection(contactId, searchTitle);

            selection.append(" AND NOT oneToOne");
            selection.append(" AND ");
            selection.append(notInClause(qualify(TABLE, "remoteId"), notIn));
            selection.append(" AND ");
            selection.append("officialGroup");

            return new ConversationCursor(query(database,
                    LEFT_JOIN_PARTICIPATIONS,
                    COLUMNS,
                    selection.toString(),
                    null,
                    "conversations.timestamp DESC",
                    limit));
        }
    }

    /**
     * Builds the whole statement as one string with contactId and limit written in. The left join
     * keeps conversations even when the contact has no participation row. lastMessageFailed is 1
     * when the state of the conversation's newest message is 1, and 0 otherwise, including when
     * there are no messages. A limit of -1 drops the LIMIT clause. With excludeArchived, rows
     * whose archivedState is 3 are left out.
     */
    public static ConversationCursor queryListWithLastMessage(SQLiteDatabase database, boolean excludeArchived, int limit, long contactId) {
        final String statement = "SELECT conversations.*, participations.lastViewedRemoteMessageId, " +
                "(1 IN (SELECT state FROM messages WHERE messages.conversationId = conversations._id ORDER BY messages.timestamp DESC LIMIT 1)) AS lastMessageFailed " +
                "FROM conversations LEFT JOIN participations ON (participations.conversationId = conversations._id AND participations.contactId = " + contactId + ") " +
                (excludeArchived ? "WHERE archivedState != 3 " : "") +
                "ORDER BY conversations.timestamp DESC" + (limit == -1 ? "" : (" LIMIT " + limit));

        return new ConversationCursor(database.rawQuery(statement, null));
    }

    /**
     * Returns the result of queryFirstId for a whereClause with one placeholder. upsert uses this
     * result as a row id, with 0 meaning no match.
     */
    public static long countWhereEquals(SQLiteDatabase database, String whereClause, long whereValue) {
        return queryFirstId(database, TABLE, whereClause, new String[]{String.valueOf(whereValue)});
    }

    /**
     * Works like queryOfficialGroups but without the officialGroup condition.
     */
    public static ConversationCursor queryByTitleAndRemoteIds(SQLiteDatabase database, long contactId, String searchTitle, long[] notIn, Integer limit) {
        if (StringUtils.isEmpty(searchTitle)) {
            return queryNonOneToOne(database, notIn, limit);
        } else {
            final StringBuilder selection = buildContactTitleSelection(contactId, searchTitle);

            selection.append(" AND NOT oneToOne");
            selection.append(" AND ");
            selection.append(notInClause(qualify(TABLE, "remoteId"), notIn));

            return new ConversationCursor(query(database,
                    LEFT_JOIN_PARTICIPATIONS,
                    COLUMNS,
                    selection.toString(),
                    null,
                    "conversations.timestamp DESC",
                    limit));
        }
    }

    public static ConversationCursor queryByRemoteIds(SQLiteDatabase database, long[] in) {
        return queryNonOneToOne(database, in, null);
    }

    /**
     * Each update method below changes one column of the row with the given _id. When no row has
     * that id, nothing changes.
     */
    public static void updateTimestamp(SQLiteDatabase database, long localId, long timestamp) {
        final ContentValues values = makeLongValues("timestamp", timestamp);
        database.update(TABLE, values, "_id = ?", toStringArray(localId));
    }

    public static void updateSummary(SQLiteDatabase database, long id, String summary) {
        final ContentValues values = makeValues("summary", summary);
        database.update(TABLE, values, "_id = ?", toStringArray(id));
    }

    public static void updateMutedUntil(SQLiteDatabase database, long localId, long timestamp) {
        final ContentValues values = makeLongValues("mutedUntil", timestamp);
        database.update(TABLE, values, "_id = ?", toStringArray(localId));
    }

    public static void updateMarkedUnread(SQLiteDatabase database, long localConversationId, boolean markedUnread) {
        // Stored as 1 or 0.
        final ContentValues values = makeLongValues("markedUnread", markedUnread ? 1L : 0L);
        database.update(TABLE, values, "_id = ?", toStringArray(localConversationId));
    }

    /**
     * Keeps rows whose remoteId is in the array and orders them with an expression built from the
     * same ids, in the array's order.
     */
    public static ConversationCursor queryRemoteIdsOrdered(SQLiteDatabase database, long[] remoteIds) {
        final String selection = inClause("remoteId", remoteIds);
        final String orderBy = caseWhen("remoteId", toStringArray(remoteIds));

        return new ConversationCursor(query(database, TABLE, COLUMNS, selection, null, orderBy));
    }

    /**
     * Uses an inner join, so only conversations flagged oneToOne that the contact has a
     * participation row in qualify. The first such row is read.
     */
    public static ConversationInfo findOneToOne(SQLiteDatabase database, long localContactId) {
        final String table = TABLE + " JOIN participations ON " + qualify("participations", "conversationId") + " = " + qualify(TABLE, "_id");
        final String selection = "oneToOne AND " + qualify("participations", "contactId") + " = ?";
        final String[] selectionArgs = toStringArray(localContactId);

        final ConversationCursor cursor = new ConversationCursor(query(database, table, COLUMNS, selection, selectionArgs));

        return cursor.readFirst();
    }

    /**
     * Removes only the conversations row; participations or messages rows that point at it are not
     * touched here.
     */
    public static void delete(SQLiteDatabase database, long localId) {
        database.delete(TABLE, "_id = ?", toStringArray(localId));
    }

    /**
     * The mark and unarchive methods each write one ArchiveState code into archivedState for the
     * row with the given _id.
     */
    public static void markArchived(SQLiteDatabase database, long localConversationId) {
        final ContentValues values = makeLongValues("archivedState", ConversationInfo.ArchiveState.ARCHIVED.getCode());
        database.update(TABLE, values, "_id = ?", toStringArray(localConversationId));
    }

    public static void markRecentlyArchived(SQLiteDatabase database, long localConversationId) {
        final ContentValues values = makeLongValues("archivedState", ConversationInfo.ArchiveState.RECENTLY_ARCHIVED.getCode());
        database.update(TABLE, values, "_id = ?", toStringArray(localConversationId));
    }

    public static void markReadyToConfirmArchived(SQLiteDatabase database, long localConversationId) {
        final ContentValues values = makeLongValues("archivedState", ConversationInfo.ArchiveState.READY_TO_CONFIRM_ARCHIVED.getCode());
        database.update(TABLE, values, "_id = ?", toStringArray(localConversationId));
    }

    public static void unarchive(SQLiteDatabase database, long localConversationId) {
        final ContentValues values = makeLongValues("archivedState", ConversationInfo.ArchiveState.UNARCHIVED.getCode());
        database.update(TABLE, values, "_id = ?", toStringArray(localConversationId));
    }

    /**
     * The innermost query keeps conversations in which every given contact participates, because
     * COUNT must equal the number of ids. The middle query then requires exactly one more
     * participating member in total. Of those, only untitled group conversations remain, and the
     * newest is read. For ids {4, 9}, a conversation with participating contacts 4, 9 and one
     * other matches, but one with 4, 9 and two others does not. The ids must be distinct, since
     * each contact's row counts once.
     */
    public static ConversationInfo findSharedByContacts(SQLiteDatabase database, long[] localContactIds) {
        final String sql = StringUtils.concat(
            "SELECT * from ", TABLE, " WHERE ", "_id", " IN (",
            "    SELECT ", "conversationId", " FROM ", "participations",
            "    WHERE ", "conversationId", " IN (",
            "        SELECT ", "conversationId", " FROM ", "participations",
            "        WHERE ", inClause("contactId", localContactIds), "        AND ", "participating", "        GROUP BY ", "conversationId", "        HAVING COUNT(*) = ", localContactIds.length,
            "    ) AND ", "participating", "    GROUP BY ", "conversationId", "    HAVING COUNT(*) = ", localContactIds.length + 1,
            ") AND NOT ", "oneToOne", " AND ( ", "title", " IS NULL OR ", "title", " = '' ) ",
            "ORDER BY ", "conversations.timestamp DESC", " LIMIT 1 "
        );

        return new ConversationCursor(database.rawQuery(sql, null)).readFirst();
    }

    /**
     * Picks the row to write: localId > 0 updates by _id, otherwise remoteId > 0 updates by
     * remoteId, otherwise a new row is inserted. Both upserts insert when no row matches, so a
     * localId whose row is gone yields a new row with a new id. The row id is returned in every
     * case.
     */
    public static long save(SQLiteDatabase database, ConversationInfo conversation) {
        if (conversation.getLocalId() > 0) {
            return upsert(database, conversation, "_id = ?", conversation.getLocalId());
        } else if (conversation.getRemoteId() > 0) {
            return upsert(database, conversation, "remoteId = ?", conversation.getRemoteId());
        } else {
            return insert(database, conversation);
        }
    }

    /**
     * Returns group conversations whose remoteId is not in the array, newest first, capped by
     * limit.
     */
    public static ConversationCursor queryNonOneToOne(SQLiteDatabase database, long[] remoteIds, Integer limit) {
        final String selection = notInClause("remoteId", remoteIds) + " AND NOT oneToOne";

        return new ConversationCursor(query(database,
                TABLE,
                COLUMNS,
                selection,
                null,
                "conversations.timestamp DESC",
                limit));
    }

    /**
     * Counts the rows that queryUnread returns.
     */
    public static int countUnread(SQLiteDatabase database, long localAccountHolderContactId) {
        return queryUnread(database, localAccountHolderContactId).rowCount();
    }

    /**
     * The contact id fills the placeholder in the INNER_JOIN_PARTICIPANT join condition, not one
     * in the selection. A row is returned when its lastRemoteMessageId is above the contact's
     * lastViewedRemoteMessageId and archivedState is 0. For example, 120 against 115 counts, 115
     * against 115 does not, and a NULL viewed id never counts.
     */
    public static ConversationCursor queryUnread(SQLiteDatabase database, long localAccountHolderContactId) {
        final String selection = "lastRemoteMessageId > lastViewedRemoteMessageId AND archivedState = 0";
        final String[] selectionArgs = toStringArray(localAccountHolderContactId);

        return new ConversationCursor(query(database, INNER_JOIN_PARTICIPANT, CONVERSATION_COLUMNS, selection, selectionArgs));
    }

    private static final String[] ALL_COLUMNS = new String[]{"conversations.*"};

    /**
     * Join strings for the queries above. INNER_JOIN_PARTICIPANT carries a placeholder that the
     * caller binds to a contact id.
     */
    private static final String LEFT_JOIN_PARTICIPATIONS = TABLE + " LEFT JOIN participations ON (" + qualify("participations", "conversationId") + " = " + qualify(TABLE, "_id") + ")";

    private static final String INNER_JOIN_PARTICIPANT = TABLE + " JOIN participations ON (" + qualify("participations", "conversationId") + " = " + qualify(TABLE, "_id") + " AND " + qualify("participations", "contactId") + " = ?)";

    /**
     * Rebuilds the participant names from the conversation's contacts, writes them through save
     * and returns the updated model.
     */
    public static ConversationInfo rebuildSummary(SQLiteDatabase database, ConversationInfo conversation, String primaryEmailAddress) {
        final ContactTable.ContactCursor cursor = ContactTable.queryByConversation(database, conversation.getLocalId(), true);

        final String participants;
        try {
            // One slot fewer than the row count, and none when there are no rows. The
            // i < other.length check stops writes past the end when no row matches the account
            // email. Slots left unfilled because contacts were skipped stay null.
            final Contact[] other = new Contact[Math.max(0, cursor.getCount() - 1)];

            int i = 0;
            while (cursor.moveToNext()) {
                final Contact contact = cursor.readRow();

                // For example, 4 rows where one is the account owner and one is deactivated fill 2
                // of the 3 slots.
                if (!contact.getAddress().equals(primaryEmailAddress) && !contact.isDeactivated() && i < other.length) {
                    other[i++] = contact;
                }
            }

            participants = Contact.joinNames(other);
        } finally {
            cursor.close();
        }

        final ConversationInfo.Builder builder = conversation.toBuilder();

        builder.setParticipants(participants);

        final ConversationInfo updated = builder.build();

        save(database, updated);

        return updated;
    }

    /**
     * A conversation shared with several of the contacts is rebuilt only once, because
     * queryByContactIds returns distinct rows.
     */
    public static void rebuildSummaries(SQLiteDatabase database, Set<Long> contactIds, String currentEmail) {
        for (ConversationInfo conversation : queryByContactIds(database, contactIds)) {
            rebuildSummary(database, conversation, currentEmail);
        }
    }

    /**
     * The ids are written into the IN list joined with commas rather than bound. Only
     * participations with participating = 1 count, and the DISTINCT query returns each
     * conversation once even when several of the given contacts are in it.
     */
    public static List<ConversationInfo> queryByContactIds(SQLiteDatabase database, Set<Long> contactIds) {
        final String table = TABLE + ", participations";
        final String joinCondition = "participations.conversationId = " + TABLE + "._id";
        final String participatingCondition = qualify("participations", "participating") + " = 1";
        final String participantCondition = "participations.contactId IN (" + Joiner.on(',').join(contactIds.iterator()) + ")";
        final String selection = joinCondition + " AND " + participatingCondition + " AND " + participantCondition;

        return new ConversationCursor(queryDistinct(database, table, COLUMNS, selection, null)).readAll();
    }
}
