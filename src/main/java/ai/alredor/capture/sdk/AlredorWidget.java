/*
 * Entry point for the capture SDK. A lazily created singleton hands out an Initialize builder that
 * collects invocation events into one static list. On build, the builder passes the application,
 * the widget id and that list to SdkInitializer. captureNow opens AlredorWidgetScreen directly,
 * but only after getInstance has been called at least once.
 */
package ai.alredor.capture.sdk;

import app.core.SdkInitializer;

import ai.alredor.capture.sdk.ui.AlredorWidgetScreen;
import ai.alredor.capture.sdk.utils.AlredorInvocationEvent;

import android.app.Application;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;

public class AlredorWidget {
    private static AlredorWidget instance;
    /**
     * Shared by every Initialize builder. setAlredorInvocationEvents appends to it without
     * dropping duplicates, and SdkInitializer keeps a reference to this same list.
     */
    private static final ArrayList<AlredorInvocationEvent> alredorInvocationEventList = new ArrayList<>();

    private AlredorWidget() {
        // SPECIALLY TO PREVENT CREATING INSTANCE
    }

    public static AlredorWidget getInstance() {
        if (instance == null) {
            instance = new AlredorWidget();
        }
        return instance;
    }

    public static void captureNow() {
        // Does nothing until getInstance has created the singleton.
        if (instance != null) {
            AlredorWidgetScreen.start();
        }
    }

    @NonNull
    public Initialize initialize(@NonNull Application application, @NonNull String widgetId) {
        return new Initialize(application, widgetId);
    }

    public static class Initialize {
        private final Application application;
        private final String widgetId;

        private Initialize(Application application, String widgetId) {
            this.application = application;
            this.widgetId = widgetId;
        }

        /**
         * Set the events before calling build, because SdkInitializer.start checks the list for
         * DEVICE_SHAKE only once.
         */
        public void build() {
            new SdkInitializer(application, widgetId, alredorInvocationEventList).start();
        }

        public Initialize setAlredorInvocationEvents(@NonNull AlredorInvocationEvent... alredorInvocationEvents) {
            alredorInvocationEventList.addAll(Arrays.asList(alredorInvocationEvents));
            return this;
        }
    }
}
