// Stand-in for the Kingdee Cosmic platform (kd.bos): listener of attachment uploads; every method has a no-op default.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface UploadListener {
    default void upload(EventObject evt) {
    }

    default void afterUpload(EventObject evt) {
    }
}
