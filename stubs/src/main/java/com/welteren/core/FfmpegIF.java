/*
 * Replacement of the native FFmpeg decoder library: H.264 frames (Annex B) are decoded with
 * JCodec and handed back as RGB565 pictures (out_bmp565, out_4para[0..1] = width, height).
 * One decoder is kept per key, as the native library keeps one per channel string.
 */
package com.welteren.core;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class FfmpegIF {
    private static final String DEFAULT_KEY = "";
    private static final int MAX_WIDTH = 1920;
    private static final int MAX_HEIGHT = 1088;
    private static final Map<String, Decoder> decoders = new HashMap<String, Decoder>();

    private static class Decoder {
        final H264Decoder h264 = new H264Decoder();
        byte[][] buffer;
        /** Picture decoded by DecodingSizeWithStringChannel, kept until its frame is asked for. */
        Picture pending;
        byte[] pendingSource;
        int pendingLength;
    }

    public static synchronized int DecodeInit(int width, int height, int format) {
        return DecodeInitWithStringChannel(DEFAULT_KEY, width, height, format);
    }

    public static synchronized int DecodeInitWithStringChannel(String key, int width, int height, int format) {
        decoders.put(key, new Decoder());
        return 0;
    }

    public static synchronized int DecodeRelease() {
        decoders.clear();
        return 0;
    }

    /** Fills size[0], size[1] with the frame's width and height; returns the bytes used, or -1. */
    public static synchronized int DecodingSizeWithStringChannel(String key, int[] size, byte[] in, int inLength, int frameType) {
        Decoder decoder = decoder(key);
        Picture picture = decode(decoder, in, inLength);
        if (picture == null) {
            return -1;
        }
        decoder.pending = picture;
        decoder.pendingSource = in;
        decoder.pendingLength = inLength;
        size[0] = picture.getCroppedWidth();
        size[1] = picture.getCroppedHeight();
        return inLength;
    }

    /** Decodes one frame into out565 (2 bytes a pixel, little endian); returns the bytes used, or -1. */
    public static synchronized int DecodingNewWithStringChannel(String key, byte[] out565, byte[] in, int inLength, int[] out4para) {
        Decoder decoder = decoder(key);
        Picture picture;
        if (decoder.pending != null && decoder.pendingSource == in && decoder.pendingLength == inLength) {
            picture = decoder.pending;
        } else {
            picture = decode(decoder, in, inLength);
        }
        decoder.pending = null;
        decoder.pendingSource = null;
        if (picture == null) {
            return -1;
        }
        int width = picture.getCroppedWidth();
        int height = picture.getCroppedHeight();
        out4para[0] = width;
        out4para[1] = height;
        if (out565 == null || out565.length < width * height * 2) {
            return inLength;
        }
        Picture rgb = Picture.create(picture.getWidth(), picture.getHeight(), ColorSpace.RGB);
        ColorUtil.getTransform(picture.getColor(), ColorSpace.RGB).transform(picture, rgb);
        byte[] data = rgb.getPlaneData(0);
        int stride = picture.getWidth();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int src = (y * stride + x) * 3;
                int r = data[src] + 128;
                int g = data[src + 1] + 128;
                int b = data[src + 2] + 128;
                int pixel = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
                int dst = (y * width + x) * 2;
                out565[dst] = (byte) pixel;
                out565[dst + 1] = (byte) (pixel >> 8);
            }
        }
        return inLength;
    }

    private static Decoder decoder(String key) {
        Decoder decoder = decoders.get(key);
        if (decoder == null) {
            decoder = new Decoder();
            decoders.put(key, decoder);
        }
        return decoder;
    }

    private static Picture decode(Decoder decoder, byte[] in, int inLength) {
        if (in == null || inLength <= 0 || inLength > in.length) {
            return null;
        }
        if (decoder.buffer == null) {
            decoder.buffer = Picture.create(MAX_WIDTH, MAX_HEIGHT, ColorSpace.YUV420J).getData();
        }
        try {
            ByteBuffer data = ByteBuffer.wrap(in, 0, inLength).slice();
            return decoder.h264.decodeFrame(data, decoder.buffer);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
