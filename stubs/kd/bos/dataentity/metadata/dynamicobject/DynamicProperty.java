package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Stand-in for the platform (kd.bos): in-memory, only the members this project calls. */
public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    /** text, dec, int, long, bool, date, base (a reference), baseid (its x_id twin), entry */
    private final String kind;

    public DynamicProperty(String name, String kind) {
        this.name = name;
        this.kind = kind;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(this);
    }

    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }

    /** The value an unset property reads as. */
    public Object defaultValue() {
        switch (kind) {
            case "text":
                return "";
            case "dec":
                return BigDecimal.ZERO;
            case "int":
                return 0;
            case "long":
                return 0L;
            case "bool":
                return false;
            default:
                return null;
        }
    }

    /** Converts a value to this property's type; null stays null (unset). */
    public Object convert(Object v) {
        if (v == null) {
            return null;
        }
        String s = v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
        switch (kind) {
            case "text":
                return s;
            case "dec":
                return v instanceof BigDecimal ? v : s.trim().isEmpty() ? null : new BigDecimal(s.trim());
            case "int":
                return v instanceof Number ? ((Number) v).intValue() : s.isEmpty() ? null : Integer.valueOf(s.trim());
            case "long":
                return toLong(v);
            case "bool":
                return v instanceof Boolean ? v : "true".equalsIgnoreCase(s) || "1".equals(s);
            case "date":
                return (Date) v;
            default:
                return v;
        }
    }

    public static Long toLong(Object v) {
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        String s = v == null ? "" : v.toString().trim();
        return s.isEmpty() ? null : Long.valueOf(s);
    }
}
