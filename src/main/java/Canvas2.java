import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The static drawing layer. Scenes draw into a back buffer the size of the canvas, and render puts
 * the finished frame on screen. Colours are 0xRRGGBB; opacities run from 0 to 32.
 */
public final class Canvas2 {

    /** Set by UpgradeScreen around its fades; nothing reads it. */
    public static int drawMode;

    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    private static javax.microedition.lcdui.Image buffer;
    private static Graphics g;
    private static int width, height;

    public static final void resize(int w, int h) {
        width = w;
        height = h;
        buffer = javax.microedition.lcdui.Image.createImage(w, h);
        g = buffer.getGraphics();
        g.setFont(font);
    }

    /** Remakes the buffer only when the canvas size changed. */
    public static final void layout(int w, int h) {
        if (buffer == null || w != width || h != height) {
            resize(w, h);
        }
    }

    public static final void render(Graphics screen) {
        screen.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public static final int getWidth() { return width; }

    public static final int getHeight() { return height; }

    public static final int getFontHeight() { return font.getHeight(); }

    public static final int getFontLineSpacing() { return font.getHeight(); }

    /**
     * Mode 0 fills with c1, 4 is a vertical gradient from c1 to c2, 16 is c1 at half opacity, and
     * 2 | alpha << 8 is c1 at alpha/32 opacity.
     */
    public static final void fillRect(int x, int y, int w, int h, int mode, int c1, int c2) {
        int kind = mode & 0xFF;
        if (kind == 4) {
            for (int i = 0; i < h; i++) {
                g.setColor(mix(c1, c2, h > 1 ? (i << 5) / (h - 1) : 0));
                g.fillRect(x, y + i, w, 1);
            }
        } else if (kind == 16 || kind == 2) {
            int alpha = kind == 16 ? 16 : mode >> 8;
            int x0 = Math.max(x, 0), y0 = Math.max(y, 0);
            int x1 = Math.min(x + w, width), y1 = Math.min(y + h, height);
            if (x1 <= x0 || y1 <= y0) return;
            int[] pixels = new int[(x1 - x0) * (y1 - y0)];
            buffer.getRGB(pixels, 0, x1 - x0, x0, y0, x1 - x0, y1 - y0);
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = mix(pixels[i], c1, alpha);
            }
            g.drawRGB(pixels, 0, x1 - x0, x0, y0, x1 - x0, y1 - y0, false);
        } else {
            g.setColor(c1);
            g.fillRect(x, y, w, h);
        }
    }

    /** Draws the w x h region at (sx, sy) of img; see the 12-argument form for the flags. */
    public static final void drawImage(int x, int y, int w, int h, Image img, int sx, int sy, int flags, int alpha, int color) {
        drawImage(x, y, w, h, img, sx, sy, w, h, flags, alpha, color);
    }

    /**
     * Draws the sw x sh region at (sx, sy) of img scaled to w x h. Flag bit 2 mirrors it left to
     * right, bit 8 draws it at alpha/32 opacity, bit 16 tints it toward color & 0xFFFFFF by
     * (color >>> 24)/32.
     */
    public static final void drawImage(int x, int y, int w, int h, Image img, int sx, int sy, int sw, int sh, int flags, int alpha, int color) {
        if (w <= 0 || h <= 0 || sw <= 0 || sh <= 0) return;
        boolean mirror = (flags & 2) != 0;
        if ((flags & 24) == 0 && w == sw && h == sh) {
            g.drawRegion(img.image, sx, sy, w, h, mirror ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : 0, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        int[] source = new int[sw * sh];
        img.image.getRGB(source, 0, sw, sx, sy, sw, sh);
        int x0 = Math.max(x, 0), y0 = Math.max(y, 0);
        int x1 = Math.min(x + w, width), y1 = Math.min(y + h, height);
        if (x1 <= x0 || y1 <= y0) return;
        int[] pixels = new int[(x1 - x0) * (y1 - y0)];
        buffer.getRGB(pixels, 0, x1 - x0, x0, y0, x1 - x0, y1 - y0);
        for (int py = y0; py < y1; py++) {
            for (int px = x0; px < x1; px++) {
                int col = (px - x) * sw / w;
                int p = source[(py - y) * sh / h * sw + (mirror ? sw - 1 - col : col)];
                int opacity = ((p >>> 24) + 1) >> 3;
                if ((flags & 8) != 0) opacity = opacity * alpha >> 5;
                if ((flags & 16) != 0) p = mix(p, color, color >>> 24);
                int i = (py - y0) * (x1 - x0) + px - x0;
                pixels[i] = mix(pixels[i], p, opacity);
            }
        }
        g.drawRGB(pixels, 0, x1 - x0, x0, y0, x1 - x0, y1 - y0, false);
    }

    /**
     * Draws the chars of a zero-terminated text from start (len -1: up to the terminator) and
     * returns its line count. bounds is {x, y, w, h} or null; with wrap the lines break at the
     * bounds' width and only lines inside the bounds show. shadow draws a dark shadow first.
     */
    public static final int drawText(short[] text, int start, int len, int x, int y, int[] bounds, int color, boolean wrap, boolean shadow) {
        String s = TextLoader.toString(text, start, len);
        int lineHeight = font.getHeight();
        int lines = 0;
        int from = 0;
        do {
            int to = s.length();
            if (wrap && bounds != null) {
                while (to > from + 1 && font.substringWidth(s, from, to - from) > bounds[2]) {
                    int space = s.lastIndexOf(' ', to - 1);
                    to = space > from ? space : to - 1;
                }
            }
            int ly = y + lines * lineHeight;
            if (bounds == null || (ly >= bounds[1] && ly + lineHeight <= bounds[1] + bounds[3])) {
                String line = s.substring(from, to);
                if (shadow) {
                    g.setColor(0x202020);
                    g.drawString(line, x + 1, ly + 1, Graphics.TOP | Graphics.LEFT);
                }
                g.setColor(color);
                g.drawString(line, x, ly, Graphics.TOP | Graphics.LEFT);
            }
            lines++;
            from = to;
            while (from < s.length() && s.charAt(from) == ' ') from++;
        } while (from < s.length());
        return lines;
    }

    /** Blends colour b over colour a by weight/32. */
    static int mix(int a, int b, int weight) {
        int r = ((a >> 16) & 0xFF) + ((((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * weight >> 5);
        int gr = ((a >> 8) & 0xFF) + ((((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * weight >> 5);
        int bl = (a & 0xFF) + (((b & 0xFF) - (a & 0xFF)) * weight >> 5);
        return 0xFF000000 | r << 16 | gr << 8 | bl;
    }
}
