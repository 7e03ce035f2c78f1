/*
 * Pulls the XMP packet out of a JPEG and parses it with the Adobe XMP library. findXmpPacket walks
 * the segment headers and returns only the packet bytes; extractOrCreateXMPMeta turns a missing
 * packet or a read error into an empty XMPMeta, so callers always get an object.
 */
package com.taldatra.app.util;

import android.util.Log;

import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.XMPMeta;
import com.adobe.internal.xmp.XMPMetaFactory;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Reads the XMP metadata a JPEG carries in its APP1 segment (panorama photos name their
 * projection there).
 */
public final class XmpUtil {

    /**
     * Every XMP APP1 segment starts with this namespace string and its terminating zero byte; the
     * packet itself follows it.
     */
    private static final byte[] XMP_HEADER = "http://ns.adobe.com/xap/1.0/\0".getBytes(Charset.forName("US-ASCII"));
    private static final int MARKER_SOI = 0xD8;
    private static final int MARKER_APP1 = 0xE1;
    private static final int MARKER_SOS = 0xDA;
    private static final int MARKER_EOI = 0xD9;

    private XmpUtil() {}

    /**
     * The XMP of the JPEG file, or a new empty XMPMeta when the file is not a readable JPEG or has
     * no XMP segment.
     *
     * @throws XMPException when an XMP segment is there but does not parse
     */
    public static XMPMeta extractOrCreateXMPMeta(String filePath) throws XMPException {
        byte[] packet = null;
        try {
            packet = findXmpPacket(filePath);
        } catch (IOException e) {
            // A read error, such as a missing file, is only logged; packet stays null and an empty
            // XMPMeta is returned.
            Log.e("XmpUtil", "cannot read " + filePath, e);
        }
        return packet == null ? XMPMetaFactory.create() : XMPMetaFactory.parseFromBuffer(packet);
    }

    /** Walks the JPEG segments up to the image data; null when there is no XMP segment. */
    private static byte[] findXmpPacket(String filePath) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(filePath))) {
            if (in.readUnsignedByte() != 0xFF || in.readUnsignedByte() != MARKER_SOI) {
                return null;
            }
            while (true) {
                int b = in.readUnsignedByte();
                if (b != 0xFF) {
                    return null;
                }
                int marker = in.readUnsignedByte();
                while (marker == 0xFF) {
                    // fill bytes before a marker
                    marker = in.readUnsignedByte();
                }
                // After start-of-scan comes compressed image data, not segments, so the walk stops
                // there without XMP.
                if (marker == MARKER_SOS || marker == MARKER_EOI) {
                    return null;
                }
                // the length counts its own two bytes
                int length = in.readUnsignedShort() - 2;
                if (length < 0) {
                    return null;
                }
                byte[] data = new byte[length];
                in.readFully(data);
                // Requiring more bytes than the header means an APP1 segment holding only the
                // header is skipped, not returned as an empty packet.
                if (marker == MARKER_APP1 && length > XMP_HEADER.length
                        && Arrays.equals(Arrays.copyOf(data, XMP_HEADER.length), XMP_HEADER)) {
                    return Arrays.copyOfRange(data, XMP_HEADER.length, length);
                }
            }
        } catch (EOFException e) {
            // A file that ends mid-segment is treated as having no XMP, not as an error.
            return null;
        }
    }
}
