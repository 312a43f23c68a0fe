/*
 * Gives the app typed access to a remote JSON REST API. Each endpoint method builds a relative
 * path and a request body object, then calls get, post, put, delete or the cache-aware
 * getWithCache and getFromCache helpers, all of which end in the private send method. send opens
 * an OkHttp-backed HttpURLConnection, sets JSON or raw-content headers plus authorization,
 * timestamp, user agent and language, writes the body, and parses the reply into the requested
 * Envelope subtype with a snake_case Jackson mapper. Some GET replies go through a disk cache that
 * a background task creates after construction and that one lock object guards; setting a null
 * auth token clears it. Unsuccessful envelopes and I/O failures both surface as ApiException
 * tagged with the caller's RequestType.
 */
package com.prividor.android.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.LocaleList;
import android.util.Log;

import com.prividor.android.contacts.AddressBookContact;
import com.prividor.android.exceptions.ApiException;
import com.prividor.android.meetings.UploadedCalendarEvent;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.Base64Variants;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;
import com.squareup.okhttp.Protocol;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import app.core.AppLogger;
import app.model2.MessageInfo;
import app.core.util.Lists;
import app.streams.ByteStreams;
import app.streams.CharStreams;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Client for working with the remote Prividor API.
 *
 */
public class PrividorClientImpl implements PrividorClient {
    /**
     * Log tag, also used as the cache name when InitFileCacheTask builds the file cache.
     */
    private static final String TAG = PrividorClientImpl.class.getSimpleName();

    /**
     * Scheme word placed before the Base64-encoded token in the Authorization header; see
     * getAuthorizationPropertyValue.
     */
    private static final String AUTH_TYPE = "Basic";
    /**
     * Name of the custom request header that carries the client's current time as the ISO 8601
     * text of DateTime.now().
     */
    private static final String TIMESTAMP = "Timestamp";

    /**
     * Sent as Content-Type on JSON requests, and as Accept on raw content uploads in send.
     */
    private static final String APPLICATION_JSON = "application/json; charset=utf-8";

    private static final String GET = "GET";
    private static final String POST = "POST";
    private static final String PUT = "PUT";
    private static final String DELETE = "DELETE";

    /**
     * Accept value for ordinary JSON requests; send uses APPLICATION_JSON instead when the body is
     * a Content upload.
     */
    protected static final String API_VERSION_ACCEPTED = "application/vnd.zinc+json;level=21";

	/**
	 * Relative to _baseUrl, like every path passed to send.
	 */
	private static final String AUTHENTICATION_URL = "/authorizations";
    /**
     * The %s is filled with the authorization's address by verify.
     */
    private static final String VERIFICATION_URL = "/authorizations/%s/verify";

    /**
     * Shared mapper configured like {@link #newObjectMapper()}.
     */
    public final static ObjectMapper SHARED_OBJECT_MAPPER = newObjectMapper();

	/**
	 * Read only by hasConnectivity, to reach the connectivity system service.
	 */
	private final Context _context;
	/**
	 * Prefix joined directly to each path in send, so every path supplies its own leading slash.
	 */
	private final String _baseUrl;
	/**
	 * One client shared by every connection opened in send and by both request builders.
	 */
	private final OkHttpClient _httpClient;
	private final String _userAgent;
	/**
	 * Mutable; get, post, put and the request builders read it each time a request is built, so a
	 * change applies from the next request on.
	 */
	private String _authToken;
    /**
     * Per-instance mapper with the same settings as SHARED_OBJECT_MAPPER; used for request bodies,
     * response parsing and pretty-printed logging.
     */
    private final ObjectMapper _mapper = newObjectMapper();
    /**
     * Null until InitFileCacheTask finishes; every read and write happens inside
     * synchronized(_fileCacheLock), and null is treated as "no cache".
     */
    private FileLruCache _cache;
    /**
     * Guards _cache; InitFileCacheTask also calls notifyAll on it right after assigning the cache.
     */
    private final Object _fileCacheLock = new Object();

    /**
     * Request type whose request and response are logged.
     */
    protected static final RequestType REQUEST_TYPE_LOGGING = null;
    protected static final boolean REQUEST_LOGGING_ENABLED = false;
    protected static final boolean RESPONSE_LOGGING_ENABLED = false;

    protected static final long NETWORK_CONDITIONER = 0;

	/**
	 * Stores the settings, starts building the disk cache on a background AsyncTask, and
	 * configures the HTTP client. Requests that run before that task finishes see _cache as null,
	 * so they neither read nor write the cache.
	 */
	public PrividorClientImpl(Context context, String userAgent, String baseUrl) {
        _context = context;
		_userAgent = userAgent;
		_baseUrl = baseUrl;

        (new InitFileCacheTask()).execute(context);

		_httpClient = new OkHttpClient();
		// Restricts the client to HTTP/1.1, so no HTTP/2 negotiation takes place.
		_httpClient.setProtocols(Lists.asList(new Protocol[]{Protocol.HTTP_1_1}));
		// Allows 30 seconds to connect but two minutes each for writing and reading, which leaves
		// room for large content streamed in send.
		_httpClient.setConnectTimeout(30, TimeUnit.SECONDS);
		_httpClient.setWriteTimeout(2, TimeUnit.MINUTES);
		_httpClient.setReadTimeout(2, TimeUnit.MINUTES);
	}


    @Override
    public String getAuthToken() {
        return _authToken;
    }


    @Override
    public void setAuthToken(String value) {
        // Setting null also clears the disk cache under the lock, so responses fetched with the
        // old token are not served later. A non-null token leaves the cache as it is.
        _authToken = value;
        if (value == null) {
            // If the cache task has not finished yet, _cache is still null and there is nothing to
            // clear.
            synchronized (_fileCacheLock) {
                if (_cache != null) {
                    _cache.clearCache();
                }
            }
        }
    }


    /** Builds a {@link HttpRequestBuilder} configured for accessing the Prividor API. */
    @Override
    public HttpRequestBuilder getBasicRequestBuilder() {
        // Starts from _baseUrl. The Authorization header is added only when a token is set, so
        // calls made without one go out unauthenticated.
        HttpRequestBuilder rb = new HttpRequestBuilder(_baseUrl, _httpClient, _mapper);

        if (_authToken != null) {
            rb = rb.header("Authorization", getAuthorizationPropertyValue(_authToken));
        }

        // These headers match the ones send sets on non-content requests. The Timestamp value is
        // taken when this method runs.
        return rb.header("Content-Type", APPLICATION_JSON)
                .header("Accept", API_VERSION_ACCEPTED)
                .header(TIMESTAMP, DateTime.now().toString())
                .header("User-Agent", _userAgent)
                .header("Accept-Language", getLanguage());
    }


    /** Builds a {@link HttpRequestBuilder} configured for accessing an arbitrary Url. */
    @Override
    public HttpRequestBuilder getCustomRequestBuilder(String url) {
        // Unlike getBasicRequestBuilder, the url is used as given and is not joined to _baseUrl.
        HttpRequestBuilder rb = new HttpRequestBuilder(url, _httpClient, _mapper);

        try {
            // The token goes only to URLs whose host equals the base URL's host, ignoring letter
            // case; any other host gets no Authorization header.
            if (new URL(url).getHost().equalsIgnoreCase(new URL(_baseUrl).getHost()) && _authToken != null) {
                rb = rb.header("Authorization", getAuthorizationPropertyValue(_authToken));
            }
        } catch (MalformedURLException e) {
            // A malformed url or base URL is logged, and the builder is still returned, just
            // without Authorization.
            AppLogger.recordException(TAG, e.getMessage());
        }

        return rb.header("Content-Type", APPLICATION_JSON)
                .header("Accept", API_VERSION_ACCEPTED)
                .header(TIMESTAMP, DateTime.now().toString())
                .header("User-Agent", _userAgent)
                .header("Accept-Language", getLanguage());
    }


