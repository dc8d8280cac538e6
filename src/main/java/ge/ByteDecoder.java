package ge;

import java.util.Base64;

/**
 * Decodes Base64 text given as bytes. Line breaks and other characters outside the Base64 alphabet
 * are skipped, so text read from a file with a trailing newline decodes too.
 */
public class ByteDecoder {

    public static byte[] decode(byte[] encoded) {
        return Base64.getMimeDecoder().decode(encoded);
    }
}
