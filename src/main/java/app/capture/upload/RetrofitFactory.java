/*
 * Builds the Retrofit clients used by the upload chain. createWithSiteOrigin makes the API client,
 * whose interceptor adds authorization and origin headers to each request. createForUploadUrl
 * makes a client without those headers, whose host is taken from the stored uploadURL. Both use
 * newHttpClientBuilder's timeouts and TLS settings, and the static authToken and prefs are shared
 * by every caller.
 */
package app.capture.upload;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import app.capture.internal.AlredorUtils;
import app.capture.internal.SdkPreferences;
import app.capture.internal.StringUtils;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitFactory {
    public static SdkPreferences prefs;
    /**
     * AuthCallback sets this to "JWT " followed by the returned token.
     */
    public static String authToken = "";
    /**
     * The issue server; a host app or a test may point it elsewhere before the first request.
     */
    public static String apiBaseUrl = "https://api.issuekit.example/";

    /**
     * Creates and configures a Retrofit instance for making API calls.
     *
     * @param siteOrigin The site-origin value for API requests
     * @return Configured Retrofit instance
     */
    public static Retrofit createWithSiteOrigin(String siteOrigin) {
        OkHttpClient.Builder httpClient = newHttpClientBuilder();
        // The lambda reads authToken on every request, so a token set after this client was built
        // is still sent; siteOrigin, by contrast, is fixed when the client is built.
        httpClient.addInterceptor(chain ->
                chain.proceed(chain.request().newBuilder()
                        .addHeader("Authorization", authToken)
                        .addHeader("alredor-client-id", "YOUR_CLIENT_ID")
                        .addHeader("alredor-client-version", "1.0.5")
                        .addHeader("site-origin", siteOrigin)
                        .addHeader("origin", "https://app.issuekit.example")
                        .build()));

        return new Retrofit.Builder()
                .baseUrl(apiBaseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient.build())
                .build();
    }

    // Base URL is taken from the host of the stored upload URL
    public static Retrofit createForUploadUrl(Context context) {
        // Preferences are created from the first caller's context and then reused for every later
        // call.
        if (prefs == null) {
            prefs = new SdkPreferences(context);
        }

        String url = prefs.prefs.getString("uploadURL", "");

        String baseUrl = null;
        try {
            Uri uri = Uri.parse(url);
            // Only the authority (host plus any port) is kept and given an https scheme, so the
            // stored URL's path and query are dropped.
            baseUrl = "https://" + uri.getAuthority();
        } catch (Exception e) {
            AlredorUtils.showToast("Something went wrong");
            Log.e("NetworkManagerSDK", StringUtils.isNullOrBlank(e.getMessage()) ? "Exception message is empty" : e.getMessage(),
                    e);
        }

        // This builder gets no interceptor, so upload requests carry no Authorization or origin
        // headers.
        OkHttpClient.Builder httpClient = newHttpClientBuilder();

        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient.build())
                .build();
    }

    /**
     * The builder is returned unbuilt so that createWithSiteOrigin can add its interceptor first.
     */
    public static OkHttpClient.Builder newHttpClientBuilder() {
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        // With only MODERN_TLS listed, cleartext http connections are refused.
        httpClient.connectTimeout(60L, TimeUnit.SECONDS)
                .readTimeout(60L, TimeUnit.SECONDS)
                .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS));
        return httpClient;
    }
}
