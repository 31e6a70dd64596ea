// Stand-in for Aspose.Words (paid, not available here): receiver of warnings raised while a document is processed.
package com.aspose.words;

public interface IWarningCallback {
    void warning(WarningInfo info);
}
