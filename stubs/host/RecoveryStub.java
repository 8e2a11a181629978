/*
 * Stand-in for Android's recovery service (IRecoverySystem), which the host lacks. It records
 * the bootloader command that RecoverySystem.installPackage hands it and accepts it, so that the
 * install goes on to request the reboot into recovery. Nothing is installed.
 */
package host;

import android.content.IntentSender;
import android.os.IRecoverySystem;
import android.os.IRecoverySystemProgressListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RecoveryStub extends IRecoverySystem.Stub {

    public final List<String> commands = new CopyOnWriteArrayList<>();

    @Override
    public boolean allocateSpaceForUpdate(String packageFile) {
        return true;
    }

    @Override
    public boolean uncrypt(String packageFile, IRecoverySystemProgressListener listener) {
        return true;
    }

    @Override
    public boolean setupBcb(String command) {
        commands.add(command);
        return true;
    }

    @Override
    public boolean clearBcb() {
        return true;
    }

    @Override
    public void rebootRecoveryWithCommand(String command) {
        commands.add(command);
    }

    @Override
    public boolean requestLskf(String packageName, IntentSender sender) {
        return false;
    }

    @Override
    public boolean clearLskf(String packageName) {
        return false;
    }

    @Override
    public boolean isLskfCaptured(String packageName) {
        return false;
    }

    @Override
    public int rebootWithLskfAssumeSlotSwitch(String packageName, String reason) {
        return 0;
    }

    @Override
    public int rebootWithLskf(String packageName, String reason, boolean slotSwitch) {
        return 0;
    }
}
