// Stand-in for the Cosmic platform's UrlService: the full URL of an attachment, which on this host is its file: URL.
package kd.bos.url;

public class UrlService {

    public static String getAttachmentFullUrl(String url) {
        return url;
    }
}
