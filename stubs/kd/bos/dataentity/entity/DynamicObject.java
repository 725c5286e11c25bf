/*
 * Any key is a property here, unlike the platform's type-bound DynamicObject.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/** Host platform stand-in: data entity: a map of properties, its pk is "id". */
public class DynamicObject {

    private final Map<String, Object> values = new HashMap<>();

    public Object get(String property) {
        return values.get(property);
    }

    public void set(String property, Object value) {
        values.put(property, value);
    }

    public String getString(String property) {
        return Objects.toString(get(property), null);
    }

    public long getLong(String property) {
        Object value = get(property);
        return value == null ? 0L : ((Number) value).longValue();
    }

    public Object getPkValue() {
        return get("id");
    }
}
