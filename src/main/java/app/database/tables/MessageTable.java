package app.database.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import app.cache.query.MentionService;
import app.database.tables.ConversationTable.ConversationCursor;
import app.database.tables.ConversationTable.ConversationQuery;
import app.database.tables.ParticipationTable.ParticipationQuery;
import app.model2.ConversationInfo;
import app.model2.MessageInfo;
import app.model2.ParticipationInfo;
import app.core.util.StringUtils;

import org.joda.time.DateTime;

/**
 * Schema, queries and writes for the "messages" table. Every helper takes the open database from
 * the caller.
 */
public abstract class MessageTable extends SqlUtils {

	/**
	 * Each refinement goes through newInstance, which links the new query to this one as its
	 * parent. The shared base and limitOne instances are starting points for chains.
	 */
	public static final class MessageQuery extends QueryBuilder<MessageQuery> {
		
		public static final MessageQuery base = new MessageQuery();
		/**
		 * Only the limit of 1 is set here. Filters and order come from the chain built on it.
		 */
		public static final MessageQuery limitOne = new MessageQuery(null, null, null, null, null, null, 1);
		
		private MessageQuery() {
			this(null, null, null, null, null, null, null);
		}
		
		private MessageQuery(MessageQuery parent, String[] columns, String selection, String[] selectionArgs, String groupBy, String orderBy, Integer limit) {
			super(parent, columns, selection, selectionArgs, groupBy, orderBy, limit);
		}

		@Override
		protected MessageQuery newInstance(String[] columns, String selection, String[] selectionArgs, String groupBy, String orderBy, Integer limit) {
			return new MessageQuery(this, columns, selection, selectionArgs, groupBy, orderBy, limit);
		}
		
		public MessageQuery byConversation(long conversationLocalId) {
			return whereEquals("conversationId", conversationLocalId);
		}
		
		public MessageQuery afterTimestamp(long timestamp) {
			return whereAtMost("timestamp", timestamp);
		}
		public MessageQuery beforeTimestamp(long timestamp) {
			return whereBelow("timestamp", timestamp);
		}
		public MessageQuery timestampAtLeast(long timestamp) {
			return whereAtLeast("timestamp", timestamp);
		}
		public MessageQuery byTimestamp(long timestamp) {
			return whereGreater("timestamp", timestamp);
		}
		
		public MessageQuery byRemoteId(long remoteId) {
			return whereGreater("remoteId", remoteId);
		}
		
		public MessageQuery afterRemoteId(long remoteId) {
			return whereEquals("remoteId", remoteId);
		}

		public MessageQuery ofDisplayableTypes() {
			return whereIn("type",
				"text",
				"image",
				"video",
				"audio",
				"location",
				"file",
				"route"
			);
		}
		
		/**
		 * A row matches when it is at or after the timestamp, or when it is still unseen, whatever
		 * its age. The timestamp is written into the SQL text rather than bound, which a long
		 * value allows.
		 */
		public MessageQuery sinceOrUnseen(long timestamp) {
			return withSelection(
				"timestamp" + " >= " + timestamp + " OR " +
					"seen" + " = 0");
		}
		
		/**
		 * "state > 0" evaluates to 0 or 1, so rows with state 0 sort ahead of rows with any
		 * positive state. Each group runs newest first.
		 */
		public MessageQuery pendingNewestFirst() {
			return orderBy("state > 0", "timestamp" + " DESC");
		}
		
		public MessageQuery oldestFirst() {
			return orderBy("timestamp" + " ASC");
		}
		
		public MessageQuery newestFirst() {
			return orderBy("timestamp" + " DESC");
		}

		@Override
		public MessageCursor query(SQLiteDatabase database) {
			return new MessageCursor(super.query(database));
		}

		public List<MessageInfo> list(SQLiteDatabase database) {
			return query(database).readAll();
		}

		@Override
		public String getTable() {
			return "messages";
		}

		/**
		 * Falls back to the full qualified column list when no columns were selected.
		 */
		@Override
		public String[] getColumns() {
			String[] columns = super.getColumns();
			return columns != null ? columns : MessageTable.columns;
		}
	}

	/**
	 * Names are qualified with the table so they stay unambiguous in joins. Keep this list in step
	 * with createTable, upgrade, toContentValues and MessageCursor.readRow.
	 */
	public static final String[] columns = qualifyAll(
		"messages",
        "_id",
        "remoteId",
		"conversationId",
		"contactId",
        "type",
        "style",
        "body",
        "timestamp",
        "state",
        "seen",
        "contentType",
        "contentName",
        "contentUrl",
        "contentPreviewUrl",
        "contentThumbnailUrl",
        "fitLink",
        "phoneNumber",
        "latitude",
        "longitude",
        "span",
        "emailFrom",
        "subject",
        "text_preview",
        "html_url",
        "nonce",
        "template",
        "edited_at",
        "deleted_at",
        "quick_replies",
		"parent_id",
		"parent_message",
		"route"
	);

