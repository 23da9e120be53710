/*
 * Declares an empty type that ClientListLoader's constructor accepts as its options.
 */
package com.telnerex.mobile.base.browse;

public interface ClientListOptions {

}
