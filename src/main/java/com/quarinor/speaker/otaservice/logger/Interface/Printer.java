/*
 * Declares a logging front end with per-level methods that take format strings and arguments,
 * helpers for JSON and XML text, a raw log call with priority, tag and throwable, and adapter
 * registration and clearing.
 */
package com.quarinor.speaker.otaservice.logger.Interface;

public interface Printer {

    Printer t(String tag);

    void d(String s, Object... objects);

    void d(Object o);

    void e(String s, Object... objects);

    void e(Throwable throwable, String s, Object... objects);

    void w(String s, Object... objects);

    void i(String s, Object... objects);

    void v(String s, Object... objects);

    void wtf(String message, Object... args);

    void json(String json);

    void xml(String xml);

    void log(int priority, String tag, String message, Throwable throwable);

    void clearLogAdapters();

    void addAdapter(LogAdapter adapter);

}
