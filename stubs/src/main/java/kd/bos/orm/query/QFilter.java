// Stand-in for the Kingdee Cosmic platform (kd.bos): a query condition: (property, compare operator, value) joined with further conditions by and/or,
// applied left to right. Evaluated by the host's query engine.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("and", filter));
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest("or", filter));
        return this;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public List<QFilterNest> getNests() {
        return nests;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(").append(property).append(' ').append(cp).append(' ')
                .append(value instanceof Object[] ? Arrays.deepToString((Object[]) value) : String.valueOf(value));
        for (QFilterNest n : nests) {
            sb.append(' ').append(n.getOp()).append(' ').append(n.getFilter());
        }
        return sb.append(')').toString();
    }

    public static final class QFilterNest {
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        /** "and" or "or". */
        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
