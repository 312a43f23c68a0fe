package app.cache.query;

import com.prividor.android.api.Mention;
import com.prividor.android.api.MentionTalker;

import java.util.List;

import app.core.AccountManager;
import app.database.tables.MentionTable;

public class MentionService {

  /**
   * Reads the mentions matching the query from the current account's database.
   *
   * @return list of mentions matching the query
   */
  private static List<Mention> fetchMentions(MentionTable.MentionQuery query) {
    // Reads from whichever account is current at the time of the call.
    return query.readAll(AccountManager.getInstance().requireAccountData().getDatabase());
  }

  /**
   * Retrieves all mentions for the specified message.
   *
   * @param messageId message to use to filter mentions
   * @return list of mentions for the specified message
   */
  public static List<Mention> getMentions(long messageId) {
    return fetchMentions(MentionTable.MentionQuery.ALL.whereMessageId(messageId));
  }

  /**
   * Loads all mentions for a given message and resolves the talkers.
   *
   * @param messageId message to use to filter mentions
   * @return list of mentions for the specified message
   */
  public List<Mention> loadMentions(long messageId) {
    List<Mention> mentions = getMentions(messageId);
    mentions = resolveTalkers(mentions);

    return mentions;
  }

  /**
   * Sets each mention's talker id on its talker.
   *
   * @param mentions The mentions that have unresolved talkers
   * @return The mentions with resolved talker objects
   */
  List<Mention> resolveTalkers(List<Mention> mentions) {
    // A null or empty list is returned as given, and null entries are skipped.
    if (mentions != null && mentions.size() > 0) {
      for (Mention mention : mentions) {

        if (mention == null) {
          continue;
        }

        MentionTalker talker = mention.getTalker();

        if (talker != null) {
          // Updates the talker in place. The same list instance is returned, not a copy.
          talker.setId(mention.getTalkerId());
        }
      }
    }

    return mentions;
  }
}
