package com.dratefen.ticabusstreaming.helpers;

import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * Asks the server for its settings: sends one datagram to the Wi-Fi broadcast address at the given
 * port and hands the first reply (the settings XML) to the listener, or reports a timeout.
 */
public class UDP_Broadcast extends Thread {

	private static final String TAG = "UDP_Broadcast";
	private static final int TIMEOUT = 3000;

	public interface UDP_BroadcastListener {
		void onResponseReceive(String response);

		void onReceiveTimeout();
	}

	private final WifiManager mWifiManager;
	private final Integer mPort;
	private UDP_BroadcastListener mListener;

	public UDP_Broadcast(WifiManager wm, Integer port) {
		mWifiManager = wm;
		mPort = port;
	}

	public void setListener(UDP_BroadcastListener l) {
		mListener = l;
	}

	@Override
	public void run() {
		String response = null;
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			socket.setBroadcast(true);
			socket.setSoTimeout(TIMEOUT);
			byte[] data = "DISCOVER".getBytes();
			socket.send(new DatagramPacket(data, data.length, getBroadcastAddress(), mPort));
			byte[] buf = new byte[8192];
			DatagramPacket reply = new DatagramPacket(buf, buf.length);
			socket.receive(reply);
			response = new String(reply.getData(), 0, reply.getLength(), "UTF-8");
		} catch (SocketTimeoutException e) {
			Log.i(TAG, "no answer from the server");
		} catch (Exception e) {
			Log.e(TAG, "run " + e);
		} finally {
			if (socket != null)
				socket.close();
		}
		if (mListener == null)
			return;
		if (response != null)
			mListener.onResponseReceive(response);
		else
			mListener.onReceiveTimeout();
	}

	/** (ip & netmask) | ~netmask of the DHCP info; Android gives the ints little-endian. */
	private InetAddress getBroadcastAddress() throws Exception {
		DhcpInfo dhcp = mWifiManager.getDhcpInfo();
		int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		byte[] quads = new byte[4];
		for (int k = 0; k < 4; k++)
			quads[k] = (byte) (broadcast >> (k * 8));
		return InetAddress.getByAddress(quads);
	}
}
