// Stand-in for the Kingdee Cosmic platform (kd.bos): URLs of the platform's web server; the base is -Ddomain.contextUrl (default http://127.0.0.1:8080/ierp).
package kd.bos.url;

public final class UrlService {
    private UrlService() {
    }

    public static String getDomainContextUrl() {
        String url = System.getProperty("domain.contextUrl", "http://127.0.0.1:8080/ierp");
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** The download URL of a stored image path; a full URL is returned as it is. */
    public static String getImageFullUrl(String path) {
        if (path == null || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return getDomainContextUrl() + "/attachment/download.do?path=" + (path.startsWith("/") ? path : "/" + path);
    }
}
