/*
 * Lists the kinds of parsed result that a ParsedResult reports through getType.
 */
package com.quarinor.speaker.otaservice.network.wifi;

public enum ParsedResultType {

    ADDRESSBOOK,

    EMAIL_ADDRESS,

    PRODUCT,

    URI,

    TEXT,

    GEO,

    TEL,

    SMS,

    CALENDAR,

    WIFI,

    ISBN,

    VIN

}
