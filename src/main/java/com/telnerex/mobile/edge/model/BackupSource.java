/*
 * Serializable record of a name, a path and an integer code, all public and mutable.
 */
package com.telnerex.mobile.edge.model;

import java.io.Serializable;

public class BackupSource implements Serializable {
    public String name;
    public String path;
    public int code;
}
