package ge;

import java.util.Base64;

/**
 * Encodes bytes as Base64 text (as bytes), on one line with padding.
 */
public class ByteEncoder {

    public static byte[] encode(byte[] data) {
        return Base64.getEncoder().encode(data);
    }
}
