// Stand-in for the Kingdee Cosmic platform (kd.bos): the temporary file cache. A saved file gets the id
// "tempfile-<uuid>", is kept at <data folder>/tempfiles/<id> and is addressed by the URL
// <domain context>/tempfile/download.do?configKey=redis.serversForCache&id=<id> (further parameters such as
// kd_cs_ticket/kdcdc are ignored). The timeout is not enforced: the files stay until the data folder is cleared.
package kd.bos.host;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.cache.tempfile.BaseTempFileCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.url.UrlService;

public class TempFiles extends BaseTempFileCache {
    public static final TempFiles INSTANCE = new TempFiles();
    private static final Pattern ID = Pattern.compile("(tempfile-[0-9a-fA-F-]+)");

    private static File file(String url) {
        Matcher m = url == null ? null : ID.matcher(url);
        return m != null && m.find() ? new File(new File(HostSettings.dataDir(), "tempfiles"), m.group(1)) : null;
    }

    @Override
    public boolean exists(String url) {
        File f = file(url);
        return f != null && f.isFile();
    }

    @Override
    public InputStream getInputStream(String url) {
        File f = file(url);
        try {
            return new FileInputStream(f);
        } catch (IOException | NullPointerException e) {
            throw new KDException(e, BosErrorCode.downloadFailed, url);
        }
    }

    @Override
    public String saveAsFullUrl(String fileName, InputStream in, int timeoutSeconds) {
        return saveAsUrl(fileName, StoredFiles.readAll(in), timeoutSeconds);
    }

    @Override
    public String saveAsUrl(String fileName, InputStream in, int timeoutSeconds) {
        return saveAsUrl(fileName, StoredFiles.readAll(in), timeoutSeconds);
    }

    @Override
    public String saveAsUrl(String fileName, byte[] data, int timeoutSeconds) {
        String id = "tempfile-" + UUID.randomUUID();
        String url = UrlService.getDomainContextUrl() + "/tempfile/download.do?configKey=redis.serversForCache&id=" + id;
        File f = file(url);
        try {
            f.getParentFile().mkdirs();
            Files.copy(new ByteArrayInputStream(data), f.toPath());
            return url;
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.uploadFailed);
        }
    }
}
