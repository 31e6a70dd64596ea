// Stand-in for Aspose.Words (paid, not available here): a warning raised while a document is processed.
package com.aspose.words;

public class WarningInfo {
    private final String description;

    public WarningInfo(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
