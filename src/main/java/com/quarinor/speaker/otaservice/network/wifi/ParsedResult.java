/*
 * Serves as the base for parsed results, each with a fixed ParsedResultType and a display text
 * that toString returns. Subclasses supply getDisplayResult and can build it with maybeAppend,
 * which joins non-empty values with newlines.
 */
package com.quarinor.speaker.otaservice.network.wifi;

public abstract class ParsedResult {

    private final ParsedResultType type;

    protected ParsedResult(ParsedResultType type) {
        this.type = type;
    }

    public final ParsedResultType getType() {
        return type;
    }

    public abstract String getDisplayResult();

    @Override
    public final String toString() {
        return getDisplayResult();
    }

    /**
     * Skips null and empty values and adds a newline only when the builder already holds text, so
     * appending "a", "" and then "b" to an empty builder gives "a\nb".
     */
    public static void maybeAppend(String value, StringBuilder result) {
        if (value != null && !value.isEmpty()) {
            if (result.length() > 0) {
                result.append('\n');
            }
            result.append(value);
        }
    }

    public static void maybeAppend(String[] values, StringBuilder result) {
        if (values != null) {
            for (String value : values) {
                maybeAppend(value, result);
            }
        }
    }

}
