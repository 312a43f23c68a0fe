/*
 * Stand-in for the app's HTTP API server (its maker's "homebase" API, which can't be had here).
 * A small working server on 127.0.0.1 with a free port, built on the JDK's HttpServer and Jackson. It
 * keeps its state in memory and answers from it, in the envelope JSON that the app's own mapping reads
 * (PrividorClientImpl.newObjectMapper: snake_case, ISO dates; "meta" with code, cursors, counts and
 * error; the payload under its envelope's key). A run or test calls ApiServer.start(), points the app's
 * homebase URL at the base URL it returns, and uses the static accessors below to seed and inspect
 * state. Sign-in and phone codes are made per request and read through codeFor/phoneCodeFor; a Google
 * account token, which Google's token service would issue, is made by googleToken for the Google sign-in.
 * Trials stay closed: /trials/start and /trials/join refuse, and "trial_expired" is answered only for
 * an address that a test's own call marks with markTrialExpired. Salesforce, a sign-in service that is
 * not rebuilt, is played by plain stand-in login pages: the sign-in's (the production and sandbox
 * /services/oauth2/authorize) takes an address and redirects to the app with an access token issued
 * for it (or a run or test gets one from salesforceToken); /oauth/salesforce/verify answers such a token
 * with its address's verified authorization, as a code's verify does, and refuses any other token.
 * Linking a Salesforce account goes through /salesforce/authorize, which redirects to the app at once;
 * the records are those a test seeds with addSalesforceRecord. Cards (a bot's templated messages) are seeded with
 * addCardMessage; a card button's postback to /conversations/<id>/postback posts the button's text as the
 * talker's reply, as the bot's service would. Each request's details_url is a plain page made from the request's own
 * data (hotline, creator, status, messages), opened without the API's token by the key in its URL; a hotline's
 * requests open it from their Recent row once a test gives the hotline the "details" click action (grantClickAction).
 */
