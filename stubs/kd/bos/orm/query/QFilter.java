package kd.bos.orm.query;

/** Host platform stand-in: query filter: "property compare value", with "=" and "in". */
public class QFilter {

    private final String property;
    private final String compare;
    private final Object value;

    public QFilter(String property, String compare, Object value) {
        this.property = property;
        this.compare = compare;
        this.value = value;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String toSql() {
        return property + " " + compare + ("in".equals(compare) ? " (?)" : " ?");
    }

    public Object getValue() {
        return value;
    }
}
