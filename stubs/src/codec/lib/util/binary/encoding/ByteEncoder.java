// Stand-in for a byte encoder: Base64 encoding of bytes, handed on to commons-codec.
package codec.lib.util.binary.encoding;

import org.apache.commons.codec.binary.Base64;

public class ByteEncoder {
    public static byte[] encode(byte[] data) {
        return Base64.encodeBase64(data);
    }
}
