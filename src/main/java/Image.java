/**
 * A loaded picture: its size and the MIDP image that holds its pixels.
 */
public final class Image {
    public short width, height;
    public javax.microedition.lcdui.Image image;
}
