/*
 * Stand-in for the speaker ROM's framework class android.os.ParcelableUtil: the value that a
 * msgcenter message carries.
 */
package android.os;

public class ParcelableUtil {

    private final Object mValue;

    private ParcelableUtil(Object value) {
        mValue = value;
    }

    public static ParcelableUtil obtain(String value) {
        return new ParcelableUtil(value);
    }

    public Object getValue() {
        return mValue;
    }
}
