// Stand-in for the Kingdee Cosmic platform (kd.bos): text encryption; a reversible encoding (marker prefix + Base64 of UTF-8).
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class Encrypters {
    private static final String MARKER = "kdenc:";

    private Encrypters() {
    }

    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        return MARKER + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Decodes an encoded text; a text without the marker was never encoded and is returned as it is. */
    public static String decode(String text) {
        if (text == null || !text.startsWith(MARKER)) {
            return text;
        }
        return new String(Base64.getDecoder().decode(text.substring(MARKER.length())), StandardCharsets.UTF_8);
    }
}
