package com.telnerex.mobile.base.model;

import java.io.Serializable;

/**
 * One recipient of a share, kept serialized in the shareitems table.
 */
public class SelectionItem implements Serializable {
}
