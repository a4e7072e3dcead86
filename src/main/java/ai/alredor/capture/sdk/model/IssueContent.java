/*
 * Immutable value handed to the uploader for one issue. It carries an attachment id, file name,
 * summary, description and issue type, all fixed in the constructor and exposed through getters.
 */
package ai.alredor.capture.sdk.model;

public class IssueContent {
    /**
     * Any of these may be null. The crash path in SdkInitializer passes a null attachment id, and
     * also a null file name when writing the crash file failed.
     */
    private final String fileName, summaryText, descriptionText, issueType,attachmentFileId;

    /**
     * The argument order differs from the field declaration order.
     */
    public IssueContent(String attachmentFileId, String fileName, String summaryText, String descriptionText, String issueType) {
        this.attachmentFileId = attachmentFileId;
        this.fileName = fileName;
        this.summaryText = summaryText;
        this.descriptionText = descriptionText;
        this.issueType = issueType;
    }

    public String getFileName() {
        return fileName;
    }

    public String getSummaryText() {
        return summaryText;
    }

    public String getDescriptionText() {
        return descriptionText;
    }

    public String getIssueType() {
        return issueType;
    }

    public String getAttachmentFileId() {
        return attachmentFileId;
    }

}
