/*
 * Packs cmd and port into the 8 bytes sent as the search probe, lowest byte first.
 */
package com.welteren.gcd10000.core.shake;

/**
 * The LAN search probe: command and reply port, 8 bytes little endian.
 */
public class ShakeData {
	public static final int CMD_SEARCH = 1;
	private int cmd = CMD_SEARCH;
	private int port = ShakeThread.DEFAULT_PORT;

	public static byte[] getBytes(ShakeData data) {
		byte[] bytes = new byte[8];
		for (int i = 0; i < 4; i++) {
			// Shifting by 8 * i and casting to byte keeps byte i; for example, a port of 0x1234
			// puts 0x34 at index 4 and 0x12 at index 5.
			bytes[i] = (byte) (data.cmd >>> (8 * i));
			bytes[4 + i] = (byte) (data.port >>> (8 * i));
		}
		return bytes;
	}
}
