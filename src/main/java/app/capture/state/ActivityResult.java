/*
 * Mutable pair of an activity result code and the Intent returned with it.
 */
package app.capture.state;

import android.content.Intent;

public class ActivityResult {
    public int resultCode;
    public Intent data;

    public ActivityResult(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }
}
