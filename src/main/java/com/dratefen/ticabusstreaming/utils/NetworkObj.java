package com.dratefen.ticabusstreaming.utils;

/**
 * A Wi-Fi network's name and password.
 */
public class NetworkObj {

	public String ssid;
	public String pass;

	public NetworkObj(String ssid, String pass) {
		this.ssid = ssid;
		this.pass = pass;
	}
}
