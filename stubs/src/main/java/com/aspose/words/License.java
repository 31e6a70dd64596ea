// Stand-in for Aspose.Words (paid, not available here): the licence; there is no licence file or key, so setLicense always refuses.
package com.aspose.words;

import java.io.InputStream;

public class License {
    public void setLicense(InputStream stream) throws Exception {
        // The stream is ignored and every call throws, unlike Aspose.Words, which applies a valid
        // licence read from it.
        throw new Exception("No Aspose.Words licence is available");
    }
}
