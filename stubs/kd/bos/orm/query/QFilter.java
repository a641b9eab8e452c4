// Stand-in for the host platform: a condition on a row's path, operators =, !=, in and not in, joined by and.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;

    private final String cp;

    private final Object value;

    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /**
     * A reference compares by its key; values compare by their text, true and false as 1 and 0.
     */
    public boolean test(DynamicObject row) {
        String actual = text(row.get(property));
        boolean result;
        switch (cp) {
            case "=":
                result = actual != null && actual.equals(text(value));
                break;
            case "!=":
                result = actual == null || !actual.equals(text(value));
                break;
            case "in":
                result = texts().contains(actual);
                break;
            case "not in":
                result = !texts().contains(actual);
                break;
            default:
                // Any other operator throws here, while the platform's QFilter also accepts
                // operators such as >, < and like.
                throw new IllegalArgumentException("unsupported operator " + cp);
        }
        return result && ands.stream().allMatch(filter -> filter.test(row));
    }

    public static boolean testAll(QFilter[] filters, DynamicObject row) {
        return filters == null || Arrays.stream(filters).allMatch(filter -> filter == null || filter.test(row));
    }

    private List<String> texts() {
        Collection<?> values = value instanceof Collection ? (Collection<?>) value
                : Arrays.asList(value instanceof Object[] ? (Object[]) value : new Object[]{value});
        return values.stream().map(QFilter::text).collect(Collectors.toList());
    }

    private static String text(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean || "true".equals(value) || "false".equals(value)) {
            return Boolean.parseBoolean(String.valueOf(value)) ? "1" : "0";
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return value == null ? null : String.valueOf(value);
    }
}
