/**
 * Holds the state of a vertical list menu, draws it through Canvas2 and turns the game's key
 * numbers into result codes. Each row is one or two image parts listed in itemIds, cut out with
 * itemOffsets and itemSizes, and centered on centerX in 15-pixel rows starting at top. The row at
 * cursor gets a highlighted band, two arrows that nudge inward and a pulsing tint, all driven by
 * tick. advance must run each frame for the animation, and both advance and handleKey do nothing
 * while active is false.
 */
public final class OptionMenu {
    /**
     * [row][0] and [row][1] are the image ids of a row's left and right parts. The right part may
     * load as null and is then skipped.
     */
    public int[][]   itemIds   = new int[10][2];
    /**
     * [row][part] holds the x and y source offset within the image.
     */
    public int[][][] itemOffsets = new int[10][2][2];
    /**
     * [row][part] holds width and height; a row's drawn width is the sum of both part widths.
     */
    public int[][][] itemSizes = new int[10][2][2];

    public boolean visible;
    public boolean active;
    public boolean[] checked   = new boolean[10];
	/**
	 * itemCount limits cursor wrapping in handleKey, while rowCount sets how many rows drawMenu
	 * lays out.
	 */
	public int itemCount;
	public int rowCount;
    public int itemWidth;
    public int top;
    public int centerX;
    /**
     * When nonzero, fire and soft left return 1 instead of 3.
     */
    public int subMode;
    public int cursor;
	/**
	 * Set to the old cursor before each move.
	 */
	public int lastCursor;
    public int tick;

