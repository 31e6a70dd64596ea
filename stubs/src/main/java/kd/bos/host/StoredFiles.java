// Stand-in for the Kingdee Cosmic platform (kd.bos): the host's attachment and image file services. A file stored under
// path P lives at <data folder>/<store>/P; upload returns P. getRealPath takes a P or a download URL (…?path=P…).
package kd.bos.host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.file.Files;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.extension.FileServiceExt;

public class StoredFiles implements FileService, FileServiceExt {
    public static final StoredFiles ATTACHMENTS = new StoredFiles("attachments");
    public static final StoredFiles IMAGES = new StoredFiles("images");

    private final String store;

    private StoredFiles(String store) {
        this.store = store;
    }

    /** The stored file of a path or URL; null when it names no stored file. */
    private File file(String pathOrUrl) {
        String path = getRealPath(pathOrUrl);
        return path == null || !path.startsWith("/") ? null : new File(new File(HostSettings.dataDir(), store), path);
    }

    /** Stores bytes under the path (used by the launcher for custom-control uploads). */
    public String save(String path, byte[] data) {
        File f = file(path);
        try {
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), data);
            return path;
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.uploadFailed);
        }
    }

    @Override
    public String upload(FileItem item) {
        String path = item.getPath().startsWith("/") ? item.getPath() : "/" + item.getPath();
        return save(path, readAll(item.getInStream()));
    }

    @Override
    public boolean exists(String path) {
        File f = file(path);
        return f != null && f.isFile();
    }

    @Override
    public InputStream getInputStream(String path) {
        File f = file(path);
        try {
            return new FileInputStream(f);
        } catch (IOException | NullPointerException e) {
            throw new KDException(e, BosErrorCode.downloadFailed, path);
        }
    }

    @Override
    public void delete(String path) {
        File f = file(path);
        if (f != null && f.exists() && !f.delete()) {
            throw new KDException(BosErrorCode.deleteFailed, path);
        }
    }

    @Override
    public FileServiceExt getFileServiceExt() {
        return this;
    }

    @Override
    public String getRealPath(String url) {
        if (url == null) {
            return null;
        }
        int at = url.indexOf("path=");
        if (at < 0) {
            return url;
        }
        String path = url.substring(at + 5);
        int amp = path.indexOf('&');
        try {
            return URLDecoder.decode(amp < 0 ? path : path.substring(0, amp), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] readAll(InputStream in) {
        try (InputStream s = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = s.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.uploadFailed);
        }
    }
}
