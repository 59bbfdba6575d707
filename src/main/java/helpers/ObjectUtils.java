package helpers;

public abstract class ObjectUtils {

    /**
     * Two nulls are equal, and a null never equals a non-null.
     */
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
