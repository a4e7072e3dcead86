/*
 * Holds the device and app facts sent with an issue; Gson writes each field under its
 * @SerializedName key, so renaming a key changes the uploaded JSON. Fields are only set, never
 * read back here. A field left unset stays null, and Gson by default leaves null fields out of the
 * output.
 */
package ai.alredor.capture.sdk.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson payload of the diagnostics file uploaded with every issue.
 */
public class Diagnostics {
    @SerializedName("appName")
    private String appName;

    @SerializedName("userAgent")
    private String userAgent;

    @SerializedName("browser")
    private String browser;

    @SerializedName("os")
    private String os;

    @SerializedName("osVersion")
    private String osVersion;

    @SerializedName("dateTime")
    private String dateTime;

    @SerializedName("screenWidth")
    private Integer screenWidth;

    @SerializedName("screenHeight")
    private Integer screenHeight;

    /**
     * Integer rather than int, so an unset ratio stays null and is omitted instead of being
     * written as 0.
     */
    @SerializedName("pixelRatio")
    private Integer pixelRatio;

    /**
     * The issue form test finds here the category id it started the form with, e.g. "shot-1".
     */
    @SerializedName("category")
    private String category;

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setBrowser(String browser) {
        this.browser = browser;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public void setScreenWidth(Integer screenWidth) {
        this.screenWidth = screenWidth;
    }

    public void setScreenHeight(Integer screenHeight) {
        this.screenHeight = screenHeight;
    }

    public void setPixelRatio(Integer pixelRatio) {
        this.pixelRatio = pixelRatio;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
