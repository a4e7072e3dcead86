/*
 * Process-wide holder for the Application, set by init and read through getInstance by SDK code
 * that has no Context of its own.
 */
package app.core;

import android.app.Application;

public class ApplicationHolder {

    public final Application application;
    public static ApplicationHolder instance;

    public ApplicationHolder(Application application) {
        super();
        this.application = application;
    }

    public static ApplicationHolder getInstance() {
        // Returns null until init has run; SdkInitializer calls init first in its constructor.
        return instance;
    }


    public static void init(Application application) {
        instance = new ApplicationHolder(application);
    }

    public Application getApplication() {
        return application;
    }
}
