/*
 * Declares the client contract for the server API. It covers an auth token kept by the
 * implementation, request builders for the default or a custom base URI, a connectivity check, and
 * one method per server operation. Every operation method declares ApiException and returns an
 * envelope type, with the plain Envelope used where only status and error come back. RequestType
 * names operations by feature group, but its constants and the methods do not match one to one.
 */
package com.prividor.android.api;

import com.prividor.android.contacts.AddressBookContact;
import com.prividor.android.exceptions.ApiException;
import com.prividor.android.meetings.UploadedCalendarEvent;

import java.util.List;

import app.model2.MessageInfo;

import org.joda.time.DateTime;

public interface PrividorClient {

    /**
     * Accessors for the token kept by the implementation; setAuthToken replaces the current value.
     */
    String getAuthToken();

    void setAuthToken(String authToken);

    /**
     * Returns the basic request builder.
     */
    HttpRequestBuilder getBasicRequestBuilder();

    /**
     * Returns a request builder that builds requests using a custom base URI.
     */
    HttpRequestBuilder getCustomRequestBuilder(String customBaseUri);

    boolean hasConnectivity();

    /**
     * Constants are grouped by feature: session and device, talkers, favorites, phone number,
     * profile, conversations, calls, export, messages, address book, events, bulletins, content,
     * coworkers and invitations, file providers, Salesforce, Twitter and trials. Some constants,
     * such as FETCH_EXTERNAL_TALKERS, CREATE_FILE_PROVIDER and the three Twitter ones, have no
     * method in this interface. Some methods, such as fetchHotlines and searchHotlines, have no
     * constant.
     */
    enum RequestType {

        REFRESH,
        CONFIG,
        AUTHORIZE,
        VERIFY,
        DELETE_AUTHORIZATION,
        UPDATE_DEVICE,

        FETCH_RELEVENT_TALKERS,
        FETCH_EXTERNAL_TALKERS,
        FETCH_RECENT_TALKERS,
        FETCH_EARLIER_TALKERS,
        FETCH_LATER_TALKERS,
        FETCH_DIRECTORY_TALKERS,
        FETCH_TALKER_BY_EMAIL,
        SEARCH_TALKERS,

        FETCH_FAVORITE_TALKERS,
        UPDATE_FAVORITE_TALKERS,
        APPEND_FAVORITE_TALKER,
        DELETE_FAVORITE_TALKER,

        AUTHORIZE_PHONE_NUMBER,
        VERIFY_PHONE_NUMBER,
        DELETE_PHONE_NUMBER,
        CONFIRM_PHONE_NUMBER,

        UPDATE_PRIMARY_CONTACT_NAME,
        UPDATE_PRIMARY_CONTACT_AVATAR,
        UPDATE_PARTICIPATION,

        FETCH_RECENT_CONVERSATIONS,
        FETCH_EARLIER_CONVERSATIONS,
        FETCH_LATER_CONVERSATIONS,
        UPDATE_CONVERSATION_TITLE,
        CREATE_CONVERSATION,
        CREATE_GROUP,
        MUTE_CONVERSATION,
        UNMUTE_CONVERSATION,
        MARK_CONVERSATION_AS_UNREAD,
        ARCHIVE_CONVERSATION,
        UNARCHIVE_CONVERSATION,
        ADD_TALKERS_TO_CONVERSATION,
        DELETE_TALKERS_FROM_CONVERSATION,
        DELETE_CONVERSATION,
        APPEND_FAVORITE_CONVERSATION,
        SET_FAVORITE_CONVERSATIONS,
        GET_FAVORITE_CONVERSATIONS,
        GET_CONVERSATION_PREVIEW,
        JOIN_CONVERSATION,
        SHARE_CONVERSATION,
        UNSHARE_CONVERSATION,
        REGENERATE_SHARE_URL,

        CALL_TALKER,
        UPDATE_CALL,

        EXPORT_CONVERSATION,

        FETCH_RECENT_MESSAGES,
        FETCH_EARLIER_MESSAGES,
        FETCH_LATER_MESSAGES,
        SEND_MESSAGE,

