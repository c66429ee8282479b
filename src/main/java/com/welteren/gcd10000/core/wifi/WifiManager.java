/*
 * Broadcasts the stored WifiData packet once a second for searchTime and passes each complete
 * reply to the handler. shaking first drops any earlier search. It then freezes the packet, the
 * send count and the handler into a new thread. Before each send and each forward, the thread
 * checks searchThread == this, so stopShaking or a newer shaking makes it stop both. Every thread,
 * stopped or not, closes its socket and sends WIFI_SEARCH_END in finally.
 */
package com.welteren.gcd10000.core.wifi;

import android.os.Handler;
import android.util.Log;

import com.welteren.core.utils.PublicFunction;
import com.welteren.gcd10000.core.shake.ShakeThread;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * Sends a WifiData command over UDP once a second and hands each camera's reply (JSON with result,
 * mac, ssid, random) to the handler as message 162; message 161 follows when the search ends.
 */
public class WifiManager {
	private static final String TAG = WifiManager.class.getSimpleName();
	public static final int WIFI_SEARCH_END = 161;
	public static final int WIFI_RECEIVE_INFO = 162;
	private static WifiManager manager = null;
	private Handler handler;
	private WifiData wifiData;
	private long searchTime = 10000;
	/**
	 * volatile, so the search thread sees a null or newer value written by another thread without
	 * locking.
	 */
	private volatile Thread searchThread;

	private WifiManager() {
	}

	public static synchronized WifiManager getInstance() {
		if (manager == null) {
			manager = new WifiManager();
		}
		return manager;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setWifiData(WifiData wifiData) {
		this.wifiData = wifiData;
	}

	public void setSearchTime(long searchTime) {
		this.searchTime = searchTime;
	}

	public synchronized void shaking() {
		stopShaking();
		// setWifiData must have been called first. The packet is built once and reused for every
		// send.
		final byte[] packet = wifiData.getBytes();
		// Counts whole seconds only: 10000 ms gives 10 sends and 2500 ms gives 2. Under 1000 ms
		// there are none, though WIFI_SEARCH_END is still sent.
		final int times = (int) (searchTime / 1000);
		// Captured, so a setHandler call during the search does not redirect this search's
		// replies.
		final Handler target = handler;
		searchThread = new Thread() {
			@Override
			public void run() {
				DatagramSocket socket = null;
				try {
					socket = new DatagramSocket();
					socket.setBroadcast(true);
					// Sends to the limited broadcast address unless the system property read here
					// names another host.
					InetAddress address = InetAddress.getByName(System.getProperty("welteren.lan.host", "255.255.255.255"));
					byte[] buffer = new byte[4096];
					for (int i = 0; i < times && searchThread == this; i++) {
						// Uses the same port as ShakeThread.
						socket.send(new DatagramPacket(packet, packet.length, address, ShakeThread.DEFAULT_PORT));
						// Replies are read until the second of this send is over.
						long end = System.currentTimeMillis() + 1000;
						for (long left = 1000; left > 0; left = end - System.currentTimeMillis()) {
							// The timeout shrinks to what is left of the second, so a stream of
							// replies cannot stretch it; a timeout ends this second's reads.
							socket.setSoTimeout((int) left);
							DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
							try {
								socket.receive(reply);
							} catch (SocketTimeoutException e) {
								break;
							}
							// The payload length is read at offset 12, the same place the request
							// header keeps it. A reply shorter than 16 plus that length is
							// dropped.
							int length = PublicFunction.byteToInt(reply.getData(), 12);
							if (reply.getLength() >= 16 + length && searchThread == this && target != null) {
								// The payload is decoded as UTF-8 and becomes the message obj.
								target.sendMessage(target.obtainMessage(WIFI_RECEIVE_INFO, new String(reply.getData(), 16, length, "UTF-8")));
							}
						}
					}
				} catch (Exception e) {
					// Any other failure, such as a socket or send error, ends the search early and
					// is only logged.
					Log.e(TAG, e.toString(), e);
				} finally {
					if (socket != null) {
						socket.close();
					}
					if (target != null) {
						target.sendEmptyMessage(WIFI_SEARCH_END);
					}
				}
			}
		};
		searchThread.start();
	}

	public synchronized void stopShaking() {
		// Only clears the field. The old thread sees this at its next check and ends within about
		// a second, then still sends WIFI_SEARCH_END.
		searchThread = null;
	}
}
