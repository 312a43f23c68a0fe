/*
 * Builds and sends one HTTP request through OkHttp's URL factory and turns the reply into an
 * Envelope subtype with Jackson. Callers chain url, method, header and body, then call send. send
 * opens a connection from the base URL plus the request path, applies the method and headers,
 * writes the body as JSON if one is set, and parses the response stream. All settings live in the
 * builder's fields, so they must be in place before send, and a second send reuses them.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import app.core.AppLogger;
import app.core.util.StringUtils;
import app.streams.CharStreams;

import rx.exceptions.Exceptions;

public class HttpRequestBuilder {
  public static final String TAG = HttpRequestBuilder.class.getName();
  public static final String DELETE = "DELETE";
  public static final String GET = "GET";
  public static final String POST = "POST";
  public static final String PUT = "PUT";
  public static final String ZINC_ORGANIZATION_HEADER = "X-Zinc-Organization";

  protected static final boolean HTTP_LOGGING_ENABLED = false;

  private Map<String, String> _headers;
  private Object _body;
  private String _baseUrl;
  private String _requestMethod;
  private String _requestUrl;
  private OkHttpClient _httpClient;
  private ObjectMapper _mapper;

  public HttpRequestBuilder(String baseUrl, OkHttpClient httpClient, ObjectMapper mapper) {
    _headers = new HashMap<>();
    _httpClient = httpClient;
    _baseUrl = baseUrl;
    _mapper = mapper;
  }

  /**
   * No separator is added between base URL and request path, so one of them must supply the slash;
   * if url was never called the address ends in the text null.
   */
  private HttpURLConnection openConnection() throws IOException {
    return openConnection(new OkUrlFactory(_httpClient).open(new URL(_baseUrl + _requestUrl)));
  }

  private static String readAllAndClose(InputStream closeable) throws IOException {
    final BufferedReader reader = new BufferedReader(new InputStreamReader(closeable));
    String content = CharStreams.readToString(reader);
    closeable.close();
    return content;
  }

  /**
   * Serializes _body as JSON straight into the request stream. A write failure leaves as an
   * unchecked exception from Exceptions.propagate, while a failure to close is only logged and the
   * connection is still returned.
   */
  private HttpURLConnection writeBody(HttpURLConnection connection) throws IOException {
    OutputStream os = null;
    try {
      os = connection.getOutputStream();
      _mapper.writeValue(os, _body);
    } catch (IOException re) {
      throw Exceptions.propagate(re);
    } finally {
      if (os != null) {
        try {
          os.close();
        } catch (IOException e) {
          AppLogger.logError(TAG, "Could not close request output stream", e);
        }
      }
    }

    return connection;
  }

  public HttpRequestBuilder body(Object body) {
    _body = body;
    return this;
  }

  public HttpRequestBuilder header(String name, String value) {
    // Null or empty values are dropped rather than sent, so callers can pass optional values
    // unchecked; a later call with the same name replaces the earlier value.
    if (!StringUtils.isEmpty(value)) {
      _headers.put(name, value);
    }

    return this;
  }

  public HttpRequestBuilder method(String method) {
    _requestMethod = method;
    return this;
  }

  public Envelope send() throws IOException {
    return send(openConnection(), Envelope.class);
  }

  public HttpRequestBuilder url(String url) {
    _requestUrl = url;
    return this;
  }

  /**
   * Method and headers are applied before the body is written, because HttpURLConnection refuses
   * such changes once its output stream has been opened.
   */
  protected HttpURLConnection openConnection(HttpURLConnection connection) throws IOException {
    connection.setRequestMethod(_requestMethod);
    for (Map.Entry<String, String> entry : _headers.entrySet()) {
      connection.addRequestProperty(entry.getKey(), entry.getValue());
    }

    if (_body != null) {
      return writeBody(connection);
    }

    return connection;
  }

  /**
   * Same as send() but lets the caller choose which Envelope subclass Jackson builds.
   */
  public <S extends Envelope> S send(Class<S> type) throws IOException {
    return send(openConnection(), type);
  }

  public <S extends Envelope> S send(HttpURLConnection connection, Class<S> type)
      throws IOException {
    S result;
    InputStream is = null;
    int responseCode = connection.getResponseCode();
    // Statuses of 400 and above carry their body on the error stream, which is null when the
    // server sent none; an empty stream is used then so the check below treats both cases alike.
    if (responseCode >= 400) {
      is = connection.getErrorStream();
      if (is == null) {
        is = new ByteArrayInputStream(new byte[0]);
      }
    } else {
      is = connection.getInputStream();
    }

    // Wrapping adds mark and reset support, which the one-byte peek below needs.
    if (!is.markSupported()) {
      is = new BufferedInputStream(is);
    }

    // An empty response body is parsed as an empty object carrying only the status code
    is.mark(1);
    // A read of -1 means no bytes at all; otherwise reset returns the consumed byte so Jackson
    // parses from the very start.
    if (is.read() == -1) {
      is.close();
      result = _mapper.readValue("{}", type);
      result.setMeta(new com.prividor.android.api.Meta(responseCode));
    } else {
      is.reset();
      result = _mapper.readValue(is, type);
    }

    // Every result gets the status code, whether its body was parsed or empty.
    result.setHttpStatusCode(responseCode);
    return result;
  }
}
