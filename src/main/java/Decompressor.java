import java.io.ByteArrayInputStream;
import java.util.zip.ZipInputStream;

/**
 * Unpacks the bundled replays: a .zip archive of one entry, read into a byte array.
 */
public final class Decompressor {

    /**
     * src holds the first len bytes of the archive. Returns the entry inflated, in dst when it is
     * large enough, else in a new array; null when the archive cannot be read.
     */
    public static final byte[] decompress(byte[] src, int len, byte[] dst) {
        try {
            ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(src, 0, len));
            if (in.getNextEntry() == null) {
                return null;
            }
            byte[] data = in.readAllBytes();
            if (dst != null && dst.length >= data.length) {
                System.arraycopy(data, 0, dst, 0, data.length);
                return dst;
            }
            return data;
        } catch (Exception e) {
            return null;
        }
    }
}
