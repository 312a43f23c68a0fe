/*
 * Downloads the text of an email from a URL over OkHttp, with the client limited to HTTP/1.1.
 * getEmailMessageFile opens the connection and takes the error body or else the normal body. It
 * then unwraps gzip and peeks one byte to detect an empty body. Any remaining data goes to
 * streamToString, which joins the lines as UTF-8 text. Failures are logged and become a null
 * result.
 */
package com.prividor.android.api;

import com.prividor.android.exceptions.ApiException;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;
import com.squareup.okhttp.Protocol;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import app.core.AppLogger;
import app.core.util.Lists;

public class EmailMessagesClient {
    private final static String TAG = EmailMessagesClient.class.getSimpleName();
    private final static String GET = "GET";
    private final OkHttpClient _httpClient = new OkHttpClient();

    public EmailMessagesClient() {
        _httpClient.setProtocols(Lists.asList(new Protocol[]{Protocol.HTTP_1_1}));
    }

    /*
     * Downloads the email text at the given URL
     */
    public String getEmailMessageFile(String urlString) throws ApiException {

        InputStream requestInputStream = null;
        String responseText = null;

        try {

            final URL url = new URL(urlString);
            final OkUrlFactory okUrlFactory = new OkUrlFactory(_httpClient);
            final HttpURLConnection urlConnection = okUrlFactory.open(url);

            urlConnection.setRequestMethod(GET);
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            // Because gzip is requested by hand here, the body is decompressed below according to
            // the Content-Encoding header.
            urlConnection.addRequestProperty("Accept-Encoding", "gzip");

            // Read the error first
            requestInputStream = urlConnection.getErrorStream();

            // Read the data when there is no error
            if (requestInputStream == null) {
                requestInputStream = urlConnection.getInputStream();
            }

            // Unzip?
            if ((requestInputStream != null) && "gzip".equals(urlConnection.getContentEncoding())) {
                requestInputStream = new GZIPInputStream(requestInputStream);
            }

            // Need a buffer for the streaming?
            if ((requestInputStream != null) && !requestInputStream.markSupported()) {
                // The mark and reset calls below need a stream that supports them, so a stream
                // without that support is wrapped in a buffer.
                requestInputStream = new BufferedInputStream(requestInputStream);
            }

            // See if the data is empty or not
            requestInputStream.mark(1);

            // Reading one byte after mark(1) detects an empty body, which leaves responseText
            // null. Otherwise reset rewinds the stream so streamToString also sees that first
            // byte.
            if (requestInputStream.read() == -1) {
                requestInputStream.close();
            } else {
                requestInputStream.reset();
                responseText = streamToString(requestInputStream);
            }
        } catch (Exception exception) {

            // Any exception in the block, such as a malformed URL, a network error or the
            // RuntimeException from streamToString, is only logged at debug level. The method then
            // returns null and never throws ApiException from this body.
            AppLogger.logDebug(TAG, "Error downloading email file.", exception);

        } finally {
            if (requestInputStream != null) {
                try {
                    requestInputStream.close();
                } catch (IOException exception) {
                    AppLogger.logError(TAG, "Could not close request input stream", exception);
                }
            }
        }

        return responseText;
    }

    /**
     * Reads the stream as UTF-8 line by line and appends a newline after every line, so both LF
     * and CRLF endings come out as LF and the result always ends with one. For example, a CR LF b
     * becomes a LF b LF. An empty stream gives an empty string, a null stream gives null, and an
     * IOException is rethrown unchecked. Closing the reader also closes the passed stream.
     */
    public String streamToString(InputStream stream) {
        if (stream == null) {
            return null;
        }

        BufferedReader bufferedReader = null;

        try {
            bufferedReader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            StringBuilder stringBuilder = new StringBuilder();

            String line;

            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line).append("\n");
            }

            return stringBuilder.toString();
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
