/*
 * Performs one HTTP request described by a method, a URI and optional parameters, and returns its
 * body and status as a Response. It can run as a support Loader, where loadInBackground calls
 * execute and results are cached and redelivered. It can also run directly through send, whose
 * result also goes through setCachedResponse. Every request carries identifying headers plus an
 * X-Signature computed from four of them, so those headers must be set before the signature is
 * taken. Any failure yields a blank Response instead of an exception.
 */
package com.daltavio.flashzone.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import com.daltavio.flashzone.config.ApiConfig;
import com.daltavio.flashzone.model.AppSettings;

public class RestClient extends AsyncTaskLoader<RestClient.Response> {
  public static class Response {
    // A blank response, as a failed connection gives, has an empty body.
    private String body = "";
    /**
     * Stays 0 for a blank response and when the server's response has no status line.
     */
    private int statusCode;

    public Response() {
    }

    public Response(String body, int statusCode) {
      this.body = body;
      this.statusCode = statusCode;
    }

    public String getBody() {
      return body;
    }

    public int getStatusCode() {
      return statusCode;
    }
  }

  public enum HttpMethod {
    GET, POST, PUT, DELETE
  }

  private static final String tag = RestClient.class.getName();
  private HttpMethod method;
  private Uri uri;
  private Bundle params;
  /**
   * Shared by all instances and rebuilt by every constructor, so the most recently constructed
   * client's context decides it.
   */
  private static String userAgent;
  /**
   * Process-wide counter giving each request an increasing X-RequestId, starting at 1.
   */
  private static final AtomicInteger requestCounter = new AtomicInteger();

  /**
   * Time of the last onStartLoading, used to decide whether the cached response is old enough to
   * refetch.
   */
  private long lastFetchTime;
  private Response cachedResponse;

  public RestClient(Context context, HttpMethod method, Uri uri) {
    this(context, method, uri, null);
  }

  public RestClient(Context context, HttpMethod method, Uri uri,
          Bundle params) {
    super(context);
    RestClient.userAgent = RestClient.buildUserAgent(context);
    this.method = method;
    this.uri = uri;
    this.params = params;
  }


  /**
   * Builds a descriptive User-Agent from package, OS, locale, build and screen data. Width and
   * height are swapped by orientation so the size reads the same either way. Portrait 1080 by 1920
   * pixels gives height 1080 and width 1920, and landscape 1920 by 1080 gives the same, both
   * printing 1080X1920. The model (argument 12) appears twice in the format.
   */
  private static String buildUserAgent(Context context) {
    String packageName = "";
    String version = "";
    DisplayMetrics dm = context.getResources().getDisplayMetrics();
    Configuration config = context.getResources().getConfiguration();
    int width;
    int height;

    if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      width = dm.widthPixels;
      height = dm.heightPixels;
    } else {
      height = dm.widthPixels;
      width = dm.heightPixels;
    }
    // If the package lookup fails, name and version stay empty in the agent string.
    try {
      PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
      packageName = pi.packageName;
      version = pi.versionName;
    } catch (PackageManager.NameNotFoundException e) {
    }

    String userAgent = String.format(
            "%1$s/%2$s (%3$s; U; Android %4$s; %5$s-%6$s; %12$s Build/%7$s; %8$s) %9$dX%10$d %11$s %12$s",
            packageName,
            version,
            System.getProperty("os.name", "Linux"),
            Build.VERSION.RELEASE,
            config.locale.getLanguage().toLowerCase(),
            config.locale.getCountry().toLowerCase(),
            Build.ID,
            Build.BRAND,
            height,
            width,
            Build.MANUFACTURER,
            Build.MODEL
    );

