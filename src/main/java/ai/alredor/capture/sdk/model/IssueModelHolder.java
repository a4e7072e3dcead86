package ai.alredor.capture.sdk.model;

/**
 * Holds the one Issue that device info and the upload chain fill in before it is sent.
 */
public class IssueModelHolder {
    private static Issue issue;

    /**
     * Every caller gets the same Issue for the life of the process, because nothing here resets
     * it.
     */
    public static Issue getInstance() {
        if (issue == null) {
            issue = new Issue();
        }
        return issue;
    }
}