        UPLOAD_ADDRESS_BOOK_CONTACTS,

        UPLOAD_EVENTS,

        FETCH_UNVIEWED_BULLETINS,
        FETCH_BULLETINS,
        MARK_BULLETIN_AS_VIEWED,

        UPLOAD_CONTENT,

        FETCH_VERIFIED_COWORKERS,
        FETCH_INVITATION_SUGGESTIONS,
        INVITE_EMAIL_ADDRESSES,

        CREATE_FILE_PROVIDER,
        FETCH_FILE_PROVIDERS,
        DELETE_FILE_PROVIDER,
        FETCH_RECENT_FILES,
        SEARCH_FILES,
        CREATE_FILE_LINK,

        FETCH_SALESFORCE_AUTH_URL,
        UPLOAD_SALESFORCE_CREDENTIALS,
        DELETE_SALESFORCE_ACCOUNT,
        FETCH_SALESFORCE_RECENT,
        SEARCH_SALESFORCE_RECENT,
        FETCH_SALESFORCE_TALKERS,

        FETCH_TWITTER_REQUEST_TOKEN,
        FETCH_TWITTER_ACCESS_TOKEN,
        FETCH_TWITTER_USER_PROFILE,

        TRIALS_START,
        TRIALS_JOIN,
    }

    /**
     * authorize and verify both take an Authorization and return an AuthorizationEnvelope.
     * deleteAuthorization returns only a base Envelope, so its result carries just the status and
     * any Meta error.
     */
    RefreshEnvelope refresh() throws ApiException;

    ConfigEnvelope config() throws ApiException;

    AuthorizationEnvelope authorize(Authorization authorization) throws ApiException;

    AuthorizationEnvelope verify(Authorization auth) throws ApiException;

    Envelope deleteAuthorization(String identifier) throws ApiException;

    /**
     * Takes only the identifier string; the returned DeviceEnvelope exposes the Device record
     * through getDevice.
     */
    DeviceEnvelope updateDevice(String identifier) throws ApiException;

    /**
     * Each talker fetch takes a limit. fetchLaterTalkers and fetchEarlierTalkers put the long id
     * after the limit, while fetchDirectoryTalkers puts its offset before the limit, so argument
     * order differs between these forms.
     */
    TalkersEnvelope fetchRelevantInDomainTalkersWithLimit(int limit) throws ApiException;

    TalkersEnvelope fetchRecentTalkers(int limit) throws ApiException;

    TalkersEnvelope fetchLaterTalkers(int limit, long id) throws ApiException;

    TalkersEnvelope fetchEarlierTalkers(int limit, long id) throws ApiException;

    TalkersEnvelope fetchDirectoryTalkers(int offset, int limit) throws ApiException;

    TalkerEnvelope fetchTalkerWithEmailAddress(String email) throws ApiException;

    /**
     * The limit here, as in the other search methods below, is a boxed Integer, so null is
     * accepted at compile time where the int limits above would not accept it.
     */
    TalkersEnvelope searchTalkers(String query, Integer limit) throws ApiException;

    TalkersEnvelope fetchHotlines() throws ApiException;

    TalkersEnvelope searchHotlines(String query) throws ApiException;

    TalkersEnvelope fetchFavoriteTalkers() throws ApiException;

    TalkerEnvelope appendFavoriteTalker(String talkerId) throws ApiException;

    TalkerEnvelope deleteFavoriteTalker(String talkerId) throws ApiException;

    /**
     * authorizePhoneNumber takes the number and verifyPhoneNumber takes the PIN code, and both
     * return PhoneNumberAuthorizationEnvelope. deletePhoneNumber takes no argument.
     * confirmPhoneNumber returns a separate confirmation envelope type.
     */
    PhoneNumberAuthorizationEnvelope authorizePhoneNumber(String phoneNumber) throws ApiException;

    PhoneNumberAuthorizationEnvelope verifyPhoneNumber(String pinCode) throws ApiException;

