// A small working replacement for the maker's data type library, written from this project's calls.
package com.britelin.util.adt;

import com.britelin.util.io.Input;
import com.britelin.util.io.Output;

import java.io.IOException;
import java.text.CollationKey;
import java.text.ParseException;
import java.text.RuleBasedCollator;
import java.util.Calendar;
import java.util.Date;

/**
 * The type of the keys or values of an index: how they compare, which Java type they have and how
 * they are stored. Collator string types compare with their collator; their keys may be given as
 * CollationKeys and are kept and handed back as the source strings.
 */
public final class VType {
    public static final VType INTEGER = new VType(1, null);
    public static final VType UNSIGNED = new VType(2, null);
    public static final VType LONG = new VType(3, null);
    public static final VType UNSIGNED_LONG = new VType(4, null);
    public static final VType DOUBLE = new VType(5, null);
    public static final VType STRING = new VType(6, null);
    public static final VType CISTRING = new VType(7, null);
    /** Keys are java.util.Date. */
    public static final VType DATETIME = new VType(8, null);
    private static final int COLLATED = 9;
    private static final VType[] BY_ID = {null, INTEGER, UNSIGNED, LONG, UNSIGNED_LONG, DOUBLE, STRING, CISTRING, DATETIME};

    private final int id;
    private RuleBasedCollator collator;

    private VType(int id, RuleBasedCollator collator) {
        this.id = id;
        this.collator = collator;
    }

    /** A string type ordered by the collator. */
    public static VType getCollatorStringType(RuleBasedCollator collator) {
        return new VType(COLLATED, collator);
    }

    /** The collator of a collator string type, else null. */
    public static RuleBasedCollator getCollator(VType type) {
        return type.collator;
    }

    public static void setCollator(VType type, RuleBasedCollator collator) {
        if (type.id != COLLATED)
            throw new IllegalArgumentException("Not a collator string type");
        type.collator = collator;
    }

    /** An array that keeps the values of this type unchanged. */
    public VArray newVArray(int capacity) {
        return new StringArray(capacity);
    }

    /** The value as this type keeps it. */
    public Object normalize(Object o) {
        switch (id) {
            case 1:
            case 2:
                return o instanceof Integer ? o : Integer.valueOf(((Number) o).intValue());
            case 3:
            case 4:
                return o instanceof Long ? o : Long.valueOf(((Number) o).longValue());
            case 5:
                return o instanceof Double ? o : Double.valueOf(((Number) o).doubleValue());
            case 8:
                if (o instanceof Calendar)
                    return ((Calendar) o).getTime();
                return o instanceof Number ? new Date(((Number) o).longValue()) : (Date) o;
            default:
                return o instanceof CollationKey ? ((CollationKey) o).getSourceString() : o.toString();
        }
    }

    /** Compares two normalized values. */
    public int compare(Object a, Object b) {
        switch (id) {
            case 1:
                return Integer.compare((Integer) a, (Integer) b);
            case 2:
                return Integer.compareUnsigned((Integer) a, (Integer) b);
            case 3:
                return Long.compare((Long) a, (Long) b);
            case 4:
                return Long.compareUnsigned((Long) a, (Long) b);
            case 5:
                return Double.compare((Double) a, (Double) b);
            case 6:
                return ((String) a).compareTo((String) b);
            case 7:
                return String.CASE_INSENSITIVE_ORDER.compare((String) a, (String) b);
            case 8:
                return ((Date) a).compareTo((Date) b);
            default:
                return collator.compare((String) a, (String) b);
        }
    }

    /** Writes a normalized value. */
    public void write(Output out, Object o) throws IOException {
        switch (id) {
            case 1:
            case 2:
                out.writeInt((Integer) o);
                break;
            case 3:
            case 4:
                out.writeLong((Long) o);
                break;
            case 5:
                out.writeLong(Double.doubleToRawLongBits((Double) o));
                break;
            case 8:
                out.writeLong(((Date) o).getTime());
                break;
            default:
                out.writeString((String) o);
        }
    }

    public Object read(Input in) throws IOException {
        switch (id) {
            case 1:
            case 2:
                return Integer.valueOf(in.readInt());
            case 3:
            case 4:
                return Long.valueOf(in.readLong());
            case 5:
                return Double.valueOf(Double.longBitsToDouble(in.readLong()));
            case 8:
                return new Date(in.readLong());
            default:
                return in.readString();
        }
    }

    /** Writes which type this is, with the rules, strength and decomposition of its collator. */
    public void writeDescriptor(Output out) throws IOException {
        out.write(id);
        if (id == COLLATED) {
            out.writeString(collator.getRules());
            out.write(collator.getStrength());
            out.write(collator.getDecomposition());
        }
    }

    public static VType readDescriptor(Input in) throws IOException {
        int id = in.read();
        if (id == COLLATED) {
            try {
                RuleBasedCollator collator = new RuleBasedCollator(in.readString());
                collator.setStrength(in.read());
                collator.setDecomposition(in.read());
                return new VType(COLLATED, collator);
            } catch (ParseException e) {
                throw new IOException("Bad collator rules: " + e.getMessage());
            }
        }
        if (id < 1 || id >= BY_ID.length)
            throw new IOException("Unknown value type " + id);
        return BY_ID[id];
    }
}
