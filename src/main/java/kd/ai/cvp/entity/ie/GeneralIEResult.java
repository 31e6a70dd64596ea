/*
 * Groups nested types used in extraction results: Coordinate, an integer x/y point, and Dict, a
 * string-keyed map for one extracted value. Dict extends HashMap, so unknown keys survive a JSON
 * round trip, but each value must be cast from Object when read.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 信息提取结果的组成部分
 */
public class GeneralIEResult implements Serializable {

    /**
     * 坐标点
     */
    public static class Coordinate implements Serializable {

        private int x;
        private int y;

        public int getX() { return x; }

        public void setX(int x) { this.x = x; }

        public int getY() { return y; }

        public void setY(int y) { this.y = y; }
    }

    /**
     * 一个提取值；算法的字段在代码中不可见（新格式带 indexNew），按键值保存以保证JSON往返不丢数据
     */
    public static class Dict extends HashMap<String, Object> {
    }
}
