import java.io.InputStream;
import java.util.Hashtable;

/**
 * The game's texts, read from the UTF-8 resource /text.txt of "id=text" lines. Texts are handed
 * out as zero-terminated short[] arrays of characters.
 */
public final class TextLoader {

    private static Hashtable<Integer, String> texts;

    /** A fresh copy of text id; an unknown id gives an empty text. */
    public static final short[] getText(int id) {
        if (texts == null) {
            texts = new Hashtable<Integer, String>();
            try {
                InputStream in = TextLoader.class.getResourceAsStream("/text.txt");
                String all = new String(in.readAllBytes(), "UTF-8");
                in.close();
                String[] lines = all.split("\r?\n");
                for (int i = 0; i < lines.length; i++) {
                    int eq = lines[i].indexOf('=');
                    if (eq > 0 && !lines[i].startsWith("#")) {
                        texts.put(Integer.parseInt(lines[i].substring(0, eq)), lines[i].substring(eq + 1));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String s = texts.get(id);
        if (s == null) s = "";
        short[] text = new short[s.length() + 1];
        for (int i = 0; i < s.length(); i++) {
            text[i] = (short) s.charAt(i);
        }
        return text;
    }

    /** Pixel width of the text in Canvas2's font. */
    public static final int textWidth(short[] text) {
        return Canvas2.font.stringWidth(toString(text, 0, -1));
    }

    /** Number of characters before the terminating 0. */
    public static final int textLength(short[] text) {
        int length = 0;
        while (length < text.length && text[length] != 0) {
            length++;
        }
        return length;
    }

    /**
     * The decimal digits of value, zero-terminated, in an array of size (room to append), or just
     * large enough when size is -1.
     */
    public static final short[] formatNumber(int value, int size) {
        String digits = Integer.toString(value);
        short[] text = new short[size < 0 ? digits.length() + 1 : size];
        for (int i = 0; i < digits.length(); i++) {
            text[i] = (short) digits.charAt(i);
        }
        return text;
    }

    /** The len characters from start (len -1: up to the terminator) as a String. */
    static String toString(short[] text, int start, int len) {
        int end = len < 0 ? textLength(text) : start + len;
        StringBuffer s = new StringBuffer(end - start);
        for (int i = start; i < end; i++) {
            s.append((char) text[i]);
        }
        return s.toString();
    }
}