    // ================================================================
    // 绘制
    // ================================================================
    public final void drawMenu() {
        int listH  = top;
        int height = 0;
        int ticks  = tick;

        // --- 绘制边框 ---
        int bx = centerX - 40 + 4;
        // The frame is rowCount + 2 bands, 72 pixels wide and starting 36 left of centerX: 3-pixel
        // caps top and bottom with a 15-pixel band per row. Band cursor + 1 is the selected row
        // and gets fill style 0 instead of 16.
        int by = listH - 3;
        int segH = 0;
        for (int i = 0; i < rowCount + 2; i++) {
            if (i == 0) segH = 3;
            else if (i == rowCount + 1) segH = 3;
            else segH = 15;

            if (i == cursor + 1) {
                Canvas2.fillRect(bx, by, 72, segH, 0, 16764672, 0);
            } else {
                Canvas2.fillRect(bx, by, 72, segH, 16, 16764672, 0);
            }
            by += segH;
        }

        // --- 绘制边框图 ---
        Image borderImg = ImageLoader.load(4078);
        int imgW = borderImg.width;
        int leftX = centerX - 40;
        int rightX = centerX + 40 - imgW;
        int borderY = listH - 3;

        Canvas2.drawImage(leftX, borderY, imgW, 11, borderImg, 0, 0, 1, 0, 0);
        Canvas2.drawImage(rightX, borderY, imgW, 11, borderImg, 0, 0, 3, 0, 0);
        borderY += 11;

        // Border height is 11 + 15*(rowCount - 1) + 10, which equals the band height 3 +
        // 15*rowCount + 3; with 3 rows both are 51 pixels.
        int ty = borderY;
        for (int i = 0; i < rowCount - 1; i++) {
            Canvas2.drawImage(leftX, ty, imgW, 15, borderImg, 0, 11, 1, 0, 0);
            Canvas2.drawImage(rightX, ty, imgW, 15, borderImg, 0, 11, 3, 0, 0);
            ty += 15;
        }
        Canvas2.drawImage(leftX, ty, imgW, 10, borderImg, 0, 26, 1, 0, 0);
        Canvas2.drawImage(rightX, ty, imgW, 10, borderImg, 0, 26, 3, 0, 0);

        // --- 绘制箭头 ---
        Image arrowImg = ImageLoader.load(4079);
        int arrowW = arrowImg.width;
        int arrowH = arrowImg.height;
        // On odd ticks each arrow moves one pixel toward the menu, the left one right and the
        // right one left.
        int arrowOffset = tick & 1;
        int arrowLeftX = centerX - 40 - 2 + arrowOffset;
        // Centers the arrows on the cursor row: row top plus 7, half the 15-pixel row, minus half
        // the arrow height.
        int arrowY = listH + cursor * 15 + 7 - arrowH / 2;
        Canvas2.drawImage(arrowLeftX, arrowY, arrowW, arrowH, arrowImg, 0, 0, 1, 0, 0);
        int arrowRightX = centerX + 40 + 2 - arrowW - (tick & 1);
        Canvas2.drawImage(arrowRightX, arrowY, arrowW, arrowH, arrowImg, 0, 0, 3, 0, 0);

        // --- 绘制选项文字 ---
        for (int i = 0; i < rowCount; i++) {
            int texW = itemSizes[i][0][0] + itemSizes[i][1][0];
            int texX = centerX - texW / 2;
            int texY = listH + i * 15;

            if (i == cursor) {
                int alpha = ticks % 8;
                int brightness;
                // Example for an unchecked row: ticks 0 to 3 give brightness 0, 6, 12, 18 and
                // ticks 4 to 7 give 32, 26, 20, 14. A checked row runs 56, 50, 44, 38, 32, 38, 44,
                // 50, always 32 or more.
                if (alpha < 4) {
                    brightness = !checked[i] ? alpha * 6 : 32 + (4 - alpha) * 6;
                } else {
                    brightness = checked[i] ? 32 + (alpha - 4) * 6 : 32 + (4 - alpha) * 6;
                }

                int alpha2;
                int color;
                // Below 32 the tint is black with strength 32 - brightness, otherwise white
                // 0xFFFFFF with strength brightness - 32. The strength goes in the top byte of the
                // last argument.
                if (brightness < 32) {
                    alpha2 = 0;
                    color = 32 - brightness;
                } else {
                    alpha2 = 16777215;
                    color = brightness - 32;
                }

                Image img = ImageLoader.load(itemIds[i][0]);
                Canvas2.drawImage(texX, texY, itemSizes[i][0][0], itemSizes[i][0][1],
                        img, itemOffsets[i][0][0], itemOffsets[i][0][1], 17, 0,
                        (color << 24) | alpha2);

                img = ImageLoader.load(itemIds[i][1]);
                // The second part is optional, but its width from itemSizes still counts when the
                // row is centered.
                if (img != null) {
                    Canvas2.drawImage(texX + itemSizes[i][0][0], texY,
                            itemSizes[i][1][0], itemSizes[i][1][1], img,
                            itemOffsets[i][1][0], itemOffsets[i][1][1], 17, 0,
                            (color << 24) | alpha2);
                }
            } else {
                Image img = ImageLoader.load(itemIds[i][0]);
                Canvas2.drawImage(texX, texY, itemSizes[i][0][0], itemSizes[i][0][1],
                        img, itemOffsets[i][0][0], itemOffsets[i][0][1], 1, 0, 0);

                img = ImageLoader.load(itemIds[i][1]);
                if (img != null) {
                    Canvas2.drawImage(texX + itemSizes[i][0][0], texY,
                            itemSizes[i][1][0], itemSizes[i][1][1], img,
                            itemOffsets[i][1][0], itemOffsets[i][1][1], 1, 0, 0);
                }
            }
        }
    }

    // ================================================================
    // 帧更新
    // ================================================================
    public final void advance() {
        if (!active) return;
        tick++;
        // Goes back to 0 if tick overflows, so ticks % 8 in drawMenu never sees a negative value.
        if (tick < 0) tick = 0;
    }

    // ================================================================
    // 按键处理
    // ================================================================
    public final int handleKey(int type, int keyCode) {
        // Returns 0 when inactive or for an unhandled key, 1 for a cursor move or when subMode
        // blocks a choice, 2 for soft right, and 3 for fire or soft left. Only type 0 messages are
        // handled.
        if (!active) return 0;
        if (type == 0) {
            switch (keyCode) {
            case 16: // UP
                lastCursor = cursor;
                // Moving wraps around: with itemCount 4, up from 0 goes to 3 and down from 3 goes
                // to 0. tick restarts so the pulse begins fresh on the new row.
                if (cursor == 0) cursor = itemCount - 1;
                else cursor--;
                tick = 0;
                return 1;
            case 17: // DOWN
                lastCursor = cursor;
                if (cursor == itemCount - 1) cursor = 0;
                else cursor++;
                tick = 0;
                return 1;
            case 21: // FIRE
            case 13: // SOFT_LEFT
                if (subMode != 0) return 1;
                return 3;
            case 20: // SOFT_RIGHT
                return 2;
            }
        }
        return 0;
    }
}
