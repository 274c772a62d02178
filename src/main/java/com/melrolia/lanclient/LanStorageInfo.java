package com.melrolia.lanclient;

public class LanStorageInfo {
	/**
	 * Columns read from a LAN storage folder row.
	 */
	public static final String[] Lan_Context_Projection = { "_id" };
}