    PhoneNumberAuthorizationEnvelope deletePhoneNumber() throws ApiException;

    PhoneNumberConfirmationEnvelope confirmPhoneNumber(boolean confirm) throws ApiException;

    TalkerEnvelope updatePrimaryContactName(String firstName, String lastName) throws ApiException;

    TalkerEnvelope updatePrimaryContactAvatar(String avatarUrl) throws ApiException;

    /**
     * Takes both ids as long, unlike the favorite, call and membership methods, which take talker
     * ids as String.
     */
    ParticipationEnvelope updateParticipation(long conversationId, long talkerId) throws ApiException;

    /**
     * The recent fetch takes a limit and a count. The earlier fetch adds a String given between
     * them, and the later fetch adds given and trailing, so the int count comes last in all three.
     */
    ConversationsEnvelope fetchRecentConversations(int limit, int count) throws ApiException;

    ConversationsEnvelope fetchEarlierConversations(int limit, String given, int count) throws ApiException;

    ConversationsEnvelope fetchLaterConversations(int limit, String given, String trailing, int count) throws ApiException;

    /**
     * Message paging takes the conversation id, then the limit, then a message id, and returns
     * ConversationEnvelope rather than MessageEnvelope.
     */
    ConversationEnvelope fetchEarlierMessages(long conversationId, int limit, long messageId) throws ApiException;

    ConversationEnvelope fetchLaterMessages(long conversationId, int limit, long messageId) throws ApiException;

    ConversationEnvelope createConversation(final Conversation conversation) throws ApiException;

    ConversationEnvelope createGroup(final Conversation conversation) throws ApiException;

    ConversationEnvelope updateConversationTitle(long conversationId, String title) throws ApiException;

    /**
     * Only muting takes a DateTime; the other single-conversation state changes take just the
     * conversation id.
     */
    ConversationEnvelope muteConversation(long conversationId, DateTime time) throws ApiException;

    ConversationEnvelope unmuteConversation(long conversationId) throws ApiException;

    ConversationEnvelope markConversationAsUnread(long conversationId) throws ApiException;

    ConversationEnvelope archiveConversation(long conversationId) throws ApiException;

    ConversationEnvelope unarchiveConversation(long conversationId) throws ApiException;

    ConversationEnvelope addTalkersToConversation(long conversationId, final String[] talkerIds) throws ApiException;

    ConversationEnvelope deleteTalkersFromConversation(long conversationId, final String[] talkerIds) throws ApiException;

    Envelope deleteConversation(long conversationId) throws ApiException;

    GroupLinkEnvelope fetchConversationPreview(String shareDocumentId) throws ApiException;

    GroupLinkEnvelope joinConversation(String shareDocumentId) throws ApiException;

    ConversationEnvelope shareConversation(long conversationId) throws ApiException;

    ConversationEnvelope unshareConversation(long conversationId) throws ApiException;

    ConversationEnvelope regenerateShareUrl(long conversationId) throws ApiException;

    ConversationsEnvelope fetchFavoriteConversations() throws ApiException;

    ConversationsEnvelope setFavoriteConversations(long[] ids) throws ApiException;

    CallEnvelope callTalker(Call.CallType callType, String talkerId) throws ApiException;

    CallEnvelope updateCall(long callId, Call.CallStatus state, String twilioCallSid) throws ApiException;

    Envelope exportConversation(long conversationId) throws ApiException;

    MessageEnvelope sendMessage(long conversationId, MessageInfo messageInfo) throws ApiException;

    /**
     * The media senders take a path string and a long amendExistingConversationId after the
     * conversation id. Location and route messages take a model object and a message id instead.
     */
    MessageEnvelope sendImageMessage(final long conversationId, final String imagePath, final long amendExistingConversationId) throws ApiException;

    MessageEnvelope sendVideoMessage(final long conversationId, final String VideoPath, final long amendExistingConversationId) throws ApiException;

    MessageEnvelope sendAudioMessage(final long conversationId, final String AudioPath, final long amendExistingConversationId) throws ApiException;

