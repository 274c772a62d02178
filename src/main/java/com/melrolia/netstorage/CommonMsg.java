/*
 * Codes placed in a Handler message's what field so dialogs can report folder create, rename,
 * delete and open outcomes to their activity.
 */
package com.melrolia.netstorage;

/**
 * UI common msg.
 * */
public class CommonMsg {
	public static final int MSG_COMMON_CREATE_FOLDER = 0x0100;
	public static final int MSG_COMMON_RENAME_FOLDER = 0x0101;
	public static final int MSG_COMMON_DELETE_CONFIRM = 0x0102;
	public static final int MSG_COMMON_DELETE_CANCEL = 0x0103;
	public static final int MSG_COMMON_OPENNING_CANCEL = 0x0104;
	public static final int MSG_COMMON_RENAME_FOLDER_SUCCESS = 0x0105;
}
