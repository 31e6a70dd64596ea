// Stand-in for the Kingdee Cosmic platform (kd.bos): a file service (attachments, images).
package kd.bos.fileservice;

import java.io.InputStream;

import kd.bos.fileservice.extension.FileServiceExt;

public interface FileService {
    String upload(FileItem item);

    boolean exists(String path);

    InputStream getInputStream(String path);

    void delete(String path);

    FileServiceExt getFileServiceExt();
}