	/**
	 * Builds "Basic " followed by the Base64 text of the token; for example, token "abc" gives
	 * "Basic YWJj".
	 */
	private String getAuthorizationPropertyValue(String authToken) {
		return PrividorClientImpl.AUTH_TYPE + " " + base64Encode(authToken);
	}


    /** The user's preferred locale, in raw form eg "en" or "en-us". */
    private String getLanguage() {
        // From API 24 (N) on, every preferred locale is sent as a comma-separated tag list such as
        // "en-US,fr-FR". Older devices send only the default locale's language code, such as "en".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return LocaleList.getDefault().toLanguageTags();
        } else {
            return Locale.getDefault().getLanguage();
        }
    }


	/**
	 * Base64 encodes the specified string, using the platform's default charset.
	 */
	protected static String base64Encode(String s) {
		return base64Encode(s.getBytes());
	}


	/**
	 * Uses the MIME Base64 alphabet without line breaks, so long values such as tokens or MD5
	 * hashes stay on one header line.
	 */
	protected static String base64Encode(byte[] bytes) {
		return Base64Variants.MIME_NO_LINEFEEDS.encode(bytes);
	}


    /**
     * Creates a mapper configured for the API's JSON. Both SHARED_OBJECT_MAPPER and each
     * instance's _mapper come from here, so they behave alike.
     */
    public static ObjectMapper newObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();

        // Use joda for DateTime serialization.
        mapper.registerModule(new JodaModule());
        // Dates are written in UTC whatever the device's time zone.
        mapper.setTimeZone(TimeZone.getTimeZone("UTC"));

        // use ISO 8601 format for dates
        mapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
        // Java property names map to snake_case JSON keys; for example, lastViewedMessageId
        // becomes last_viewed_message_id.
        mapper.setPropertyNamingStrategy(PropertyNamingStrategy.SNAKE_CASE);
        // Null properties are left out of request bodies, so partially filled objects, such as a
        // Talker with only an avatar, send only their non-null fields.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // Response keys with no matching property are ignored instead of failing the parse, so
        // extra fields from the server do not break parsing.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        return mapper;
    }


	/**
	 * Posts the {@link Content} object to the specified URL and returns the response.
	 */
	private ContentResponseEnvelope postContent(RequestType requestType, String path, Content content) throws ApiException {
		// Because the body is a Content, send streams its bytes raw, or sends only its
		// Content-Location, instead of serializing it; the reply is parsed as a
		// ContentResponseEnvelope.
		return send(requestType, POST, path, _authToken, content, ContentResponseEnvelope.class);
	}

    /**
     * Posts the {@link Content} object to the specified URL and returns the response.
     */
    private FileLinkEnvelope postContentFile(RequestType requestType, String path, Content content) throws ApiException {
        // Same upload path as postContent, but the reply is parsed as a FileLinkEnvelope.
        return send(requestType, POST, path, _authToken, content, FileLinkEnvelope.class);
    }

    /**
     * Reads the whole stream as text in the platform default charset, then closes it; send uses it
     * to capture a response body for logging.
     */
    private static String readAllAndClose(InputStream in) throws IOException {
        String s = CharStreams.readToString(new BufferedReader(new InputStreamReader(in)));
        in.close();

        return s;
    }

	/**
	 * Shorthand with caching off: false for cache-only, and -1 as the max age, which send reads as
	 * "skip the cache entirely".
	 */
	private <T extends Envelope> T send(RequestType requestType, String httpMethod, String path, String authToken, Object requestBodyObject, Class<T> envelopeType) throws ApiException {
		return send(requestType, httpMethod, path, authToken, requestBodyObject, envelopeType, false, -1);
	}

	/**
	 * Sends a HTTP message.
	 *
	 * @param requestType type of request, used for qualifying errors
	 * @param httpMethod HTTP method, one of {@link #GET}, {@link #POST}, {@link #PUT}, or {@link #DELETE}
	 * @param path URL of endpoint to receive request, without base URL (relative to base URL)
	 * @param authToken authorization token to be included in 'Authorization' request property
	 * @param requestBodyObject request payload object, or null if no payload
	 * @param envelopeType expected (typed) type of response payload
	 * @return response payload object, a non-null {@link Envelope} subclass, or null if only the
	 *         cache was to be consulted and it had no entry
	 * @throws ApiException if an error occurs
	 */
    private <T extends Envelope> T send(RequestType requestType, String httpMethod, String path, String authToken, Object requestBodyObject, Class<T> envelopeType, boolean onlyGetFromCache, final long cacheMaxAgeInMillis) throws ApiException {
        String requestContents = "";
        InputStream errorStream = null;
        OutputStream requestOutputStream = null;
        InputStream cacheStream = null;
        Content content = null;

        boolean useCachedResponse = false;
        // Raw logging runs only for requests whose type equals REQUEST_TYPE_LOGGING; since that
        // constant is null, only calls passing a null request type are logged.
        boolean rawLogging = REQUEST_TYPE_LOGGING == requestType;
        // A Content body decides the headers and the upload mode; any other non-null object is
        // sent as JSON.
        boolean isContent = requestBodyObject instanceof Content;
        boolean isStream = false;
        boolean isUrl = false;

        if (isContent) {
            content = (Content) requestBodyObject;
            // content is sent as raw data, never serialized as JSON
            requestBodyObject = null;
            // A stream takes precedence over a URL. Content with both is uploaded as bytes, and
            // its URL only goes into the Content-Location header.
            if (content.getContentStream() != null) {
                isStream = true;
            } else if (content.getContentUrl() != null) {
                isUrl = true;
            }
        }

        // Plain concatenation, so path carries its own leading slash and any query string. The
        // cache is keyed by this path, not by the full url.
        String url = _baseUrl + path;

        try {
            // Retrieve from cache if caching is applicable
            if (cacheMaxAgeInMillis > -1) {
                // The lock covers only the lookup; the returned stream is read after the lock is
                // released.
                synchronized (_fileCacheLock) {
                    if (_cache != null) {
                        cacheStream = _cache.get(path, cacheMaxAgeInMillis);
                    }
                }

                if (cacheStream != null) {
                    useCachedResponse = true;
                    Log.d(TAG, url + " retrieved from cache");
                } else if (onlyGetFromCache) {
                    if (cacheStream != null) {
                        cacheStream.close();
                    }
                    return null;
                }
            }

            int code;

            if (!useCachedResponse) {
                // Each request gets a fresh connection object from the shared OkHttp client.
                HttpURLConnection urlConnection = new OkUrlFactory(_httpClient).open(new URL(url));

                urlConnection.setRequestMethod(httpMethod);

                // Content uploads take their headers from the content itself; all other requests
                // declare JSON for both body and reply.
                if (content != null) {
                    // set Content-MD5, Content-Location, and Content-Type properties from the content
                    if (content.getMd5Hash() != null) {
                        // The raw MD5 bytes are sent Base64-encoded in the header.
                        urlConnection.setRequestProperty("Content-MD5", PrividorClientImpl.base64Encode(content.getMd5Hash()));
                    }

                    if (content.getContentUrl() != null) {
                        urlConnection.setRequestProperty("Content-Location", content.getContentUrl());
                    }

                    if (content.getMimeType() != null) {
                        urlConnection.setRequestProperty("Content-Type", content.getMimeType());
                    }

                    // Raw uploads accept plain JSON rather than the versioned API_VERSION_ACCEPTED
                    // type.
                    urlConnection.setRequestProperty("Accept", APPLICATION_JSON);

                } else {
                    urlConnection.setRequestProperty("Content-Type", APPLICATION_JSON);
                    urlConnection.setRequestProperty("Accept", API_VERSION_ACCEPTED);
                }

                if (_userAgent != null) {
                    urlConnection.setRequestProperty("User-Agent", _userAgent);
                }

                // Uses the authToken parameter, not the field: delete passes its own value, and
                // the other helpers pass _authToken.
                if (authToken != null) {
                    urlConnection.setRequestProperty("Authorization", getAuthorizationPropertyValue(authToken));
                }

                urlConnection.setRequestProperty(TIMESTAMP, DateTime.now().toString());
                urlConnection.setRequestProperty("Accept-Language", getLanguage());

                // Logging describes the body instead of dumping raw bytes: stream uploads show
                // only the MIME type, URL uploads the location, and JSON bodies a pretty-printed
                // copy.
                if (rawLogging) {
                    if (isStream) {
                        requestContents = content.getMimeType() + ": binary data";
                    } else if (isUrl) {
                        requestContents = "<Content-Location: " + content.getContentUrl() + ">";
                    } else if (requestBodyObject != null) {
                        requestContents = _mapper.writerWithDefaultPrettyPrinter().writeValueAsString(requestBodyObject);
                    }
                    Log.d(TAG, "\n===== REQUEST =====\n" + httpMethod + " " + url + " =====\n" + requestContents + "\n\n");
                }

                // Stream content is copied byte for byte to the connection; the size returned by
                // the copy is used only in the upload log line.
                if (isStream) {
                    requestOutputStream = urlConnection.getOutputStream();
                    long size = ByteStreams.copy(content.getContentStream(), requestOutputStream);
                    if (rawLogging) {
                        Log.d(TAG, "\n===== UPLOAD =====\n" + httpMethod + " " + url + " (size: " + size + ") =====\n");
                    }
                    requestOutputStream.close();
                } else if (requestBodyObject != null) {
                    requestOutputStream = urlConnection.getOutputStream();
                    _mapper.writeValue(requestOutputStream, requestBodyObject);
                    requestOutputStream.close();
                }

                // Reading the status code is what makes the connection send the request and wait
                // for the reply.
                code = urlConnection.getResponseCode();

                // For status 400 and above the error stream is read, and it can be null when the
                // server sent no body. An empty stream stands in so the parsing below still has
                // something to read.
                if (code >= 400) {
                    errorStream = urlConnection.getErrorStream(); // may be null
                    if (errorStream == null) {
                        errorStream = new ByteArrayInputStream(new byte[0]);
                    }
                } else {
                    // Despite its name, errorStream also holds the body of successful replies, so
                    // the code below handles both cases.
                    errorStream = urlConnection.getInputStream();
                }
            } else {
                // Cached replies get the status 210, which is below 400, so they take the success
                // path; the envelope then reports 210 as its status code.
                code = 210;
                errorStream = cacheStream;
            }

            String response;

            // Logging consumes the body as text, so it is wrapped again in a byte stream for
            // parsing; without logging, response stays null.
            if (rawLogging) {
                response = readAllAndClose(errorStream);
                errorStream = new ByteArrayInputStream(response.getBytes());
            } else {
                response = null;
            }

            // Only fresh, non-error replies on cache-enabled calls are stored, keyed by path. The
            // stream returned by interceptAndPut replaces the original, so the body is then read
            // through it.
            if (!useCachedResponse && cacheMaxAgeInMillis > -1 && code < 400) {
                InputStream responseStream = errorStream;
                synchronized (_fileCacheLock) {
                    if (_cache != null) {
                        errorStream = _cache.interceptAndPut(path, responseStream);
                    }
                }
            }

            // The empty-body probe below needs mark and reset, so streams without mark support are
            // buffered first.
            if (! errorStream.markSupported()) {
                errorStream = new BufferedInputStream(errorStream);
            }

            T envelope;
            // Reads one byte to tell an empty body from a non-empty one; mark(1) lets reset put
            // that byte back before parsing.
            errorStream.mark(1);
            if (errorStream.read() == -1) {
                // errorStream is empty; the envelope only carries the HTTP code
                errorStream.close();
                // An empty body, such as a 204 reply, becomes an envelope parsed from "{}" whose
                // Meta carries the status code, so isSuccessful still has a code to judge.
                envelope = _mapper.readValue("{}", envelopeType);
                envelope.setMeta(new Meta(code));
            } else {
                // errorStream is non-empty; parse the envelope from it
                errorStream.reset();
                envelope = _mapper.readValue(errorStream, envelopeType);
            }

            // Set on every envelope, parsed or empty, so callers see the real status, or 210 for a
            // cache hit.
            envelope.setHttpStatusCode(code);

            if (REQUEST_TYPE_LOGGING == requestType) {
                Log.d(TAG, "\n===== RESPONSE =====\n" + httpMethod + " " + url + " =====\n" + "Raw: " + response + "\n\nParsed: " + _mapper.writerWithDefaultPrettyPrinter().writeValueAsString(envelope) + "\n\n");
            }

            // The envelope, not the status code alone, decides failure; an unsuccessful envelope
            // is carried inside the thrown ApiException.
            if (! envelope.isSuccessful()) {
                throw new ApiException(requestType, envelope);
            }

            return envelope;

        } catch (IOException ex) {
            // Connection, stream and Jackson parse failures, which are IOExceptions, all become an
            // ApiException tagged with the request type.
            throw ApiException.wrap(requestType, ex);

        } finally {
            // Closes whatever is still open on every exit, including the early null return and
            // thrown exceptions. A failure to close is only logged, so it does not replace the
            // method's result.
            try {
                if (requestOutputStream != null) {
                    requestOutputStream.close();
                }

                if (errorStream != null) {
                    errorStream.close();
                }
            } catch (IOException e) {
                AppLogger.logError(TAG, "Could not close request input stream", e);
            }
        }
    }


    /**
     * Builds the disk cache off the main thread. Until it has run, _cache is null, and send and
     * setAuthToken skip all cache work.
     */
    class InitFileCacheTask extends AsyncTask<Context, Void, Void> {

        @Override
        protected Void doInBackground(Context... params) {
            synchronized (_fileCacheLock) {
                // params[0] is the Context given to execute by the constructor; the cache is named
                // with TAG and uses default Limits.
                _cache = new FileLruCache(params[0], PrividorClientImpl.TAG, new FileLruCache.Limits());
                // Assigned and signalled under the same lock that send and setAuthToken use, so
                // they see either null or the finished cache.
                _fileCacheLock.notifyAll();
            }
            return null;
        }
    }

    @Override
    public AuthorizationEnvelope authorize(Authorization authorization) throws ApiException {
        return post(RequestType.AUTHORIZE, AUTHENTICATION_URL, new AuthorizationEnvelope(authorization), AuthorizationEnvelope.class);
    }


    @Override
    public AuthorizationEnvelope verify(Authorization authorization) throws ApiException {
        // For example, address "x" gives the path "/authorizations/x/verify".
        String url = String.format(VERIFICATION_URL, authorization.getAddress());
        return put(RequestType.VERIFY, url, new AuthorizationEnvelope(authorization), AuthorizationEnvelope.class);
    }

    @Override
    public AuthorizationEnvelope uploadSalesforceSignInCredentials(SalesforceCredentials salesforceCredentials) throws ApiException {
        return put(RequestType.UPLOAD_SALESFORCE_CREDENTIALS, "/oauth/salesforce/verify", new SalesforceCredentialsEnvelope(salesforceCredentials), AuthorizationEnvelope.class);
    }

    @Override
    public PhoneNumberAuthorizationEnvelope authorizePhoneNumber(String phoneNumber) throws ApiException {
        // Only the phone number is given here; verifyPhoneNumber reuses the same envelope type
        // with only the PIN.
        return post(RequestType.AUTHORIZE_PHONE_NUMBER, "/talker/phone_number", new PhoneNumberAuthorizationEnvelope(phoneNumber, null, null), PhoneNumberAuthorizationEnvelope.class);
    }


    @Override
    public ConfigEnvelope config() throws ApiException {
        return get(RequestType.CONFIG, "/config", ConfigEnvelope.class);
    }

    @Override
    public RefreshEnvelope refresh() throws ApiException {
        return get(RequestType.REFRESH, "/refresh", RefreshEnvelope.class);
    }

    @Override
    public TalkerEnvelope fetchTalkerWithEmailAddress(String emailAddress) throws ApiException {
        // The address is URI-encoded because it forms a path segment and may contain characters
        // such as @ or +.
        return get(RequestType.FETCH_TALKER_BY_EMAIL, "/talkers/" + Uri.encode(emailAddress), TalkerEnvelope.class);
    }

    /**
     * Uploads contacts from the device's address book.
     */
    @Override
    public Envelope uploadAddressBookContacts(List<AddressBookContact> contacts) throws ApiException {
        return post(RequestType.UPLOAD_ADDRESS_BOOK_CONTACTS, "/contacts", new ContactsEnvelope(contacts), Envelope.class);
    }

    @Override
    public Envelope deleteAuthorization(String uuid) throws ApiException {
        // The uuid goes into delete's token parameter, so send builds this request's Authorization
        // header from it rather than from _authToken.
        return delete(RequestType.DELETE_AUTHORIZATION, "/authorization", uuid, Envelope.class);
    }

	/*
	 *  Talkers
	 */


    /**
     * Updates the primary contact first and last name.
     *
     * @param firstName first name of primary contact
     * @param lastName last name of primary contact
     * @return Updated primary contact
     * @throws ApiException
     */
    @Override
	public TalkerEnvelope updatePrimaryContactName(String firstName, String lastName) throws ApiException {
		// PUTs a Talker built from the two names to the current user's /talker resource.
		return put(RequestType.UPDATE_PRIMARY_CONTACT_NAME, "/talker", new TalkerEnvelope(new Talker(firstName, lastName)), TalkerEnvelope.class);
	}

    @Override
    public TalkerEnvelope updatePrimaryContactAvatar(String avatar) throws ApiException {
        // Only the avatar is set on a new Talker, so NON_NULL serialization leaves its other
        // object fields out of the PUT body.
        Talker talker = new Talker();
        talker.setAvatar(avatar);
        return put(RequestType.UPDATE_PRIMARY_CONTACT_AVATAR, "/talker", new TalkerEnvelope(talker), TalkerEnvelope.class);
    }

    @Override
    public TalkersEnvelope fetchFavoriteTalkers() throws ApiException {
        return get(RequestType.FETCH_FAVORITE_TALKERS, "/talkers/favorites", TalkersEnvelope.class);
    }

    @Override
    public TalkersEnvelope fetchHotlines() throws ApiException {
        // Same search endpoint as searchHotlines, but with an empty query, no user properties and
        // no cache.
        return get(RequestType.SEARCH_TALKERS, "/talkers/search?hotline=true&query=", TalkersEnvelope.class);
    }

    /**
     * Searches hotlines whose name matches the given query.
     *
     * @param query string that will be used to search object hotline names
     * @return list of talkers whose names match the query
     * @throws ApiException
     */
    @Override
    public TalkersEnvelope searchHotlines(String query) throws ApiException {
        // A limit of 0 means the request carries no limit parameter.
        return searchHotlines(query, 0);
    }

    private TalkersEnvelope searchHotlines(String query, int limit) throws ApiException {
        String url = "/talkers/search?hotline=true&query=" + Uri.encode(query) + "&include[]=user_properties";
        if (limit > 0) {
            url += "&limit=" + limit;
        }
        // Cached by path, so each distinct query and limit gets its own entry. The last argument
        // is the epoch time five minutes before now, passed through as send's cache age value.
        return getWithCache(RequestType.SEARCH_TALKERS, url, TalkersEnvelope.class, DateTime.now().minusMinutes(5).getMillis());
    }

    /** Searches all users in the directory. */
    @Override
    public TalkersEnvelope searchTalkers(String query, Integer limit) throws ApiException {
        return searchTalkers(query, limit, false);
    }


    private TalkersEnvelope searchTalkers(String query, Integer limit, boolean verified) throws ApiException {
        String url = "/talkers/search?query=" + Uri.encode(query) + "&include[]=user_properties";
        // A null, zero or negative limit leaves the parameter out; for example, limit 20 appends
        // "&limit=20".
        if (limit != null && limit > 0) {
            url += "&limit=" + limit;
        }
        // Only searchVerifiedTalkers sets this flag; searchTalkers passes false.
        if (verified) {
            url += "&verified=true";
        }
        return getWithCache(RequestType.SEARCH_TALKERS, url, TalkersEnvelope.class, DateTime.now().minusMinutes(5).getMillis());
    }


    /** Searches all verified users in the user's domain. */
    @Override
    public TalkersEnvelope searchVerifiedTalkers(String query, Integer limit) throws ApiException {
        return searchTalkers(query, limit, true);
    }


    /**
     * For a given query, searches matching talkers and conversations the current
     * user has read messages.
     *
     * @param query search text
     * @param limit max number of results to include
     * @return contacts and conversations that match query
     * @throws ApiException
     */
    @Override
    public SearchEnvelope searchTalkersAndConversations(String query, Integer limit) throws ApiException {
        String url = "/search?query=" + Uri.encode(query) + "&include[]=user_properties";
        if (limit != null && limit > 0) {
            url += "&limit=" + limit;
        }

        // Cached the same way as the talker searches, keyed by the full path including query and
        // limit.
        return getWithCache(RequestType.SEARCH_TALKERS, url, SearchEnvelope.class, DateTime.now().minusMinutes(5).getMillis());
    }

    @Override
    public SearchMessageEnvelope searchMessages(String query, Integer limit) throws ApiException {
        // Goes through the private overload with verified false, so the verified parameter is
        // never added here.
        return searchMessages(query, limit, false);
    }

    @Override
    public SearchMessageEnvelope searchRequests(String query, Integer limit, Long creatorId, Long ownerId, Long botId, String state) throws ApiException {
        // Not cached, unlike searchMessages. Each filter is appended only when it is set.
        String url = "/search/request_items?query=" + Uri.encode(query);
        if (limit != null && limit > 0) {
            url += "&limit=" + limit;
        }
        // A zero id counts as "no filter", the same as null; for example, creatorId 7 and ownerId
        // 0 add only "&creator_id=7".
        if (creatorId != null && creatorId != 0L) {
            url += "&creator_id=" + creatorId;
        }
        if (ownerId != null && ownerId != 0L) {
            url += "&owner_id=" + ownerId;
        }
        if (botId != null && botId != 0L) {
            url += "&bot_id=" + botId;
        }
        // The state value is sent under the key "status".
        if (state != null && !state.isEmpty()) {
            url += "&status=" + state;
        }

        return get(RequestType.SEARCH_TALKERS, url, SearchMessageEnvelope.class);
    }

    private SearchMessageEnvelope searchMessages(String query, Integer limit, boolean verified) throws ApiException {
        // The two include[] keys ask for messages and user properties in the same response.
        String url = "/search?query=" + Uri.encode(query) + "&include[]=messages&include[]=user_properties";
        if (limit != null && limit > 0) {
            url += "&limit=" + limit;
        }

        if (verified) {
            url += "&verified=true";
        }

        return getWithCache(RequestType.SEARCH_TALKERS, url, SearchMessageEnvelope.class, DateTime.now().minusMinutes(5).getMillis());
    }

    @Override
    public SearchMessageEnvelope searchRequests(String query, Integer limit) throws ApiException {
        // Same endpoint as the filtered searchRequests overload, without any filters.
        String url = "/search/request_items?query=" + Uri.encode(query);
        if (limit != null && limit > 0) {
            url += "&limit=" + limit;
        }

        return get(RequestType.SEARCH_TALKERS, url, SearchMessageEnvelope.class);
    }

    /**
     * Fetches the set of the most relevant talkers in the user's domain.
     *
     * @return list of relevant talkers
     * @throws ApiException
     */
	@Override
	public TalkersEnvelope fetchRelevantInDomainTalkersWithLimit(int limit) throws ApiException {
        // Always limited to verified talkers; a non-positive limit sends no limit parameter.
        String url = "/talkers/relevant?verified=true";
        if (limit > 0) {
            url += "&limit=" + limit;
        }
		return get(RequestType.FETCH_RELEVENT_TALKERS, url, TalkersEnvelope.class);
	}

    /**
     * Fetches recent talkers.
     *
     * @param limit maximum number of talkers to return
     * @return talkers
     * @throws ApiException
     */
    @Override
    public TalkersEnvelope fetchRecentTalkers(int limit) throws ApiException {
        // The limit is always sent, even when it is zero or negative.
        String url = String.format("/talkers?limit=%d", limit);
        return get(RequestType.FETCH_RECENT_TALKERS, url, TalkersEnvelope.class);
    }

    /**
     * Fetches recent talkers created before currently displayed talkers.
     *
     * @param limit maximum number of talkers
     * @param endDate return talkers created before this time
     * @return talkers
     * @throws ApiException
     */
    @Override
    public TalkersEnvelope fetchEarlierTalkers(int limit, long endDate) throws com.prividor.android.exceptions.ApiException {
        // The millisecond value becomes a UTC DateTime, whose toString is ISO 8601; for example, 0
        // becomes 1970-01-01T00:00:00.000Z.
        DateTime end = new DateTime(endDate).withZone(DateTimeZone.UTC);
        String url = String.format("/talkers?limit=%d&before_timestamp=%s", limit, end);
        return get(RequestType.FETCH_EARLIER_TALKERS, url, TalkersEnvelope.class);
    }



    /**
     * Fetches recent talkers created after currently displayed talkers.
     *
     * @param limit maximum number of talkers
     * @param startDate return talkers created after this time
     * @return talkers
     * @throws ApiException
     */
    @Override
    public TalkersEnvelope fetchLaterTalkers(int limit, long startDate) throws com.prividor.android.exceptions.ApiException {
        // Same conversion as fetchEarlierTalkers, sent as after_timestamp.
        DateTime start = new DateTime(startDate).withZone(DateTimeZone.UTC);
        String url = String.format("/talkers?limit=%d&after_timestamp=%s", limit, start);
        return get(RequestType.FETCH_LATER_TALKERS, url, TalkersEnvelope.class);
    }

	/*
	 *  Devices.
	 */

    @Override
	public DeviceEnvelope updateDevice(String pushToken) throws ApiException {
        // Only the push token is set on the Device sent to /device.
        Device device = new Device();
        device.setPushToken(pushToken);

		return put(RequestType.UPDATE_DEVICE, "/device", new DeviceEnvelope(device), DeviceEnvelope.class);
	}

	/*
	 *  Calls
	 */

    @Override
    public CallEnvelope callTalker(Call.CallType callType, String address) throws ApiException {
        return post(RequestType.CALL_TALKER, "/calls", new CallEnvelope(callType, address), CallEnvelope.class);
    }

    @Override
    public CallEnvelope updateCall(long id, Call.CallStatus status, String twilioConversationSid) throws ApiException {
        // The id appears both in the path and in the Call body.
        String url = String.format("/calls/%d", id);
        Call call = new Call();
        call.setId(id);
        call.setStatus(status);
        call.setTwilioConversationSid(twilioConversationSid);
        CallEnvelope envelope = new CallEnvelope();
        envelope.setCall(call);

        return put(RequestType.UPDATE_CALL, url, envelope, CallEnvelope.class);
    }

    /*
	 *  Conversations
	 */

    /**
     * Fetches conversations older than the given cursor.
     *
     * @param conversationLimit max number of conversations to return
     * @param startConversationId cursor of the oldest conversation already fetched
     * @param messagesLimit max number of messages in each conversations
     * @return zero or more conversations
     * @throws ApiException
     */
    @Override
	public ConversationsEnvelope fetchEarlierConversations(int conversationLimit, String startConversationId, int messagesLimit) throws ApiException {
        // The cursor is a string, so it is URI-encoded; both limits are formatted as decimal
        // integers.
        String url = String.format("/conversations?limit=%d&oldest_cursor=%s&messages_limit=%d", conversationLimit, Uri.encode(startConversationId), messagesLimit);

        return get(RequestType.FETCH_EARLIER_CONVERSATIONS, url, ConversationsEnvelope.class);
	}


    @Override
    public ConversationsEnvelope fetchLaterConversations(int conversationLimit, String newestCursor, String oldestCursor, int messagesLimit) throws ApiException {
        // Both cursors are sent, so the request names the newest and the oldest conversation
        // already held.
        String url = String.format("/conversations?limit=%d&newest_cursor=%s&oldest_cursor=%s&messages_limit=%d", conversationLimit, Uri.encode(newestCursor), Uri.encode(oldestCursor), messagesLimit);

        return get(RequestType.FETCH_LATER_CONVERSATIONS, url, ConversationsEnvelope.class);
    }

    @Override
    public ConversationsEnvelope fetchRecentConversations(int limit, int messagesLimit) throws com.prividor.android.exceptions.ApiException {
        String url = String.format("/conversations?limit=%d&messages_limit=%d", limit, messagesLimit);
        return get(RequestType.FETCH_RECENT_CONVERSATIONS, url, ConversationsEnvelope.class);
    }

    @Override
    public ConversationEnvelope fetchEarlierMessages(long id, int messagesLimit, long messagesBeforeId) throws com.prividor.android.exceptions.ApiException {
        String url = String.format("/conversations/%d?messages_limit=%d", id, messagesLimit);
        // A before id of 0 means no cursor, so the request just asks for up to messagesLimit
        // messages.
        if (messagesBeforeId != 0) {
            url += String.format("&messages_before_id=%d", messagesBeforeId);
        }

        return get(RequestType.FETCH_EARLIER_MESSAGES, url, ConversationEnvelope.class);
    }

    @Override
    public ConversationEnvelope fetchLaterMessages(long id, int messagesLimit, long messagesAfterId) throws com.prividor.android.exceptions.ApiException {
        String url = String.format("/conversations/%d?messages_limit=%d", id, messagesLimit);
        // As in fetchEarlierMessages, an after id of 0 means no cursor is added.
        if (messagesAfterId != 0) {
            url += String.format("&messages_after_id=%d", messagesAfterId);
        }

        return get(RequestType.FETCH_EARLIER_MESSAGES, url, ConversationEnvelope.class);
    }

    @Override
    public ConversationsEnvelope fetchFavoriteConversations() throws com.prividor.android.exceptions.ApiException {
        String url = "/favorites/conversations";

        return get(RequestType.GET_FAVORITE_CONVERSATIONS, url, ConversationsEnvelope.class);
    }

    @Override
    public ConversationsEnvelope setFavoriteConversations(long[] conversations) throws com.prividor.android.exceptions.ApiException {
        String url = "/favorites/conversations";

        // The ids are wrapped in ConversationIds and sent as the PUT body to the same path that
        // fetchFavoriteConversations reads.
        return put(RequestType.SET_FAVORITE_CONVERSATIONS, url, new ConversationIds(conversations), ConversationsEnvelope.class);
    }

	/**
	 * Sends a GET request and returns the typed response payload object.
	 */
	public <T extends Envelope> T get(RequestType requestType, String path, Class<T> envelopeType) throws ApiException {
		// Uncached GET with the current token and no body.
		return send(requestType, GET, path, _authToken, null, envelopeType);
	}

    public <T extends Envelope> T getFromCache(RequestType requestType, String path, Class<T> envelopeType) throws ApiException {
        // Cache-only read. A max age of 0 turns on the cache lookup, and onlyGetFromCache makes a
        // miss return null instead of going to the network.
        return send(requestType, GET, path, _authToken, null, envelopeType, /* onlyGetFromCache = */true, 0);
    }

    public <T extends Envelope> T getWithCache(RequestType requestType, String path, Class<T> envelopeType, final long max) throws ApiException {
        // Reads through the cache: a hit is parsed without a network request, while a miss goes to
        // the network and a successful reply is stored under path.
        return send(requestType, GET, path, _authToken, null, envelopeType, /* onlyGetFromCache = */false, max);
    }

	/**
	 * Sends a POST request and returns the typed response payload object.
	 */
	public <T extends Envelope, U> T post(RequestType requestType, String path, U requestBody, Class<T> envelopeType) throws ApiException {
		// requestBody may be null, in which case send writes no body.
		return send(requestType, POST, path, _authToken, requestBody, envelopeType);
	}

	/**
	 * Sends a PUT request and returns the typed response payload object.
	 */
	public <T extends Envelope, U> T put(RequestType requestType, String path, U requestBody, Class<T> envelopeType) throws ApiException {
		return send(requestType, PUT, path, _authToken, requestBody, envelopeType);
	}

	/**
	 * Sends a DELETE request and returns the typed response payload object.
	 */
	public <T extends Envelope> T delete(RequestType requestType, String path, String authToken, Class<T> envelopeType) throws ApiException {
		// The only helper that takes the token from the caller instead of using _authToken.
		return send(requestType, DELETE, path, authToken, null, envelopeType);
	}

	@Override
	public ConversationEnvelope createConversation(Conversation conversation) throws ApiException {
		return post(RequestType.CREATE_CONVERSATION, "/conversations", new ConversationEnvelope(conversation), ConversationEnvelope.class);
	}

    @Override
    public ConversationEnvelope createGroup(Conversation conversation) throws com.prividor.android.exceptions.ApiException {
        // Same path and body as createConversation; only the request type differs.
        return post(RequestType.CREATE_GROUP, "/conversations", new ConversationEnvelope(conversation), ConversationEnvelope.class);
    }

	@Override
	public ConversationEnvelope updateConversationTitle(long id, String title) throws ApiException {
		String url = String.format("/conversations/%d", id);
		// Only the title is set, so the PUT body carries just that field.
		Conversation conversation = new Conversation();
		conversation.setTitle(title);
		return put(RequestType.UPDATE_CONVERSATION_TITLE, url, new ConversationEnvelope(conversation), ConversationEnvelope.class);
	}

    @Override
    public ParticipationEnvelope updateParticipation(long conversationId, long lastViewedMessageId) throws ApiException {
        String url = String.format("/conversations/%d/participation", conversationId);
        Participation participation = new Participation();
        // The body records the last message the user viewed in this conversation.
        participation.setLastViewedMessageId(lastViewedMessageId);
        ParticipationEnvelope envelope = new ParticipationEnvelope(participation);

        return put(RequestType.UPDATE_PARTICIPATION, url, envelope, ParticipationEnvelope.class);
    }

	@Override
	public ConversationEnvelope shareConversation(long id) throws com.prividor.android.exceptions.ApiException {
		String url = String.format("/conversations/%d/share", id);
		// PUT with no body, so send opens no output stream.
		return put(RequestType.SHARE_CONVERSATION, url, null, ConversationEnvelope.class);
	}

	@Override
	public ConversationEnvelope unshareConversation(long conversationId) throws ApiException {
		String url = String.format("/conversations/%d/unshare", conversationId);
		return put(RequestType.UNSHARE_CONVERSATION, url, null, ConversationEnvelope.class);
	}

	@Override
	public ConversationEnvelope regenerateShareUrl(long conversationId) throws com.prividor.android.exceptions.ApiException {
		String url = String.format("/conversations/%d/share_url", conversationId);
		// POST with no body.
		return post(RequestType.REGENERATE_SHARE_URL, url, null, ConversationEnvelope.class);
	}

	@Override
	public ConversationEnvelope addTalkersToConversation(long conversationId, String[] talkerAddresses) throws com.prividor.android.exceptions.ApiException {
		String url = String.format("/conversations/%d/talkers", conversationId);
		// Addresses wraps the talker addresses to form the JSON body.
		return post(RequestType.ADD_TALKERS_TO_CONVERSATION, url, new Addresses(talkerAddresses), ConversationEnvelope.class);
	}

	@Override
	public ConversationEnvelope deleteTalkersFromConversation(long conversationId, String[] talkerAddresses) throws com.prividor.android.exceptions.ApiException {
		String url = String.format("/conversations/%d/remove_talkers", conversationId);
		return put(RequestType.DELETE_TALKERS_FROM_CONVERSATION, url, new Addresses(talkerAddresses), ConversationEnvelope.class);
	}

	/*
	 * Bulletins
	 */

	@Override
	public BulletinEnvelope fetchBulletins(int page, int pageSize) throws ApiException {
		// The page and page size are passed straight through as query parameters.
		String url = String.format("/bulletins?page=%d&page_size=%d", page, pageSize);
		return get(RequestType.FETCH_BULLETINS, url, BulletinEnvelope.class);
	}

	@Override
	public BulletinEnvelope fetchUnviewedBulletins(int limit) throws ApiException {
		// %s formats the int as its decimal text, just as %d would.
		String url = String.format("/bulletins/unviewed?limit=%s", limit);
		return get(RequestType.FETCH_UNVIEWED_BULLETINS, url, BulletinEnvelope.class);
	}

	@Override
	public Envelope markBulletinAsViewed(long bulletinId, String bulletinEvent) throws ApiException {
        String url = String.format("/bulletins/%s/mark_viewed", bulletinId);
        // The optional event is added as a query parameter only when it is non-null; the
        // one-argument overload passes null.
        if (bulletinEvent != null) {
            url += String.format("?event=%s", bulletinEvent);
        }


        return put(RequestType.MARK_BULLETIN_AS_VIEWED, url , null, Envelope.class);
	}

    @Override
    public Envelope markBulletinsAsViewed(long[] bulletinIds) throws ApiException {
        String url = String.format("/bulletins/mark_viewed");

        // Bulk form: the ids go in the body instead of the path.
        BulletinsMarkReadEnvelope envelope = new BulletinsMarkReadEnvelope(); 
        envelope.setBulletinIds(bulletinIds); 

        return put(RequestType.MARK_BULLETIN_AS_VIEWED, url, envelope, Envelope.class);
    }

	@Override
	public Envelope markBulletinAsViewed(long bulletinId) throws ApiException {
		return markBulletinAsViewed(bulletinId, null);
	}

    @Override
    public Envelope deleteSalesforceAccount() throws ApiException {
        return delete(RequestType.DELETE_SALESFORCE_ACCOUNT, "/salesforce/account", _authToken, Envelope.class);
    }

    @Override
    public SalesforcePersonsEnvelope fetchSalesforceTalkers(String objectName, String requestId) throws ApiException {
        String url = String.format("/%s/%s/people?type=%s", "salesforce", objectName, requestId);
        // Cached for the same five-minute window as the searches, keyed by the full path.
        return getWithCache(RequestType.FETCH_SALESFORCE_TALKERS, url, SalesforcePersonsEnvelope.class, DateTime.now().minusMinutes(5).getMillis());
    }

    @Override
    public SalesforceRecentEnvelope searchSalesforceRecords(String query, List<SalesforceObject> excludedAttachments, int attempt) throws ApiException {
        // Builds the exclusion parameter as one comma-separated list; for example, ids A and B
        // give "A,B" after the key, and an empty list leaves the key with no value.
        StringBuilder excludedSalesforceIds = new StringBuilder();
        excludedSalesforceIds.append("&excluded_salesforce_ids=");
        boolean first = true;
        for (SalesforceObject salesforceObject : excludedAttachments) {
            if (first) {
                first = false;
            } else {
                excludedSalesforceIds.append(",");
            }
            excludedSalesforceIds.append(salesforceObject.getSalesforceId());
            // The length check runs after appending, so the loop stops at the first id that takes
            // the text past 8000 characters, and that id is still included; this keeps the URL
            // length bounded.
            if (excludedSalesforceIds.length() > 8000) {
                break;
            }
        }
        String url = "/salesforce/search?q=" + Uri.encode(query)
                + "&page=" + attempt + excludedSalesforceIds.toString();
        // The query, page and excluded ids all become part of the cache key, so each page of each
        // search is cached separately.
        return getWithCache(RequestType.SEARCH_SALESFORCE_RECENT, url, SalesforceRecentEnvelope.class, DateTime.now().minusMinutes(5).getMillis());
    }

    @Override
    public SalesforceRecentEnvelope fetchSalesforceRecent() throws ApiException {
        // Shares its path with fetchSalesforceRecentFromCache, which reads back the entry this
        // call stores.
        return getWithCache(RequestType.FETCH_SALESFORCE_RECENT, "/salesforce/recent", SalesforceRecentEnvelope.class, DateTime.now().minusMinutes(5).getMillis());
    }

    @Override
    public SalesforceAuthUrlEnvelope fetchSalesforceAuthUrl() throws ApiException {
        return get(RequestType.FETCH_SALESFORCE_AUTH_URL, "/salesforce/account/new", SalesforceAuthUrlEnvelope.class);
    }

    @Override
    public SalesforceSignInUrlEnvelope fetchSalesforceSignInAuthUrl() throws ApiException {
        return get(RequestType.FETCH_SALESFORCE_AUTH_URL, "/oauth/salesforce/config", SalesforceSignInUrlEnvelope.class);
    }

    @Override
    public SalesforceAccountEnvelope uploadSalesforceCredentials(final SalesforceCredentials credentials) throws ApiException {
        return post(RequestType.UPLOAD_SALESFORCE_CREDENTIALS, "/salesforce/account", new SalesforceCredentialsEnvelope(credentials), SalesforceAccountEnvelope.class);
    }

    @Override
    public SalesforceRecentEnvelope fetchSalesforceRecentFromCache() throws ApiException {
        // Same path as fetchSalesforceRecent, so this reads only what that method cached and
        // returns null on a miss without a network call.
        return getFromCache(RequestType.FETCH_SALESFORCE_RECENT, "/salesforce/recent", SalesforceRecentEnvelope.class);
    }

    /**
     * Confirms or denies a previously provided phone number.
     * @param isConfirmed True if the number is confirmed
     * @return Envelope to verify if the number was accepted
     * @throws ApiException
     */
    @Override
    public PhoneNumberConfirmationEnvelope confirmPhoneNumber(boolean isConfirmed) throws ApiException {
        // The body carries only the confirmation flag.
        return put(RequestType.CONFIRM_PHONE_NUMBER, "/talker/phone_number/confirm", new PhoneNumberConfirmationEnvelope(isConfirmed), PhoneNumberConfirmationEnvelope.class);
    }

    /**
     * Verify a phone number with the PIN received via SMS
     * @param enteredPin The PIN number received via SMS
     * @return Envelope to verify if the number was accepted
     * @throws ApiException
     */
    @Override
    public PhoneNumberAuthorizationEnvelope verifyPhoneNumber(String enteredPin) throws ApiException {
        // Only the PIN is set; the phone number and the third value are passed as null.
        return put(RequestType.VERIFY_PHONE_NUMBER, "/talker/phone_number/verify", new PhoneNumberAuthorizationEnvelope(null, enteredPin, null), PhoneNumberAuthorizationEnvelope.class);
    }

    /**
     * Uploads events from the device.
     *
     * @param events events to be updated on the server.
     * @return Envelope containing the response.
     * @throws ApiException
     */
    @Override
    public Envelope uploadEvents(List<UploadedCalendarEvent> events) throws ApiException {
        return post(RequestType.UPLOAD_EVENTS, "/events", new EventsEnvelope(events), Envelope.class);
    }

    /**
     * Deletes the phone number associated with the current user's primary talker.
     *
     * @return Envelope containing the response.
     * @throws ApiException
     */
    @Override
    public PhoneNumberAuthorizationEnvelope deletePhoneNumber() throws ApiException {
        // DELETE with the current token and no body.
        return delete(RequestType.DELETE_PHONE_NUMBER, "/talker/phone_number", _authToken, PhoneNumberAuthorizationEnvelope.class);
    }

    /**
     * Fetches a preview of a conversation's metadata, given an access token.
     *
     * @param accessToken access token for conversation to be previewed
     * @return preview of conversation metadata
     * @throws ApiException
     */
    @Override
    public GroupLinkEnvelope fetchConversationPreview(String accessToken) throws ApiException {
        // The access token is URI-encoded into the path.
        String url = String.format("/group_links/%s", Uri.encode(accessToken));
        return get(RequestType.GET_CONVERSATION_PREVIEW, url, GroupLinkEnvelope.class);
    }

    /**
     * Joins the user to a conversation, given an access token.
     *
     * @param accessToken access token to join conversation
     * @return group of requested conversation
     * @throws ApiException
     */
    @Override
    public GroupLinkEnvelope joinConversation(String accessToken) throws ApiException {
        String url = String.format("/group_links/%s/join", Uri.encode(accessToken));
        // PUT with no body; the access token in the path identifies the conversation to join.
        return put(RequestType.JOIN_CONVERSATION, url, null, GroupLinkEnvelope.class);
    }


    /**
     * Fetches a page of talkers from the directory.
     *
     * @param page which page of talkers to fetch
     * @param pageSize number of talkers to have on page
     * @return list of talkers
     * @throws ApiException
     */
    @Override
    public TalkersEnvelope fetchDirectoryTalkers(int page, int pageSize) throws ApiException {
        // The page and page size are passed straight through.
        String url = String.format("/talkers/directory?page=%d&page_size=%d", page, pageSize);
        return get(RequestType.FETCH_DIRECTORY_TALKERS, url, TalkersEnvelope.class);
    }

    @Override
    public MessageEnvelope sendMessage(long conversationId, MessageInfo messageInfo) throws ApiException {
        String url = String.format("/conversations/%d/messages", conversationId);

        // Copies the body, mentions, nonce and parent id from MessageInfo into a Message for the
        // POST.
        MessageEnvelope envelope = post(
                RequestType.SEND_MESSAGE,
                url,
                new MessageEnvelope(new Message(
                        messageInfo.getBody(),
                        messageInfo.getMentions(),
                        messageInfo.getNonce(),
                        messageInfo.getParentMessageId() )
                ),
                MessageEnvelope.class
        );

        // Passes the response's message, the envelope and the field name "message" to
        // ApiException.requireResponseField before returning.
        ApiException.requireResponseField(RequestType.SEND_MESSAGE, envelope.getMessage(), envelope, "message");
        return envelope;
    }

    @Override
    public FileLinkEnvelope sendFileContent(Content audioContent, String encryptedIdentifier) throws ApiException {
        String url = "/files/providers/zinc/files/" + encryptedIdentifier;
        // Goes through postContentFile, so the content is uploaded raw and the reply parsed as a
        // FileLinkEnvelope; its link is then checked the same way sendMessage checks the message.
        FileLinkEnvelope envelope = postContentFile(RequestType.UPLOAD_CONTENT, url, audioContent);

        ApiException.requireResponseField(RequestType.UPLOAD_CONTENT, envelope.getLink(), envelope, "content");
        return envelope;
    }

    @Override
    public MessageEnvelope sendAudioMessage(long conversationId, String encryptedIdentifier, long parentMessageId) throws ApiException {
        String url = String.format("/conversations/%d/messages", conversationId);

        // The Message is built from the identifier of content already uploaded. The other
        // send*Message methods below follow the same steps with other Message factory methods.
        Message message = Message.createFromAudioContentMd5(encryptedIdentifier);
        // A parent id of 0 or less means no parent, so the field is not set.
        if (parentMessageId > 0) {
            message.setParentMessageId(parentMessageId);
        }
        MessageEnvelope envelope = post(RequestType.SEND_MESSAGE, url, new MessageEnvelope(message), MessageEnvelope.class);
        ApiException.requireResponseField(RequestType.SEND_MESSAGE, envelope.getMessage(), envelope, "message");
        return envelope;
    }

    @Override
    public MessageEnvelope sendImageMessage(long conversationId, String encryptedIdentifier, long parentMessageId) throws ApiException {
        String url = String.format("/conversations/%d/messages", conversationId);

        Message message = Message.createFromImageContentMd5(encryptedIdentifier);
        if (parentMessageId > 0) {
            message.setParentMessageId(parentMessageId);
        }
        MessageEnvelope envelope = post(RequestType.SEND_MESSAGE, url, new MessageEnvelope(message), MessageEnvelope.class);
        ApiException.requireResponseField(RequestType.SEND_MESSAGE, envelope.getMessage(), envelope, "message");
        return envelope;
    }

    @Override
    public MessageEnvelope sendVideoMessage(long conversationId, String encryptedIdentifier, long parentMessageId) throws ApiException {
        String url = String.format("/conversations/%d/messages", conversationId);

        Message message = Message.createFromVideoContentMd5(encryptedIdentifier);
        if (parentMessageId > 0) {
            message.setParentMessageId(parentMessageId);
        }
        MessageEnvelope envelope = post(RequestType.SEND_MESSAGE, url, new MessageEnvelope(message), MessageEnvelope.class);
        ApiException.requireResponseField(RequestType.SEND_MESSAGE, envelope.getMessage(), envelope, "message");
        return envelope;

    }

    @Override
    public MessageEnvelope sendFileMessage(long conversationId, String encryptedIdentifier, long parentMessageId) throws ApiException {
        String url = String.format("/conversations/%d/messages", conversationId);

        Message message = Message.createFromFileLinkId(encryptedIdentifier);
        if (parentMessageId > 0) {
            message.setParentMessageId(parentMessageId);
        }
        MessageEnvelope envelope = post(RequestType.SEND_MESSAGE, url, new MessageEnvelope(message), MessageEnvelope.class);
        ApiException.requireResponseField(RequestType.SEND_MESSAGE, envelope.getMessage(), envelope, "message");
        return envelope;
    }

    @Override
    public MessageEnvelope sendLocationMessage(long conversationId, Location location, long parentMessageId) throws ApiException {
        String url = String.format("/conversations/%d/messages", conversationId);

        Message message = Message.createFromLocation(location);
        if (parentMessageId > 0) {
            message.setParentMessageId(parentMessageId);
        }
        MessageEnvelope envelope = post(RequestType.SEND_MESSAGE, url, new MessageEnvelope(message), MessageEnvelope.class);
        ApiException.requireResponseField(RequestType.SEND_MESSAGE, envelope.getMessage(), envelope, "message");
        return envelope;
    }

    @Override
    public MessageEnvelope sendRouteMessage(long conversationId, Route route, long parentMessageId) throws ApiException {
        String url = String.format("/conversations/%d/messages", conversationId);

        Message message = Message.createFromRoute(route);
        if (parentMessageId > 0) {
            message.setParentMessageId(parentMessageId);
        }
        MessageEnvelope envelope = post(RequestType.SEND_MESSAGE, url, new MessageEnvelope(message), MessageEnvelope.class);
        ApiException.requireResponseField(RequestType.SEND_MESSAGE, envelope.getMessage(), envelope, "message");
        return envelope;
    }

    @Override
    public ContentResponseEnvelope sendContent(Content audioContent) throws ApiException {
        // Posts raw content to /content; the reply's content MD5 is checked the way sendMessage
        // checks the message.
        ContentResponseEnvelope envelope = postContent(RequestType.UPLOAD_CONTENT, "/content", audioContent);
        ApiException.requireResponseField(RequestType.UPLOAD_CONTENT, envelope.getContentMd5(), envelope, "content");
        return envelope;
    }

    @Override
    public TalkerEnvelope appendFavoriteTalker(String address) throws ApiException {
        // The address is placed in the path as given.
        String url = String.format("/talkers/%s/favorite", address);
        return put(RequestType.APPEND_FAVORITE_TALKER, url, null, TalkerEnvelope.class);
    }

    @Override
    public TalkerEnvelope deleteFavoriteTalker(String address) throws ApiException {
        String url = String.format("/talkers/%s/unfavorite", address);
        return put(RequestType.DELETE_FAVORITE_TALKER, url, null, TalkerEnvelope.class);
    }

    @Override
    public ConversationEnvelope unarchiveConversation(long conversationId) throws ApiException {
        String url = String.format("/conversations/%d/unarchive", conversationId);
        return put(RequestType.UNARCHIVE_CONVERSATION, url, null, ConversationEnvelope.class);
    }

    @Override
    public ConversationEnvelope archiveConversation(long conversationId) throws ApiException {
        String url = String.format("/conversations/%d/archive", conversationId);
        return put(RequestType.ARCHIVE_CONVERSATION, url, null, ConversationEnvelope.class);
    }

    @Override
    public ConversationEnvelope markConversationAsUnread(long conversationId) throws ApiException {
        String url = String.format("/conversations/%d/mark_unviewed", conversationId);
        return put(RequestType.MARK_CONVERSATION_AS_UNREAD, url, null, ConversationEnvelope.class);
    }

    @Override
    public ConversationEnvelope muteConversation(long conversationId, DateTime muteUntil) throws ApiException {
        // The end time goes through String.valueOf before encoding, so a null muteUntil is sent as
        // the text "null".
        String url = String.format("/conversations/%d/mute?until=%s", conversationId, Uri.encode(String.valueOf(muteUntil)));
        return put(RequestType.MUTE_CONVERSATION, url, null, ConversationEnvelope.class);
    }

    @Override
    public ConversationEnvelope unmuteConversation(long conversationId) throws ApiException {
        String url = String.format("/conversations/%d/unmute", conversationId);
        return put(RequestType.UNMUTE_CONVERSATION, url, null, ConversationEnvelope.class);
    }

    @Override
    public Envelope exportConversation(long conversationId) throws ApiException {
        String url = String.format("/conversations/%d/export", conversationId);
        // POST without a body.
        return post(RequestType.EXPORT_CONVERSATION, url, null, Envelope.class);
    }

    @Override
    public boolean hasConnectivity() {
        // Asks the platform for the active network; a null result means there is no connectivity.
        ConnectivityManager cm = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // A network that is still connecting already counts as connected.
        return (ni != null &&
                ni.isConnectedOrConnecting());
    }

    @Override
    public Envelope deleteConversation(long conversationId) throws ApiException {
        String url = String.format("/conversations/%d", conversationId);
        // DELETE on the conversation resource with the current token.
        return delete(RequestType.DELETE_CONVERSATION, url, _authToken, Envelope.class);
    }

    @Override
    public Envelope analyticsJoinTrial() throws ApiException {
        return put(RequestType.TRIALS_JOIN, "/trials/join", null, Envelope.class);
    }

    @Override
    public Envelope analyticsStartTrial() throws ApiException {
        return put(RequestType.TRIALS_START, "/trials/start", null, Envelope.class);
    }

    @Override
    public FileLinkEnvelope createFileLink(long fileProviderId, String fileId) throws ApiException {
        // Wraps the provider id and file id in a FileLink and posts it to /files/links.
        return post(RequestType.CREATE_FILE_LINK, "/files/links", new FileLinkEnvelope(new FileLink(fileProviderId, fileId)), FileLinkEnvelope.class);
    }

    @Override
    public FileLinkEnvelope createFileLink(RemoteFile remoteFile) throws ApiException {
        // Takes the provider's id and the file id from the RemoteFile and delegates to the
        // two-argument overload.
        return createFileLink(remoteFile.getProvider().getId(), remoteFile.getId());
    }
}
