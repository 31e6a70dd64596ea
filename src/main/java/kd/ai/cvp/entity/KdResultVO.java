/*
 * Holds the error code and description returned by the cloud gateway on failure. errcode is a
 * primitive int, so a missing code reads as 0.
 */
package kd.ai.cvp.entity;

/**
 * 苍穹云网关的错误返回
 */
public class KdResultVO {

    private int errcode;
    private String description;

    public int getErrcode() { return errcode; }

    public void setErrcode(int errcode) { this.errcode = errcode; }

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }
}
