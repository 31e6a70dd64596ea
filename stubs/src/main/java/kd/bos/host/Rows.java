// Stand-in for the Kingdee Cosmic platform: the host's query engine over loaded rows. A path "a.b.c" follows basedata
// objects (and collects over entry / multi-basedata rows: a condition on those holds when one row matches); a QFilter
// applies its and/or children left to right; values compare type-tolerantly ("12" = 12L, true = "1", a basedata
// object = its pk); operators =, !=, <>, >, >=, <, <=, in, not in, like, not like (% and _), is null, is not null.
package kd.bos.host;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

/**
 * Conditions are evaluated in Java over objects that are already built, while the platform's ORM
 * turns a QFilter into SQL that the database runs, so null handling, text collation and type
 * conversion follow the rules below rather than the database's.
 */
public final class Rows {
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

    private Rows() {
    }

    /** The value at a dotted path; a list when the path passes through a collection. */
    public static Object resolve(DynamicObject row, String path) {
        Object cur = row;
        for (String seg : path.trim().split("\\.")) {
            if (cur instanceof DynamicObject) {
                cur = ((DynamicObject) cur).get(seg);
            } else if (cur instanceof Collection) {
                List<Object> out = new ArrayList<>();
                for (Object item : (Collection<?>) cur) {
                    Object v = item instanceof DynamicObject ? ((DynamicObject) item).get(seg) : null;
                    if (v instanceof Collection) {
                        out.addAll((Collection<?>) v);
                    } else {
                        out.add(v);
                    }
                }
                cur = out;
            } else {
                return null;
            }
        }
        return cur;
    }

    public static boolean match(DynamicObject row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !match(row, f)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean match(DynamicObject row, QFilter f) {
        boolean r = test(resolve(row, f.getProperty()), f.getCP(), f.getValue());
        for (QFilter.QFilterNest n : f.getNests()) {
            boolean m = match(row, n.getFilter());
            r = "or".equalsIgnoreCase(n.getOp()) ? r || m : r && m;
        }
        return r;
    }

    public static boolean test(Object left, String cp, Object right) {
        String op = cp.trim().toLowerCase().replaceAll("\\s+", " ");
        if (left instanceof Collection) {
            for (Object item : (Collection<?>) left) {
                if (test(item, op, right)) {
                    return true;
                }
            }
            return ((Collection<?>) left).isEmpty() && test(null, op, right);
        }
        Object l = plain(left);
        switch (op) {
            case "=":
                return compare(l, plain(right)) == 0;
            case "!=":
            case "<>":
                return compare(l, plain(right)) != 0;
            case ">":
                return l != null && compare(l, plain(right)) > 0;
            case ">=":
                return l != null && compare(l, plain(right)) >= 0;
            case "<":
                return l != null && right != null && compare(l, plain(right)) < 0;
            case "<=":
                return l != null && right != null && compare(l, plain(right)) <= 0;
            case "in":
            case "not in":
                return in(l, right) != "not in".equals(op);
            case "like":
            case "not like":
                return (l != null && Pattern.compile(likeRegex(String.valueOf(right)), Pattern.DOTALL)
                        .matcher(l.toString()).matches()) != "not like".equals(op);
            case "is null":
                return l == null || "".equals(l);
            case "is not null":
                return l != null && !"".equals(l);
            default:
                throw new KDBizException("不支持的比较符：" + cp);
        }
    }

    private static boolean in(Object l, Object values) {
        if (values instanceof Collection) {
            values = ((Collection<?>) values).toArray();
        }
        if (values != null && values.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(values); i++) {
                if (compare(l, plain(Array.get(values, i))) == 0) {
                    return true;
                }
            }
            return false;
        }
        return compare(l, plain(values)) == 0;
    }

    private static String likeRegex(String pattern) {
        StringBuilder sb = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            sb.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return sb.toString();
    }

    /** A value as a query gives it: a basedata object becomes its pk, a multi-language text its text. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : v;
    }

    /** Type-tolerant order: nulls first; numbers (and numeric texts), booleans, dates by value; else as text. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        if (a instanceof Date || b instanceof Date) {
            Long x = millis(a);
            Long y = millis(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean bool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        BigDecimal n = number(v);
        return n != null ? n.signum() != 0 : "true".equalsIgnoreCase(v.toString().trim());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        return v instanceof String && NUMBER.matcher(s).matches() ? new BigDecimal(s) : null;
    }

    private static Long millis(Object v) {
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        try {
            DynamicObject scratch = new DynamicObject(null);
            scratch.set("v", v);
            return scratch.getDate("v").getTime();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Sorts by "path [asc|desc], ..." (nulls first ascending). */
    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> all = null;
        for (String part : orderBy.split(",")) {
            String[] p = part.trim().split("\\s+");
            Comparator<DynamicObject> c = (x, y) -> compare(first(resolve(x, p[0])), first(resolve(y, p[0])));
            c = p.length > 1 && "desc".equalsIgnoreCase(p[1]) ? c.reversed() : c;
            all = all == null ? c : all.thenComparing(c);
        }
        rows.sort(all);
    }

    private static Object first(Object v) {
        return v instanceof List ? (((List<?>) v).isEmpty() ? null : ((List<?>) v).get(0)) : v;
    }
}
