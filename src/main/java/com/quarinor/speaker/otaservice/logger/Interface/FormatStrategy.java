/*
 * Declares one call that formats and outputs a message at a level and tag.
 */
package com.quarinor.speaker.otaservice.logger.Interface;

public interface FormatStrategy {

    void log(int level, String tag, String message);
}
