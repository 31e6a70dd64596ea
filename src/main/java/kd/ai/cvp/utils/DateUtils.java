/*
 * Parses date strings in several fixed patterns, formats dates as yyyy-MM-dd, and works out the
 * one-year subscription window that contains today. getCurrentPeriod does the window arithmetic on
 * LocalDate values in the system default zone. getCurrentSubScriptionDate and
 * getCurrentSubscriptionDateStr call it and convert its two keyed results into midnight Dates or
 * yyyy-MM-dd strings.
 */
package kd.ai.cvp.utils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 日期转换工具类
 */

public class DateUtils {

    private static String PATTERN_YYYY_MM_DD = "yyyy-MM-dd";

    /**
     * 解析日期字符串时依次尝试的格式
     */
    private static String[] PATTERNS = {
            "yyyy-MM-dd",
            "yyyyMMdd",
            "yyyy/MM/dd",
            "yyyy年MM月dd日",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy/MM/dd HH:mm:ss",
            "yyyy年MM月dd日 HH:mm:ss",
            "yyyy年MM月dd日 HH时mm分ss秒"
    };


    /**
     * 按支持的格式依次解析日期字符串，均不匹配时返回null
     *
     * @param inputDate
     * @return
     */
    public static Date parseFormatedDate(String inputDate) {
        // One formatter is reused, and its pattern is swapped on each pass, so the first pattern
        // that fits the input wins.
        SimpleDateFormat df = new SimpleDateFormat();
        for (String pattern : PATTERNS) {
            df.applyPattern(pattern);
            // Strict parsing rejects out-of-range fields, such as month 13, instead of rolling
            // them over.
            df.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date date = df.parse(inputDate, pos);
            // The whole string must be consumed. For example, "2023-01-05 10:00:00" stops at index
            // 10 under "yyyy-MM-dd" and is rejected there, then matches "yyyy-MM-dd HH:mm:ss"
            // later.
            if (date != null && pos.getIndex() == inputDate.length()) {
                return date;
            }
        }
        return null;
    }

    /**
     * 返回"yyyy-MM-dd"格式的时间
     *
     * @param date
     * @return
     */
    public static String dateToStringByYYYY_MM_DD(Date date) {
        // A new formatter is built on each call, so no SimpleDateFormat instance, which is not
        // thread-safe, is shared between callers.
        SimpleDateFormat sf = new SimpleDateFormat(PATTERN_YYYY_MM_DD);
        return sf.format(date);
    }

    /**
     * 获取当前的订阅日期范围
     *
     * @param beginDate  订阅的开始时间
     * @param expireDate 订阅的到期时间
     * @return
     */
    public static Map<String, LocalDate> getCurrentPeriod(Date beginDate, Date expireDate) {

        Map<String, LocalDate> map = new HashMap<>(10);
        LocalDate beginLocalDate = getLocalDateByDate(beginDate);
        LocalDate expireLocalDate = getLocalDateByDate(expireDate);
        LocalDate nowLocalDate = getLocalDateByDate(new Date());

        //获取当前日期和订阅到期日期的差;
        Period between = Period.between(nowLocalDate, expireLocalDate);
        int years = between.getYears(); //年
        int months = between.getMonths();// 月
        int days = between.getDays(); //日

        // Stepping back from expiry by whole years lands on the first anniversary date that is not
        // before today. For example, with expiry 2025-03-15 and today 2023-06-01, the gap is
        // 1y9m14d, so this gives 2024-03-15.
        LocalDate nearlyLocalDate = expireLocalDate.minusYears(years);
        LocalDate beforeLocale = null;
        LocalDate expireLocale = null;
        // Today is exactly an anniversary, so the window starts today and runs one year forward.
        // The start is not clamped to beginDate in this branch.
        if (months == 0 && days == 0) {
            beforeLocale = nearlyLocalDate;
            expireLocale = nearlyLocalDate.plusYears(1);
        } else {
            // Otherwise the window is the year before that anniversary, here 2023-03-15 to
            // 2024-03-15. Its start is clamped so it never precedes the subscription's beginDate.
            LocalDate beginLocale = nearlyLocalDate.minusYears(1);
            if (beginLocale.isBefore(beginLocalDate)) {
                beforeLocale = beginLocalDate;
            } else {
                beforeLocale = beginLocale;
            }
            expireLocale = nearlyLocalDate;
        }
        map.put("beginLocalDate", beforeLocale);
        map.put("expireLocalDate", expireLocale);
        return map;
    }

    /**
     * 获取当前的订阅日期范围
     *
     * @param beginDate  订阅的开始时间
     * @param expireDate 订阅的到期时间
     * @return
     */
    public static Map<String, Date> getCurrentSubScriptionDate(Date beginDate, Date expireDate) {
        Map<String, Date> resultMap = new HashMap<>(10);
        Map<String, LocalDate> currentPeriod = getCurrentPeriod(beginDate, expireDate);
        LocalDate currentBeginLocalDate = currentPeriod.get("beginLocalDate");
        LocalDate currentExpireLocalDate = currentPeriod.get("expireLocalDate");
        if (currentBeginLocalDate != null && currentExpireLocalDate != null) {
            //LocalDate转Date
            ZoneId zone = ZoneId.systemDefault();
            // Each LocalDate becomes midnight at the start of that day in the system default zone.
            Instant beginInstant = currentBeginLocalDate.atStartOfDay().atZone(zone).toInstant();
            Instant expireInstant = currentExpireLocalDate.atStartOfDay().atZone(zone).toInstant();
            resultMap.put("beginDate", Date.from(beginInstant));
            resultMap.put("expireDate", Date.from(expireInstant));
        }
        return resultMap;
    }

    /**
     * 将Date转LocalDate
     *
     * @param date
     * @return
     */
    private static LocalDate getLocalDateByDate(Date date) {
        // The calendar day depends on the JVM default zone, so the same Date can map to different
        // days on hosts in different zones.
        ZoneId zoneId = ZoneId.systemDefault();
        Instant instant = date.toInstant();
        LocalDateTime localDateTime = LocalDateTime.ofInstant(instant, zoneId);
        return localDateTime.toLocalDate();
    }

    /**
     * 获取当前的订阅日期范围字符串
     *
     * @param beginDate  订阅的开始时间
     * @param expireDate 订阅的到期时间
     * @return
     */
    public static Map<String, String> getCurrentSubscriptionDateStr(Date beginDate, Date expireDate) {
        Map<String, String> resultMap = new HashMap<>(10);

        Map<String, LocalDate> currentPeriod = getCurrentPeriod(beginDate, expireDate);
        LocalDate currentBeginLocalDate = currentPeriod.get("beginLocalDate");
        LocalDate currentExpireLocalDate = currentPeriod.get("expireLocalDate");
        if (currentBeginLocalDate != null && currentExpireLocalDate != null) {
            DateTimeFormatter df = DateTimeFormatter.ofPattern(PATTERN_YYYY_MM_DD);
            String currentBeginStr = currentBeginLocalDate.format(df);
            String currentExpireStr = currentExpireLocalDate.format(df);

            // The keys here differ from those used by getCurrentSubScriptionDate.
            resultMap.put("beginTimeStr", currentBeginStr);
            resultMap.put("expireStr", currentExpireStr);
        }
        return resultMap;
    }
}