package stubs.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class ApiServer {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final Object LOCK = new Object();
    /** Seconds within which a sender may edit a message (config.max_message_edit_period). */
    private static final long EDIT_PERIOD = 15 * 60;

    private static HttpServer server;
    private static ExecutorService pool;
    private static String base;
    private static State s = new State();

    private ApiServer() {}

    // ---------------------------------------------------------------- state

    static final class Talker {
        long id, created;
        String address, first, last, avatar, phone, pendingPhone, phoneCode, muteUntil, voiceAssistUntil,
                pushToken, statusText, statusEmoji, statusUntil, subscription = "trial", clickAction;
        /** Salesforce: the linked username, and the login page's pending state, then the access token it gave out. */
        String sfUser, sfToken;
        boolean registered, verified, bot, hotline;
        final Set<Long> favTalkers = new LinkedHashSet<>();
        final List<Long> favConvs = new ArrayList<>();
        final Map<String, List<String>> adminAbilities = new TreeMap<>(), userAbilities = new TreeMap<>();
        final List<JsonNode> contacts = new ArrayList<>(), events = new ArrayList<>();
        /** The talker's properties by key id: each its key id, label, value and position, as a talker carries them. */
        final Map<Integer, ObjectNode> properties = new TreeMap<>();
    }

    static final class Auth {
        long id, talkerId;
        String address, code, token, state = "unverified", device;
        boolean sso;
        int attempts;
    }

    static final class Part {
        long id, talkerId, lastViewed, joined, changed;
        boolean participating = true, archived, markedUnread;
        String mutedUntil;
    }

    static final class Conv {
        long id, created, seq;
        String title, externalId, description, shareToken;
        boolean oneToOne, official, linkOn;
        final Map<Long, Part> parts = new LinkedHashMap<>();
        final List<Msg> msgs = new ArrayList<>();
        List<String> exports = new ArrayList<>();
    }

    static final class Msg {
        long id, convId, talkerId, ts, editedAt, deletedAt, parentId;
        String type = "text", body, nonce, contentMd5, contentType, contentName, contentUrl, style, phone;
        JsonNode mentions, location, route, template, email;
    }

    static final class Content {
        String md5, type;
        byte[] bytes;
    }

    static final class Bulletin {
        long id, senderId, org, ts;
        Long expiresAt;
        String title, body, status = "sent";
        JsonNode attachments, cta;
        final Set<Long> recipients = new LinkedHashSet<>();
        final Map<Long, Long> viewed = new HashMap<>();
    }

    static final class Req {
        long id, convId, creatorId, ownerId, botId, created, ts;
        /** pending (no owner yet), active (owned) or closed. */
        String status = "pending", key = hex(8);
    }

    /** Whether a request has the status that a query asks for: any (null), its own, "open" (not closed) or "claimed" (owned, not closed). */
    private static boolean hasStatus(Req r, String status) {
        return status == null || status.equals(r.status) || !"closed".equals(r.status) && ("open".equals(status) || "claimed".equals(status) && r.ownerId != 0);
    }

    /** A group folder (of conversations) or a bulletin list (of people): the ids it holds. */
    static final class Folder {
        long id;
        String name;
        final List<Long> ids = new ArrayList<>();
    }

    static final class CallRec {
        long id, creatorId, recipientId, started, ended;
        String type, status, sid, token, phone;
    }

    /** A record of the Salesforce org; its people map address to job title, the org's users apart from outside ones. */
    static final class SfRecord {
        String id, type, name, externalId;
        final Map<String, String> internal = new LinkedHashMap<>(), external = new LinkedHashMap<>();
    }

    static final class State {
        long ids = 1000, seq;
        final Map<Long, Talker> talkers = new LinkedHashMap<>();
        final Map<Long, Auth> auths = new LinkedHashMap<>();
        final Map<Long, Conv> convs = new LinkedHashMap<>();
        final Map<String, Content> contents = new HashMap<>();
        final Map<String, String[]> links = new HashMap<>();
        final Map<Long, Bulletin> bulletins = new LinkedHashMap<>();
        final Map<Long, Req> requests = new LinkedHashMap<>();
        final Map<Long, CallRec> calls = new LinkedHashMap<>();
        final Map<String, SfRecord> sfRecords = new LinkedHashMap<>();
        final Map<Long, Folder> folders = new LinkedHashMap<>(), lists = new LinkedHashMap<>();
        final Map<String, Long> orgs = new LinkedHashMap<>();
        final Set<String> trialExpired = new HashSet<>();
        final Set<String> ssoDomains = new HashSet<>();
        final Map<String, String> googleTokens = new HashMap<>(), salesforceTokens = new HashMap<>();
        final List<String> servicePhones = new ArrayList<>();
        String mqttHost, twilioToken;
        int mqttPort;
        long configEpoch = System.currentTimeMillis() / 1000;
    }

    // ---------------------------------------------------------------- start and stop

    /** Starts the server on 127.0.0.1 with a free port and fresh state; returns its base URL. */
    public static String start() throws IOException {
        synchronized (LOCK) {
            if (server != null) return base;
            s = new State();
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", ApiServer::handle);
            pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "api-stand-in");
                t.setDaemon(true);
                return t;
            });
            server.setExecutor(pool);
            server.start();
            base = "http://127.0.0.1:" + server.getAddress().getPort();
            return base;
        }
    }

    /** Drops all state (talkers, sign-ins, conversations, ...) and keeps the server and its port. */
    public static void reset() {
        synchronized (LOCK) {
            s = new State();
        }
    }

    public static void stop() {
        synchronized (LOCK) {
            if (server == null) return;
            server.stop(0);
            pool.shutdownNow();
            server = null;
            base = null;
        }
    }

    public static String baseUrl() {
        return base;
    }

    // ---------------------------------------------------------------- accessors for runs and tests

    /** Adds (or returns) a registered, verified talker. */
    public static long addTalker(String email, String firstName, String lastName) {
        synchronized (LOCK) {
            Talker t = talkerFor(email);
            t.first = firstName;
            t.last = lastName;
            t.registered = t.verified = true;
            return t.id;
        }
    }

    /** Sets a property of the talker (one value for each key id), e.g. (email, 7, "Department", "Sales", 1). */
    public static void setTalkerProperty(String email, int keyId, String label, String value, int position) {
        synchronized (LOCK) {
            Talker t = talkerFor(email);
            t.properties.put(keyId, obj().put("talker_property_key_id", keyId).put("label", label).put("value", value)
                    .put("position", position).put("organization_id", orgOf(t)).put("type", "string"));
            t.properties.get(keyId).putObject("search_highlights"); // none: a people search's row reads them
        }
    }

    /** Adds a group folder of the given conversations, for bulletins; returns its id. */
    public static long addGroupFolder(String name, Long... conversationIds) {
        synchronized (LOCK) {
            return addFolder(s.folders, name, Arrays.asList(conversationIds));
        }
    }

    /** Adds a bulletin list of the given people; returns its id. */
    public static long addBulletinList(String name, String... emails) {
        synchronized (LOCK) {
            List<Long> ids = new ArrayList<>();
            for (String e : emails) ids.add(talkerFor(e).id);
            return addFolder(s.lists, name, ids);
        }
    }

    private static long addFolder(Map<Long, Folder> into, String name, List<Long> ids) {
        Folder f = new Folder();
        f.id = nextId();
        f.name = name;
        f.ids.addAll(ids);
        into.put(f.id, f);
        return f.id;
    }

    /** Adds a hotline (a bot talker that people can message). */
    public static long addHotline(String email, String name) {
        synchronized (LOCK) {
            Talker t = talkerFor(email);
            t.first = name;
            t.last = "";
            t.registered = t.verified = t.bot = t.hotline = true;
            return t.id;
        }
    }

    /** Adds a conversation among the given addresses: one-to-one for two and no title, else a group. */
    public static long addConversation(String title, String... emails) {
        synchronized (LOCK) {
            List<Talker> members = new ArrayList<>();
            for (String e : emails) members.add(talkerFor(e));
            return newConversation(title, title == null && members.size() == 2, members).id;
        }
    }

    /** Posts the message into the conversation as the given talker; returns its id. */
    private static long postAs(long conversationId, String fromEmail, Msg m) {
        synchronized (LOCK) {
            return postMessage(s.convs.get(conversationId), talkerFor(fromEmail), m).id;
        }
    }

    /** Posts a text message into a conversation as the given talker; returns its id. */
    public static long addMessage(long conversationId, String fromEmail, String body) {
        Msg m = new Msg();
        m.body = body;
        return postAs(conversationId, fromEmail, m);
    }

    /** Posts a message of the given type and style (null: the plain one) as the given talker, as the server posts its
     *  notices: "text" in the "status" style, a "phone_call" with the caller's number, a "voip_call_missed", "new_messages"
     *  or "expired"; returns its id. */
    public static long addTypedMessage(long conversationId, String fromEmail, String type, String style, String body, String phoneNumber) {
        Msg m = new Msg();
        m.type = type;
        m.style = style;
        m.body = body;
        m.phone = phoneNumber;
        return postAs(conversationId, fromEmail, m);
    }

    /** Posts a card (a message with a template: html_body, actions, link, target) as the given talker; returns its id. */
    public static long addCardMessage(long conversationId, String fromEmail, String body, String templateJson) throws IOException {
        Msg m = new Msg();
        m.body = body;
        m.template = JSON.readTree(templateJson);
        return postAs(conversationId, fromEmail, m);
    }

    /** Posts a text message as the given talker in reply to one of the conversation's messages; returns its id. */
    public static long addReply(long conversationId, String fromEmail, long parentId, String body) {
        Msg m = new Msg();
        m.body = body;
        m.parentId = parentId;
        return postAs(conversationId, fromEmail, m);
    }

    /** Posts a route (id, name, static_image_url, stops with label, name and start) as the given talker; returns its id. */
    public static long addRouteMessage(long conversationId, String fromEmail, String body, String routeJson) throws IOException {
        Msg m = new Msg();
        m.type = "route";
        m.body = body;
        m.route = JSON.readTree(routeJson);
        return postAs(conversationId, fromEmail, m);
    }

    /** Posts an email that reached the conversation as the given talker (its sender, subject and body, served at its
     *  HTML link and previewed); returns its id. */
    public static long addEmailMessage(long conversationId, String fromEmail, String subject, String body) throws Exception {
        synchronized (LOCK) {
            Content c = keep(body.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
            Msg m = new Msg();
            m.type = "email";
            m.email = obj().put("from", fromEmail).put("subject", subject).put("text_preview", body)
                    .put("html_url", base + "/content/" + c.md5);
            return postAs(conversationId, fromEmail, m);
        }
    }

    /** Posts content (image, video or file) into a conversation as the given talker, as if uploaded; returns its id. */
    public static long addContentMessage(long conversationId, String fromEmail, String type, String name, String contentType,
            byte[] bytes) throws Exception {
        synchronized (LOCK) {
            Content c = keep(bytes, contentType);
            Msg m = new Msg();
            m.type = type;
            m.contentMd5 = c.md5;
            m.contentType = c.type;
            m.contentName = name;
            m.contentUrl = base + "/content/" + c.md5;
            return postAs(conversationId, fromEmail, m);
        }
    }

    /** Keeps content as if uploaded, served at /content/ and its MD5. */
    private static Content keep(byte[] bytes, String type) throws Exception {
        Content c = new Content();
        c.md5 = toHex(MessageDigest.getInstance("MD5").digest(bytes));
        c.bytes = bytes;
        c.type = type;
        s.contents.put(c.md5, c);
        return c;
    }

    /** Bodies of the conversation's messages, oldest first; deleted ones as null. */
    public static List<String> messageBodies(long conversationId) {
        synchronized (LOCK) {
            return s.convs.get(conversationId).msgs.stream().map(m -> m.deletedAt > 0 ? null : m.body)
                    .collect(Collectors.toList());
        }
    }

    /** Ids of the conversation's messages, oldest first (see message(id) for each one's JSON). */
    public static List<Long> messageIds(long conversationId) {
        synchronized (LOCK) {
            return s.convs.get(conversationId).msgs.stream().map(m -> m.id).collect(Collectors.toList());
        }
    }

    /** Bodies of every message the talker sent (what the app posted for it), oldest first. */
    public static List<String> messagesFrom(String email) {
        synchronized (LOCK) {
            Talker t = find(email);
            List<String> out = new ArrayList<>();
            if (t == null) return out;
            s.convs.values().stream().flatMap(c -> c.msgs.stream()).filter(m -> m.talkerId == t.id)
                    .sorted(Comparator.comparingLong(m -> m.id)).forEach(m -> out.add(m.deletedAt > 0 ? null : m.body));
            return out;
        }
    }

    /** Full JSON of a message as the app would receive it (type, content_url, edited_at, ...). */
    public static JsonNode message(long messageId) {
        synchronized (LOCK) {
            Msg m = findMsg(messageId);
            return m == null ? null : msgJson(m);
        }
    }

    /** Ids of the conversations the talker takes part in. */
    public static List<Long> conversationsOf(String email) {
        synchronized (LOCK) {
            Talker t = find(email);
            List<Long> out = new ArrayList<>();
            if (t != null) for (Conv c : s.convs.values()) if (isMember(c, t)) out.add(c.id);
            return out;
        }
    }

    /** The id of the last message the talker has read in the conversation (its read marker), or 0. */
    public static long lastViewedBy(long conversationId, String email) {
        synchronized (LOCK) {
            Part p = s.convs.get(conversationId).parts.get(find(email).id);
            return p == null ? 0 : p.lastViewed;
        }
    }

    /** Marks the conversation read up to the message for the talker, as the talker's app does when it shows it. */
    public static void markViewed(long conversationId, String email, long messageId) {
        synchronized (LOCK) {
            Conv c = s.convs.get(conversationId);
            c.parts.get(find(email).id).lastViewed = messageId;
            touch(c);
        }
    }

    /** The addresses the conversation was exported to, in order. */
    public static List<String> exportsOf(long conversationId) {
        synchronized (LOCK) {
            return new ArrayList<>(s.convs.get(conversationId).exports);
        }
    }

    /** Until when the talker muted the conversation (ISO time), or null. */
    public static String mutedUntilBy(long conversationId, String email) {
        synchronized (LOCK) {
            Part p = s.convs.get(conversationId).parts.get(find(email).id);
            return p == null ? null : p.mutedUntil;
        }
    }

    /** The conversation's JSON as the talker gets it (its own archived, marked_unread and muted_until). */
    public static JsonNode conversationFor(long conversationId, String email) {
        synchronized (LOCK) {
            return convJson(s.convs.get(conversationId), find(email), List.of());
        }
    }

    public static String conversationTitle(long conversationId) {
        synchronized (LOCK) {
            return s.convs.get(conversationId).title;
        }
    }

    /** Turns the conversation's invitation link on, as a member does; returns the link's token. */
    public static String shareLink(long conversationId) {
        synchronized (LOCK) {
            Conv c = s.convs.get(conversationId);
            c.linkOn = true;
            if (c.shareToken == null) c.shareToken = hex(8);
            return c.shareToken;
        }
    }

    /** The code sent for the address's latest pending sign-in, or null. */
    public static String codeFor(String email) {
        synchronized (LOCK) {
            Auth latest = null;
            for (Auth a : s.auths.values())
                if (a.address.equalsIgnoreCase(email) && "unverified".equals(a.state)) latest = a;
            return latest == null ? null : latest.code;
        }
    }

    /**
     * A Google account token for the address, as Google's token service would issue it to the device (that
     * service isn't rebuilt); the Google sign-in's verify call accepts it for that address.
     */
    public static String googleToken(String email) {
        synchronized (LOCK) {
            // Google's token service issues signed ID tokens that expire after an hour; this one
            // is random hex kept in memory and never expires, so only this server's verify call
            // can accept it.
            return issue(s.googleTokens, email);
        }
    }

    /**
     * A Salesforce access token for the address, as Salesforce's login page (played by this server at the
     * production and sandbox authorize URLs) would issue it; the Salesforce sign-in's verify call accepts it.
     */
    public static String salesforceToken(String email) {
        synchronized (LOCK) {
            return issue(s.salesforceTokens, email);
        }
    }

    private static String issue(Map<String, String> tokens, String email) {
        String token = hex(16);
        tokens.put(token, email.toLowerCase(Locale.US));
        return token;
    }

    /** The PIN sent for the talker's pending phone number, or null. */
    public static String phoneCodeFor(String email) {
        synchronized (LOCK) {
            Talker t = find(email);
            return t == null ? null : t.phoneCode;
        }
    }

    public static String phoneNumberOf(String email) {
        synchronized (LOCK) {
            Talker t = find(email);
            return t == null ? null : t.phone;
        }
    }

    /** The talker as the app receives it (first_name, last_name, avatar_url, ...), or null. */
    public static JsonNode talker(String email) {
        synchronized (LOCK) {
            Talker t = find(email);
            return t == null ? null : talkerJson(t);
        }
    }

    /**
     * Puts a domain behind single sign-on: its sign-ins answer the "sso" scheme, whose identity
     * provider page is not rebuilt; the redirect's token is the sign-in's code (codeFor).
     */
    public static void enableSso(String domain) {
        synchronized (LOCK) {
            s.ssoDomains.add(domain.toLowerCase(Locale.US));
        }
    }

    /** Marks an address so that its sign-in calls answer 422 trial_expired. */
    public static void markTrialExpired(String email) {
        synchronized (LOCK) {
            s.trialExpired.add(email.toLowerCase(Locale.US));
        }
    }

    /** Sets the talker's plan as the server reports it (default "trial"). */
    public static void setSubscription(String email, String plan) {
        synchronized (LOCK) {
            talkerFor(email).subscription = plan;
        }
    }

    /** Revokes every token of the address, so its next call answers 401 (session expiry). */
    public static void revokeTokens(String email) {
        synchronized (LOCK) {
            for (Auth a : s.auths.values())
                if (a.address.equalsIgnoreCase(email) && a.token != null) {
                    a.token = null;
                    a.state = "expired";
                }
        }
    }

    /** Gives the talker an admin ability in its organization, e.g. ("bulletin", "create"). */
    public static void grantAdminAbility(String email, String key, String value) {
        synchronized (LOCK) {
            talkerFor(email).adminAbilities.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }

    /** Gives the talker a member's ability in its organization, e.g. ("request", "update"). */
    public static void grantUserAbility(String email, String key, String value) {
        synchronized (LOCK) {
            talkerFor(email).userAbilities.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }

    /** Gives a hotline the click action that its requests' rows take on the Recent tab, e.g. "details" (open their page). */
    public static void grantClickAction(String hotlineEmail, String action) {
        synchronized (LOCK) {
            talkerFor(hotlineEmail).clickAction = action;
        }
    }

    /** The MQTT broker that /config names (config.real_time.mqtt). */
    public static void setMqtt(String host, int port) {
        synchronized (LOCK) {
            s.mqttHost = host;
            s.mqttPort = port;
            s.configEpoch = System.currentTimeMillis() / 1000;
        }
    }

    /** The token /config hands out for video and voice calls (default: one made per start). */
    public static void setTwilioToken(String token) {
        synchronized (LOCK) {
            s.twilioToken = token;
        }
    }

    /** Adds a number that bridged phone calls dial (config.prividor_phone_numbers). */
    public static void addServicePhoneNumber(String number) {
        synchronized (LOCK) {
            s.servicePhones.add(number);
        }
    }

    public static List<String> favoriteTalkersOf(String email) {
        synchronized (LOCK) {
            return find(email).favTalkers.stream().map(id -> s.talkers.get(id).address).collect(Collectors.toList());
        }
    }

    /** The calendar events the talker's device uploaded (POST /events), as sent. */
    public static List<JsonNode> eventsOf(String email) {
        synchronized (LOCK) {
            return new ArrayList<>(find(email).events);
        }
    }

    /** The address-book contacts the talker's device uploaded (POST /contacts), as sent. */
    public static List<JsonNode> contactsOf(String email) {
        synchronized (LOCK) {
            return new ArrayList<>(find(email).contacts);
        }
    }

    /** Ids of the talker's favourite (pinned) conversations, in their order. */
    public static List<Long> favoriteConversationsOf(String email) {
        synchronized (LOCK) {
            return new ArrayList<>(find(email).favConvs);
        }
    }

    public static String pushTokenOf(String email) {
        synchronized (LOCK) {
            Talker t = find(email);
            return t == null ? null : t.pushToken;
        }
    }

    public static String voiceAssistUntilOf(String email) {
        synchronized (LOCK) {
            Talker t = find(email);
            return t == null ? null : t.voiceAssistUntil;
        }
    }

    /** The talker's status as {emoji, text, until}, or null when it has none. */
    public static String[] statusOf(String email) {
        synchronized (LOCK) {
            Talker t = find(email);
            return t == null || t.statusText == null && t.statusEmoji == null ? null
                    : new String[]{t.statusEmoji, t.statusText, t.statusUntil};
        }
    }

    public static String muteUntilOf(String email) {
        synchronized (LOCK) {
            Talker t = find(email);
            return t == null ? null : t.muteUntil;
        }
    }

    public static byte[] content(String md5) {
        synchronized (LOCK) {
            Content c = s.contents.get(md5);
            return c == null ? null : c.bytes;
        }
    }

    /** Sends a bulletin from a talker to the given addresses (everyone in its organization if none). */
    public static long addBulletin(String fromEmail, String title, String body, String... toEmails) {
        synchronized (LOCK) {
            Talker from = talkerFor(fromEmail);
            Bulletin b = new Bulletin();
            b.id = nextId();
            b.senderId = from.id;
            b.org = orgOf(from);
            b.ts = now();
            b.title = title;
            b.body = body;
            for (String e : toEmails) b.recipients.add(talkerFor(e).id);
            if (toEmails.length == 0) for (Talker t : s.talkers.values()) if (orgOf(t) == b.org) b.recipients.add(t.id);
            s.bulletins.put(b.id, b);
            return b.id;
        }
    }

    /** Titles of the bulletins the talker has received, newest first. */
    public static List<String> bulletinsTo(String email) {
        synchronized (LOCK) {
            Talker t = find(email);
            return received(t).stream().map(b -> b.title).collect(Collectors.toList());
        }
    }

    public static boolean bulletinViewed(long bulletinId, String email) {
        synchronized (LOCK) {
            return s.bulletins.get(bulletinId).viewed.containsKey(find(email).id);
        }
    }

    /** When the bulletin with this title expires (epoch ms), or null when it never does. */
    public static Long bulletinExpiresAt(String title) {
        synchronized (LOCK) {
            for (Bulletin b : s.bulletins.values()) if (title.equals(b.title)) return b.expiresAt;
            throw new IllegalArgumentException("no bulletin " + title);
        }
    }

    /** Opens a service request: a conversation between the creator and the hotline, owned by the owner. */
    public static long addRequest(String creatorEmail, String hotlineEmail, String ownerEmail, String firstMessage) {
        synchronized (LOCK) {
            Talker creator = talkerFor(creatorEmail), bot = talkerFor(hotlineEmail);
            Talker owner = ownerEmail == null ? null : talkerFor(ownerEmail);
            List<Talker> members = new ArrayList<>(List.of(creator, bot));
            if (owner != null) members.add(owner);
            Conv c = newConversation(bot.first, false, members);
            c.shareToken = hex(8);
            Msg m = new Msg();
            m.body = firstMessage;
            postMessage(c, creator, m);
            Req r = new Req();
            r.id = nextId();
            r.convId = c.id;
            r.creatorId = creator.id;
            r.botId = bot.id;
            r.ownerId = owner == null ? 0 : owner.id;
            if (owner != null) r.status = "active";
            r.created = r.ts = now();
            s.requests.put(r.id, r);
            return r.id;
        }
    }

    public static String requestStatus(long requestId) {
        synchronized (LOCK) {
            return s.requests.get(requestId).status;
        }
    }

    /** The address of the request's owner, or null while nobody owns it. */
    public static String requestOwner(long requestId) {
        synchronized (LOCK) {
            Req r = s.requests.get(requestId);
            return r.ownerId == 0 ? null : s.talkers.get(r.ownerId).address;
        }
    }

    public static String callStatus(long callId) {
        synchronized (LOCK) {
            return s.calls.get(callId).status;
        }
    }

    /** Adds a record to the Salesforce org (the newest comes first among the recent ones); returns its id. */
    public static String addSalesforceRecord(String type, String name) {
        synchronized (LOCK) {
            SfRecord r = new SfRecord();
            r.id = "sf" + nextId();
            r.type = type;
            r.name = name;
            r.externalId = "salesforce:" + r.id;
            s.sfRecords.put(r.id, r);
            return r.id;
        }
    }

    /** Names a talker as one of the record's people, with a job title: one of the org's users, or an outside one. */
    public static void addSalesforcePerson(String recordId, String email, String title, boolean internal) {
        synchronized (LOCK) {
            SfRecord r = s.sfRecords.get(recordId);
            (internal ? r.internal : r.external).put(email, title);
        }
    }

    /** The Salesforce username linked to the talker's account, or null. */
    public static String salesforceAccountOf(String email) {
        synchronized (LOCK) {
            return find(email).sfUser;
        }
    }

    public static List<Long> callsBy(String email) {
        synchronized (LOCK) {
            Talker t = find(email);
            return s.calls.values().stream().filter(c -> c.creatorId == t.id).map(c -> c.id).collect(Collectors.toList());
        }
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private static final class Rq {
        String method, path;
        String[] seg;
        final List<String> args = new ArrayList<>();
        final Map<String, List<String>> query = new HashMap<>();
        byte[] body;
        JsonNode json;
        HttpExchange ex;
        Talker user;
        Auth auth;

        boolean is(String m, String pattern) {
            if (!method.equals(m)) return false;
            String[] p = pattern.substring(1).split("/");
            if (p.length != seg.length) return false;
            args.clear();
            for (int i = 0; i < p.length; i++) {
                if (p[i].equals("*")) args.add(seg[i]);
                else if (!p[i].equals(seg[i])) return false;
            }
            return true;
        }

        String q(String name) {
            List<String> v = query.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        long qLong(String name, long def) {
            try {
                return Long.parseLong(q(name));
            } catch (RuntimeException e) {
                return def;
            }
        }

        long arg(int i) {
            return Long.parseLong(args.get(i));
        }

        JsonNode in(String key) {
            return json == null ? JSON.missingNode() : json.path(key);
        }
    }

    private static final class Reply {
        int status;
        ObjectNode json;
        byte[] raw;
        String type, location;
    }

    private static void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            Rq q = new Rq();
            q.ex = ex;
            q.method = ex.getRequestMethod();
            q.path = ex.getRequestURI().getPath();
            q.seg = q.path.replaceAll("^/+|/+$", "").split("/");
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    String k = decode(eq < 0 ? pair : pair.substring(0, eq));
                    String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1).replace("+", "%2B"), StandardCharsets.UTF_8);
                    q.query.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
                }
            }
            q.body = ex.getRequestBody().readAllBytes();
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (q.body.length > 0 && (ct == null || ct.startsWith("application/json"))) {
                try {
                    q.json = JSON.readTree(q.body);
                } catch (IOException e) {
                    q.json = null;
                }
            }
            synchronized (LOCK) {
                r = route(q);
            }
        } catch (NumberFormatException e) {
            r = error(404, "not_found", "No such record: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            r = error(500, "server_error", String.valueOf(e));
        }
        byte[] out = r.raw != null ? r.raw : JSON.writeValueAsBytes(r.json);
        if (r.location != null) ex.getResponseHeaders().set("Location", r.location);
        ex.getResponseHeaders().set("Content-Type", r.type != null ? r.type : "application/json; charset=utf-8");
        ex.sendResponseHeaders(r.status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static ObjectNode obj() {
        return JSON.createObjectNode();
    }

    private static Reply ok(int status, ObjectNode payload) {
        Reply r = new Reply();
        r.status = status;
        r.json = payload == null ? obj() : payload;
        ObjectNode meta = r.json.with("meta");
        meta.put("code", status);
        return r;
    }

    private static Reply ok(ObjectNode payload) {
        return ok(200, payload);
    }

    private static Reply ok(String key, JsonNode value) {
        ObjectNode o = obj();
        o.set(key, value);
        return ok(o);
    }

    private static Reply error(int status, String code, String message) {
        ObjectNode o = obj();
        ObjectNode meta = o.putObject("meta");
        meta.put("code", status);
        meta.putObject("error").put("code", code).put("message", message).put("alert_user", false);
        Reply r = new Reply();
        r.status = status;
        r.json = o;
        return r;
    }

    private static Reply raw(byte[] bytes, String type) {
        Reply r = new Reply();
        r.status = 200;
        r.raw = bytes;
        r.type = type;
        return r;
    }

    /** Salesforce's login page allowing access: back to the app's redirect_uri with the tokens after '#'. */
    private static Reply salesforceRedirect(Rq q, String accessToken) {
        Reply r = ok(302, null);
        // Salesforce's user-agent flow also puts fields such as token_type, issued_at, id and
        // signature in the fragment; here only the access token, a random refresh token and an
        // instance URL on this server are given.
        r.location = q.q("redirect_uri") + "#access_token=" + accessToken + "&refresh_token=" + hex(16) + "&instance_url="
                + URLEncoder.encode(base + "/salesforce", StandardCharsets.UTF_8);
        return r;
    }

    private static Reply notFound() {
        return error(404, "not_found", "Not found");
    }

    // ---------------------------------------------------------------- routes

    private static Reply route(Rq q) throws Exception {
        // calls that need no token
        if (q.is("POST", "/authorizations")) return authorize(q);
        if (q.is("PUT", "/authorizations/*/verify")) return verify(q);
        if (q.method.equals("GET") && q.seg.length == 2 && q.seg[0].equals("content")) return serveContent(q.seg[1]);
        if (q.is("GET", "/oauth/salesforce/config")) {
            return ok(obj().put("production_url", base + "/salesforce/production").put("sandbox_url", base + "/salesforce/sandbox")
                    .put("oauth_params", "response_type=token&redirect_uri=prividor://salesforce/connect"));
        }
        if (q.is("PUT", "/oauth/salesforce/verify")) return verifySalesforce(q);
        if (q.is("GET", "/requests/*/details")) {
            // the details_url, which the app loads in a WebView without its token: the key in the URL opens it
            Req r = s.requests.get(q.arg(0));
            return r == null || !r.key.equals(q.q("key")) ? notFound() : raw(detailsPage(r), "text/html; charset=utf-8");
        }
        // Salesforce's real page asks for a username and password and then the user's approval;
        // this page takes only an address, and any well-formed or ill-formed address gets a token.
        if (q.is("GET", "/salesforce/*/services/oauth2/authorize")) {
            // stand-in for Salesforce's sign-in page (production or sandbox): a form for the address, then the app's redirect
            if (q.q("address") != null) return salesforceRedirect(q, salesforceToken(q.q("address")));
            return raw(("<html><body><form><h3>Salesforce</h3><input type=\"hidden\" name=\"redirect_uri\" value=\""
                    + q.q("redirect_uri") + "\"><input type=\"email\" name=\"address\" placeholder=\"Email\"> <button>Log in</button>"
                    + "</form></body></html>").getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
        }
        if (q.is("GET", "/salesforce/authorize")) {
            // stand-in for Salesforce's login page: the user at the given state allows access at once
            for (Talker t : s.talkers.values()) {
                if (t.sfToken == null || !t.sfToken.equals(q.q("state"))) continue;
                // Salesforce would also send the state parameter back in the redirect; here it is
                // dropped, and the talker's sfToken is replaced by the fresh token handed out as
                // the access token.
                t.sfToken = hex(16);
                return salesforceRedirect(q, t.sfToken);
            }
            return notFound();
        }

        String header = q.ex.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("Basic ")) {
            String token = new String(Base64.getMimeDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            for (Auth a : s.auths.values()) if (token.equals(a.token)) q.auth = a;
        }
        if (q.auth == null) return error(401, "unauthorized", "Missing or unknown token");
        q.user = s.talkers.get(q.auth.talkerId);
        Talker u = q.user;

        // account
        if (q.is("GET", "/authorization")) return ok("authorization", authJson(q.auth, true));
        if (q.is("DELETE", "/authorization")) {
            q.auth.token = null;
            q.auth.state = "expired";
            return ok(null);
        }
        if (q.is("GET", "/config")) return ok("config", configJson(u));
        if (q.is("GET", "/refresh")) return refresh(u);
        if (q.is("PUT", "/device")) {
            JsonNode d = q.in("device");
            if (d.hasNonNull("push_token")) u.pushToken = d.get("push_token").asText();
            if (d.hasNonNull("identifier")) q.auth.device = d.get("identifier").asText();
            return ok("device", obj().put("id", q.auth.id).put("identifier", q.auth.device).put("push_token", u.pushToken)
                    .put("timestamp", iso(now())));
        }
        if (q.is("PUT", "/device/voice_assist")) {
            u.voiceAssistUntil = text(q.in("active_until"));
            return ok(null);
        }
        if (q.is("PUT", "/trials/start") || q.is("PUT", "/trials/join"))
            return error(403, "trial_unavailable", "Trials can't be started or joined here");

        // own talker
        if (q.is("PUT", "/talker")) {
            JsonNode t = q.in("talker");
            if (t.hasNonNull("first_name")) u.first = t.get("first_name").asText();
            if (t.hasNonNull("last_name")) u.last = t.get("last_name").asText();
            if (t.hasNonNull("avatar")) u.avatar = t.get("avatar").asText();
            if (t.has("status")) {
                JsonNode st = t.get("status");
                u.statusText = text(st.path("text"));
                u.statusEmoji = text(st.path("emoji"));
                u.statusUntil = text(st.path("until"));
            }
            touchConversationsOf(u);
            return ok("talker", talkerJson(u));
        }
        if (q.is("PUT", "/talker/status") || q.is("DELETE", "/talker/status")) {
            JsonNode st = q.in("status");
            u.statusText = text(st.path("text"));
            u.statusEmoji = text(st.path("emoji"));
            u.statusUntil = text(st.path("until"));
            touchConversationsOf(u);
            return ok("status", obj().put("text", u.statusText).put("emoji", u.statusEmoji).put("until", u.statusUntil));
        }
        if (q.is("PUT", "/talker/mute")) {
            u.muteUntil = text(q.in("until"));
            return ok("talker", talkerJson(u));
        }
        if (q.is("POST", "/talker/phone_number")) {
            String number = text(q.in("phone_number"));
            if (number == null || number.replaceAll("[^0-9]", "").length() < 5)
                return error(422, "params_invalid", "Invalid phone number");
            u.pendingPhone = number;
            u.phoneCode = code(4);
            ObjectNode o = obj().put("phone_number", number);
            o.set("talker", talkerJson(u));
            return ok(201, o);
        }
        if (q.is("PUT", "/talker/phone_number/verify")) {
            if (u.pendingPhone == null) return error(422, "params_missing", "No phone number to verify");
            if (!String.valueOf(text(q.in("code"))).equals(u.phoneCode))
                return error(422, "invalid_verification_code", "Wrong code");
            u.phone = u.pendingPhone;
            u.pendingPhone = u.phoneCode = null;
            ObjectNode o = obj().put("phone_number", u.phone);
            o.set("talker", talkerJson(u));
            return ok(o);
        }
        if (q.is("DELETE", "/talker/phone_number")) {
            u.phone = u.pendingPhone = u.phoneCode = null;
            return ok("talker", talkerJson(u));
        }
        if (q.is("PUT", "/talker/phone_number/confirm")) {
            boolean confirm = q.in("confirm").asBoolean(false);
            if (!confirm) u.phone = null;
            return ok(obj().put("confirm", confirm));
        }

        // talkers
        if (q.is("GET", "/talkers")) return talkers(q, u);
        if (q.is("GET", "/talkers/relevant")) {
            List<Talker> list = s.talkers.values().stream()
                    .filter(t -> t != u && t.registered && !t.bot && orgOf(t) == orgOf(u)).collect(Collectors.toList());
            return talkerList(limit(list, q.qLong("limit", 0)));
        }
        if (q.is("GET", "/talkers/favorites"))
            return talkerList(u.favTalkers.stream().map(s.talkers::get).collect(Collectors.toList()));
        if (q.is("GET", "/talkers/directory")) {
            List<Talker> list = s.talkers.values().stream().filter(t -> t.registered && !t.bot && orgOf(t) == orgOf(u))
                    .sorted(Comparator.comparing(ApiServer::displayName, String.CASE_INSENSITIVE_ORDER)).collect(Collectors.toList());
            return page(list, q.qLong("page", 1), q.qLong("page_size", 50));
        }
        if (q.is("GET", "/talkers/hotlines")) {
            List<Talker> list = s.talkers.values().stream().filter(t -> t.hotline).collect(Collectors.toList());
            return page(list, q.qLong("page", 1), q.qLong("page_size", 50));
        }
        if (q.is("GET", "/talkers/search")) {
            boolean hotline = "true".equals(q.q("hotline"));
            boolean verified = "true".equals(q.q("verified"));
            String query = q.q("query");
            List<Talker> list = s.talkers.values().stream()
                    .filter(t -> t != u && (hotline ? t.hotline : !t.bot) && (!verified || t.verified) && matches(t, query))
                    .collect(Collectors.toList());
            return talkerList(limit(list, q.qLong("limit", 0)));
        }
        if (q.is("GET", "/talkers/*")) {
            Talker t = byIdOrAddress(q.args.get(0));
            return t == null ? notFound() : ok("talker", talkerJson(t));
        }
        if (q.is("PUT", "/talkers/*/favorite") || q.is("PUT", "/talkers/*/unfavorite")) {
            Talker t = byIdOrAddress(q.args.get(0));
            if (t == null) return notFound();
            if (q.path.endsWith("/favorite")) u.favTalkers.add(t.id);
            else u.favTalkers.remove(t.id);
            return ok("talker", talkerJson(t));
        }
        if (q.is("POST", "/contacts")) {
            q.in("contacts").forEach(u.contacts::add);
            return ok(null);
        }
        if (q.is("POST", "/events")) {
            q.in("events").forEach(u.events::add);
            return ok(null);
        }

        // search
        if (q.is("GET", "/search")) return search(q, u);
        if (q.is("GET", "/search/request_items")) {
            String query = q.q("query"), status = q.q("status");
            long creator = q.qLong("creator_id", 0), owner = q.qLong("owner_id", 0), bot = q.qLong("bot_id", 0);
            ArrayNode list = JSON.createArrayNode();
            for (Req r : visibleRequests(u))
                if (hasStatus(r, status) && (creator == 0 || creator == r.creatorId) && (owner == 0 || owner == r.ownerId)
                        && (bot == 0 || bot == r.botId) && requestMatches(r, query)) {
                    ObjectNode found = requestJson(r, u);
                    found.withArray("messages").forEach(m -> highlight((ObjectNode) m, query));
                    list.add(found);
                }
            return ok("requests", list);
        }
        if (q.is("GET", "/admin/search")) return adminSearch(q, u);

        // conversations
        if (q.is("GET", "/conversations")) return conversations(q, u);
        if (q.is("POST", "/conversations")) return createConversation(q, u);
        if (q.is("GET", "/conversations/build")) return buildConversation(q, u);
        if (q.is("GET", "/favorites/conversations")) return favoriteConversations(u);
        if (q.is("PUT", "/favorites/conversations")) {
            u.favConvs.clear();
            for (JsonNode id : q.in("conversation_ids")) if (s.convs.containsKey(id.asLong())) u.favConvs.add(id.asLong());
            return favoriteConversations(u);
        }
        if (q.seg.length >= 2 && q.seg[0].equals("conversations")) {
            Conv c;
            try {
                c = s.convs.get(Long.parseLong(q.seg[1]));
            } catch (NumberFormatException e) {
                c = null;
            }
            if (c == null || !c.parts.containsKey(u.id)) return notFound();
            return conversationRoute(q, u, c);
        }

        // messages
        if (q.is("GET", "/messages")) {
            long since = parseTime(q.q("edited_at"));
            ArrayNode list = JSON.createArrayNode();
            for (Conv c : s.convs.values())
                if (isMember(c, u))
                    for (Msg m : c.msgs) if (Math.max(m.editedAt, m.deletedAt) >= since && since > 0) list.add(msgJson(m));
            return ok("messages", list);
        }
        if (q.is("PUT", "/messages/*") || q.is("DELETE", "/messages/*")) {
            Msg m = findMsg(q.arg(0));
            if (m == null || !isMember(s.convs.get(m.convId), u)) return notFound();
            if (m.talkerId != u.id) return error(403, "forbidden", "Only the sender may change a message");
            if (q.method.equals("PUT")) {
                if (m.deletedAt > 0) return error(422, "record_invalid", "Message was deleted");
                if (now() - m.ts > EDIT_PERIOD * 1000) return error(422, "record_invalid", "Edit period is over");
                JsonNode in = q.in("message");
                m.body = text(in.path("body"));
                if (in.has("mentions")) m.mentions = in.get("mentions");
                m.editedAt = now();
            } else {
                m.deletedAt = now();
            }
            touch(s.convs.get(m.convId));
            return ok("message", msgJson(m));
        }

        // content and files
        if (q.is("POST", "/content")) {
            Content c = store(q);
            if (c == null) return error(400, "params_invalid", "Content-MD5 does not match the body");
            return ok(201, (ObjectNode) obj().set("content",
                    obj().put("md5", c.md5).put("type", c.type).put("length", (long) c.bytes.length)));
        }
        if (q.is("GET", "/content/*/status")) {
            String md5 = q.args.get(0).replaceAll("-hls$", "");
            return s.contents.containsKey(md5) ? ok(obj().put("status", "completed")) : notFound();
        }
        if (q.method.equals("POST") && q.path.startsWith("/files/providers/zinc/files/")) {
            Content c = store(q);
            if (c == null) return error(400, "params_invalid", "Content-MD5 does not match the body");
            String name = q.path.substring("/files/providers/zinc/files/".length());
            String id = "f" + nextId();
            s.links.put(id, new String[]{c.md5, name});
            return ok(201, (ObjectNode) obj().set("link", linkJson(id)));
        }
        if (q.is("POST", "/files/links")) return error(404, "not_found", "No file providers are connected");

        // group links
        if (q.is("GET", "/group_links/*") || q.is("PUT", "/group_links/*/join")) {
            Conv c = null;
            for (Conv x : s.convs.values()) if ((x.linkOn || pendingRequest(x, u) != null) && q.args.get(0).equals(x.shareToken)) c = x;
            if (c == null) return notFound();
            if (q.method.equals("PUT")) {
                // claiming a pending request: its conversation's link joins the user as its owner
                Req r = pendingRequest(c, u);
                if (r != null) {
                    r.ownerId = u.id;
                    r.status = "active";
                    r.ts = now();
                }
                join(c, u);
                touch(c);
            }
            ObjectNode gl = obj().put("conversation_title", c.title).put("conversation_display_participants", displayParticipants(c, u))
                    .put("conversation_official", c.official);
            // the preview names the conversation only to a member (the app then opens it instead of joining)
            if (isMember(c, u)) gl.set("conversation", convJson(c, u, q.method.equals("PUT") ? lastMessages(c, 30) : List.of()));
            return ok("group_link", gl);
        }

        // calls
        if (q.is("POST", "/calls")) return createCall(q, u);
        if (q.is("PUT", "/calls/*")) {
            CallRec c = s.calls.get(q.arg(0));
            if (c == null || (c.creatorId != u.id && c.recipientId != u.id)) return notFound();
            JsonNode in = q.in("call");
            if (in.hasNonNull("status")) {
                c.status = in.get("status").asText();
                c.ended = now();
            }
            if (in.hasNonNull("twilio_conversation_sid")) c.sid = in.get("twilio_conversation_sid").asText();
            return ok("call", callJson(c));
        }

        // requests
        if (q.is("GET", "/requests")) {
            String status = q.q("status");
            ArrayNode list = JSON.createArrayNode();
            for (Req r : visibleRequests(u))
                if (hasStatus(r, status)) list.add(requestJson(r, u));
            return ok("requests", list);
        }
        if (q.is("PUT", "/requests/*") || q.is("PUT", "/requests/*/transfer")) {
            Req r = s.requests.get(q.arg(0));
            if (r == null || !visibleRequests(u).contains(r)) return notFound();
            JsonNode in = q.in("request");
            if (q.path.endsWith("/transfer")) {
                long owner = in.path("owner").path("id").asLong(0), bot = in.path("source").path("bot").path("id").asLong(0);
                if (owner == 0 && bot == 0) return error(422, "params_missing", "Transfer needs an owner or a hotline");
                Talker target = s.talkers.get(owner != 0 ? owner : bot);
                if (target == null) return notFound();
                if (owner != 0) {
                    r.ownerId = owner;
                    r.status = "active";
                } else r.botId = bot;
                join(s.convs.get(r.convId), target);
            } else if (in.hasNonNull("status")) {
                r.status = in.get("status").asText();
            }
            r.ts = now();
            touch(s.convs.get(r.convId));
            return ok("request", requestJson(r, u));
        }

        // bulletins
        if (q.is("GET", "/bulletins")) {
            List<Bulletin> list = received(u);
            long size = Math.max(1, q.qLong("page_size", 20)), from = (Math.max(1, q.qLong("page", 1)) - 1) * size;
            return bulletinList(list.stream().skip(from).limit(size).collect(Collectors.toList()), u, list.size());
        }
        if (q.is("GET", "/bulletins/unviewed")) {
            List<Bulletin> list = received(u).stream().filter(b -> !b.viewed.containsKey(u.id)).collect(Collectors.toList());
            return bulletinList(limit(list, q.qLong("limit", 0)), u, list.size());
        }
        if (q.is("GET", "/bulletins/search")) {
            String query = q.q("query");
            return bulletinList(limit(received(u).stream().filter(b -> contains(b.title, query) || contains(b.body, query))
                    .collect(Collectors.toList()), q.qLong("limit", 0)), u, -1);
        }
        if (q.is("PUT", "/bulletins/*/mark_viewed")) {
            Bulletin b = s.bulletins.get(q.arg(0));
            if (b == null || !b.recipients.contains(u.id)) return notFound();
            b.viewed.putIfAbsent(u.id, now());
            return ok(null);
        }
        if (q.is("PUT", "/bulletins/mark_viewed")) {
            for (JsonNode id : q.in("bulletin_ids")) {
                Bulletin b = s.bulletins.get(id.asLong());
                if (b != null && b.recipients.contains(u.id)) b.viewed.putIfAbsent(u.id, now());
            }
            return ok(null);
        }
        if (q.seg[0].equals("admin") && q.seg.length >= 2 && q.seg[1].equals("bulletins")) return adminBulletins(q, u);

        // salesforce: a linked account and the records a test seeds in the org
        if (q.is("GET", "/salesforce/account/new")) {
            u.sfToken = hex(16);
            return ok(obj().put("oauth_url", base + "/salesforce/authorize?response_type=token&redirect_uri="
                    + URLEncoder.encode("prividor://salesforce/connect", StandardCharsets.UTF_8) + "&state=" + u.sfToken));
        }
        if (q.is("POST", "/salesforce/account")) {
            String access = text(q.in("salesforce_account").path("access_token"));
            if (u.sfToken == null || !u.sfToken.equals(access)) return error(422, "salesforce_invalid_credentials", "Salesforce refused the credentials");
            u.sfToken = null;
            u.sfUser = u.address;
            return ok("salesforce_account", sfAccountJson(u));
        }
        if (q.seg[0].equals("salesforce") && u.sfUser == null) return error(403, "salesforce_not_connected", "No Salesforce account is linked");
        if (q.is("DELETE", "/salesforce/account")) {
            u.sfUser = null;
            return ok(null);
        }
        if (q.is("GET", "/salesforce/recent") || q.is("GET", "/salesforce/search")) {
            String query = q.q("q");
            List<String> excluded = List.of(String.valueOf(q.q("excluded_salesforce_ids")).split(","));
            List<SfRecord> recent = new ArrayList<>(s.sfRecords.values());
            Collections.reverse(recent);
            ArrayNode a = JSON.createArrayNode();
            for (SfRecord r : recent)
                if (query == null || contains(r.name, query) && !excluded.contains(r.id))
                    a.addObject().put("salesforce_id", r.id).put("type", r.type).put("display_type", r.type)
                            .put("name", r.name).put("external_id", r.externalId);
            return ok("salesforce_objects", a);
        }
        if (q.is("GET", "/salesforce/*/people")) {
            SfRecord r = s.sfRecords.get(q.args.get(0));
            if (r == null) return notFound();
            ObjectNode o = obj();
            for (Map.Entry<String, String> p : r.internal.entrySet())
                o.withArray("internal").addObject().put("title", p.getValue()).set("talker", talkerJson(talkerFor(p.getKey())));
            for (Map.Entry<String, String> p : r.external.entrySet())
                o.withArray("external").addObject().put("title", p.getValue()).set("talker", talkerJson(talkerFor(p.getKey())));
            return ok(o);
        }

        return error(404, "not_found", "No route " + q.method + " " + q.path);
    }

    // ---------------------------------------------------------------- sign-in

    private static Reply authorize(Rq q) {
        JsonNode in = q.in("authorization");
        String address = text(in.path("address"));
        if (address == null || !address.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            return error(422, "params_invalid", "A valid email address is required");
        if (s.trialExpired.contains(address.toLowerCase(Locale.US))) return error(422, "trial_expired", "The trial has expired");
        Talker t = talkerFor(address);
        Auth a = newAuth(t, code(4)); // VerificationFragment sends the code at four digits
        a.device = text(in.path("device").path("identifier"));
        a.sso = s.ssoDomains.contains(domainOf(t)) && in.path("supported_schemes").toString().contains("\"sso\"");
        ObjectNode json = authJson(a, false);
        json.set("supported_schemes", in.has("supported_schemes") ? in.get("supported_schemes") : JSON.createArrayNode().add("code_mode"));
        return ok(201, (ObjectNode) obj().set("authorization", json));
    }

    private static Reply verify(Rq q) {
        JsonNode in = q.in("authorization");
        String address = q.args.get(0);
        if (s.trialExpired.contains(address.toLowerCase(Locale.US))) return error(422, "trial_expired", "The trial has expired");
        String code = String.valueOf(text(in.path("code")));
        // a Google sign-in (scheme google_auth) has no pending sign-in: its code is "google:" and a token issued for the address
        if (code.startsWith("google:") && address.equalsIgnoreCase(s.googleTokens.get(code.substring(7)))) newAuth(talkerFor(address), code);
        Auth a = null;
        for (Auth x : s.auths.values()) if (x.address.equalsIgnoreCase(address) && "unverified".equals(x.state)) a = x;
        if (a == null) return error(404, "not_found", "No pending sign-in for this address");
        if (a.attempts >= 5) return error(422, "too_many_code_attempts", "Too many attempts");
        if (!a.code.equals(text(in.path("code")))) {
            a.attempts++;
            return error(401, "invalid_verification_code", "Wrong code"); // the app reads 401 as a wrong code
        }
        return verified(a, in);
    }

    /** The Salesforce sign-in: an access token that the login page issued verifies a sign-in of its address. */
    private static Reply verifySalesforce(Rq q) {
        String address = s.salesforceTokens.get(text(q.in("salesforce_account").path("access_token")));
        if (address == null) return error(403, "salesforce_invalid_credentials", "Salesforce refused the token");
        if (s.trialExpired.contains(address)) return error(422, "trial_expired", "The trial has expired");
        return verified(newAuth(talkerFor(address), null), q.json);
    }

    private static Reply verified(Auth a, JsonNode in) {
        Talker t = s.talkers.get(a.talkerId);
        JsonNode talker = in.path("talker");
        if (talker.hasNonNull("first_name")) t.first = talker.get("first_name").asText();
        if (talker.hasNonNull("last_name")) t.last = talker.get("last_name").asText();
        t.registered = t.verified = true;
        a.state = "verified";
        a.token = hex(16);
        if (in.path("device").hasNonNull("identifier")) a.device = in.path("device").get("identifier").asText();
        ObjectNode json = authJson(a, true);
        json.set("supported_schemes", JSON.createArrayNode().add("code_mode"));
        return ok("authorization", json);
    }

    private static ObjectNode authJson(Auth a, boolean full) {
        Talker t = s.talkers.get(a.talkerId);
        ObjectNode o = obj().put("id", a.id).put("address", a.address).put("state", a.state).put("scope", "app");
        ObjectNode scheme = o.putObject("scheme").put("type", "code_mode").put("confirm_address", false)
                .put("require_profile", t.first == null);
        if (a.token == null && a.sso)
            scheme.put("type", "sso").put("auth_url", base + "/sso/authorize?authorization=" + a.id)
                    .put("success_url", "prividor://sso/success").put("failure_url", "prividor://sso/failure");
        if (a.token != null) o.put("access_token", a.token);
        if (a.device != null) o.putObject("device").put("identifier", a.device);
        o.set("talker", talkerJson(t));
        if (full) {
            ArrayNode ms = o.putArray("memberships");
            ObjectNode m = ms.addObject();
            String domain = domainOf(t);
            m.putObject("organization").put("id", orgOf(t)).put("name", domain);
            ObjectNode abilities = m.putObject("abilities");
            abilities.set("admin", JSON.valueToTree(t.adminAbilities));
            abilities.set("user", JSON.valueToTree(t.userAbilities));
            if (!t.adminAbilities.isEmpty()) m.put("admin_type", "admin");
            m.put("admin_scope_organization", !t.adminAbilities.isEmpty());
        }
        return o;
    }

    // ---------------------------------------------------------------- config and refresh

    private static ObjectNode configJson(Talker u) {
        ObjectNode c = obj().put("high_security", false).put("max_message_edit_period", EDIT_PERIOD)
                .put("message_retention_period", -1L);
        if (u.muteUntil != null) c.put("mute_until", u.muteUntil);
        c.putObject("permissions").put("disable_conversation_sharing", false).put("rating_reminder", false);
        ArrayNode phones = c.putArray("prividor_phone_numbers");
        for (String p : s.servicePhones) phones.addObject().put("phone_number", p).put("location", "US");
        if (s.mqttHost != null) {
            ObjectNode rt = c.putObject("real_time");
            rt.putObject("mqtt").put("host", s.mqttHost).put("port", s.mqttPort).put("keep_alive_interval", 60000L)
                    .put("connection_retry_base_sleep", 1000L).put("connection_retry_max_sleep", 60000L)
                    .put("clean_session", true).put("seconds_since_epoch", s.configEpoch);
            rt.putObject("typing").put("client_heartbeat_ms", 3000L).put("peer_timeout_ms", 6000L);
        }
        if (s.twilioToken == null) s.twilioToken = accessToken(u.address);
        c.putObject("video_call").put("twilio_token", s.twilioToken);
        c.putObject("voice_call").put("twilio_token", s.twilioToken);
        c.putObject("voip_call").put("twilio_token", s.twilioToken);
        return c;
    }

    /** A pending sign-in for the talker, verified with the given code. */
    private static Auth newAuth(Talker t, String code) {
        Auth a = new Auth();
        a.id = nextId();
        a.address = t.address;
        a.talkerId = t.id;
        a.code = code;
        s.auths.put(a.id, a);
        return a;
    }

    private static ObjectNode sfAccountJson(Talker u) {
        return obj().put("username", u.sfUser).put("detachable", true);
    }

    private static Reply refresh(Talker u) {
        ObjectNode o = obj();
        o.set("talker", talkerJson(u));
        o.set("config", configJson(u));
        ArrayNode fav = o.putArray("favorite_talkers");
        for (long id : u.favTalkers) fav.add(talkerJson(s.talkers.get(id)));
        ArrayNode rel = o.putArray("relevant_talkers");
        for (Talker t : s.talkers.values()) if (t != u && t.registered && !t.bot && orgOf(t) == orgOf(u)) rel.add(talkerJson(t));
        ArrayNode convs = o.putArray("favorite_conversations");
        for (long id : u.favConvs) convs.add(convJson(s.convs.get(id), u, List.of()));
        o.putArray("file_providers");
        if (u.pendingPhone != null) o.put("phone_number_to_confirm", u.pendingPhone);
        if (u.sfUser != null) o.set("salesforce_account", sfAccountJson(u));
        return ok(o);
    }

    // ---------------------------------------------------------------- talkers

    private static Talker find(String email) {
        for (Talker t : s.talkers.values()) if (t.address.equalsIgnoreCase(email)) return t;
        return null;
    }

    private static Talker talkerFor(String email) {
        Talker t = find(email);
        if (t != null) return t;
        t = new Talker();
        t.id = nextId();
        t.address = email.toLowerCase(Locale.US);
        t.created = now();
        s.talkers.put(t.id, t);
        return t;
    }

    private static Talker byIdOrAddress(String key) {
        if (key.matches("\\d+")) return s.talkers.get(Long.parseLong(key));
        return find(key);
    }

    private static String domainOf(Talker t) {
        return t.address.substring(t.address.indexOf('@') + 1);
    }

    private static long orgOf(Talker t) {
        return s.orgs.computeIfAbsent(domainOf(t), d -> nextId());
    }

    private static String displayName(Talker t) {
        String name = ((t.first == null ? "" : t.first) + " " + (t.last == null ? "" : t.last)).trim();
        return name.isEmpty() ? t.address : name;
    }

    private static boolean matches(Talker t, String query) {
        return query == null || query.isEmpty() || contains(displayName(t), query) || contains(t.address, query);
    }

    private static ObjectNode talkerJson(Talker t) {
        ObjectNode o = obj().put("id", t.id).put("address", t.address).put("first_name", t.first).put("last_name", t.last)
                .put("registered", t.registered).put("verified", t.verified).put("bot", t.bot)
                .put("subscription", t.subscription).put("timestamp", iso(t.created)).put("deactivated", false)
                .put("personal_address", false).put("muted", t.muteUntil != null).put("notification_method", t.registered ? "app" : "email");
        if (t.bot) o.put("bot_id", t.id);
        if (t.phone != null) o.put("phone_number", t.phone);
        if (t.avatar != null && !t.avatar.isEmpty()) o.put("avatar_url", base + "/content/" + t.avatar);
        if (t.statusText != null && (t.statusUntil == null || parseTime(t.statusUntil) > now())) o.putObject("status").put("text", t.statusText).put("emoji", t.statusEmoji).put("until", t.statusUntil);
        o.putArray("organizations").addObject().put("id", orgOf(t)).put("name", domainOf(t));
        if (!t.properties.isEmpty()) o.putArray("properties").addAll(t.properties.values());
        return o;
    }

    private static Reply talkerList(List<Talker> list) {
        ArrayNode a = JSON.createArrayNode();
        for (Talker t : list) a.add(talkerJson(t));
        Reply r = ok("talkers", a);
        r.json.with("meta").put("count", list.size());
        return r;
    }

    private static Reply page(List<Talker> list, long page, long size) {
        size = Math.max(1, size);
        long from = (Math.max(1, page) - 1) * size;
        Reply r = talkerList(list.stream().skip(from).limit(size).collect(Collectors.toList()));
        r.json.with("meta").put("total_count", list.size()).put("last_page", from + size >= list.size());
        return r;
    }

    /** Talkers the user knows (shares a conversation or an organization with), newest first. */
    private static Reply talkers(Rq q, Talker u) {
        long before = parseTime(q.q("before_timestamp")), after = parseTime(q.q("after_timestamp"));
        List<Talker> list = s.talkers.values().stream()
                .filter(t -> t != u && t.registered && (orgOf(t) == orgOf(u) || sharesConversation(t, u)))
                .filter(t -> (before == 0 || t.created < before) && (after == 0 || t.created > after))
                .sorted(Comparator.comparingLong((Talker t) -> t.created).reversed()).collect(Collectors.toList());
        return talkerList(limit(list, q.qLong("limit", 0)));
    }

    private static boolean sharesConversation(Talker a, Talker b) {
        for (Conv c : s.convs.values()) if (c.parts.containsKey(a.id) && c.parts.containsKey(b.id)) return true;
        return false;
    }

    // ---------------------------------------------------------------- conversations

    private static Conv newConversation(String title, boolean oneToOne, List<Talker> members) {
        Conv c = new Conv();
        c.id = nextId();
        c.created = now();
        c.title = title;
        c.oneToOne = oneToOne;
        for (Talker t : members) join(c, t);
        s.convs.put(c.id, c);
        touch(c);
        return c;
    }

    private static void join(Conv c, Talker t) {
        Part p = c.parts.get(t.id);
        if (p == null) {
            p = new Part();
            p.id = nextId();
            p.talkerId = t.id;
            p.joined = now();
            c.parts.put(t.id, p);
        }
        p.participating = true;
        p.changed = now();
    }

    private static boolean isMember(Conv c, Talker t) {
        Part p = c == null ? null : c.parts.get(t.id);
        return p != null && p.participating;
    }

    private static void touch(Conv c) {
        c.seq = ++s.seq;
    }

    private static void touchConversationsOf(Talker t) {
        for (Conv c : s.convs.values()) if (c.parts.containsKey(t.id)) touch(c);
    }

    private static Msg postMessage(Conv c, Talker from, Msg m) {
        m.id = nextId();
        m.convId = c.id;
        m.talkerId = from.id;
        m.ts = Math.max(now(), c.msgs.isEmpty() ? 0 : c.msgs.get(c.msgs.size() - 1).ts + 1);
        c.msgs.add(m);
        Part own = c.parts.get(from.id);
        if (own != null) own.lastViewed = m.id;
        for (Part p : c.parts.values()) p.archived = false;
        touch(c);
        return m;
    }

    private static Msg findMsg(long id) {
        for (Conv c : s.convs.values()) for (Msg m : c.msgs) if (m.id == id) return m;
        return null;
    }

    private static long lastActivity(Conv c) {
        return c.msgs.isEmpty() ? c.created : c.msgs.get(c.msgs.size() - 1).ts;
    }

    private static String displayParticipants(Conv c, Talker u) {
        return c.parts.values().stream().filter(p -> p.participating && p.talkerId != u.id)
                .map(p -> displayName(s.talkers.get(p.talkerId))).collect(Collectors.joining(", "));
    }

    private static String shareUrl(Conv c) {
        return c.linkOn ? "https://tchat.example/g/" + c.shareToken : null;
    }

    private static ObjectNode convJson(Conv c, Talker u, List<Msg> msgs) {
        Part own = c.parts.get(u.id);
        ObjectNode o = obj().put("id", c.id).put("title", c.title).put("one_to_one", c.oneToOne).put("official", c.official)
                .put("shareable", !c.oneToOne).put("share_url", shareUrl(c)).put("external_id", c.externalId)
                .put("description", c.description).put("editable", !c.oneToOne).put("timestamp", iso(lastActivity(c)))
                .put("display_participants", displayParticipants(c, u))
                .put("participant_count", c.parts.values().stream().filter(p -> p.participating).count())
                .put("total", c.msgs.size());
        if (!c.oneToOne) o.put("conference_call_code", String.valueOf(7_000_000_000_000L + c.id)); // a group's dial-in code
        if (!c.msgs.isEmpty()) {
            Msg last = c.msgs.get(c.msgs.size() - 1);
            o.put("first_message_id", c.msgs.get(0).id).put("first_unexpired_message_id", c.msgs.get(0).id)
                    .put("last_message_id", last.id).put("body", last.deletedAt > 0 ? null : last.body);
        }
        if (own != null) {
            o.put("archived", own.archived).put("marked_unread", own.markedUnread);
            if (own.mutedUntil != null) o.put("muted_until", own.mutedUntil);
        }
        ArrayNode parts = o.putArray("participations");
        for (Part p : c.parts.values()) parts.add(partJson(p));
        ArrayNode ms = o.putArray("messages");
        for (Msg m : msgs) ms.add(msgJson(m));
        return o;
    }

    private static ObjectNode partJson(Part p) {
        ObjectNode o = obj().put("id", p.id).put("talker_id", p.talkerId).put("participating", p.participating)
                .put("timestamp", iso(p.joined)).put("membership_changed_timestamp", iso(p.changed));
        if (p.lastViewed > 0) o.put("last_viewed_message_id", p.lastViewed);
        o.set("talker", talkerJson(s.talkers.get(p.talkerId)));
        return o;
    }

    private static ObjectNode msgJson(Msg m) {
        Conv c = s.convs.get(m.convId);
        int i = c.msgs.indexOf(m);
        ObjectNode o = obj().put("id", m.id).put("conversation_id", m.convId).put("talker_id", m.talkerId)
                .put("type", m.type).put("timestamp", iso(m.ts)).put("nonce", m.nonce)
                .put("style", m.style != null ? m.style : m.contentUrl == null ? "default" : "content").put("phone_number", m.phone);
        if (m.deletedAt > 0) {
            o.put("deleted_at", iso(m.deletedAt));
            o.put("body", "");
        } else {
            o.put("body", m.body == null && m.type.equals("image") ? m.contentUrl : m.body); // an image's body is its URL
            o.set("mentions", m.mentions);
            o.set("location", m.location);
            o.set("route", m.route);
            o.set("template", m.template);
            o.set("email", m.email);
            if (m.contentUrl != null) {
                o.put("content_url", m.contentUrl).put("content_type", m.contentType).put("content_name", m.contentName)
                        .put("content_preview_url", m.contentUrl).put("content_thumbnail_url", m.contentUrl);
            }
        }
        if (m.editedAt > 0) o.put("edited_at", iso(m.editedAt));
        if (i > 0) o.put("previous_message_id", c.msgs.get(i - 1).id);
        if (m.parentId > 0) {
            o.put("parent_message_id", m.parentId);
            Msg parent = findMsg(m.parentId);
            if (parent != null) {
                o.putObject("parent_message").put("id", parent.id).put("talker_id", parent.talkerId).put("type", parent.type)
                        .put("body", parent.deletedAt > 0 ? "" : parent.body).put("content_url", parent.contentUrl)
                        .put("content_thumbnail_url", parent.contentUrl);
            }
        }
        o.set("talker", talkerJson(s.talkers.get(m.talkerId)));
        return o;
    }

    private static List<Msg> lastMessages(Conv c, long n) {
        int size = c.msgs.size();
        return new ArrayList<>(c.msgs.subList((int) Math.max(0, size - Math.max(0, n)), size));
    }

    /** Messages of a conversation page: newest n, or n before/after/around a message id. */
    private static List<Msg> window(Conv c, Rq q) {
        long n = q.qLong("messages_limit", 30);
        long before = q.qLong("messages_before_id", 0), after = q.qLong("messages_after_id", 0),
                around = q.qLong("messages_around_id", 0);
        List<Msg> all = c.msgs;
        if (before > 0) {
            List<Msg> older = all.stream().filter(m -> m.id < before).collect(Collectors.toList());
            return older.subList((int) Math.max(0, older.size() - n), older.size());
        }
        if (after > 0) return all.stream().filter(m -> m.id > after).limit(n).collect(Collectors.toList());
        if (around > 0) {
            List<Msg> older = all.stream().filter(m -> m.id < around).collect(Collectors.toList());
            List<Msg> out = new ArrayList<>(older.subList((int) Math.max(0, older.size() - n / 2), older.size()));
            all.stream().filter(m -> m.id >= around).limit(n - out.size()).forEach(out::add);
            return out;
        }
        return lastMessages(c, n);
    }

    /**
     * Conversation pages ordered by last change (a sequence number). The newest cursor is the latest
     * change the client has seen; the oldest cursor is the last change of the oldest conversation sent.
     */
    private static Reply conversations(Rq q, Talker u) {
        long limit = Math.max(1, q.qLong("limit", 20)), mlimit = q.qLong("messages_limit", 30);
        long newest = q.qLong("newest_cursor", -1), oldest = q.qLong("oldest_cursor", -1);
        List<Conv> mine = s.convs.values().stream().filter(c -> c.parts.containsKey(u.id)).collect(Collectors.toList());
        long maxSeq = mine.stream().mapToLong(c -> c.seq).max().orElse(0);
        List<Conv> page;
        ObjectNode meta = obj();
        if (q.query.containsKey("newest_cursor")) {
            page = mine.stream().filter(c -> c.seq > Math.max(newest, 0)).sorted(Comparator.comparingLong(c -> c.seq))
                    .limit(limit).collect(Collectors.toList());
            meta.put("newest_cursor", String.valueOf(page.isEmpty() ? Math.max(newest, 0) : page.get(page.size() - 1).seq));
            if (q.query.containsKey("oldest_cursor")) meta.put("oldest_cursor", q.q("oldest_cursor"));
        } else {
            long below = q.query.containsKey("oldest_cursor") && oldest >= 0 ? oldest : Long.MAX_VALUE;
            page = mine.stream().filter(c -> c.seq < below).sorted(Comparator.comparingLong((Conv c) -> c.seq).reversed())
                    .limit(limit).collect(Collectors.toList());
            meta.put("oldest_cursor", String.valueOf(page.isEmpty() ? 0 : page.get(page.size() - 1).seq));
            meta.put("newest_cursor", String.valueOf(q.query.containsKey("oldest_cursor") ? maxSeq : maxSeq));
        }
        ArrayNode list = JSON.createArrayNode();
        for (Conv c : page) list.add(convJson(c, u, lastMessages(c, mlimit)));
        ObjectNode o = obj();
        o.set("conversations", list);
        Reply r = ok(o);
        meta.put("count", page.size()).put("total_count", mine.size()).put("last_page", page.size() < limit);
        r.json.with("meta").setAll(meta);
        return r;
    }

    private static Reply favoriteConversations(Talker u) {
        ArrayNode list = JSON.createArrayNode();
        for (long id : u.favConvs) {
            Conv c = s.convs.get(id);
            if (c != null && c.parts.containsKey(u.id)) list.add(convJson(c, u, List.of()));
        }
        return ok("conversations", list);
    }

    private static Reply createConversation(Rq q, Talker u) {
        JsonNode in = q.in("conversation");
        List<Talker> members = new ArrayList<>(List.of(u));
        for (JsonNode t : in.path("talkers")) {
            String address = text(t.path("address"));
            Talker other = address != null ? talkerFor(address) : s.talkers.get(t.path("id").asLong());
            if (other == null) return error(422, "params_invalid", "Unknown talker");
            if (!members.contains(other)) members.add(other);
        }
        if (members.size() < 2) return error(422, "params_missing", "A conversation needs another talker");
        String title = text(in.path("title"));
        boolean oneToOne = in.path("one_to_one").asBoolean(members.size() == 2 && title == null) && members.size() == 2;
        String externalId = text(in.path("external_id"));
        Conv c = null;
        if (oneToOne)
            for (Conv x : s.convs.values())
                if (x.oneToOne && x.parts.containsKey(members.get(0).id) && x.parts.containsKey(members.get(1).id)) c = x;
        if (c == null) {
            c = newConversation(title, oneToOne, members);
            c.externalId = externalId;
        } else {
            join(c, u);
        }
        List<Msg> sent = new ArrayList<>();
        JsonNode m = in.path("message");
        if (m.isObject()) {
            Msg msg = fromRequest(m);
            if (msg == null) return error(422, "params_invalid", "Unknown content");
            sent.add(postMessage(c, u, msg));
        }
        return ok(201, (ObjectNode) obj().set("conversation", convJson(c, u, sent)));
    }

    private static Reply buildConversation(Rq q, Talker u) {
        String title = q.q("title"), externalId = q.q("external_id");
        List<Talker> members = new ArrayList<>(List.of(u));
        for (String key : q.query.getOrDefault("talkers[]", List.of())) {
            Talker t = byIdOrAddress(key);
            if (t == null) return notFound();
            if (!members.contains(t)) members.add(t);
        }
        Conv found = null;
        for (Conv c : s.convs.values()) {
            if (externalId != null && !externalId.isEmpty()) {
                if (externalId.equals(c.externalId)) found = c;
            } else if (c.parts.size() == members.size() && members.stream().allMatch(t -> c.parts.containsKey(t.id))
                    && (title == null || title.isEmpty() || title.equals(c.title))) {
                found = c;
            }
        }
        ObjectNode conv = obj();
        ArrayNode talkers = conv.putArray("talkers");
        if (found != null) {
            conv.put("id", found.id).put("title", found.title).put("share_url", shareUrl(found)).put("participating", isMember(found, u));
            for (Part p : found.parts.values()) if (p.participating) talkers.add(talkerJson(s.talkers.get(p.talkerId)));
        } else {
            conv.put("title", title).put("participating", false);
            for (Talker t : members) talkers.add(talkerJson(t));
        }
        conv.putArray("contexts");
        ObjectNode o = obj().put("message_body", q.q("body"));
        o.set("conversation", conv);
        return ok(o);
    }

    /** A message as the app sends it; image/video/audio/file bodies name uploaded content. */
    private static Msg fromRequest(JsonNode in) {
        Msg m = new Msg();
        m.type = in.hasNonNull("type") ? in.get("type").asText() : "text";
        m.body = text(in.path("body"));
        m.nonce = text(in.path("nonce"));
        m.parentId = in.path("parent_message_id").asLong(0);
        if (in.has("mentions")) m.mentions = in.get("mentions");
        if (in.has("location")) m.location = in.get("location");
        if (in.has("route")) m.route = in.get("route");
        switch (m.type) {
            case "image":
            case "video":
            case "audio": {
                Content c = s.contents.get(m.body);
                if (c == null) return null;
                m.contentMd5 = c.md5;
                m.contentType = c.type;
                m.contentUrl = base + "/content/" + c.md5;
                m.body = null;
                break;
            }
            case "file": {
                String[] link = s.links.get(m.body);
                if (link != null) {
                    Content c = s.contents.get(link[0]);
                    m.contentMd5 = c.md5;
                    m.contentType = c.type;
                    m.contentName = link[1];
                    m.contentUrl = base + "/content/" + c.md5;
                } else if (m.body != null && m.body.matches("https?://.*")) {
                    m.contentUrl = m.body;
                    m.contentName = m.body.substring(m.body.lastIndexOf('/') + 1);
                } else {
                    return null;
                }
                m.body = null;
                break;
            }
            default:
        }
        return m;
    }

    private static Reply conversationRoute(Rq q, Talker u, Conv c) {
        Part own = c.parts.get(u.id);
        if (q.is("GET", "/conversations/*")) return ok("conversation", convJson(c, u, window(c, q)));
        if (q.is("POST", "/conversations/*/messages")) {
            if (!own.participating) return error(403, "forbidden", "Not a participant");
            Msg m = fromRequest(q.in("message"));
            if (m == null) return error(422, "params_invalid", "Unknown content");
            if (m.parentId > 0 && findMsg(m.parentId) == null) return error(422, "params_invalid", "Unknown parent message");
            own.markedUnread = false;
            return ok(201, (ObjectNode) obj().set("message", msgJson(postMessage(c, u, m))));
        }
        if (q.is("POST", "/conversations/*/postback")) { // a card button's postback: the button's text is the talker's reply
            for (Msg card : c.msgs) for (JsonNode a : card.template == null ? obj() : card.template.path("actions")) {
                if (!a.path("payload").path("action_id").asText().equals(q.q("action_id"))) continue;
                Msg m = new Msg();
                m.body = a.path("text").asText();
                return ok(201, (ObjectNode) obj().set("message", msgJson(postMessage(c, u, m))));
            }
            return notFound();
        }
        if (q.is("PUT", "/conversations/*")) {
            JsonNode in = q.in("conversation");
            if (in.has("title")) {
                if (c.oneToOne) return error(422, "record_invalid", "A one-to-one conversation has no title");
                c.title = text(in.get("title"));
            }
            if (in.has("description")) c.description = text(in.get("description"));
            touch(c);
            return ok("conversation", convJson(c, u, List.of()));
        }
        if (q.is("DELETE", "/conversations/*")) {
            own.participating = false;
            own.changed = now();
            u.favConvs.remove(c.id);
            touch(c);
            return ok(null);
        }
        if (q.is("PUT", "/conversations/*/participation")) {
            long last = q.in("participation").path("last_viewed_message_id").asLong(0);
            if (last > own.lastViewed) own.lastViewed = last;
            own.markedUnread = false;
            touch(c);
            return ok("participation", partJson(own));
        }
        if (q.method.equals("PUT") && q.seg.length == 3) {
            switch (q.seg[2]) {
                case "archive": own.archived = true; break;
                case "unarchive": own.archived = false; break;
                case "mute": own.mutedUntil = q.q("until") == null ? null : iso(parseTime(q.q("until"))); break;
                case "unmute": own.mutedUntil = null; break;
                case "mark_unviewed": own.markedUnread = true; break;
                case "share":
                    if (c.oneToOne) return error(422, "record_invalid", "A one-to-one conversation can't be shared");
                    c.linkOn = true;
                    if (c.shareToken == null) c.shareToken = hex(8);
                    break;
                case "unshare": c.linkOn = false; break;
                case "remove_talkers":
                    for (JsonNode a : q.in("addresses")) {
                        Talker t = find(a.asText());
                        Part p = t == null ? null : c.parts.get(t.id);
                        if (p != null) {
                            p.participating = false;
                            p.changed = now();
                        }
                    }
                    break;
                default: return notFound();
            }
            touch(c);
            return ok("conversation", convJson(c, u, List.of()));
        }
        if (q.is("POST", "/conversations/*/share_url")) {
            if (!c.linkOn) return error(422, "record_invalid", "The conversation isn't shared");
            c.shareToken = hex(8);
            touch(c);
            return ok("conversation", convJson(c, u, List.of()));
        }
        if (q.is("POST", "/conversations/*/talkers")) {
            if (c.oneToOne) return error(422, "record_invalid", "Can't add talkers to a one-to-one conversation");
            for (JsonNode a : q.in("addresses")) join(c, talkerFor(a.asText()));
            touch(c);
            return ok("conversation", convJson(c, u, List.of()));
        }
        if (q.is("POST", "/conversations/*/export")) {
            c.exports.add(u.address);
            return ok(null);
        }
        if (q.is("GET", "/conversations/*/contexts")) {
            // a group made for a Salesforce record has that record as its context
            ArrayNode a = JSON.createArrayNode();
            for (SfRecord r : s.sfRecords.values())
                if (r.externalId.equals(c.externalId))
                    a.addObject().put("id", c.id).put("external_id", r.externalId).put("provider", "sfdc").put("resource", r.type.toLowerCase())
                            .put("name", r.name).put("description", r.type).put("url", base + "/salesforce/records/" + r.id);
            return ok("contexts", a);
        }
        if (q.is("GET", "/conversations/*/search")) {
            String query = q.q("query");
            ArrayNode list = JSON.createArrayNode();
            for (Msg m : c.msgs) if (m.deletedAt == 0 && contains(m.body, query)) list.add(msgJson(m));
            Reply r = ok("messages", list);
            r.json.with("meta").put("grouped_messages_total", list.size()).put("count", list.size());
            return r;
        }
        if (q.is("GET", "/conversations/*/attachments/messages")) {
            List<String> types = q.query.getOrDefault("types[]", List.of("image", "video", "file"));
            List<Msg> hits = c.msgs.stream().filter(m -> m.deletedAt == 0 && types.contains(m.type)).collect(Collectors.toList());
            Collections.reverse(hits);
            long offset = q.qLong("offset", 0), limit = q.qLong("limit", 100);
            ArrayNode list = JSON.createArrayNode();
            hits.stream().skip(offset).limit(limit).forEach(m -> list.add(msgJson(m)));
            Reply r = ok("messages", list);
            r.json.with("meta").put("total_count", hits.size()).put("count", list.size());
            return r;
        }
        return notFound();
    }

    // ---------------------------------------------------------------- search

    private static Reply search(Rq q, Talker u) {
        String query = q.q("query");
        long limit = q.qLong("limit", 0);
        List<String> include = q.query.getOrDefault("include[]", List.of());
        ArrayNode convs = JSON.createArrayNode();
        ObjectNode o = obj();
        if (include.contains("messages")) {
            for (Conv c : s.convs.values()) {
                if (!isMember(c, u)) continue;
                List<Msg> hits = c.msgs.stream().filter(m -> m.deletedAt == 0 && contains(m.body, query)).collect(Collectors.toList());
                if (!hits.isEmpty()) convs.add(convJson(c, u, limit(hits, limit)).put("total", hits.size())); // the matches
            }
            o.set("grouped_messages", convs);
            o.putArray("requests");
        } else {
            for (Conv c : s.convs.values())
                if (isMember(c, u) && (contains(c.title, query) || contains(displayParticipants(c, u), query)))
                    convs.add(convJson(c, u, List.of()));
            o.set("conversations", convs);
            ArrayNode talkers = o.putArray("talkers");
            for (Talker t : limit(s.talkers.values().stream().filter(t -> t != u && t.registered && matches(t, query))
                    .collect(Collectors.toList()), limit)) talkers.add(talkerJson(t));
        }
        return ok(o);
    }

    private static Reply adminSearch(Rq q, Talker u) {
        String query = q.q("query");
        long limit = q.qLong("limit", 0);
        ObjectNode o = obj();
        ArrayNode talkers = o.putArray("talkers");
        for (Talker t : limit(s.talkers.values().stream().filter(t -> t.registered && !t.bot && orgOf(t) == orgOf(u) && matches(t, query))
                .collect(Collectors.toList()), limit))
            talkers.addObject().put("id", t.id).put("address", t.address).put("first_name", t.first).put("last_name", t.last)
                    .put("avatar_url", t.avatar == null ? null : base + "/content/" + t.avatar);
        ArrayNode convs = o.putArray("conversations");
        for (Conv c : s.convs.values())
            if (!c.oneToOne && (!"true".equals(q.q("participating")) || isMember(c, u)) && contains(c.title, query))
                convs.addObject().put("id", c.id).put("title", c.title).put("display_participants", displayParticipants(c, u))
                        .put("official", c.official).put("restricted", false);
        folders(o.putArray("group_folders"), s.folders, query, limit);
        folders(o.putArray("lists"), s.lists, query, limit);
        Map<String, ObjectNode> properties = new LinkedHashMap<>(); // one a key id and value, as a recipient
        for (Talker t : s.talkers.values())
            if (orgOf(t) == orgOf(u))
                for (ObjectNode p : t.properties.values())
                    if (contains(p.get("label").asText(), query) || contains(p.get("value").asText(), query))
                        properties.putIfAbsent(p.get("talker_property_key_id").asText() + ":" + p.get("value").asText(), p);
        o.putArray("properties").addAll(limit(new ArrayList<>(properties.values()), limit));
        return ok(o);
    }

    private static void folders(ArrayNode into, Map<Long, Folder> from, String query, long limit) {
        for (Folder f : limit(from.values().stream().filter(f -> contains(f.name, query)).collect(Collectors.toList()), limit))
            into.addObject().put("id", f.id).put("name", f.name);
    }

    // ---------------------------------------------------------------- content

    private static Content store(Rq q) throws Exception {
        String md5 = toHex(MessageDigest.getInstance("MD5").digest(q.body));
        String given = q.ex.getRequestHeaders().getFirst("Content-MD5");
        if (given != null && !toHex(Base64.getMimeDecoder().decode(given)).equals(md5)) return null;
        Content c = new Content();
        c.md5 = md5;
        c.bytes = q.body;
        String type = q.ex.getRequestHeaders().getFirst("Content-Type");
        c.type = type == null ? "application/octet-stream" : type;
        s.contents.put(md5, c);
        return c;
    }

    private static Reply serveContent(String name) {
        Content c = s.contents.get(name.length() >= 32 ? name.substring(0, 32) : name);
        return c == null ? notFound() : raw(c.bytes, c.type);
    }

    private static ObjectNode linkJson(String id) {
        String[] link = s.links.get(id);
        return obj().put("id", id).put("file_id", link[1]).put("download_url", base + "/content/" + link[0])
                .put("preview_url", base + "/content/" + link[0]);
    }

    // ---------------------------------------------------------------- calls

    private static Reply createCall(Rq q, Talker u) {
        JsonNode in = q.in("call");
        String type = text(in.path("type"));
        String address = text(in.path("recipient").path("address"));
        if (type == null || address == null) return error(422, "params_missing", "Call type and recipient are required");
        Talker to = find(address);
        if (to == null) for (Talker t : s.talkers.values()) if (address.equals(t.phone)) to = t;
        if (to == null) return notFound();
        if (to == u) return error(422, "params_invalid", "Can't call yourself");
        CallRec c = new CallRec();
        c.id = nextId();
        c.type = type;
        c.creatorId = u.id;
        c.recipientId = to.id;
        c.started = now();
        if (type.equals("phone")) {
            if (u.phone == null) return error(422, "phone_number_unverified", "Verify your phone number first");
            if (s.servicePhones.isEmpty() && to.phone == null) return error(422, "call_recipient_unavailable", "The recipient has no phone number");
            c.phone = s.servicePhones.isEmpty() ? to.phone : s.servicePhones.get(0);
        } else {
            if (!to.registered) return error(422, "call_recipient_unavailable", "The recipient can't take calls");
            c.token = "call-" + hex(12);
        }
        s.calls.put(c.id, c);
        ObjectNode o = obj();
        o.set("call", callJson(c));
        return ok(201, o);
    }

    private static ObjectNode callJson(CallRec c) {
        ObjectNode o = obj().put("id", c.id).put("type", c.type).put("status", c.status).put("token", c.token)
                .put("phone_number", c.phone).put("twilio_conversation_sid", c.sid).put("use_legacy", false)
                .put("started_at", iso(c.started));
        if (c.ended > 0) o.put("ended_at", iso(c.ended));
        o.set("creator", participantJson(s.talkers.get(c.creatorId)));
        o.set("recipient", participantJson(s.talkers.get(c.recipientId)));
        return o;
    }

    private static ObjectNode participantJson(Talker t) {
        return obj().put("id", t.id).put("address", t.address).put("display_name", displayName(t))
                .put("twilio_endpoint_name", t.address).put("verified", t.verified);
    }

    // ---------------------------------------------------------------- requests

    private static List<Req> visibleRequests(Talker u) {
        List<Req> out = new ArrayList<>();
        // besides its people, a request is seen by the hotline's organization (its agents) while nobody owns it
        for (Req r : s.requests.values()) if (r.ownerId == u.id || r.creatorId == u.id || isMember(s.convs.get(r.convId), u)
                || (r.ownerId == 0 && orgOf(s.talkers.get(r.botId)) == orgOf(u))) out.add(r);
        out.sort(Comparator.comparingLong((Req r) -> r.ts).reversed());
        return out;
    }

    private static Req pendingRequest(Conv c, Talker u) {
        for (Req r : visibleRequests(u)) if (r.convId == c.id && "pending".equals(r.status)) return r;
        return null;
    }

    private static boolean requestMatches(Req r, String query) {
        Conv c = s.convs.get(r.convId);
        return contains(c.title, query) || c.msgs.stream().anyMatch(m -> contains(m.body, query))
                || matches(s.talkers.get(r.creatorId), query);
    }

    private static ObjectNode person(Talker t) {
        return obj().put("id", t.id).put("address", t.address).put("first_name", t.first).put("last_name", t.last)
                .put("avatar_url", t.avatar == null ? null : base + "/content/" + t.avatar);
    }

    private static ObjectNode requestJson(Req r, Talker u) {
        Conv c = s.convs.get(r.convId);
        Talker creator = s.talkers.get(r.creatorId);
        ObjectNode o = obj().put("id", r.id).put("status", r.status).put("timestamp", iso(r.ts)).put("created_at", iso(r.created))
                .put("owner_id", r.ownerId).put("total", c.msgs.size()).put("details_url", base + "/requests/" + r.id + "/details?key=" + r.key);
        ObjectNode conv = o.putObject("conversation").put("id", c.id).put("share_token", c.shareToken);
        if (!c.msgs.isEmpty()) {
            Msg last = c.msgs.get(c.msgs.size() - 1);
            conv.put("last_message_body", last.body).put("last_message_created_at", iso(last.ts));
        }
        Part own = c.parts.get(u.id);
        conv.put("last_viewed_message_id", own == null ? 0 : own.lastViewed);
        conv.set("creator", person(creator));
        o.set("creator", person(creator));
        if (r.ownerId != 0) o.set("owner", person(s.talkers.get(r.ownerId)).put("verified", true));
        if (r.botId != 0) {
            Talker bot = s.talkers.get(r.botId);
            o.putObject("source").set("bot", person(bot).put("click_action", bot.clickAction));
            o.put("avatar_url", bot.avatar == null ? null : base + "/content/" + bot.avatar);
        }
        ArrayNode ms = o.putArray("messages");
        for (Msg m : lastMessages(c, 3)) ms.add(msgJson(m));
        return o;
    }

    /** The request's details page: its hotline, creator and status, then its messages with their senders. */
    private static byte[] detailsPage(Req r) {
        StringBuilder page = new StringBuilder("<html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body><h3>")
                .append(html(displayName(s.talkers.get(r.botId)))).append("</h3><p>From ").append(html(displayName(s.talkers.get(r.creatorId))))
                .append("<br>Status: ").append(html(r.status)).append("</p>");
        for (Msg m : s.convs.get(r.convId).msgs)
            if (m.deletedAt == 0) page.append("<p><b>").append(html(displayName(s.talkers.get(m.talkerId)))).append("</b><br>")
                    .append(html(m.body != null ? m.body : m.contentName)).append("</p>");
        return page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String html(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- bulletins

    private static List<Bulletin> received(Talker u) {
        return s.bulletins.values().stream().filter(b -> b.recipients.contains(u.id) && "sent".equals(b.status) && b.ts <= now()
                && (b.expiresAt == null || b.expiresAt > now())).sorted(Comparator.comparingLong((Bulletin b) -> b.ts).reversed())
                .collect(Collectors.toList());
    }

    private static ObjectNode bulletinJson(Bulletin b, Talker u) {
        Talker sender = s.talkers.get(b.senderId);
        ObjectNode o = obj().put("id", b.id).put("title", b.title).put("body", b.body).put("timestamp", iso(b.ts))
                .put("status", b.status).put("type", "bulletin").put("truncated", false).put("detail_id", String.valueOf(b.id));
        if (b.expiresAt != null) o.put("expires_at", iso(b.expiresAt));
        Long viewed = b.viewed.get(u.id);
        if (viewed != null) o.put("viewed_at", iso(viewed));
        ObjectNode snd = o.putObject("sender").put("name", displayName(sender));
        snd.set("talker", talkerJson(sender));
        o.set("creator", talkerJson(sender));
        o.set("attachments", b.attachments == null ? JSON.createArrayNode() : b.attachments);
        if (b.cta != null && !b.cta.isNull()) o.set("cta", b.cta);
        return o;
    }

    private static Reply bulletinList(List<Bulletin> list, Talker u, int total) {
        ArrayNode a = JSON.createArrayNode();
        for (Bulletin b : list) a.add(bulletinJson(b, u));
        Reply r = ok("bulletins", a);
        r.json.with("meta").put("count", list.size()).put("total_count", Math.max(total, list.size()));
        return r;
    }

    private static Reply adminBulletins(Rq q, Talker u) {
        long org = q.ex.getRequestHeaders().getFirst("X-Zinc-Organization") == null ? orgOf(u)
                : Long.parseLong(q.ex.getRequestHeaders().getFirst("X-Zinc-Organization"));
        if (org != orgOf(u) || !u.adminAbilities.getOrDefault("bulletin", List.of()).contains("create"))
            return error(403, "forbidden", "Not a bulletin admin of this organization");
        if (q.is("GET", "/admin/bulletins") || q.is("GET", "/admin/bulletins/search")) {
            String query = q.q("query");
            List<Bulletin> list = s.bulletins.values().stream().filter(b -> b.org == org)
                    .filter(b -> query == null || contains(b.title, query) || contains(b.body, query))
                    .sorted(Comparator.comparingLong((Bulletin b) -> b.ts).reversed()).collect(Collectors.toList());
            long offset = q.qLong("offset", 0), limit = q.qLong("limit", 100);
            return bulletinList(list.stream().skip(offset).limit(limit).collect(Collectors.toList()), u, list.size());
        }
        boolean create = q.is("POST", "/admin/bulletins");
        if (!create && !q.is("PUT", "/admin/bulletins/*")) return notFound();
        Bulletin b;
        if (create) {
            b = new Bulletin();
            b.id = nextId();
            b.senderId = u.id;
            b.org = org;
            b.ts = now();
        } else {
            b = s.bulletins.get(q.arg(0));
            if (b == null || b.org != org) return notFound();
        }
        JsonNode in = q.in("bulletin");
        if (in.has("title")) b.title = text(in.get("title"));
        if (in.has("body")) b.body = text(in.get("body"));
        if (in.has("attachments")) b.attachments = in.get("attachments");
        if (in.has("cta")) b.cta = in.get("cta");
        if (in.hasNonNull("status")) b.status = in.get("status").asText();
        if (create && in.hasNonNull("timestamp")) b.ts = parseTime(in.get("timestamp").asText());
        if (in.has("expires_at")) b.expiresAt = in.get("expires_at").isNull() ? null : parseTime(in.get("expires_at").asText());
        if (create) {
            for (JsonNode a : in.path("included")) b.recipients.add(talkerFor(a.asText()).id);
            for (JsonNode id : in.path("conversation_ids")) {
                Conv c = s.convs.get(id.asLong());
                if (c != null) for (Part p : c.parts.values()) if (p.participating) b.recipients.add(p.talkerId);
            }
            addRecipients(b, in);
            // All Users: a bulletin that names no recipients at all goes to everyone; one whose picks stand for no one, to no one
            if (Stream.of("included", "conversation_ids", "folder_ids", "list_ids", "properties").noneMatch(in::has))
                for (Talker t : s.talkers.values()) if (orgOf(t) == org && t.registered) b.recipients.add(t.id);
            for (JsonNode a : in.path("excluded")) {
                Talker t = find(a.asText());
                if (t != null) b.recipients.remove(t.id);
            }
            b.recipients.remove(u.id);
            s.bulletins.put(b.id, b);
        }
        Reply r = ok(create ? 201 : 200, (ObjectNode) obj().set("bulletin", bulletinJson(b, u)));
        r.json.with("meta").put("count", b.recipients.size());
        return r;
    }

    /** The people a new bulletin's group folders, lists and properties (a key id and its value) stand for. */
    private static void addRecipients(Bulletin b, JsonNode in) {
        for (JsonNode id : in.path("folder_ids"))
            for (long conv : s.folders.containsKey(id.asLong()) ? s.folders.get(id.asLong()).ids : List.<Long>of())
                for (Part p : s.convs.get(conv).parts.values()) if (p.participating) b.recipients.add(p.talkerId);
        for (JsonNode id : in.path("list_ids"))
            if (s.lists.containsKey(id.asLong())) b.recipients.addAll(s.lists.get(id.asLong()).ids);
        for (JsonNode p : in.path("properties"))
            for (Talker t : s.talkers.values()) {
                ObjectNode has = t.properties.get(p.path("talker_property_key_id").asInt());
                if (orgOf(t) == b.org && has != null && has.get("value").asText().equals(p.path("value").asText())) b.recipients.add(t.id);
            }
    }

    // ---------------------------------------------------------------- small helpers

    private static long now() {
        return System.currentTimeMillis();
    }

    private static long nextId() {
        return ++s.ids;
    }

    private static String iso(long millis) {
        return ISO.format(Instant.ofEpochMilli(millis));
    }

    /** ISO 8601 with any offset (a '+' that came through a query as a space is restored); 0 if absent. */
    private static long parseTime(String value) {
        if (value == null || value.isEmpty() || value.equals("null")) return 0;
        if (value.matches("\\d+")) return Long.parseLong(value);
        return OffsetDateTime.parse(value.trim().replace(' ', '+')).toInstant().toEpochMilli();
    }

    private static String text(JsonNode n) {
        return n == null || n.isNull() || n.isMissingNode() ? null : n.asText();
    }

    /** Where the query is found in a message's body, as [start, length] pairs, as a search answers. */
    private static void highlight(ObjectNode message, String query) {
        String body = message.path("body").asText().toLowerCase(Locale.ROOT), q = query == null ? "" : query.toLowerCase(Locale.ROOT);
        ArrayNode ranges = message.putObject("search_highlights").putArray("body");
        for (int at = body.indexOf(q); !q.isEmpty() && at >= 0; at = body.indexOf(q, at + q.length())) ranges.addArray().add(at).add(q.length());
    }

    private static boolean contains(String text, String query) {
        return query == null || query.isEmpty() || (text != null && text.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT)));
    }

    private static <T> List<T> limit(List<T> list, long limit) {
        return limit > 0 && list.size() > limit ? list.subList(0, (int) limit) : list;
    }

    private static String code(int digits) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < digits; i++) b.append(RANDOM.nextInt(10));
        return b.toString();
    }

    /** A call access token in the form the app reads: a JWT (header.claims.signature) valid for an hour. */
    private static String accessToken(String identity) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // Twilio's access tokens also carry an issuer and a grants claim naming the services they
        // allow; these claims hold only a random id, the identity and the expiry.
        ObjectNode claims = obj().put("jti", hex(12)).put("sub", identity).put("exp", System.currentTimeMillis() / 1000 + 3600);
        // The third part is random hex, not the HS256 signature over the first two that the header
        // names, so a reader that checks signatures would refuse it.
        return b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + "." + hex(16);
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return toHex(b);
    }

    private static String toHex(byte[] bytes) {
        StringBuilder b = new StringBuilder();
        for (byte x : bytes) b.append(String.format("%02x", x));
        return b.toString();
    }
}
