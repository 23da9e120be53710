package com.telnerex.mobile.base.util;

public class AppConstants {

	/**
	 * Holds null, so unboxing it into an int throws NullPointerException.
	 */
	final public static Integer NO_VALUE = null ;
	
	public static String DEFAULT_MIME_TYPE = "application/octet-stream";
	public static String ACTION_UPLOAD_STATUS_CHANGE = "com.telnerex.mobile.edge."
			+ "ACTIONUPLOADSTATUS_CHANGE";
	 public static String ACTION_LOGOUT = "com.telnerex.mobile.edge."
             + "ACTION_LOGOUT";

    /**
     * These fields are not final, so any caller can reassign them at runtime.
     */
    public static boolean FLAG_E  = true;

	public static boolean FLAG_F = false;

	public static boolean FLAG_G  = true;

	public static boolean FLAG_H  = false;

	public static boolean FLAG_I  = true;

	public static boolean FLAG_J  = true;

	public static boolean FLAG_K = false;

    /** Files shared from other apps are handed on to the landing screen. */
    public static boolean SHARE_INTENTS_ENABLED = true;

    /** Mailbox clients are listed beside the backed-up devices. */
    public static boolean MAILBOX_CLIENTS_ENABLED = true;

    /** The drive is offered. */
    public static boolean EDGE_DRIVE_ENABLED = true;

    /** Uploads are offered (menu item, upload actions). */
    public static boolean UPLOADS_ENABLED = true;

    /** Photos and videos upload by themselves. */
    public static boolean AUTO_UPLOAD_ENABLED = true;

    /** The drive offers its Photos & videos item. */
    public static boolean AUTO_UPLOAD_MEDIA_ENABLED = true;

    /** Files opened from a device with upload rights are watched and sent back when edited. */
    public static boolean FILE_WATCH_ENABLED = true;

    public static String UNAUTHORIZED_REQUEST_CODE = "UNAUTHORIZED_REQUEST";
}
