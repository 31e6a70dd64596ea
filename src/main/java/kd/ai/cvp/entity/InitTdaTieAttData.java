/*
 * Extends AttData with one extra string, the id of a temporary file, and inherits every other
 * attachment field and its serializability from the parent.
 */
package kd.ai.cvp.entity;

import kd.ai.cvp.entity.tda.att.AttData;

public class InitTdaTieAttData extends AttData {

    private static final long serialVersionUID = -4704362467186470137L;

    private String tempFileId;

    public String getTempFileId() {
        return tempFileId;
    }

    public void setTempFileId(String tempFileId) {
        this.tempFileId = tempFileId;
    }
}
