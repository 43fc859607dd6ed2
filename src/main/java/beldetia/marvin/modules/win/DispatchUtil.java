package beldetia.marvin.modules.win;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

/**
 * Static helpers for reading and writing properties and calling methods of COM objects.
 * COM failures surface as Jacob's unchecked ComException.
 */
public final class DispatchUtil {

    private DispatchUtil() {
    }

    /**
     * @return the property as a string; "" for an empty or null value
     */
    public static String getStringField(Dispatch d, String name) {
        return toStr(Dispatch.get(d, name));
    }

    public static void putStringField(Dispatch d, String name, String value) {
        Dispatch.put(d, name, value);
    }

    /**
     * @return the property converted to an int
     */
    public static int getIntField(Dispatch d, String name) {
        return Dispatch.get(d, name).changeType(Variant.VariantInt).getInt();
    }

    public static void putIntField(Dispatch d, String name, int value) {
        Dispatch.put(d, name, Integer.valueOf(value));
    }

    /**
     * Calls a method and ignores its result.
     */
    public static void callForVoid(Dispatch d, String method, Object... args) {
        Dispatch.callN(d, method, args);
    }

    /**
     * Calls a method that answers a string; "" for an empty or null answer.
     */
    public static String callForString(Dispatch d, String method, Object... args) {
        return toStr(Dispatch.callN(d, method, args));
    }

    /**
     * Calls a method that answers a COM object.
     *
     * @return the object, or null if the answer holds no dispatch
     */
    public static Dispatch callForDispatch(Dispatch d, String method, Object... args) {
        Variant v = Dispatch.callN(d, method, args);
        if (v == null || v.getvt() != Variant.VariantDispatch) {
            return null;
        }
        Dispatch result = v.toDispatch();
        return (result == null || result.m_pDispatch == 0) ? null : result;
    }

    private static String toStr(Variant v) {
        if (v == null || v.isNull() || v.getvt() == Variant.VariantEmpty) {
            return "";
        }
        if (v.getvt() == Variant.VariantString) {
            return v.getString();
        }
        return v.changeType(Variant.VariantString).getString();
    }
}
