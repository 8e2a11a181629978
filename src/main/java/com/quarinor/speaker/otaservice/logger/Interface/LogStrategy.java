/*
 * Declares one call that writes a message with a priority and tag.
 */
package com.quarinor.speaker.otaservice.logger.Interface;

public interface LogStrategy {

    void log(int priority, String tag, String message);

}
