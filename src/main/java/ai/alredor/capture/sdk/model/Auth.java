package ai.alredor.capture.sdk.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson answer of the issue server: a token, or an upload slot for one file.
 */
public class Auth {
    /**
     * Each call's answer fills only some of these fields; Gson leaves a field null when its key is
     * missing.
     */
    @SerializedName("jwt")
    public String jwt;

    @SerializedName("fileName")
    public String fileName;

    @SerializedName("uploadURL")
    public String uploadURL;

    @SerializedName("attachmentId")
    public String attachmentId;
}
