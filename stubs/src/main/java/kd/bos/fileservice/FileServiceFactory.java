// Stand-in for the Kingdee Cosmic platform (kd.bos): the file services stored in the host's data folder (kd.bos.host.StoredFiles).
package kd.bos.fileservice;

import kd.bos.host.StoredFiles;

public final class FileServiceFactory {
    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return StoredFiles.ATTACHMENTS;
    }

    public static FileService getImageFileService() {
        return StoredFiles.IMAGES;
    }
}
