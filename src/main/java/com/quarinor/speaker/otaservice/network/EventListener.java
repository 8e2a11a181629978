/*
 * Declares one callback that takes an event type, two ints and an object, and returns an int.
 */
package com.quarinor.speaker.otaservice.network;

public interface EventListener {
    /**
     * 回调函数
     */
    public int onEvent(int eventType, int arg1, int arg2, Object object);
}
