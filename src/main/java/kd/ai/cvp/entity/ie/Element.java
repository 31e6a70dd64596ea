/*
 * Holds a text element with its [begin, end) offsets. Its length is end - begin, so begin 3 and
 * end 7 cover four characters: positions 3 to 6.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;

/**
 * 文档要素（VariableSiteVO 的父类）：要素文字及其在原文中的位置 [begin, end)
 */
public class Element implements Serializable {

    private String text;
    private int begin;
    private int end;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getBegin() {
        return begin;
    }

    public void setBegin(int begin) {
        this.begin = begin;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }
}
