// Stand-in for the Kingdee Cosmic platform (kd.bos): the file services (need the host's file storage).
package kd.bos.fileservice;

public final class FileServiceFactory {
    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        throw new UnsupportedOperationException("FileServiceFactory.getAttachmentFileService");
    }

    public static FileService getImageFileService() {
        throw new UnsupportedOperationException("FileServiceFactory.getImageFileService");
    }
}
