/*
 * Gson-mapped report of one issue. It holds the user-entered summary and description, page and
 * project fields, attachment ids, logs, screen and browser details, and device and app details.
 * Each SerializedName key equals its field name, so renaming a field leaves the JSON key unchanged
 * only because the annotation pins it. Public fields are assigned directly. The device and app
 * fields are private and are written through setters; only appName can also be read.
 */
package ai.alredor.capture.sdk.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Issue {
    @SerializedName(value = "summary")
    public String summary;

    @SerializedName(value = "description")
    public String description;

    @SerializedName("titleOfThePage")
    public String titleOfThePage;

    @SerializedName("pageURL")
    public String pageURL;

    @SerializedName("project")
    public String project;

    @SerializedName("newAttachments")
    public List<String> newAttachments = new ArrayList<>();

    /**
     * Dimensions are held as strings, so they appear as JSON strings rather than numbers.
     */
    @SerializedName("tabWidth")
    public String tabWidth;

    @SerializedName("tabHeight")
    public String tabHeight;

    @SerializedName("browserName")
    public String browserName;
    @SerializedName("browserVersion")
    public String browserVersion;

    @SerializedName("screenWidth")
    public String screenWidth;
    @SerializedName("screenHeight")
    public String screenHeight;

    @SerializedName("userAgent")
    public String userAgent;

    @SerializedName("operatingSystemName")
    public String operatingSystemName;
    @SerializedName("operatingSystemVersion")
    public String operatingSystemVersion;

    @SerializedName("logs")
    public List<String> logs = new ArrayList<>();


    /**
     * The private fields from here down have no getters except appName, so outside code can only
     * set them. Gson still reads them by reflection when it serializes.
     */
    @SerializedName("manufacturer")
    private String manufacturer;

    @SerializedName("model")
    private String model;

    @SerializedName("device")
    private String device;

    @SerializedName("brand")
    private String brand;

    @SerializedName("product")
    private String product;

    @SerializedName("type")
    private String type;

    @SerializedName("appVersion")
    private String appVersion;

    @SerializedName("appPackage")
    private String appPackage;

    @SerializedName("appName")
    private String appName;

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setAppPackage(String appPackage) {
        this.appPackage = appPackage;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
