/*
 * Lets a log sink filter by priority and tag, then receive the message.
 */
package com.quarinor.speaker.otaservice.logger.Interface;

public interface LogAdapter {

    boolean isLoggable(int priority, String tag);

    void log(int priority, String tag, String message);

}
