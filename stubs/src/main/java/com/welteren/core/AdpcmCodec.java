/*
 * Replacement of the native audio codec library (libAdpcmCodec): real G.711 A-law and u-law
 * decoding into 16-bit little-endian PCM, in Java.
 */
package com.welteren.core;

public class AdpcmCodec {

    public static int G711A_AudioDecode(byte[] out, int[] outLen, byte[] in, int inLen) {
        for (int i = 0; i < inLen; i++) {
            putSample(out, i, alaw(in[i]));
        }
        outLen[0] = inLen * 2;
        return outLen[0];
    }

    public static int G711U_AudioDecode(byte[] out, int[] outLen, byte[] in, int inLen) {
        for (int i = 0; i < inLen; i++) {
            putSample(out, i, ulaw(in[i]));
        }
        outLen[0] = inLen * 2;
        return outLen[0];
    }

    private static void putSample(byte[] out, int i, int sample) {
        out[2 * i] = (byte) sample;
        out[2 * i + 1] = (byte) (sample >> 8);
    }

    static int alaw(byte code) {
        int a = (code ^ 0x55) & 0xFF;
        int t = (a & 0x0F) << 4;
        int seg = (a & 0x70) >> 4;
        if (seg == 0) {
            t += 8;
        } else {
            t = (t + 0x108) << (seg - 1);
        }
        return (a & 0x80) != 0 ? t : -t;
    }

    static int ulaw(byte code) {
        int u = ~code & 0xFF;
        int t = (((u & 0x0F) << 3) + 0x84) << ((u & 0x70) >> 4);
        return (u & 0x80) != 0 ? 0x84 - t : t - 0x84;
    }
}
