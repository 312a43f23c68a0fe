/*
 * Keeps one SQLite row per conversation and contact pair in the participations table, and maps
 * those rows to and from ParticipationInfo. ParticipationQuery chains filters and orderings onto a
 * shared base instance, then either maps rows through ParticipationCursor or returns them as a
 * LongCursor. save looks up the pair's row id and chooses between insert and a guarded update.
 * createTable builds the current schema for new databases, while upgrade adds columns that older
 * databases lack.
 */
package app.database.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import app.model2.ParticipationInfo;
import app.core.util.StringUtils;

public class ParticipationTable extends SqlUtils {
	
	public static final class ParticipationQuery extends QueryBuilder<ParticipationQuery> {
		
		public static final ParticipationQuery base = new ParticipationQuery();

		static {
			new ParticipationQuery(null, null, null, null, null, null, 1);
		}
		
		private ParticipationQuery() {
			this(null, null, null, null, null, null, null);
		}
		
		private ParticipationQuery(ParticipationQuery parent, String[] columns, String selection, String[] selectionArgs, String groupBy, String orderBy, Integer limit) {
			super(parent, columns, selection, selectionArgs, groupBy, orderBy, limit);
		}

		@Override
		protected ParticipationQuery newInstance(String[] columns, String selection, String[] selectionArgs, String groupBy, String orderBy, Integer limit) {
			// The new query receives this instance as its parent, which is how each chained call
			// builds on the filters set before it.
			return new ParticipationQuery(this, columns, selection, selectionArgs, groupBy, orderBy, limit);
		}
		
		public ParticipationQuery byConversation(long conversationLocalId) {
			return whereEquals("conversationId", conversationLocalId);
		}
		public ParticipationQuery byConversations(long... conversationLocalIds) {
			return whereIn("conversationId", conversationLocalIds);
		}
		
		public ParticipationQuery byContact(long contactLocalId) {
			return whereEquals("contactId", contactLocalId);
		}
		
		public ParticipationQuery participatingOnly() {
			return whereEquals("participating", 1L);
		}

		@Override
		public ParticipationCursor query(SQLiteDatabase database) {
			return new ParticipationCursor(super.query(database));
		}
		
		public LongCursor rawCursor(SQLiteDatabase database) {
			return new LongCursor(super.query(database));
		}
		
		public List<ParticipationInfo> list(SQLiteDatabase database) {
			return query(database).readAll();
		}

		@Override
		public String getTable() {
			return "participations";
		}

		/**
		 * Sorts by remote id, then by local _id, so rows with the same remote id still come back
		 * in a fixed order.
		 */
		public ParticipationQuery withRemoteIdColumns() {
			return orderBy("participations.remoteId", "participations._id");
		}

		public ParticipationQuery newestTimestampFirst() {
			return orderBy("participations.timestamp DESC");
		}

		@Override
		public String[] getColumns() {
			String[] columns = super.getColumns();
			// When no columns were picked, all seven table columns are selected, which are the
			// ones readRow reads by name.
			return columns != null ? columns : ParticipationTable.columns;
		}
	}

	public static final String orderColumns = qualify("participations", "remoteId") + ", " +
		qualify("participations", "_id");

	/**
	 * Uses a correlated subquery: each matching participation copies lastRemoteMessageId from the
	 * conversation whose _id equals its conversationId. If no such conversation exists, the
	 * subquery yields NULL and the column becomes NULL.
	 */
	private static final String resetViewedSql = StringUtils.concat(new Object[]{
		"UPDATE ", "participations", " SET ",
		"lastViewedRemoteMessageId", " = ",
		"(SELECT ", "lastRemoteMessageId", " FROM ",
		"conversations", " WHERE ", "_id", " = ", "participations", ".", "conversationId", ") ",
		"WHERE ", "contactId", " = ?"
	});

	private static final String[] columns = qualifyAll(
		"participations",
		"_id", "conversationId", "contactId",
		"remoteId", "lastViewedRemoteMessageId", "timestamp", "participating"
	);

	public static void save(SQLiteDatabase database, ParticipationInfo participation, boolean isOneToOne) {
		long localId = ParticipationQuery.base
			.byConversation(participation.getConversationId())
			.byContact(participation.getContactId()).queryFirstId(database);
		
		// SQLite AUTOINCREMENT ids start at 1, so an id of 0 means no row was found for this
		// conversation and contact.
		if(localId == 0)
			insert(database, participation, isOneToOne);
		else
			update(database, localId, participation, isOneToOne);
	}
	
