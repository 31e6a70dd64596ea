/*
 * type is inherited by TieShowF7ResultVO, so a selection result still names the base data type
 * that was requested.
 */
package kd.ai.cvp.entity;

import java.io.Serializable;

/**
 * 前端请求打开的基础资料F7（type 如 currency）
 */
public class TieShowF7VO implements Serializable {

    private String type;

    public String getType() { return type; }

    public void setType(String type) { this.type = type; }
}
