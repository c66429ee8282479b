/*
 * Builds the datagram for one command: a fixed 16-byte header followed by the JSON bytes.
 */
package com.welteren.gcd10000.core.wifi;

/**
 * A Wi-Fi command for a camera on the LAN (700 get info, 701 set network): the 16-byte command
 * header (sync code, command at 4, length at 12) and the JSON data.
 */
public class WifiData {
	public static final int SYNC_CODE = 0xff0001a3;
	private int cmd;
	private byte[] data;
	private int length;

	public WifiData(int cmd, byte[] data, int length) {
		this.cmd = cmd;
		this.data = data;
		this.length = length;
	}

	public byte[] getBytes() {
		byte[] packet = new byte[16 + length];
		// The sync code goes at bytes 0 to 3 and the length at 12 to 15, both lowest byte first.
		// Only the low two bytes of cmd are written, at 4 and 5, and every other header byte stays
		// zero.
		for (int i = 0; i < 4; i++) {
			packet[i] = (byte) (SYNC_CODE >>> (8 * i));
			packet[12 + i] = (byte) (length >>> (8 * i));
		}
		packet[4] = (byte) cmd;
		packet[5] = (byte) (cmd >>> 8);
		// Copies length bytes of data, so data must hold at least that many.
		System.arraycopy(data, 0, packet, 16, length);
		return packet;
	}
}