    /**
     * A fresh install gets the final schema here, while existing installs reach it through
     * upgrade. A new column has to be added in both places.
     */
    public static void createTable(SQLiteDatabase database) {
        TableBuilder builder = new TableBuilder("messages");
        builder.addColumn("_id", "INTEGER", "PRIMARY KEY", "AUTOINCREMENT");
        builder.addColumn("remoteId", "INTEGER");
        builder.addColumn("conversationId", "INTEGER", "NOT NULL");
        builder.addColumn("contactId", "INTEGER", "NOT NULL");
        builder.addColumn("type", "TEXT", "NOT NULL");
        builder.addColumn("style", "TEXT", "NOT NULL");
        builder.addColumn("body", "TEXT");
        builder.addColumn("timestamp", "INTEGER", "NOT NULL");
        builder.addColumn("state", "INTEGER", "NOT NULL", "DEFAULT 0");
        builder.addColumn("seen", "INTEGER", "NOT NULL", "DEFAULT '0'");
        builder.addColumn("contentType", "TEXT");
        builder.addColumn("contentName", "TEXT");
        builder.addColumn("contentUrl", "TEXT");
        builder.addColumn("contentPreviewUrl", "TEXT");
        builder.addColumn("contentThumbnailUrl", "TEXT");
        builder.addColumn("fitLink", "TEXT");
        builder.addColumn("phoneNumber", "TEXT");

        builder.addColumn("latitude", "REAL");
        builder.addColumn("longitude", "REAL");
        builder.addColumn("span", "REAL");

        builder.addColumn("emailFrom", "TEXT");
        builder.addColumn("subject", "TEXT");
        builder.addColumn("text_preview", "TEXT");
        builder.addColumn("html_url", "TEXT");
        builder.addColumn("nonce", "TEXT");

        builder.addColumn("template", "TEXT");

        builder.addColumn("edited_at", "INTEGER", "NOT NULL", "DEFAULT '0'");
        builder.addColumn("deleted_at", "INTEGER", "NOT NULL", "DEFAULT '0'");
        builder.addColumn("quick_replies", "TEXT");
		builder.addColumn("parent_id", "INTEGER");
		builder.addColumn("parent_message", "TEXT");
		builder.addColumn("route", "TEXT");

		execSql(database, builder.createTableSql());
        // The remoteId index serves findIdByRemoteId. The (conversationId, timestamp) index serves
        // per-conversation time filters.
        execSql(database, buildIndexSql("messages", false, "remoteId"));
        execSql(database, buildIndexSql("messages", false, "conversationId", "timestamp"));
    }

    /**
     * Returns the local row id used. A positive local id wins. Otherwise a positive remote id is
     * matched against stored rows, so a message fetched again updates its row instead of
     * duplicating it. With neither id set, a new row is always inserted.
     */
    public static long save(SQLiteDatabase database, MessageInfo message) {
        if(message.getLocalId() > 0) {
            updateById(database, message.getLocalId(), message);
            return message.getLocalId();
        }
        if(message.getRemoteId() > 0) {
            long localId = findIdByRemoteId(database, message.getRemoteId());
            if(localId > 0) {
                updateById(database, localId, message);
                return localId;
            }
        }
        return insert(database, message);
    }

    /**
     * If any row already holds the message's remote id, row id is deleted rather than updated.
     * Otherwise row id takes all of the message's values.
     */
    public static void mergeById(SQLiteDatabase database, long id, MessageInfo message) {
        long localId = findIdByRemoteId(database, message.getRemoteId());
        if(localId > 0)
            deleteById(database, id);
        else
            updateById(database, id, message);
    }

    /**
     * Mentions are keyed by the message's local id, the same id MessageCursor uses to load them,
     * so they are removed together with the row.
     */
    public static void deleteById(SQLiteDatabase database, long id) {
        database.delete("messages", "_id" + " = ?", toStringArray(id));
		MentionTable.deleteForMessage(database, id);
    }

    /**
     * Callers treat a result of 0 or below as "no row with this remote id".
     */
    private static long findIdByRemoteId(SQLiteDatabase database, long remoteId) {
        return MessageQuery.base.selectColumns("_id")
			.whereEquals("remoteId", remoteId)
			.queryFirstId(database);
    }

