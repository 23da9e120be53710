/*
 * Declares an empty class with no fields or methods, so any meaning comes from its type alone.
 */
package com.telnerex.mobile.edge.data;

public class ToggleSignal {
}