	public static void createTable(SQLiteDatabase database) {
		TableBuilder builder = new TableBuilder("participations");
		builder.addColumn("_id", "INTEGER", "PRIMARY KEY", "AUTOINCREMENT");
		builder.addColumn("conversationId", "INTEGER", "NOT NULL");
		builder.addColumn("contactId", "INTEGER", "NOT NULL");
		builder.addColumn("remoteId", "INTEGER");
		builder.addColumn("lastViewedRemoteMessageId", "INTEGER");
		builder.addColumn("timestamp", "INTEGER", "NOT NULL");
		builder.addColumn("conversations_oneToOne", "INTEGER", "NOT NULL");
		builder.addColumn("participating", "INTEGER", "NOT NULL", "DEFAULT 1");

		execSql(database, builder.createTableSql());
		// This index covers the conversation and contact columns that save, delete and
		// updateLastViewed filter on.
		execSql(database, buildIndexSql(
			"participations", "conversationId", "contactId"));
		execSql(database, buildIndexSql(
			"participations", false,
			"contactId", "conversations_oneToOne"));
	}

	public static void resetLastViewed(SQLiteDatabase database, long contactId) {
		// sets the last viewed remote message id of each of the contact's participations
		// to the last remote message id of its conversation

		database.execSQL(resetViewedSql, toStringArray(contactId));
	}

	/**
	 * Only databases older than version 9 get the participating column. SQLite requires a non-null
	 * default when it adds a NOT NULL column, and DEFAULT 1 marks existing rows as participating.
	 */
	public static void upgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// participating column added in 9
		if(oldVersion < 9)
			addColumn(database, "participations", "participating", "NOT NULL", "DEFAULT 1");
	}

    public static void insert(SQLiteDatabase database, ParticipationInfo participation, boolean isOneToOne) {
		// insertOrThrow raises an SQLException rather than returning -1, for example when a NOT
		// NULL column is missing.
		database.insertOrThrow("participations", null, toContentValues(participation, isOneToOne));
	}
	public static void delete(SQLiteDatabase database, ParticipationInfo participation) {
		database.delete("participations", "conversationId" + " = ? AND " + "contactId" + " = ?", toStringArray(
			participation.getConversationId(),
			participation.getContactId()));
	}
	private static void update(SQLiteDatabase database, long participationId, ParticipationInfo participation, boolean isOneToOne) {
		// The update is skipped when the stored lastViewedRemoteMessageId is greater than the
		// incoming one. For example, if the stored value is 50 and the incoming value is 40, no
		// column changes, timestamp and participating included. A stored NULL also fails the <=
		// test, so that row is left as it is.
		database.update("participations", toContentValues(participation, isOneToOne), StringUtils.concat(new Object[]{
			"_id", " = ? AND ", "lastViewedRemoteMessageId", " <= ?"
		}), toStringArray(
			participationId,
			participation.getLastViewedRemoteMessageId()
		));
	}
	/**
	 * This write has no ordering guard, unlike update, so it can move the value lower. It changes
	 * every row for the pair, and if none exists it changes nothing.
	 */
	public static void updateLastViewed(SQLiteDatabase database, long conversationLocalId, long contactLocalId, long lastViewedRemoteMessageId) {
		ContentValues values = new ContentValues();
		values.put("lastViewedRemoteMessageId", lastViewedRemoteMessageId);
		database.update("participations", values, StringUtils.concat(new Object[]{
			"conversationId", " = ? AND ", "contactId", " = ?"
		}), toStringArray(conversationLocalId, contactLocalId));
	}
	public static void deleteByConversation(SQLiteDatabase database, long conversationLocalId) {
		database.delete("participations", "conversationId" + " = ?", toStringArray(conversationLocalId));
	}

    private static ContentValues toContentValues(ParticipationInfo participation, boolean isOneToOne) {
        return buildContentValues(
            participation,
            participation.getConversationId(),
            participation.getContactId(),
            isOneToOne);
    }

    /**
     * _id is never put, so on insert SQLite assigns the id, and on update the row keeps its
     * existing id.
     */
    private static ContentValues buildContentValues(ParticipationInfo participation, long conversationId, long contactId, boolean isOneToOne) {
        ContentValues values = new ContentValues();
        values.put("conversationId", conversationId);
        values.put("contactId", contactId);
        values.put("remoteId", participation.getRemoteId());
        values.put("lastViewedRemoteMessageId", participation.getLastViewedRemoteMessageId());
        values.put("timestamp", participation.getTimestamp());
        // Android's ContentValues keeps booleans as Boolean values, and SQLite stores them as 1 or
        // 0. readRow reads participating back with columnBoolean.
        values.put("conversations_oneToOne", isOneToOne);
        values.put("participating", participation.isParticipating());
        return values;
    }

    public static final class ParticipationCursor extends EntityCursor<ParticipationInfo> {

		public ParticipationCursor(Cursor cursor) {
			super(cursor);
		}

		@Override
		public ParticipationInfo readRow() {
			ParticipationInfo.Builder builder = ParticipationInfo.builder();
			
			builder.setId(columnLong("_id"));
			builder.setRemoteId(columnLong("remoteId"));
			builder.setConversationId(columnLong("conversationId"));
			builder.setContactId(columnLong("contactId"));
			builder.setLastViewedRemoteMessageId(columnLong("lastViewedRemoteMessageId"));
			builder.setTimestamp(columnLong("timestamp"));
			builder.setParticipating(columnBoolean("participating"));
			
			return builder.build();
		}
	}
}
