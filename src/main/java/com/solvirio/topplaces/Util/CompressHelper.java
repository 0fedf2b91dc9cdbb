package com.solvirio.topplaces.Util;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public final class CompressHelper {
    /**
     * Compresses the input byte array and returns a new one with the compressed data.
     *
     * @param input      The input
     * @param level      Compression level as per {@link Deflater}
     */
    public static byte[] compress(byte[] input, int level)
    {
        // nowrap=true writes raw deflate without the zlib header or checksum. decompress must use
        // the same mode.
        Deflater compressor = new Deflater(level, true);
        compressor.setInput(input);
        compressor.finish();

        ByteArrayOutputStream bos = new ByteArrayOutputStream(input.length);
        byte[] buf = new byte[16_384];

        // The counter allows ten calls that produce no output before giving up. After that, the
        // output may be truncated, with no error reported.
        for (int i = 0; !compressor.finished(); ) {
            int count = compressor.deflate(buf);

            if (count > 0) {
                bos.write(buf, 0, count);
            } else {
                // Give up after repeated calls that produce no output
                if (++i > 10)
                    break;
            }
        }
        compressor.end();
        return bos.toByteArray();
    }

    /**
     * Decompresses the input byte array and returns a new one with the decompressed data.
     *
     * @param input       The input
     * @param knownSize   Expected size of the decompressed data, as a hint for the initial buffer
     */
    public static byte[] decompress(byte[] input, int knownSize)
                                throws DataFormatException
    {
        Inflater decompressor = new Inflater(true);
        decompressor.setInput(input);

        // knownSize only sizes the initial buffer. A negative value would make
        // ByteArrayOutputStream throw.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(knownSize);
        byte[] buf = new byte[16_384];

        // Truncated input makes inflate return 0 without finishing. After ten such calls the
        // partial output is returned, which the caller detects by comparing its length.
        for (int i = 0; !decompressor.finished(); ) {
            int count = decompressor.inflate(buf);

            if (count > 0) {
                bos.write(buf, 0, count);
            } else {
                // Give up after repeated calls that produce no output
                if (++i > 10)
                    break;
            }
        }
        decompressor.end();
        return bos.toByteArray();
    }
}
