package com.melrolia.lanclient;

/**
 * A LAN device row of the wirelesshd user table.
 */
public class MyLanUser {
	public long id;
	public String name;
	public String ip;
	public String mac;
	public String deviceName;
	public long protocol;
	public long deviceId;
	public long current;
	public String domainName;
	public boolean available;
}
