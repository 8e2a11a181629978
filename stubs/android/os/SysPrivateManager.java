/*
 * Stand-in for the speaker ROM's framework class android.os.SysPrivateManager (the
 * "FXSystemPrivate" system service): a store of private properties, kept per id, and of the
 * properties handed to the bootloader.
 */
package android.os;

import java.util.HashMap;
import java.util.Map;

public class SysPrivateManager {

    private final Map<String, String> mProps = new HashMap<>();
    private final Map<String, String> mBootProps = new HashMap<>();

    public synchronized String readPropKey(int id, String key) {
        return mProps.get(id + "/" + key);
    }

    public synchronized int writePropKey(int id, String key, String value) {
        mProps.put(id + "/" + key, value);
        return 0;
    }

    public synchronized String getBootProp(String key) {
        return mBootProps.get(key);
    }

    public synchronized int setBootProp(String key, String value) {
        mBootProps.put(key, value);
        return 0;
    }
}
