/*
 * Lists the three source kinds as constants: FILE_SYSTEM, EMAIL and SHARE_POINT.
 */
package com.telnerex.mobile.edge.model;

public enum SourceType {

    FILE_SYSTEM,
    EMAIL,
    SHARE_POINT;

}