    MessageEnvelope sendLocationMessage(final long conversationId, Location location, long messageId) throws ApiException;

    MessageEnvelope sendRouteMessage(final long conversationId, Route route, long routeMessageId) throws ApiException;

    MessageEnvelope sendFileMessage(final long conversationId, final String filePath, final long amendExistingConversationId) throws ApiException;

    /**
     * Bulk uploads return only a base Envelope. EventsEnvelope in this package wraps the same List
     * of UploadedCalendarEvent under getEvents.
     */
    Envelope uploadAddressBookContacts(List<AddressBookContact> addressBookContact) throws ApiException;

    Envelope uploadEvents(final List<UploadedCalendarEvent> events) throws ApiException;

    BulletinEnvelope fetchUnviewedBulletins(int limit) throws ApiException;

    BulletinEnvelope fetchBulletins(int limit, int page) throws ApiException;

    /**
     * Bulletins can be marked viewed in three ways: one id with a viewer id, one id alone, or a
     * long array of ids. Each returns a base Envelope.
     */
    Envelope markBulletinAsViewed(long bulletinId, String viewerId) throws ApiException;

    Envelope markBulletinAsViewed(long bulletinId) throws ApiException;

    Envelope markBulletinsAsViewed(long[] bulletinIds) throws ApiException;

    /**
     * sendContent returns ContentResponseEnvelope. sendFileContent adds a file URL string and
     * returns FileLinkEnvelope, as both createFileLink overloads do.
     */
    ContentResponseEnvelope sendContent(final Content content) throws ApiException;

    FileLinkEnvelope sendFileContent(final Content content, String fileURL) throws ApiException;

    SearchEnvelope searchTalkersAndConversations(String query, Integer limit) throws ApiException;

    SearchMessageEnvelope searchMessages(String query, Integer limit) throws ApiException;

    SearchMessageEnvelope searchRequests(String query, Integer limit) throws ApiException;

    TalkersEnvelope searchVerifiedTalkers(String query, Integer limit) throws ApiException;

    /**
     * This overload of searchRequests takes its filters as boxed types, so since, until and
     * conversationId can each be null at the type level; the two-argument form has no filters.
     */
    SearchMessageEnvelope searchRequests(String query, Integer limit, Long since, Long until, Long conversationId, String talkerName) throws ApiException;

    FileLinkEnvelope createFileLink(long integrationId, String name) throws ApiException;

    FileLinkEnvelope createFileLink(RemoteFile remoteFile) throws ApiException;

    SalesforceAuthUrlEnvelope fetchSalesforceAuthUrl() throws ApiException;

    SalesforceAccountEnvelope uploadSalesforceCredentials(SalesforceCredentials credentials) throws ApiException;

    Envelope deleteSalesforceAccount() throws ApiException;

    SalesforceRecentEnvelope fetchSalesforceRecent() throws ApiException;

    /**
     * Returns the same SalesforceRecentEnvelope type as fetchSalesforceRecent and
     * searchSalesforceRecords, so one handler can read all three results.
     */
    SalesforceRecentEnvelope fetchSalesforceRecentFromCache() throws ApiException;

    SalesforceRecentEnvelope searchSalesforceRecords(String query, List<SalesforceObject> objects, int limit) throws ApiException;

    SalesforcePersonsEnvelope fetchSalesforceTalkers(String query, String objectType) throws ApiException;

    /**
     * Uploading sign-in credentials returns an AuthorizationEnvelope, the same type as authorize,
     * rather than the SalesforceAccountEnvelope that uploadSalesforceCredentials returns.
     */
    SalesforceSignInUrlEnvelope fetchSalesforceSignInAuthUrl() throws ApiException;

    AuthorizationEnvelope uploadSalesforceSignInCredentials(SalesforceCredentials credentials) throws ApiException;
    /**
     * The two trial analytics calls take no arguments and return only a base Envelope.
     */
    Envelope analyticsJoinTrial() throws ApiException;
    Envelope analyticsStartTrial() throws ApiException;
}
