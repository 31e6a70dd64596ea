// Stand-in for Aspose.Words (paid, not available here): output formats of Document.save.
package com.aspose.words;

public final class SaveFormat {
    public static final int PDF = 40;

    private SaveFormat() {
    }
}
