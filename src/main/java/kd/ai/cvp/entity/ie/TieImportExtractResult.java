/*
 * Wraps one extracted value as a string for importing into a business bill. The value is kept
 * exactly as set.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;

/**
 * 导入单据的一个提取值
 */
public class TieImportExtractResult implements Serializable {

    private String value;

    public String getValue() { return value; }

    public void setValue(String value) { this.value = value; }
}
