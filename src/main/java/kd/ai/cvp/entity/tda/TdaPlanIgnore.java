/*
 * Maps the integer codes of the parts a comparison plan can ignore (footer, header and contents)
 * to a key string and an entity string. The two static methods turn a list of codes into the
 * matching keys or entity strings.
 */
package kd.ai.cvp.entity.tda;

import java.util.ArrayList;
import java.util.List;

public enum TdaPlanIgnore {
    FOOTER(1,"footeritem","footer"),
    HEADER(2,"headeritem","header"),
    CONTENT(3,"contentsitem","contents");

    TdaPlanIgnore(int value, String key, String entityStr){
        this.value = value;
        this.key = key;
        this.entityStr = entityStr;
    }

    private int value;
    private String key;
    private String entityStr;

    public int getValue() {
        return value;
    }

    /**
     * Setters change the constant itself, which is shared across the JVM, so the change is seen by
     * every later lookup.
     */
    public void setValue(int value) {
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getEntityStr() {
        return entityStr;
    }

    public void setEntityStr(String entityStr) {
        this.entityStr = entityStr;
    }


    /**
     * Results follow the enum's declaration order, not the order of vals: [3,1] gives [footeritem,
     * contentsitem]. A code repeated in vals is added once for each time it appears, and codes
     * with no matching constant are skipped. Null or empty input returns an empty list, and a null
     * element throws NullPointerException when it is unboxed.
     */
    public static List<String> getKeyListByValue(List<Integer> vals){
        List<String> keys = new ArrayList<>(16);
        if (vals == null || vals.isEmpty()){
            return keys;
        }
        for (TdaPlanIgnore v : TdaPlanIgnore.values()){
            for (Integer val : vals){
                // val is unboxed for the == test, so numbers are compared, not Integer references.
                if (v.getValue() == val){
                    keys.add(v.getKey());
                }
            }
        }
        return keys;
    }


    /**
     * Uses the same matching and ordering as getKeyListByValue but returns entity strings, so [2]
     * gives [header].
     */
    public static List<String> getEntityStrListByValue(List<Integer> vals){
        List<String> viewStrs = new ArrayList<>(16);
        if (vals == null || vals.isEmpty()){
            return viewStrs;
        }
        for (TdaPlanIgnore v : TdaPlanIgnore.values()){
            for (Integer val : vals){
                if (val == v.getValue()){
                    viewStrs.add(v.getEntityStr());
                }
            }
        }
        return viewStrs;
    }
}
