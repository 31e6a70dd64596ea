// Stand-in for the Kingdee Cosmic platform (kd.bos): temporary file cache (files addressed by URL/id).
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {
    boolean exists(String url);

    InputStream getInputStream(String url);

    String saveAsFullUrl(String fileName, InputStream in, int timeoutSeconds);

    String saveAsUrl(String fileName, InputStream in, int timeoutSeconds);

    String saveAsUrl(String fileName, byte[] data, int timeoutSeconds);
}
