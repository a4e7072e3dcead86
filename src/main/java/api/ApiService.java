/*
 * Declares the Retrofit calls the upload chain makes. Relative paths resolve against the client's
 * base URL, and @Path and @Query values are URL-encoded by Retrofit.
 */
package api;

import ai.alredor.capture.sdk.model.Auth;
import ai.alredor.capture.sdk.model.Issue;

import com.google.gson.JsonObject;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * The issue server's REST interface, in the order the upload chain calls it.
 */
public interface ApiService {
    @POST("metadata")
    Call<Auth> sendMetadata(@Body JsonObject metadata);

    @GET("widgets/{widgetId}/uploads")
    Call<Auth> requestUpload(@Path("widgetId") String widgetId, @Query("fileName") String fileName);

    @PUT
    Call<ResponseBody> upload(@Url String uploadUrl, @Body RequestBody body);

    @POST("widgets/{widgetId}/issues")
    Call<Auth> createIssue(@Path("widgetId") String widgetId, @Body Issue issue);
}
