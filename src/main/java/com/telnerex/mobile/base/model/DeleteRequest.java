package com.telnerex.mobile.base.model;

/**
 * A request to delete a failed upload, made once its row has been removed. It carries no data;
 * its type is its only content.
 */
public class DeleteRequest {
}
