package ai.alredor.capture.sdk.model;

/**
 * Immutable description of one issue to upload.
 */
public class IssueContent {
    private final String fileName, summaryText, descriptionText, issueType,attachmentFileId;

    /**
     * The mediaType argument is stored as issueType, and the argument order differs from the field
     * declaration order.
     */
    public IssueContent(String attachmentFileId, String fileName, String summaryText, String descriptionText, String mediaType) {
        this.attachmentFileId = attachmentFileId;
        this.fileName = fileName;
        this.summaryText = summaryText;
        this.descriptionText = descriptionText;
        this.issueType = mediaType;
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
