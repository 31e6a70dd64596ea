// Stand-in for Aspose.Words (paid, not available here): a Word document. Without a licence nothing past the licence check may run, so every member refuses.
package com.aspose.words;

import java.io.InputStream;
import java.io.OutputStream;

public class Document {
    /**
     * Real Aspose.Words parses the stream into a document. Here construction always throws, so no
     * Document instance exists to call the other members on.
     */
    public Document(InputStream stream) throws Exception {
        throw new UnsupportedOperationException("Document.<init>: Aspose.Words is not available");
    }

    public Document(String fileName) throws Exception {
        throw new UnsupportedOperationException("Document.<init>: Aspose.Words is not available");
    }

    public void setWarningCallback(IWarningCallback callback) {
        throw new UnsupportedOperationException("Document.setWarningCallback: Aspose.Words is not available");
    }

    public void setFontSettings(FontSettings fontSettings) {
        throw new UnsupportedOperationException("Document.setFontSettings: Aspose.Words is not available");
    }

    public int getPageCount() throws Exception {
        throw new UnsupportedOperationException("Document.getPageCount: Aspose.Words is not available");
    }

    public void save(OutputStream stream, int saveFormat) throws Exception {
        throw new UnsupportedOperationException("Document.save: Aspose.Words is not available");
    }

    public void save(String fileName, int saveFormat) throws Exception {
        throw new UnsupportedOperationException("Document.save: Aspose.Words is not available");
    }

    public void cleanup() throws Exception {
        throw new UnsupportedOperationException("Document.cleanup: Aspose.Words is not available");
    }
}