    public static void markPending(SQLiteDatabase database, long id) {
        ContentValues values = new ContentValues();
        values.put("state", 1);
        database.update("messages", values, "_id" + " = ?", toStringArray(id));
    }

    public static void updateById(SQLiteDatabase database, long id, MessageInfo message) {
        database.update("messages", toContentValues(message), "_id" + " = ?", toStringArray(id));
    }
    /**
     * Rows in state 0 or 2 move to 1. Rows in any other state keep it.
     */
    public static void markStatesPending(SQLiteDatabase database) {
        ContentValues values = new ContentValues();
        values.put("state", 1);
        database.update("messages", values, "state" + " IN (0, 2)", null);
    }
    /**
     * The bound is inclusive. With a timestamp of 1000, a message stamped exactly 1000 is marked
     * seen.
     */
    public static void markSeenUpTo(SQLiteDatabase database, long conversationId, long timestamp) {
        ContentValues values = new ContentValues();
        values.put("seen", 1);
        database.update("messages", values,
            "conversationId" + " = ? AND " + "timestamp" + " <= ?",
            toStringArray(conversationId, timestamp));
    }

    public static void deleteConversation(SQLiteDatabase database, long conversationLocalId) {
		MentionTable.deleteSeenBefore(database, conversationLocalId, -1L);
        database.delete("messages", "conversationId" + " = ?", toStringArray(conversationLocalId));
    }

    /**
     * Each block runs when the stored version predates it, so an install several versions behind
     * runs every later block in order.
     */
    public static void upgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // added in 5
        if(oldVersion < 5) {
            addColumn(database, "messages", "contentType", "TEXT");
        }
        // added in 7
        if(oldVersion < 7) {
            addColumn(database, "messages", "fitLink", "TEXT");
        }

        // added in 13
        if(oldVersion < 13) {
            addColumn(database, "messages", "contentName", "TEXT");
            addColumn(database, "messages", "contentUrl", "TEXT");
            addColumn(database, "messages", "contentPreviewUrl", "TEXT");
            addColumn(database, "messages", "contentThumbnailUrl", "TEXT");
        }

