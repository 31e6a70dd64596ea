/*
 * Selects which pages to extract. freeSelection only matters for the custom type; there, "1,3,5-8"
 * names pages 1, 3, 5, 6, 7 and 8.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;

/**
 * 提取页码范围：type 同 IeSelectRangeEnum，3 为自定义，此时 freeSelection 如 "1,3,5-8"
 */
public class PageSelection implements Serializable {

    private int type;
    private String freeSelection;

    public int getType() { return type; }

    public void setType(int type) { this.type = type; }

    public String getFreeSelection() { return freeSelection; }

    public void setFreeSelection(String freeSelection) { this.freeSelection = freeSelection; }
}
