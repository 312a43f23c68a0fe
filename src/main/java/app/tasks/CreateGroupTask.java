/*
 * Creates a group conversation on the server from a title, an array of contact ids and an external
 * id, then stores the result locally and announces it. execute wraps createGroup so that a
 * PrividorException goes to handleApiError and is reported through a GroupCreatedEvent carrying
 * it. On success, createGroup posts a plain GroupCreatedEvent and schedules a sync. conversationId
 * is written on the worker thread and read through getConversationId.
 */
package app.tasks;

import com.prividor.android.api.Conversation;
import com.prividor.android.api.ConversationEnvelope;
import com.prividor.android.api.Talker;
import com.prividor.android.exceptions.ApiException;
import com.prividor.android.exceptions.PrividorException;

import java.util.List;

import app.core.AccountManager;
import app.cache.query.ConversationStore;
import app.model.GroupCreatedEvent;
import app.model2.Contact;
import app.core.util.Lists;

public class CreateGroupTask extends BaseTask {

    private final String title;
    private final long[] talkerIds;
    private final String externalId;
    /**
     * Volatile so that another thread calling getConversationId sees the value saved by
     * createGroup; it stays 0 until that save returns.
     */
    private volatile long conversationId;

    public CreateGroupTask(final String title, final long[] talkerIds, String externalId) {
        this.title = title;
        this.talkerIds = talkerIds;
        this.externalId = externalId;
    }

    private void createGroup() throws ApiException {
        final AccountManager accountManager = AccountManager.getInstance();

        final List<Talker> talkers = Lists.newArrayList();
        // Only contacts returned by findContactsByIdsList become talkers, each one addressed by
        // its contact address.
        for (final Contact contact : accountManager.requireAccountData().findContactsByIdsList(talkerIds)) {
            talkers.add(new Talker(contact.getAddress()));
        }

        final Conversation conversation = new Conversation();
        conversation.setTalkers(talkers);
        conversation.setTitle(title);
        conversation.setOneToOne(false);
        conversation.setExternalId(externalId);

        final ConversationEnvelope envelope = accountManager.getApiClient().createGroup(conversation);
        // The conversation is saved before the event is posted, so listeners can already find it
        // locally.
        conversationId = accountManager.requireAccountData().saveConversation(envelope.getConversation(), ConversationStore.FetchDirection.UPDATE);

        // A GroupCreatedEvent with no exception marks success; the failure path posts one carrying the
        // exception.
        accountManager.getEventBus().post(new GroupCreatedEvent());

        accountManager.getSyncManager().scheduleDelayedSync(0);
    }

    @Override
    protected void execute() throws Exception {
        try {
            createGroup();
        } catch (PrividorException e){
            AccountManager.getInstance().handleApiError(e);
            AccountManager.getInstance().getEventBus().post(new GroupCreatedEvent(e));
        }
        
    }

    public long getConversationId() {
        return conversationId;
    }

}
