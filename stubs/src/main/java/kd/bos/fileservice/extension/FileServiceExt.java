// Stand-in for the Kingdee Cosmic platform (kd.bos): file service extension (maps a file URL to its stored path).
package kd.bos.fileservice.extension;

public interface FileServiceExt {
    String getRealPath(String url);
}
