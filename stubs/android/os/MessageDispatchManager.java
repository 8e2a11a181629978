/*
 * Stand-in for the speaker ROM's framework class android.os.MessageDispatchManager (the
 * "msgcenter" system service), which stock Android lacks. It is the message bus that the service
 * and the other apps of the speaker share: a message goes to every registered receiver whose
 * mask shares a bit with the message type.
 */
package android.os;

import java.util.LinkedHashMap;
import java.util.Map;

public class MessageDispatchManager {

    public interface MessageReceiver {
        void notifyMsg(int type, int arg1, int arg2, Object obj);
    }

    private final Map<MessageReceiver, Integer> mReceivers = new LinkedHashMap<>();

    public void registerMessageReceiver(MessageReceiver receiver, int typeMask) {
        synchronized (mReceivers) {
            mReceivers.put(receiver, typeMask);
        }
    }

    public void unregisterMessageReceiver(MessageReceiver receiver) {
        synchronized (mReceivers) {
            mReceivers.remove(receiver);
        }
    }

    public void sendMessage(int type, int arg1, int arg2, Object obj) {
        Map<MessageReceiver, Integer> receivers;
        synchronized (mReceivers) {
            receivers = new LinkedHashMap<>(mReceivers);
        }
        for (Map.Entry<MessageReceiver, Integer> e : receivers.entrySet()) {
            if ((e.getValue() & type) != 0) {
                e.getKey().notifyMsg(type, arg1, arg2, obj);
            }
        }
    }
}
