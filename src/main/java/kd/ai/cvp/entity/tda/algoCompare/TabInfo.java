/*
 * One difference-type tab: a type code and the name shown for it, both mutable strings that are
 * null until set.
 */
package kd.ai.cvp.entity.tda.algoCompare;

import java.io.Serializable;

/**
 * 一个差异类型页签
 */
public class TabInfo implements Serializable {

    private String type;        //差异类型
    private String showName;    //显示名称

    public String getType() { return type; }

    public void setType(String type) { this.type = type; }

    public String getShowName() { return showName; }

    public void setShowName(String showName) { this.showName = showName; }
}
