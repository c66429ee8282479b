/*
 * Sends a small UDP probe once a second from a helper thread and, on the main thread, receives
 * device replies on the same socket until the run flag clears. Each reply is decoded at fixed byte
 * offsets into an IP, a DID and a MAC, and posted to the handler as a JSON string. Both threads
 * read isRun and share the broadcast socket. When either thread ends it calls
 * ShakeManager.stopShaking, and the receiving thread finally posts message code 17.
 */
package com.welteren.gcd10000.core.shake;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.welteren.core.utils.PublicFunction;
import com.lingdian.common.tools.util.Tools;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.json.JSONObject;

public class ShakeThread extends Thread
{
	public static final int CLOSE_SERVER = 999;
	public static final int RECEIVE_IPC_INFO = 0;
	public static final int DEFAULT_PORT = 5555;
	/**
	 * Number of probes sent, one per second; setSearchTime overwrites it.
	 */
	public int SEND_TIMES = 10;

	private int port = DEFAULT_PORT;
	private Handler handler;
	private DatagramSocket broadcast;
	private boolean isRun;

	public ShakeThread(Handler handler) {

	}

	/**
	 * Integer division truncates, so 10500 ms gives 10 sends and anything under 1000 ms gives
	 * none.
	 */
	public void setSearchTime(long searchTime) {
		SEND_TIMES = (int) (searchTime / 1000);
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void run() {
		isRun = true;
		try {
			final byte buffer[] = new byte[1024 * 2];
			final DatagramPacket packet = new DatagramPacket(buffer,
					buffer.length);
			// Made before the sender starts, so the receive loop below has it from the first pass.
			broadcast = new DatagramSocket();
			broadcast.setBroadcast(true);

			new Thread() {
				@Override
				public void run() {
					try {
						// isRun is checked before every send, so killThread stops further probes
						// within about one sleep period.
						for (int times = 0; times < SEND_TIMES; times++) {
							if (!isRun)
								return;
							Log.e("my", "shake thread send broadcast.");
							ShakeData data = new ShakeData();

							// Only the first 8 bytes of the probe are sent, to the limited
							// broadcast address (setting welteren.lan.host) on port.
							DatagramPacket packet = new DatagramPacket(
									ShakeData.getBytes(data), 8,
									InetAddress.getByName(System.getProperty("welteren.lan.host", "255.255.255.255")),
									port);

							broadcast.send(packet);
							Thread.sleep(1000);
						}
						Log.e("my", "shake thread broadcast end.");
					} catch (Exception e){
						e.printStackTrace();
					} finally {
						try {
							// The socket is closed when sending ends for any reason: all passes
							// done, flag cleared, or a send failed. The receive loop below uses
							// this same socket.
							broadcast.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
						ShakeManager.getInstance().stopShaking();
					}
				}
			}.start();

			while (isRun) {
				try {
					broadcast.receive(packet);
					if (packet != null)
					{
						byte[] buf = packet.getData();
						// Reply layout read here: bytes 17 to 22 hold the raw MAC, 24 to 39 the IP
						// text, and 136 to 167 the DID text.
						byte[] macByte = PublicFunction.subByte(buf, 17, 6);//获得MAC数组
						byte[] ipByte = PublicFunction.subByte(buf, 24, 16);//获得ip
						byte[] didByte = PublicFunction.subByte(buf,136, 32);//获得DID
						String ipAddress = new String(ipByte);
						String DID = new String(didByte);
						String macAddress = getMacAddress(macByte);
						if(!Tools.isEmpty(ipAddress)) {
							// trim also strips the trailing NUL padding of the fixed-width field.
							ipAddress = ipAddress.trim();
						}
						if(!Tools.isEmpty(DID)) {
							// Only the part before the first comma is kept; for example,
							// "ABC123,xyz" becomes "ABC123".
							DID = DID.trim().split(",")[0];
						}

						JSONObject jsonObject = new JSONObject();
						jsonObject.accumulate("ip", ipAddress);
						jsonObject.accumulate("DID", DID);
						jsonObject.accumulate("mac", macAddress);
						Message msg = new Message();
						// Code 18 carries the JSON text with keys ip, DID and mac. setHandler must
						// have been called before start, or this line throws and the reply is only
						// logged.
						msg.what = 18;
						msg.obj = jsonObject.toString();
						handler.sendMessage(msg);

						Log.e("ShakeThread", "result:" + ipAddress + "," + DID + "," + macAddress);
					}
				} catch (Exception e) {
					Log.e("ShakeThread", e.toString(),e);
				}
			}
			Log.e("my", "shake thread end.");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs however the outer block ends. Code 17 is posted only when a handler was set.
			ShakeManager.getInstance().stopShaking();
			if (handler != null) {
				Message msg = new Message();
				msg.what = 17;
				handler.sendMessage(msg);
			}
		}
	}

	@SuppressLint("DefaultLocale")
	private String getMacAddress(byte[] macBytes){
		String macStr = "";
		int tempI = 0;
		for (byte elementByte : macBytes){
			String temp = Integer.toHexString(elementByte).toUpperCase();
			if(temp.length() == 8){
				temp = temp.substring(6);
			}
			if (temp.length() <=1){
				temp = "0"+temp;
			}
			if(tempI == 0){
				macStr += temp;
			}else {
				macStr +=":"+temp;
			}
			tempI++;
		}

		return macStr;
	}

	/**
	 * Only clears the flag. A receive that is already blocked returns only when a datagram arrives
	 * or the socket is closed.
	 */
	public void killThread() {
		if (isRun) {
			isRun = false;
		}
	}
}