    return userAgent;
  }

  private static String methodName(HttpMethod method) {
    String methodName = "";
    switch (method) {
      case GET:
        methodName = "GET";
        break;
      case DELETE:
        methodName = "DELETE";
        break;
      case POST:
        methodName = "POST";
        break;
      case PUT:
        methodName = "PUT";
        break;
    }
    return methodName;
  }

  /**
   * Turns every non-null Bundle value into a string pair, in keySet order; null values are
   * dropped, so a key without a value is never sent.
   */
  private static List<BasicNameValuePair> bundleToParams(Bundle b) {
    ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>(
            b.size());
    for (String key : b.keySet()) {
      Object value = b.get(key);
      if (value != null)
        pairs.add(new BasicNameValuePair(key, value.toString()));
    }
    return pairs;
  }

  /**
   * Used for GET and DELETE, so parameters go into the query string. On a malformed URI it only
   * logs, returning without giving the request a URI.
   */
  private static void setUriWithParams(HttpRequestBase req, Uri uri,
          Bundle params) {
    try {
      if (params == null) {
        req.setURI(new URI(uri.toString()));
      } else {
        Uri.Builder uriBuilder = uri.buildUpon();
        for (BasicNameValuePair param : RestClient.bundleToParams(params))
          uriBuilder.appendQueryParameter(param.getName(), param.getValue());
        uri = uriBuilder.build();
        req.setURI(new URI(uri.toString()));
      }
    } catch (URISyntaxException e) {
      Log.e(RestClient.tag, "URI syntax was incorrect: " + uri.toString());
    }
  }

  /**
   * Returns the lowercase hex MD5 of the string's default-charset bytes, or null if MD5 is
   * unavailable.
   */
  public String md5(String s) {
    MessageDigest digest;
    String md5 = null;
    try {
      digest = MessageDigest.getInstance("MD5");
      digest.update(s.getBytes());
      byte messageDigest[] = digest.digest();

      // Create Hex String
      StringBuffer hexString = new StringBuffer();
      for (int i = 0; i < messageDigest.length; i++) {
        // OR-ing in 0x100 forces three hex digits, so dropping the first keeps a leading zero:
        // byte 0x0A becomes 0x10A, then "10a", then "0a".
        hexString.append(Integer.toHexString(0xFF & messageDigest[i] | 0x100).substring(1, 3));
      }
      md5 = hexString.toString();

    } catch (NoSuchAlgorithmException e) {

    }

    return md5;
  }

  /**
   * Order matters: these four values, in this order, are what the signature covers.
   */
  protected List<Header> collectHeaders(HttpRequestBase req) {
    List<Header> headers = new ArrayList<>();
    headers.add(req.getLastHeader("X-App"));
    headers.add(req.getLastHeader("X-GUID"));
    headers.add(req.getLastHeader("X-Date"));
    headers.add(req.getLastHeader("X-RequestId"));
    return headers;
  }

  /**
   * Adds ':' only once something has been written, giving for example
   * "flashzone:<guid>:<yyyyMMdd>:7"; an empty first value means no separator precedes the second.
   */
  public String joinHeaderValues(HttpRequestBase req) {
    List<Header> headers = collectHeaders(req);
    String combined = "";

    for (Header h : headers) {
      if (!combined.isEmpty()) {
        combined += ":";
      }

      combined += h.getValue();
    }

    return combined;
  }

  /**
   * The signature is the MD5 hex of that joined string, so it differs for every request id.
   */
  public String signature(HttpRequestBase req) {
    String combined = joinHeaderValues(req);
    return md5(combined);
  }

  /**
   * Caches the response and delivers it to the loader's listener; both the loader path and send
   * end here.
   */
  public void setCachedResponse(Response response) {
    this.cachedResponse = response;
    super.deliverResult(response);
  }

  @Override
  public Response loadInBackground() {
    return execute();
  }

  @Override
  public void deliverResult(Response response) {
    setCachedResponse(response);
  }

  @Override
  protected void onStartLoading() {
    if (cachedResponse != null) {
      super.deliverResult(cachedResponse);
    }

    // With a cache, the listener gets it at once, and a refetch only happens when 600000 ms (ten
    // minutes) have passed since the previous start. The timestamp records the start, not when the
    // fetch finished.
    if (cachedResponse == null || (System.currentTimeMillis() - lastFetchTime) >= 600000) {
      forceLoad();
    }

    lastFetchTime = System.currentTimeMillis();
  }

  @Override
  protected void onStopLoading() {
    cancelLoad();
  }

  @Override
  protected void onReset() {
    super.onReset();
    onStopLoading();
    // Clearing both makes the next start fetch fresh.
    cachedResponse = null;
    lastFetchTime = 0;
  }

  /**
   * Runs execute() off the main thread and hands its Response to onPostExecute on the main thread.
   */
  public void send() {
    new AsyncTask<Void, Void, Response>() {
      @Override
      protected Response doInBackground(Void... nothing) {
        return RestClient.this.execute();
      }

      @Override
      protected void onPostExecute(Response response) {
        RestClient.this.onPostExecute(response);
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Runs on the main thread through the AsyncTask in send; overriding it changes what happens with
   * the result.
   */
  public void onPostExecute(Response res) {
    setCachedResponse(res);
  }

  public Response execute() {
    Response ret = null;
    try {
      // A missing URI returns a blank Response: empty body, status 0.
      if (uri == null) {
        Log.e(RestClient.tag, "You did not define an action. REST call canceled.");
        return ret = new Response();
      }
      HttpRequestBase request = null;

      switch (method) {
        case GET:
          request = new HttpGet();
          RestClient.setUriWithParams(request, uri, params);
          break;
        case DELETE:
          request = new HttpDelete();
          RestClient.setUriWithParams(request, uri, params);
          break;
        case POST:
          request = new HttpPost();
          // POST and PUT keep the URI bare and send the parameters as a form-encoded body.
          request.setURI(new URI(uri.toString()));
          if (params != null) {
            ((HttpPost) request).setEntity(new UrlEncodedFormEntity(
                    RestClient.bundleToParams(params)));
          }
          break;
        case PUT:
          request = new HttpPut();
          request.setURI(new URI(uri.toString()));
          if (params != null) {
            ((HttpPut) request).setEntity(new UrlEncodedFormEntity(
                    RestClient.bundleToParams(params)));
          }
          break;
      }

      // If we called a request...
      if (request != null) {
        // A new client per call; its connection manager is shut down after the request, whatever
        // the outcome.
        HttpClient httpclient = new DefaultHttpClient();

        request.setHeader("Content-Language", Locale.getDefault().getLanguage());
        request.setHeader("X-App", ApiConfig.appName);
        request.setHeader("X-Version", ApiConfig.appVersion);
        request.setHeader("X-GUID", AppSettings.getInstance().guid);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        request.setHeader("X-Date", dateFormat.format(new Date()));
        request.setHeader("X-RequestId", String.valueOf(requestCounter.incrementAndGet()));
        request.setHeader("X-UserAgent", System.getProperty("http.agent"));
        request.setHeader("User-Agent", userAgent);
        // Computed last, after X-App, X-GUID, X-Date and X-RequestId are set, because it reads all
        // four; a hex digest needs no escaping, so the encoding leaves it unchanged.
        request.setHeader("X-Signature", URLEncoder.encode(signature(request), "UTF-8"));

        Log.d(RestClient.tag, "Executing request: " + methodName(method) + ": " + uri.toString());

        try {
          HttpResponse response = httpclient.execute(request);
          HttpEntity resEntity = response.getEntity();
          StatusLine statusLine = response.getStatusLine();
          int statusCode = statusLine != null ? statusLine.getStatusCode() : 0;
          // A response without an entity yields a null body, unlike the empty body of a blank
          // Response.
          ret = new Response(resEntity != null ? EntityUtils.toString(resEntity) : null, statusCode);
        } catch (Exception e) {
          // Network and read errors become a blank Response rather than propagating.
          e.printStackTrace();
          Log.e(RestClient.tag, String.valueOf(e.getMessage()));
          ret = new Response();
        }
        httpclient.getConnectionManager().shutdown();
      } else {
        // No request was built, so return a blank response
        ret = new Response();
      }
    } catch (URISyntaxException e) {
      // Malformed URIs and form-encoding failures also end as a blank Response.
      Log.e(RestClient.tag, "URI syntax was incorrect. " + methodName(method) + ": " + uri.toString(), e);
      ret = new Response();
    } catch (UnsupportedEncodingException e) {
      Log.e(RestClient.tag, "A UrlEncodedFormEntity was created with an unsupported encoding.", e);
      ret = new Response();
    }
    return ret;
  }

}
