/**
 * Bordered, scrollable message box holding up to 50 text pages drawn one under another. Scene
 * fills it with clearPages() and addPage(), calls tick() each frame for the blinking arrows,
 * draw() to paint it and handleKey() to scroll. totalHeight and viewHeight are measured on the
 * first draw after a reset; until then both are zero and scrolling down snaps back to offset 0.
 */
public final class TextBox {
    
    public int left;
    private int top, width, height, padding, margin, color;

    private int blinkCounter, scrollOffset, scrollStep, totalHeight, viewHeight, pageCount;
    private short[][] pages;
    public boolean visible;

    public TextBox() {
        visible = false;
        blinkCounter = 0;
        scrollOffset = 0;
        totalHeight = 0;
        viewHeight = 0;
        pageCount = 0;
        color = 0xFFCF00;
        pages = new short[50][];
    }

    public final void dispose() {
        clearPages();
        pages = null;
    }

    public final void setBounds(int _left, int _top, int _width, int _height, int _padding, int _margin) {
        left = _left;
        top = _top;
        width = _width;
        height = _height;
        padding = _padding;
        margin = _margin;
    }

    public final void setColor(int color) { this.color = color; }

    public final void setScrollStep(int step) { scrollStep = step; }

    public final void resetScroll() {
        blinkCounter = 0;
        scrollOffset = 0;
        totalHeight = 0;
        viewHeight = 0;
    }

    /**
     * Nulling the used slots drops the page references, and the scroll reset makes the next draw
     * measure the new pages.
     */
    public final void clearPages() {
        for (int i = 0; i < pageCount; i++)
            pages[i] = null;
        pageCount = 0;
        resetScroll();
    }

    public final void addPage(short[] page) {
        // Pages past the 50th and null pages are dropped without notice.
        if (pageCount < 50 && page != null)
            pages[pageCount++] = page;
    }

    public final void draw() {
        // Border and frame use this fixed colour; the color field only applies to left-aligned
        // pages.
        int _color = 0xFFCF00;

        int[] drawBoundaries = new int[4];

        // 1. 테두리 그리기
        Canvas2.fillRect(left, top, width, 0xa, 0, _color, 0);
        // The top band is 10 px tall and the sides and bottom are 1 px, so the dark interior
        // starts at top + 10 and is height - 11 tall.
        Canvas2.fillRect(left, top, 0x1, height, 0, _color, 0);
        Canvas2.fillRect(left + width - 1, top, 1, height, 0, _color, 0);
        Canvas2.fillRect(left, top + height - 1, width, 1, 0, _color, 0);

        // 2. 내부 배경 채우기
        Canvas2.fillRect(left + 0x1, top + 0xa, width - 0x2, height - 0xb, 0x10, 0x4B2500, 0);

        // 3. 텍스트 그리기
        drawBoundaries[0] = left + padding;
        // Text starts 16 px below the top and gets height - 18 of room; e.g. height 100 leaves 82.
        drawBoundaries[1] = top + 0x10;
        drawBoundaries[2] = width - (0x2 * padding);
        drawBoundaries[3] = height - 0x12;
        int _left = drawBoundaries[0];
        // Scrolling is done by starting the text scrollOffset pixels higher.
        int _top = drawBoundaries[1] - scrollOffset;
        int h = 0x0;
        int lineHeight = Canvas2.getFontHeight();
        for (int i = 0x0; i < pageCount; i++) {
            int linesDrawn;
            // A page starting with 0x5B is centred in the text width in colour 0xFFFF; other pages
            // use the color field.
            if (pages[i][0x0] == 0x5B) { // 텍스트 가운데 정렬
                int l2 = _left + (drawBoundaries[2] - TextLoader.textWidth(pages[i])) / 0x2;
                linesDrawn = Canvas2.drawText(pages[i], 0, -1, l2, _top, drawBoundaries, 0xFFFF, false, true);
            }
            else
                linesDrawn = Canvas2.drawText(pages[i],  0, -1, _left, _top, drawBoundaries, color, true, true);
            // The line count drawText() returns times the font height both places the next page
            // and sums the content height.
            _top += (linesDrawn * lineHeight);
            h += (linesDrawn * lineHeight);
        }
        if (totalHeight == 0) {
            totalHeight = h;
            // Visible height is height minus twice the margin minus 10; e.g. height 100 and margin
            // 5 give 80.
            viewHeight = height - (margin << 0x1) - 0xa;
        }

        Image scrollArrow = ImageLoader.load(4077);
        short scrollArrowWidth = scrollArrow.width;
        // One image holds both arrows stacked: the top half is drawn as the up arrow and the
        // bottom half, from source y scrollArrowHeight, as the down arrow.
        int scrollArrowHeight = scrollArrow.height / 0x2;

        // 스크롤 위 화살표
        if (scrollOffset > 0) {
            // blinkCounter % 4 shifts each arrow 0 to 3 px toward the text, making it bob.
            Canvas2.drawImage(
                left + width - scrollArrowWidth - padding,
                top + 0xa + margin + (blinkCounter % 0x4),
                scrollArrowWidth, scrollArrowHeight,
                scrollArrow, 0, 0, 1, 0, 0
            );
        }
        // 스크롤 아래 화살표
        if (scrollOffset + viewHeight < totalHeight) {
            Canvas2.drawImage(
                left + width - scrollArrowWidth - padding,
                top + height - margin - scrollArrowHeight - (blinkCounter % 0x4),
                scrollArrowWidth, scrollArrowHeight,
                scrollArrow, 0, scrollArrowHeight, 1, 0, 0
            );
        }
    }

    public final void tick() {
        ++blinkCounter;
        // After overflow the counter wraps to 0, keeping blinkCounter % 4 non-negative.
        if (blinkCounter < 0)
            blinkCounter = 0x0;
    }

    // 텍스트 박스 조작 key handler
    public final boolean handleKey(int keyState, int keyCode) {
        boolean keyPressed = keyState == 0;
        if (keyPressed) {
            if (keyCode == 16) {
                // Key 16 scrolls up by one step and stops at 0; e.g. offset 5 with step 8 gives 0.
                if (scrollOffset < scrollStep) {
                    scrollOffset = 0;
                }
                else {
                    scrollOffset -= scrollStep;
                }
                return true;
            }
            if (keyCode == 17) {
                // Key 17 scrolls down and clamps at the end; e.g. total 200, view 80, offset 115
                // and step 10 give 125, clamped to 120.
                if (scrollOffset + viewHeight <= totalHeight) {
                    scrollOffset += scrollStep;
                    if (scrollOffset + viewHeight > totalHeight) { // 끝을 넘으면 마지막 위치로 고정
                        scrollOffset = totalHeight - viewHeight;
                    }
                }
                return true;
            }
        }
        // Releases and other keys return false so Scene's own mode keys can act on them.
        return false;
    }
}
