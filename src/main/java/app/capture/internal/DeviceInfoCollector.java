/*
 * Fills the shared IssueModelHolder instance with facts about the running app and device: the app
 * label, screen size in pixels, platform name and release, and the HTTP user agent, then package
 * name, version and Build identifiers. Fields set before the package lookup are kept even if that
 * lookup fails; the fields after it are then left as they were.
 */
package app.capture.internal;

import ai.alredor.capture.sdk.model.IssueModelHolder;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import app.core.ApplicationHolder;

public class DeviceInfoCollector {
    public void collectDeviceInfo() {
        Application application = ApplicationHolder.instance.application;
        IssueModelHolder.getInstance().titleOfThePage = application.getApplicationContext().getApplicationInfo().loadLabel(application.getPackageManager()).toString();
        // Display metrics follow the current orientation, so width and height swap when the device
        // is rotated.
        int width = application.getResources().getDisplayMetrics().widthPixels;
        int height = application.getResources().getDisplayMetrics().heightPixels;
        IssueModelHolder.getInstance().screenWidth = String.valueOf(width);
        IssueModelHolder.getInstance().screenHeight = String.valueOf(height);
        // System.getProperty returns null when "http.agent" is unset, and userAgent is then stored
        // as null.
        String userAgent = System.getProperty("http.agent");
        IssueModelHolder.getInstance().browserName = "NA";
        IssueModelHolder.getInstance().operatingSystemName = "Android";
        IssueModelHolder.getInstance().operatingSystemVersion = String.valueOf(android.os.Build.VERSION.RELEASE);
        IssueModelHolder.getInstance().userAgent = userAgent;

        try {
            PackageInfo pInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
            IssueModelHolder.getInstance().setAppPackage(pInfo.packageName);
            IssueModelHolder.getInstance().setAppVersion(pInfo.versionName);

            IssueModelHolder.getInstance().setAppName(application.getApplicationInfo().loadLabel(application.getPackageManager()).toString());

            IssueModelHolder.getInstance().setManufacturer(Build.MANUFACTURER);
            IssueModelHolder.getInstance().setModel(Build.MODEL);
            IssueModelHolder.getInstance().setDevice(Build.DEVICE);
            IssueModelHolder.getInstance().setBrand(Build.BRAND);
            IssueModelHolder.getInstance().setProduct(Build.PRODUCT);
            IssueModelHolder.getInstance().setType(Build.TYPE);
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up the app's own package rarely fails; if it does, the user sees a toast and
            // every Build field in the try block is skipped too.
            AlredorUtils.showToast("Something went wrong");
            Log.e("DeviceInformation", StringUtils.isNullOrBlank(e.getMessage())?"Exception message is empty":e.getMessage(), e);
        }

    }
}
