/*
 * Lists the page-range options by numeric code and looks them up by that code. Both public lookups
 * go through getAllEnumsByType, and because the codes 1 to 3 are distinct, its list holds at most
 * one entry.
 */
package kd.ai.cvp.common.Enum;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 页码选择范围条件枚举
 */
public enum IeSelectRangeEnum {
    FIVE_BEGIN_FIVE_END(1, "文档前5页和后5页"),
    ALL(2, "全部页面"),
    CUSTOMIZE(3, "");

    private int selectType;
    private String description;

    IeSelectRangeEnum(int selectType, String description) {
        this.selectType = selectType;
        this.description = description;
    }

    public int getSelectType() {
        return selectType;
    }

    public String getDescription() {
        return description;
    }

    /**
     * An unknown code such as 4 returns false here and null from getAnEnumBySelectType.
     */
    public static boolean existSelectType(int type) {
        List<IeSelectRangeEnum> collect = getAllEnumsByType(type);
        if (!collect.isEmpty()) {
            return true;
        }
        return false;
    }

    public static IeSelectRangeEnum getAnEnumBySelectType(int selectType) {
        List<IeSelectRangeEnum> collect = getAllEnumsByType(selectType);
        if (!collect.isEmpty()) {
            return collect.get(0);
        }
        return null;
    }

    private static List<IeSelectRangeEnum> getAllEnumsByType(int selectType) {
        IeSelectRangeEnum[] values = IeSelectRangeEnum.values();
        return Arrays.stream(values).filter(select -> select.getSelectType() == selectType).collect(Collectors.toList());
    }
}