        // added in 16
        if(oldVersion < 16) {
            execSql(database, buildIndexSql("messages", false, "remoteId"));
            execSql(database, buildIndexSql("messages", false, "conversationId", "timestamp"));
        }
        // added in 25
        if(oldVersion < 25) {
            addColumn(database, "messages", "phoneNumber", "TEXT");
        }
        // added in 26
        if(oldVersion < 26) {
            // SQLite can only add a NOT NULL column when it has a non-null default, hence DEFAULT
            // '0'.
            addColumn(database, "messages", "seen", "INTEGER", "NOT NULL", "DEFAULT '0'");
        }
        // added in 29
        if(oldVersion < 29) {
            addColumn(database, "messages", "latitude", "REAL");
            addColumn(database, "messages", "longitude", "REAL");
            addColumn(database, "messages", "span", "REAL");
        }
        // added in 30
        if(oldVersion < 30) {
            addColumn(database, "messages", "emailFrom", "TEXT");
            addColumn(database, "messages", "subject", "TEXT");
            addColumn(database, "messages", "text_preview", "TEXT");
            addColumn(database, "messages", "html_url", "TEXT");
        }
        // added nonce field in 48
        if(oldVersion < 48) {
            addColumn(database, "messages", "nonce", "TEXT");
        }
        // added in 49
        if(oldVersion < 49) {
            addColumn(database, "messages", "template", "TEXT");
        }
        // added in 51
        if (oldVersion < 51) {
            addColumn(database, "messages", "edited_at", "INTEGER");
            addColumn(database, "messages", "deleted_at", "INTEGER");
        }
        // added in 52
        if(oldVersion < 52) {
            addColumn(database, "messages", "quick_replies", "TEXT");
        }
		// added in 55
		if(oldVersion < 55) {
			addColumn(database, "messages", "parent_id", "INTEGER");
			addColumn(database, "messages", "parent_message", "TEXT");
		}
		// added route in 57
		if(oldVersion < 57) {
			addColumn(database, "messages", "route", "TEXT");
		}
    }

    /**
     * Optimistically reconciles existing 'seen' boolean on messages with the participations
     */
    public static void upgradeConversation(SQLiteDatabase database, int oldVersion, int newVersion, long conversationId) {
        // added in 26
        if(oldVersion < 26) {
            reconcileSeen(database, conversationId);
        }
    }

    /**
     * For each participation, this looks up the message whose remoteId equals the participation's
     * last viewed remote id. Everything in that participation's conversation up to the message's
     * timestamp is marked seen.
     */
    private static void reconcileSeen(SQLiteDatabase database, long conversationId) {
        List<ParticipationInfo> participationList = ParticipationQuery.base
            .byConversations(ConversationQuery.INSTANCE.openCursor(database).readAllLongs())
            .byContact(conversationId)
            .list(database);

        for(ParticipationInfo participation : participationList) {
            MessageInfo message = MessageQuery.limitOne
                .afterRemoteId(participation.getLastViewedRemoteMessageId())
                .query(database).readFirst();
            // When no stored message carries that id, nothing is marked for this participation.
            if(message != null) {
                markSeenUpTo(database, participation.getConversationId(), message.getTimestamp());
            }
        }
    }

    /**
     * _id is left out, so an insert gets a new autoincrement id and an update keeps the row's id.
     * Every other column is written, so updateById replaces all stored fields with the message's
     * current values, nulls included. Booleans are stored as 1 or 0.
     */
    private static ContentValues toContentValues(MessageInfo message) {
        ContentValues values = new ContentValues();
        values.put("remoteId", message.getRemoteId());
        values.put("conversationId", message.getConversationId());
        values.put("contactId", message.getContactId());
        values.put("type", message.getType());
        values.put("style", message.getStyle());
        values.put("body", message.getBody());
        values.put("timestamp", message.getTimestamp());
        values.put("state", message.getState());
        values.put("seen", message.isSeen());
        values.put("contentType", message.getContentType());
        values.put("contentName", message.getContentName());
        values.put("contentUrl", message.getContentUrl());
        values.put("contentPreviewUrl", message.getContentPreviewUrl());
        values.put("contentThumbnailUrl", message.getContentThumbnailUrl());
        // The fitLink column holds the value of getResizeLink.
        values.put("fitLink", message.getResizeLink());
        values.put("phoneNumber", message.getPhoneNumber());

        values.put("latitude", message.getLatitude());
        values.put("longitude", message.getLongitude());
        values.put("span", message.getSpan());

        values.put("emailFrom", message.getFrom());
        values.put("subject", message.getSubject());
        values.put("text_preview", message.getTextPreview());
        values.put("html_url", message.getHtmlUrl());
        values.put("nonce", message.getNonce());
        values.put("template", message.getTemplateInfoJson());
        values.put("edited_at", message.getEditedAt());
        values.put("deleted_at", message.getDeletedAt());
        values.put("quick_replies", message.getQuickReplyTexts());
		values.put("parent_id", message.getParentMessageId());
		values.put("parent_message", message.getParentMessageJson());
		values.put("route", message.getRouteJson());

        return values;
    }

    /**
     * insertOrThrow raises an SQLException on a constraint failure, such as a null type or style,
     * instead of returning -1.
     */
    public static long insert(SQLiteDatabase database, MessageInfo message) {
        return database.insertOrThrow("messages", null, toContentValues(message));
    }

    /**
     * Counts messages in the conversation whose remote id is above the contact's
     * lastViewedRemoteMessageId and that are either unseen or at or after timestampLimit. Without
     * a matching participation row the join yields nothing and the count is 0. A NULL
     * lastViewedRemoteMessageId makes the comparison NULL, so no message is counted.
     */
    public static int countUnread(SQLiteDatabase database, long conversationId, long contactId, long timestampLimit) {
        Cursor cursor = database.rawQuery(
            "SELECT COUNT(1) FROM messages" +
                " JOIN participations" +
                " ON "+qualify("participations", "conversationId")+" = "+qualify("messages", "conversationId")+
                " WHERE "+qualify("messages", "conversationId")+" = ? " +
                " AND "+qualify("participations", "contactId")+" = ? " +
                " AND "+qualify("messages", "remoteId")+" > "+"lastViewedRemoteMessageId" +
                " AND ("+qualify("messages", "seen")+" = 0" +
                " OR "+qualify("messages", "timestamp")+" >= "+timestampLimit+")"
            , toStringArray(conversationId, contactId));

        // COUNT always returns exactly one row, so moveToFirst has a row to read.
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }
	
	/**
	 * Two passes. The first deletes seen messages up to timestampLimit in conversations with
	 * officialGroup = 0. The second applies each official group's own retention period. The
	 * returned count covers messages from both passes.
	 */
	public static int deleteExpired(SQLiteDatabase database, long timestampLimit) {
		int count = database.delete(
			"messages",
			StringUtils.concat(new Object[]{
				"conversationId", " IN (",
					" SELECT ", "_id", " FROM ",
						"conversations", " WHERE ",
						"officialGroup", " = 0 )",
				" AND ", "seen", " = 1",
				" AND ", "timestamp", " <= ?"
			}),
			toStringArray(timestampLimit));

		String retentionQuery = StringUtils.concat(new Object[]{
			"SELECT * from ", "conversations", " WHERE ",
				"officialGroup", " = 1"
		});
		ConversationCursor conversations = new ConversationCursor(database.rawQuery(retentionQuery, null));
		String deleteQuery = StringUtils.concat(new Object[]{
			"conversationId", " = ?", " AND ", "seen", " = 1", " AND ",
				"timestamp", " <= ?"
		});

		while(conversations.moveToNext()) {
			ConversationInfo conversation = conversations.readRow();
			long conversationId = conversation.getLocalId();
			// Retention is given in seconds and compared against epoch milliseconds. For example,
			// 86400 gives a limit of now minus 86,400,000 ms, so seen messages older than a day
			// go. A null or negative period gives a limit of 0, which only matches timestamps at
			// or below 0.
			Long retentionPeriod = conversation.getMessageRetentionPeriod();
			long conversationLimit = retentionPeriod != null &&
				retentionPeriod > -1 ? DateTime.now().getMillis() - (retentionPeriod * 1000L) : 0;

			count += database.delete(
				"messages",
				deleteQuery,
				toStringArray(conversationId, conversationLimit));
			// Mentions in the official group are pruned with the same limit as its messages.
			MentionTable.deleteSeenBefore(database, conversationId, conversationLimit);
		}
		conversations.close();

		return count;
	}
	
	/**
	 * Deletes remote ids from 1 up to maxExclusiveRemoteId minus 1. With 100, ids 1 to 99 go. Rows
	 * whose remoteId is 0 or NULL never match and are kept.
	 */
	public static int deleteRemoteIdRange(SQLiteDatabase database, long conversationLocalId, long maxExclusiveRemoteId) {
		return database.delete(
			"messages",
			"remoteId" + " > 0 AND " + "remoteId" + " < ? AND " + "conversationId" + " IS ?",
			toStringArray(maxExclusiveRemoteId, conversationLocalId));
	}

	/**
	 * The mention service is created on first use and reused for every row this cursor reads.
	 */
	public static final class MessageCursor extends EntityCursor<MessageInfo> {

		private MentionService mentionService;
		
		private MentionService getMentionService() {
			if(this.mentionService == null)
				this.mentionService = new MentionService();
			return this.mentionService;
		}
		
		public MessageCursor(Cursor cursor) {
			super(cursor);
		}

		@Override
		public MessageInfo readRow() {
			MessageInfo.Builder builder = MessageInfo.newBuilder();
			
			builder.setLocalId(columnLong("_id"));
			builder.setRemoteId(columnLong("remoteId"));
			builder.setConversationId(columnLong("conversationId"));
			builder.setContactId(columnLong("contactId"));
			builder.setBody(columnString("body"));
			builder.setTimestamp(columnLong("timestamp"));
			builder.setStyle(columnString("style"));
			builder.setState(columnInt("state"));
			builder.setSeen(columnBoolean("seen"));
			
			builder.setType(columnString("type"));
            builder.setContentType(columnString("contentType"));
            builder.setContentName(columnString("contentName"));
            builder.setContentUrl(columnString("contentUrl"));
            builder.setContentPreviewUrl(columnString("contentPreviewUrl"));
            builder.setContentThumbnailUrl(columnString("contentThumbnailUrl"));
            builder.setResizeLink(columnString("fitLink"));
            builder.setPhoneNumber(columnString("phoneNumber"));

            builder.setLatitude(columnDouble("latitude"));
            builder.setLongitude(columnDouble("longitude"));
            builder.setSpan(columnDouble("span"));

            builder.setFrom(columnString("emailFrom"));
            builder.setSubject(columnString("subject"));
            builder.setTextPreview(columnString("text_preview"));
            builder.setHtmlUrl(columnString("html_url"));
            builder.setNonce(columnString("nonce"));

			// One mention lookup runs per row read, keyed by the row's local id.
			builder.setMentions(getMentionService().loadMentions(columnLong("_id")));

            builder.setTemplateInfo(MessageInfo.parseTemplateInfo(columnString("template")));

            builder.setEditedAt(columnLong("edited_at"));
            builder.setDeletedAt(columnLong("deleted_at"));
            builder.setQuickReplies(MessageInfo.parseQuickReplies(columnString("quick_replies")));
			builder.setParentMessageId(columnLong("parent_id"));
			builder.setParentMessage(MessageInfo.parseParentMessage(columnString("parent_message")));
			builder.setRoute(MessageInfo.parseRoute(columnString("route")));

			return builder.build();
		}
	}
}
