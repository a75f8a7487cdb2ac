/**
 * Draws and runs a tabbed menu with six pages chosen by mode3: statistics (0), a unit shop with a
 * detail view (1), an upgrade shop (2), save slots (3), an item list with a description view (4)
 * and sound and other toggles (5). drawScene paints the shared header, scroll track and soft keys,
 * then the current page. When itemCount is 0 it fills itemCount and visibleRows from the layout it
 * just drew. handleKey uses those two fields to wrap selections and clamp scrolling, and zeroes
 * itemCount when a sub-view opens or closes. Page changes fade out and then in: handleKey sets
 * phase and nextMode, and advanceScene swaps pages between the two halves.
 */
public final class UpgradeScreen extends Scene
{
    /**
     * Scroll offset of the page 4 item list, saved when the description view opens and restored
     * when key 20 closes it.
     */
    private int savedScroll;
    /**
     * True while page 4 shows one item's description view instead of the item list; key 20 or a
     * tab change in advanceScene clears it.
     */
    private boolean inSubList;
    /**
     * Holds the page 1 list's scrollOffset, not a selection, while the unit detail view is open;
     * key 20 restores scrollOffset from it.
     */
    private int savedSelected;
    /**
     * True while page 1 shows the detail and purchase view for the unit at selected instead of the
     * unit list.
     */
    private boolean inDetail;
    /**
     * Index of the page being shown, 0 to 5; drawScene branches on it, and it also picks the title
     * strip frame and the tab highlight position.
     */
    private int mode3;
    /**
     * Row index counted from the top of the whole list, not from the first visible row; in the
     * page 1 detail and page 4 description views it names the unit or item shown.
     */
    private int selected;
    private int phase;  // 0=idle 1=fadeOut 2=fadeIn
    /**
     * Page that advanceScene switches to once the fade-out started by keys 14 or 15 completes.
     */
    private int nextMode;
    /**
     * Frame indices into the soft-key image strip, [0] drawn at the left and [1] at the right; the
     * strip holds frames 0 to 7, so the value 8 means that key is not drawn.
     */
    private int[] softKeys = new int[2];
    /**
     * Index of the first visible row; on selection pages it follows selected, while in the detail
     * and description views keys 16 and 17 move it directly.
     */
    private int scrollOffset;
    /**
     * Total rows on the current page; 0 marks it stale, and the next drawScene recomputes it
     * together with visibleRows from the layout it just drew.
     */
    private int itemCount;
    /**
     * Rows that fit on screen for the current page, set together with itemCount; handleKey uses it
     * to keep selected visible and to clamp scrolling.
     */
    private int visibleRows;
    /**
     * Set when key 20 starts a fade-out with no sub-view to close, so advanceScene goes to page 5
     * instead of to nextMode.
     */
    private boolean exitPending;
    /**
     * Base prices of the seven page 4 items, indexed by item; the price shown is scaled by the
     * difficulty's itemPriceRate percent, e.g. 3000 at rate 80 shows 2400.
     */
    static int[] prices = {1000, 2000, 3000, 4000, 5000, 6000, 7000};

    @Override
    protected final boolean isReady() { return true; }

    @Override
    protected final boolean onEnter()
    {
        // Clears both sub-view flags, the saved scrolls, the fade state and the selection so the
        // screen always opens on a fresh list.
        this.inSubList = false;
        this.savedScroll = 0;
        this.inDetail = false;
        this.savedSelected = 0;
        this.exitPending = false;
        this.phase = 0;
        // The screen opens on page 4, the item list.
        this.nextMode = this.mode3 = 4;
        this.selected = 0;
        // The left soft key shows frame 6 and the right one is hidden by the value 8.
        this.softKeys[0] = 6;
        this.softKeys[1] = 8;
        int transitionType = 1;
        // The third argument here is 0; the calls that lead to page swaps pass 2 and those that
        // leave the screen pass 1, the same values advanceScene switches on.
        this.startTransition(transitionType, 4, 0, true);
        return true;
    }

    @Override
    protected final boolean drawScene()
    {
        // Repaints the whole screen from the fields on each call; apart from filling itemCount and
        // visibleRows when itemCount is 0, and page 5 setting itemCount to 2, it changes no state
        // of this screen.
        int width = Canvas2.getWidth();
        int height = Canvas2.getHeight();
        int fontHeight = Canvas2.getFontHeight();
        // drawMode is forced to 0 for the body and the saved value is put back before returning,
        // so a mode set by handleKey, such as 19 during fades, survives the redraw.
        int savedDrawMode = Canvas2.drawMode;
        Canvas2.drawMode = 0;
        int headerColor = 6703872;
        int selectedBgColor = 9200640;
        int selectedTextColor = 16777215;
        int textColor = 16764672;
        int rowColor = 6571520;
        Canvas2.fillRect(0, 0, width, height, 4, 2363392, 10516992);
        Canvas2.fillRect(0, 2, width, 12, 0, headerColor, 0);
        Canvas2.fillRect(0, 14, 61, 1, 0, headerColor, 0);
        Canvas2.fillRect(0, 15, 60, 1, 0, headerColor, 0);
        // The tab strip background spans x 63 to 118, matching the range the tab highlight moves
        // over.
        Canvas2.fillRect(63, 4, 56, 7, 0, 4202756, 0);

        // Highlight of the current tab in the header
        int tab = this.mode3;
        int tabX;
        int tabWidth;
        // Tab 0 is 8 px wide at x 63, tabs 1 and 2 are 9 px wide at x 71 and 80, and tabs 3 to 5
        // are 10 px wide at x 89, 99 and 109, so the highlight sits under the matching cell of the
        // tabs image drawn next.
        if (tab == 0) {
            tabX = 63;
            tabWidth = 8;
        } else if (tab < 3) {
            tabX = 62 + tab * 9;
            tabWidth = 9;
        } else {
            tabX = 89 + (tab - 3) * 10;
            tabWidth = 10;
        }

        Canvas2.fillRect(tabX, 4, tabWidth, 7, 0, textColor, 0);
        Image tabsImage = ImageLoader.load(4089);
        // Drawn after the highlight so the tab labels lie on top of it.
        Canvas2.drawImage(63, 4, tabsImage.width, tabsImage.height, tabsImage, 0, 0, 1, 0, 0);

        Image titleImage = ImageLoader.load(4090);
        short titleWidth = titleImage.width;
        // The title image holds six equal frames stacked vertically, one per page; the frame for
        // tab is cut out by its y offset titleHeight * tab.
        int titleHeight = titleImage.height / 6;
        int alpha;
        // Shift binds looser than subtraction, so phase 1 computes ((4 - frameCount) << 5) / 4:
        // frameCount 0 to 4 gives 32, 24, 16, 8, 0, fading the title out. Phase 2 runs the same
        // steps upward from 0 to 32, and idle keeps 32; frameCount is reset to 0 when each phase
        // starts.
        if (this.phase == 1)
            alpha = (4 - frameCount << 5) / 4;
        else if (this.phase == 2)
            alpha = (frameCount << 5) / 4;
        else
            alpha = 32;
        Canvas2.drawImage(7, 3, titleWidth, titleHeight, titleImage, 0, titleHeight * tab, 9, alpha, 0);

        Image arrowImage = ImageLoader.load(4091);
        // The arrow image holds two halves side by side; the left arrow uses the left half and the
        // right arrow the half starting at arrowWidth.
        int arrowWidth = arrowImage.width / 2;
        short arrowHeight = arrowImage.height;
        // frameCount & 1 moves both arrows 1 px inward on odd frames, the left one from x 1 to 2
        // and the right one from 57 to 56.
        Canvas2.drawImage(1 + (frameCount & 1), 5, arrowWidth, arrowHeight, arrowImage, 0, 0, 1, 0, 0);
        Canvas2.drawImage(57 - (frameCount & 1), 5, arrowWidth, arrowHeight, arrowImage, arrowWidth, 0, 1, 0, 0);

        // Scroll bar track and its end caps
        Canvas2.fillRect(4, 25, 7, height - 25 - 7, 0, selectedBgColor, 0);
        // The cap image holds top and bottom caps stacked; the top one goes at y 20 and the bottom
        // one at height - 6, around the track that spans y 25 to height - 7.
        Image capImage = ImageLoader.load(4092);
        short capWidth = capImage.width;
        int capHeight = capImage.height / 2;
        Canvas2.drawImage(4, 20, capWidth, capHeight, capImage, 0, 0, 1, 0, 0);
        Canvas2.drawImage(4, height - 6, capWidth, capHeight, capImage, 0, capHeight, 1, 0, 0);

        // Caption centered at the bottom of the screen
        short[] caption = TextLoader.getText(1700);
        // Centred in the width to the right of x 10, beside the scroll bar; e.g. width 176 and a
        // caption 60 px wide give x = 10 + 53 = 63.
        int captionX = 10 + (width - 10 - TextLoader.textWidth(caption)) / 2;
        Canvas2.drawText(caption, 0, -1, captionX, height - fontHeight - 1, null, textColor, false, false);

        // Page 0 lists seven read-only figures, each with a label from text 1401 + entry on the
        // left and its value right-aligned.
        if (this.mode3 == 0)
        {
            int rowWidth = width - 16 - 4;
            int listHeight = height - 20 - 4;
            int rowHeight = fontHeight + 4;
            // Counts the full rows of fontHeight + 4 that fit between y 20 and 4 px above the
            // bottom; e.g. height 160 and fontHeight 12 give 136 / 16 = 8.
            int rows = listHeight / rowHeight;
            // Stops at the seventh entry or at the last row that fits, whichever comes first; row
            // + scrollOffset is the entry index.
            for (int row = 0; row + this.scrollOffset < 7 && row < rows; ++row)
            {
                Canvas2.fillRect(16, 21 + rowHeight * row, rowWidth, rowHeight - 2, 0, rowColor, 0);
                short[] text = TextLoader.getText(row + 1401 + this.scrollOffset);
                Canvas2.drawText(text, 0, -1, 18, 22 + rowHeight * row, null, textColor, false, false);
                int val = 0;
                switch (row + this.scrollOffset) {
                    case 0:
                        // Entry 0 shows the difficulty as text 1507 + difficulty instead of a
                        // number, so val stays 0 and the number formatting below is skipped for
                        // it.
                        text = TextLoader.getText(1507 + CMainApp.app.player.difficulty);
                        break;
                    case 1:
                        val = CMainApp.app.player.score;
                        break;
                    case 2:
                        val = CMainApp.app.player.money;
                        break;
                    case 3:
                        val = CMainApp.app.player.battleCount;
                        break;
                    case 4:
                        val = CMainApp.app.player.winCount;
                        break;
                    case 5:
                        // Win rate in whole percent, truncated: 3 wins in 4 battles gives 75; zero
                        // battles shows 0 instead of dividing by zero.
                        if (CMainApp.app.player.battleCount == 0) {
                            val = 0;
                            break;
                        }
                        val = CMainApp.app.player.winCount * 100 / CMainApp.app.player.battleCount;
                        break;
                    case 6:
                        val = CMainApp.app.player.killCount;
                        break;
                    default:
                        break;
                }
                if (row + this.scrollOffset != 0) {
                    text = TextLoader.formatNumber(val, 16);
                }
                if (row + this.scrollOffset == 5) {
                    // Append a percent sign
                    int length = TextLoader.textLength(text);
                    text[length++] = 37;
                    text[length] = 0;
                }
                // Right-aligned so the value ends 2 px before the row's right edge at x 16 +
                // rowWidth.
                Canvas2.drawText(text, 0, -1, rowWidth + 16 - TextLoader.textWidth(text) - 2, 22 + rowHeight * row, null, textColor, false, false);
            }
            // The first draw after a reset records the page size for handleKey; later draws leave
            // both fields alone until something sets itemCount back to 0.
            if (this.itemCount == 0) {
                this.itemCount = 7;
                this.visibleRows = rows;
            }
            // The thumb height is the visible share of the track: with height 160 the track is 128
            // px, and 4 of 7 rows gives 73 px; its top moves 128 * scrollOffset / 7, so offset 3
            // puts it at y 25 + 54 = 79. When every row fits, the thumb fills the track.
            if (rows < 7) {
                int barHeight = (height - 32) * rows / 7;
                Canvas2.fillRect(5, 25 + (height - 32) * this.scrollOffset / 7, 5, barHeight, 0, textColor, 0);
            } else {
                Canvas2.fillRect(5, 25, 5, height - 32, 0, textColor, 0);
            }
        } else if (this.mode3 == 1 && !this.inDetail) {
            int rowWidth = width - 16 - 4;
            int listHeight = height - 20 - 20;
            int rowHeight = fontHeight + 2;
            int rows = listHeight / rowHeight;
            // Runs over every unit after scrollOffset, but the row < rows test draws only those
            // that fit.
            for (int row = 0; row + this.scrollOffset < CMainApp.app.gameData.unitCount; ++row) {
                if (row < rows) {
                    int color;
                    int color2;
                    if (row + this.scrollOffset == this.selected) {
                        color = selectedBgColor;
                        color2 = selectedTextColor;
                    } else {
                        color = rowColor;
                        color2 = textColor;
                    }
                    Canvas2.fillRect(16, 21 + rowHeight * row, rowWidth, rowHeight - 2, 0, color, 0);
                    // A small filled square before the name marks a unit the player owns.
                    if (CMainApp.app.player.unitsOwned[row + this.scrollOffset] != 0) {
                        Canvas2.fillRect(18, 21 + rowHeight * row + 2, fontHeight - 4, fontHeight - 4, 0, 16776960, 0);
                    }
                    short[] text = TextLoader.getText(row + 1601 + this.scrollOffset);
                    Canvas2.drawText(text, 0, -1, fontHeight + 16, 21 + rowHeight * row, null, color2, false, false);
                }
            }

            int count = CMainApp.app.gameData.unitCount;
            if (this.itemCount == 0) {
                this.itemCount = count;
                this.visibleRows = rows;
            }
            if (rows < count) {
                int barHeight = (height - 32) * rows / count;
                Canvas2.fillRect(5, 25 + (height - 32) * this.scrollOffset / count, 5, barHeight, 0, textColor, 0);
            } else {
                Canvas2.fillRect(5, 25, 5, height - 32, 0, textColor, 0);
            }
        }
        else if (this.mode3 == 1 && this.inDetail)
        {
            // Detail view for the unit at selected: picture, name, five stat bars, price, money
            // and, if the unit is owned, an extra notice row.
            int barColor = 16776960;

            Image frameImage = ImageLoader.load(4093);
            short frameWidth = frameImage.width;
            short frameHeight = frameImage.height;
            int frameX = 12 + (width - 12 - frameWidth) / 2;
            Canvas2.fillRect(frameX - 1, 20, frameWidth + 2, frameHeight + 2, 0, textColor, 0);
            // The frame image is drawn with its halves swapped: its right half goes on the left
            // and its left half on the right.
            Canvas2.drawImage(frameX, 21, frameWidth / 2, frameHeight, frameImage, frameWidth / 2, 0, 1, 0, 0);
            Canvas2.drawImage(frameX + frameWidth / 2, 21, frameWidth / 2, frameHeight, frameImage, 0, 0, 1, 0, 0);
            Image unitImage = ImageLoader.load(CMainApp.app.gameData.units[this.selected].iconId);
            // The unit icon is centred in the frame.
            Canvas2.drawImage(frameX + (frameWidth - unitImage.width) / 2, 20 + (frameHeight - unitImage.height) / 2, unitImage.width, unitImage.height, unitImage, 0, 0, 1, 0, 0);

            // Detail rows start at y 57, below the picture, and rowY advances only for rows that
            // are drawn, so the first visible row lands at 57 whatever scrollOffset is.
            int rowY = 57;
            int rowWidth = width - 16 - 4;
            int listHeight = height - 57 - 20;
            int rowHeight = fontHeight + 2;
            int rows = listHeight / rowHeight;
            // Bars start after two font heights of label space, at x 20 + 2 * fontHeight, and grow
            // to at most barMaxWidth.
            int barMaxWidth = rowWidth - (fontHeight << 1) - 4;
            // Nine logical rows: 0 name, 1 to 5 stats, 6 price, 7 money, 8 owned notice; only
            // those in the scroll window are drawn.
            for (int row = 0; row < 9; ++row) {
                if (row >= this.scrollOffset && row < this.scrollOffset + rows) {
                    Canvas2.fillRect(16, rowY + 1, rowWidth, rowHeight - 2, 0, rowColor, 0);
                    if (row == 0) {
                        short[] text = TextLoader.getText(1601 + this.selected);
                        int textX = 16 + (rowWidth - TextLoader.textWidth(text)) / 2;
                        Canvas2.drawText(text, 0, -1, textX, rowY + 1, null, textColor, false, false);
                    } else if (row < 6) {
                        // Stat labels come from texts 2001 to 2005 for rows 1 to 5.
                        short[] text = TextLoader.getText(row + 2001 - 1);
                        Canvas2.drawText(text, 0, -1, 18, rowY + 1, null, textColor, false, false);
                        int value;
                        int maxValue;
                        if (row == 1) {
                            value = CMainApp.app.gameData.units[this.selected].hitPoints;
                            maxValue = 250;
                        } else if (row == 2) {
                            value = CMainApp.app.gameData.units[this.selected].range;
                            maxValue = 1000;
                        } else if (row == 3) {
                            // Fire rate is shown as 1000 / fireInterval, so a shorter interval
                            // gives a longer bar; fireInterval must not be 0.
                            value = 1000 / CMainApp.app.gameData.units[this.selected].fireInterval;
                            maxValue = 1000;
                        } else if (row == 4) {
                            value = CMainApp.app.gameData.units[this.selected].moveSpeed;
                            maxValue = 30;
                        } else {
                            value = CMainApp.app.gameData.units[this.selected].attackPower;
                            maxValue = 100;
                        }
                        // Values above the scale are clamped, then scaled to barMaxWidth; e.g.
                        // hitPoints 125 of 250 with barMaxWidth 100 gives 50 px. A result of 0 is
                        // raised to 1 px so every stat shows at least a sliver.
                        if (value > maxValue) {
                            value = maxValue;
                        }
                        int barWidth = barMaxWidth * value / maxValue;
                        if (barWidth == 0) {
                            barWidth = 1;
                        }
                        Canvas2.fillRect(20 + (fontHeight << 1), rowY + 4, barWidth, rowHeight - 8, 0, barColor, 0);
                    } else if (row == 6) {
                        short[] label = TextLoader.getText(1901);
                        int labelWidth = TextLoader.textWidth(label);
                        Canvas2.drawText(label, 0, -1, 18, rowY + 1, null, textColor, false, false);
                        // Price scaled by the difficulty's shopPriceRate percent and truncated,
                        // e.g. price 1200 at rate 150 shows 1800; handleKey charges the same
                        // formula.
                        int price = CMainApp.app.gameData.units[this.selected].price * CMainApp.app.gameData.difficulties[CMainApp.app.player.difficulty].shopPriceRate / 100;
                        short[] priceText = TextLoader.formatNumber(price, -1);
                        // The number starts one font height after the label.
                        Canvas2.drawText(priceText, 0, -1, labelWidth + 18 + fontHeight, rowY + 1, null, textColor, false, false);
                    } else if (row == 7) {
                        short[] label = TextLoader.getText(1902);
                        int labelWidth = TextLoader.textWidth(label);
                        Canvas2.drawText(label, 0, -1, 18, rowY + 1, null, textColor, false, false);
                        int money = CMainApp.app.player.money;
                        short[] moneyText = TextLoader.formatNumber(money, -1);
                        Canvas2.drawText(moneyText, 0, -1, labelWidth + 18 + fontHeight, rowY + 1, null, textColor, false, false);
                    } else if (row == 8) {
                        // Units not owned have no row 8; continue also skips the rowY step.
                        if (CMainApp.app.player.unitsOwned[this.selected] == 0) {
                            continue;
                        }
                        Canvas2.fillRect(16, rowY + 1, rowWidth, rowHeight - 2, 0, rowColor, 0);
                        short[] text = TextLoader.getText(1903);
                        Canvas2.drawText(text, 0, -1, 18, rowY + 1, null, 16711680, false, false);
                    }

                    rowY += rowHeight;
                }
            }
            // The page has 9 rows with the owned notice and 8 without; a purchase in handleKey
            // raises itemCount to match.
            int count = (CMainApp.app.player.unitsOwned[this.selected] != 0 ? 9 : 8);
            if (this.itemCount == 0) {
                this.itemCount = count;
                this.visibleRows = rows;
            }
            if (rows < count) {
                int barHeight = (height - 32) * rows / count;
                Canvas2.fillRect(5, 25 + (height - 32) * this.scrollOffset / count, 5, barHeight, 0, textColor, 0);
            } else {
                Canvas2.fillRect(5, 25, 5, height - 32, 0, textColor, 0);
            }
        } else if (this.mode3 == 2) {
            // Page 2 shows one upgrade at a time, so the thumb is one upgradeCount-th of the track
            // and follows selected; e.g. 5 upgrades on a 128 px track give a 25 px thumb, at y 25
            // + 51 for selected 2.
            int barHeight = (height - 32) / CMainApp.app.gameData.upgradeCount;
            Canvas2.fillRect(5, 25 + (height - 32) * this.selected / CMainApp.app.gameData.upgradeCount, 5, barHeight, 0, textColor, 0);

            Image frameImage = ImageLoader.load(4094);
            short frameWidth = frameImage.width;
            short frameHeight = frameImage.height;
            // The frame border sits at x 17 and the picture at 18, with the same swapped halves as
            // the unit frame; name, price label and price fill the column from x 66.
            Canvas2.fillRect(17, 20, frameWidth + 2, frameHeight + 2, 0, textColor, 0);
            Canvas2.drawImage(18, 21, frameWidth / 2, frameHeight, frameImage, frameWidth / 2, 0, 1, 0, 0);
            Canvas2.drawImage(18 + frameWidth / 2, 21, frameWidth / 2, frameHeight, frameImage, 0, 0, 1, 0, 0);
            Image upgradeImage = ImageLoader.load(CMainApp.app.gameData.upgrades[this.selected].iconId);
            Canvas2.drawImage(18 + (frameWidth - upgradeImage.width) / 2, 20 + (frameHeight - upgradeImage.height) / 2, upgradeImage.width, upgradeImage.height, upgradeImage, 0, 0, 1, 0, 0);

            int infoWidth = width - 66 - 4;
            int rowHeight = fontHeight + 2;
            Canvas2.fillRect(66, 21, infoWidth, rowHeight - 2, 0, rowColor, 0);
            short[] name = TextLoader.getText(1801 + this.selected);
            Canvas2.drawText(name, 0, -1, 68, 21, null, textColor, false, false);

            // The price label and price rows follow the name row in rowHeight steps from y 20.
            int rowY = rowHeight + 20;
            Canvas2.fillRect(66, rowY + 1, infoWidth, rowHeight - 2, 0, rowColor, 0);
            short[] priceLabel = TextLoader.getText(1901);
            Canvas2.drawText(priceLabel, 0, -1, 68, rowY + 1, null, textColor, false, false);
            int price = CMainApp.app.gameData.upgrades[this.selected].price * CMainApp.app.gameData.difficulties[CMainApp.app.player.difficulty].shopPriceRate / 100;
            rowY += rowHeight;
            Canvas2.fillRect(66, rowY + 1, infoWidth, rowHeight - 2, 0, rowColor, 0);
            short[] priceText = TextLoader.formatNumber(price, -1);
            Canvas2.drawText(priceText, 0, -1, 68, rowY + 1, null, textColor, false, false);

            int moneyRowWidth = width - 16 - 4;
            // The money row is fixed at y 83 whatever the font size, and the owned notice goes one
            // row below it at rowHeight + 83.
            Canvas2.fillRect(16, 83, moneyRowWidth, rowHeight - 2, 0, rowColor, 0);
            short[] moneyLabel = TextLoader.getText(1902);
            int moneyLabelWidth = TextLoader.textWidth(moneyLabel);
            Canvas2.drawText(moneyLabel, 0, -1, 18, 83, null, textColor, false, false);
            int money = CMainApp.app.player.money;
            short[] moneyText = TextLoader.formatNumber(money, -1);
            Canvas2.drawText(moneyText, 0, -1, moneyLabelWidth + 18 + fontHeight, 83, null, textColor, false, false);

            if (CMainApp.app.player.upgradesOwned[this.selected] != 0) {
                int ownedY = rowHeight + 82;
                Canvas2.fillRect(16, ownedY + 1, moneyRowWidth, rowHeight - 2, 0, rowColor, 0);
                short[] ownedText = TextLoader.getText(1903);
                Canvas2.drawText(ownedText, 0, -1, 18, ownedY + 1, null, 16711680, false, false);
            }
        } else if (this.mode3 == 3) {
            // Page 3 lists five save slots, each with its name from text 1501 + index and either
            // text 1506 for an unused slot or the slot's difficulty name.
            int rowWidth = width - 16 - 4;
            int listHeight = height - 20 - 20;
            int rowHeight = fontHeight + 4;
            int rows = listHeight / rowHeight;
            for (int row = 0; row + this.scrollOffset < 5 && row < rows; ++row) {
                int color;
                int color2;
                if (row + this.scrollOffset == this.selected) {
                    color = selectedBgColor;
                    color2 = selectedTextColor;
                } else {
                    color = rowColor;
                    color2 = textColor;
                }
                Canvas2.fillRect(16, 21 + rowHeight * row, rowWidth, rowHeight - 2, 0, color, 0);
                short[] slotName = TextLoader.getText(row + 1501 + this.scrollOffset);
                int slotNameWidth = TextLoader.textWidth(slotName);
                Canvas2.drawText(slotName, 0, -1, 18, 22 + rowHeight * row, null, color2, false, false);

                short[] slotInfo;
                if (!CMainApp.app.saveSlots[row + this.scrollOffset].used) {
                    slotInfo = TextLoader.getText(1506);
                } else {
                    slotInfo = TextLoader.getText(1507 + CMainApp.app.saveSlots[row + this.scrollOffset].difficulty);
                }
                int infoX;
                // Name and info are separated by one font height only when the row is at least
                // eight font heights wide; on narrower screens the info follows the name directly.
                if ((width - 16 - 4) / fontHeight >= 8) {
                    infoX = slotNameWidth + 18 + fontHeight;
                } else {
                    infoX = slotNameWidth + 18;
                }
                Canvas2.drawText(slotInfo, 0, -1, infoX, 22 + rowHeight * row, null, color2, false, false);
            }

            if (this.itemCount == 0) {
                this.itemCount = 5;
                this.visibleRows = rows;
            }
            if (rows < 5) {
                int barHeight = (height - 32) * rows / 5;
                Canvas2.fillRect(5, 25 + (height - 32) * this.scrollOffset / 5, 5, barHeight, 0, textColor, 0);
            } else {
                Canvas2.fillRect(5, 25, 5, height - 32, 0, textColor, 0);
            }
        } else if (this.mode3 == 4) {
            if (!this.inSubList) {
                // Page 4 item list: each row is two text lines tall, the first holding the item
                // name and the second a price label and the scaled price.
                int rowWidth = width - 16 - 4;
                int listHeight = height - 20 - 20;
                int rowHeight = (fontHeight << 1) + 2;
                int rows = listHeight / rowHeight;
                // The icon depends on itemStates: 2 and 1 have their own icons and any other value
                // gets the third; all three are placed using ownedIcon's height, and text starts
                // after ownedIcon's width.
                Image ownedIcon = ImageLoader.load(4097);
                Image availableIcon = ImageLoader.load(4098);
                Image lockedIcon = ImageLoader.load(4099);
                int row;
                for (row = 0; row + this.scrollOffset < 7; ++row) {
                    if (row < rows) {
                        int color;
                        int color2;
                        if (row + this.scrollOffset == this.selected) {
                            color = selectedBgColor;
                            color2 = selectedTextColor;
                        } else {
                            color = rowColor;
                            color2 = textColor;
                        }
                        Canvas2.fillRect(16, 21 + rowHeight * row, rowWidth, rowHeight - 2, 0, color, 0);
                        if (CMainApp.app.player.itemStates[row + this.scrollOffset] == 2) {
                            Canvas2.drawImage(18, 21 + rowHeight * row + (rowHeight - ownedIcon.height) / 2, ownedIcon.width, ownedIcon.height, ownedIcon, 0, 0, 1, 0, 0);
                        } else if (CMainApp.app.player.itemStates[row + this.scrollOffset] == 1) {
                            Canvas2.drawImage(18, 21 + rowHeight * row + (rowHeight - ownedIcon.height) / 2, availableIcon.width, availableIcon.height, availableIcon, 0, 0, 1, 0, 0);
                        } else {
                            Canvas2.drawImage(18, 21 + rowHeight * row + (rowHeight - ownedIcon.height) / 2, availableIcon.width, availableIcon.height, lockedIcon, 0, 0, 1, 0, 0);
                        }

                        // Items in state 0 show text 2100 on both lines in place of name and
                        // price.
                        if (CMainApp.app.player.itemStates[row + this.scrollOffset] == 0) {
                            short[] text = TextLoader.getText(2100);
                            Canvas2.drawText(text, 0, -1, 22 + ownedIcon.width, 21 + rowHeight * row, null, color2, false, false);
                            Canvas2.drawText(text, 0, -1, 22 + ownedIcon.width, 21 + rowHeight * row + fontHeight, null, color2, false, false);
                        } else {
                            short[] text = TextLoader.getText(row + 2101 + this.scrollOffset);
                            Canvas2.drawText(text, 0, -1, 22 + ownedIcon.width, 21 + rowHeight * row, null, color2, false, false);

                            short[] priceLabel = TextLoader.getText(2201);
                            int priceLabelWidth = TextLoader.textWidth(priceLabel);
                            Canvas2.drawText(priceLabel, 0, -1, 22 + ownedIcon.width, 21 + rowHeight * row + fontHeight, null, color2, false, false);

                            // Price is prices[i] times the difficulty's itemPriceRate percent,
                            // truncated.
                            short[] priceText = TextLoader.formatNumber(prices[row + this.scrollOffset] * CMainApp.app.gameData.difficulties[CMainApp.app.player.difficulty].itemPriceRate / 100, -1);
                            Canvas2.drawText(priceText, 0, -1, 22 + ownedIcon.width + priceLabelWidth, 21 + rowHeight * row + fontHeight, null, color2, false, false);
                        }
                    }
                }

                // The loop stops only when row + scrollOffset reaches 7, so count is 7 here
                // whatever the scroll.
                int count = row + this.scrollOffset;
                if (this.itemCount == 0) {
                    this.itemCount = count;
                    this.visibleRows = rows;
                }
                if (rows < count) {
                    int barHeight = (height - 32) * rows / count;
                    Canvas2.fillRect(5, 25 + (height - 32) * this.scrollOffset / count, 5, barHeight, 0, textColor, 0);
                } else {
                    Canvas2.fillRect(5, 25, 5, height - 32, 0, textColor, 0);
                }
            } else {
                // Description view for the item at selected; line is a scratch buffer for one
                // wrapped line plus its terminator, so a line may hold at most 511 entries.
                short[] line = new short[512];
                int rowWidth = width - 16 - 4;
                int listHeight = height - 20 - 20;
                int rowHeight = fontHeight + 2;
                int rows = listHeight / rowHeight;
                // Unlike the page 1 detail view, rows here start above the top by scrollOffset
                // rows and every row advances rowY, so scrolled-off rows take their space and the
                // first visible one lands at y 20.
                int rowY = 20 - this.scrollOffset * rowHeight;
                for (int row = 0; row < 5; ++row) {
                    if (row >= this.scrollOffset && row < this.scrollOffset + rows) {
                        Canvas2.fillRect(16, rowY + 1, rowWidth, rowHeight - 2, 0, rowColor, 0);
                        int label;
                        // Fixed rows: 0 the centred item name, 1 the price label with the price
                        // after it, 2 text 2202, 3 text 2401 + selected, 4 text 2203.
                        if (row == 0) {
                            label = 2101 + this.selected;
                        } else if (row == 1) {
                            label = 2201;
                        } else if (row == 2) {
                            label = 2202;
                        } else if (row == 3) {
                            label = 2401 + this.selected;
                        } else {
                            label = 2203;
                        }
                        short[] text = TextLoader.getText(label);
                        int textWidth = TextLoader.textWidth(text);
                        int textX;
                        if (row == 0) {
                            textX = 16 + (rowWidth - textWidth) / 2;
                        } else {
                            textX = 18;
                        }
                        Canvas2.drawText(text, 0, -1, textX, rowY + 1, null, textColor, false, false);
                        if (row == 1) {
                            short[] priceText = TextLoader.formatNumber(prices[this.selected] * CMainApp.app.gameData.difficulties[CMainApp.app.player.difficulty].itemPriceRate / 100, -1);
                            Canvas2.drawText(priceText, 0, -1, textX + textWidth, rowY + 1, null, textColor, false, false);
                        }
                    }
                    rowY += rowHeight;
                }

                // Description text, wrapped into lines of a fixed number of characters
                short[] description = TextLoader.getText(2301 + this.selected);
                int charsPerLine;
                // A description that fits the row becomes one line; otherwise each line gets
                // rowWidth / fontHeight entries, which assumes no character is wider than
                // fontHeight. E.g. 50 entries at 12 per line give (50 + 11) / 12 = 5 lines, the
                // last holding 2.
                if (TextLoader.textWidth(description) <= rowWidth) {
                    charsPerLine = TextLoader.textLength(description);
                } else {
                    charsPerLine = rowWidth / fontHeight;
                }
                int length = TextLoader.textLength(description);
                int lineCount = (length + charsPerLine - 1) / charsPerLine;
                for (int lineIndex = 0; lineIndex < lineCount; ++lineIndex) {
                    if (lineIndex < lineCount - 1) {
                        // Each full line is copied into line and ended with 0; the last line
                        // copies only the remainder.
                        System.arraycopy(description, lineIndex * charsPerLine, line, 0, charsPerLine);
                        line[charsPerLine] = 0;
                    } else {
                        System.arraycopy(description, lineIndex * charsPerLine, line, 0, length - lineIndex * charsPerLine);
                        line[length - lineIndex * charsPerLine] = 0;
                    }
                    // Description line lineIndex is overall row lineIndex + 5, after the five
                    // fixed rows, and is drawn only inside the scroll window; rowY still advances
                    // for hidden lines.
                    if (lineIndex + 5 >= this.scrollOffset && lineIndex + 5 < this.scrollOffset + rows) {
                        Canvas2.fillRect(16, rowY + 1, rowWidth, rowHeight - 2, 0, rowColor, 0);
                        Canvas2.drawText(line, 0, -1, 18, rowY + 1, null, textColor, false, false);
                    }
                    rowY += rowHeight;
                }
                // The scroll range covers the five fixed rows plus every wrapped line.
                int count = lineCount + 5;
                if (this.itemCount == 0) {
                    this.itemCount = count;
                    this.visibleRows = rows;
                }
                if (rows < count) {
                    int barHeight = (height - 32) * rows / count;
                    Canvas2.fillRect(5, 25 + (height - 32) * this.scrollOffset / count, 5, barHeight, 0, textColor, 0);
                } else {
                    Canvas2.fillRect(5, 25, 5, height - 32, 0, textColor, 0);
                }
            }
        } else if (this.mode3 == 5) {
            int rowWidth = width - 16 - 4;
            int rowHeight = fontHeight + 4;
            // Page 5 has two rows, and itemCount is set here on every draw instead of lazily.
            this.itemCount = 2;
            for (int row = 0; row < 2; ++row) {
                int color;
                int color2;
                if (row == this.selected) {
                    color = selectedBgColor;
                    color2 = selectedTextColor;
                } else {
                    color = rowColor;
                    color2 = textColor;
                }
                Canvas2.fillRect(16, 21 + rowHeight * row, rowWidth, rowHeight - 2, 0, color, 0);
                int label;
                // Row 0 shows text 2501 or 2502 according to soundEnabled; row 1 shows text 2505.
                if (row == 0) {
                    if (CMainApp.app.soundEnabled) {
                        label = 2501;
                    } else {
                        label = 2502;
                    }
                } else if (row == 3) {
                    if (CMainApp.app.vibrationEnabled) {
                        label = 2503;
                    } else {
                        label = 2504;
                    }
                } else {
                    label = 2505;
                }
                short[] text = TextLoader.getText(label);
                Canvas2.drawText(text, 0, -1, 18, 22 + rowHeight * row, null, color2, false, false);
            }
            // The thumb is drawn full length for this page.
            Canvas2.fillRect(5, 25, 5, height - 32, 0, textColor, 0);
        }

        // Soft key labels
        int screenWidth = Canvas2.getWidth();
        int screenHeight = Canvas2.getHeight();
        // The soft-key image is a strip of eight frames stacked vertically; softKeys picks the
        // frame, and 8, one past the last frame, hides that key.
        Image softKeyImage = ImageLoader.load(4076);
        short softKeyWidth = softKeyImage.width;
        int softKeyHeight = softKeyImage.height / 8;
        int softKeyY = screenHeight - softKeyHeight;
        if (this.softKeys[1] != 8) {
            // The right key sits flush with the right screen edge, the left key at x 20, both
            // resting on the bottom edge.
            Canvas2.drawImage(screenWidth - softKeyWidth, softKeyY, softKeyWidth, softKeyHeight, softKeyImage, 0, this.softKeys[1] * softKeyHeight, 0, 0, 0);
        }
        if (this.softKeys[0] != 8) {
            Canvas2.drawImage(20, softKeyY, softKeyWidth, softKeyHeight, softKeyImage, 0, this.softKeys[0] * softKeyHeight, 0, 0, 0);
        }
        Canvas2.drawMode = savedDrawMode;
        return true;
    }

    @Override
    protected final boolean updateScene() { ++this.frameCount; return true; }

    @Override
    protected final boolean handleKey(int type, int key)
    {
        var app = CMainApp.app; GameData game = CMainApp.app.gameData;
        // Only events of type 0 are handled; any other type is reported as handled with no effect.
        if (type != 0) return true;
        switch (key)
        {
            // Keys 13 and 21 both confirm, with an effect that depends on the page.
            case 13:
            case 21:
                switch (this.mode3)
                {
                case 1:
                    // The first confirm on page 1 opens the detail view, keeping the list scroll
                    // in savedSelected and forcing a recount on the next draw.
                    if (!this.inDetail) {
                        this.inDetail = true;
                        this.savedSelected = this.scrollOffset;
                        this.itemCount = 0;
                        this.scrollOffset = 0;
                        this.softKeys[0] = 3;
                        this.softKeys[1] = 0;
                    } else {
                        // Same scaled price as the detail view shows. An owned unit reports 2601
                        // and too little money 2603, both leaving money untouched; otherwise the
                        // unit is marked owned, money drops by the price and 2602 is reported.
                        int unitPrice = game.units[this.selected].price * game.difficulties[app.player.difficulty].shopPriceRate / 100;
                        if (app.player.unitsOwned[this.selected] != 0) {
                            this.setMode(2, 4, 2601);
                            break;
                        }
                        if (app.player.money < unitPrice) {
                            this.setMode(2, 4, 2603);
                        } else {
                            app.player.unitsOwned[this.selected] = 1;
                            app.player.money -= unitPrice;
                            this.setMode(2, 4, 2602);
                            // The detail view gains its owned notice row, so the page grows from 8
                            // to 9 rows without waiting for a recount.
                            ++this.itemCount;
                        }
                    }
                    break;
                case 2:
                    // Upgrades follow the same purchase rules as units: owned gives 2601, too
                    // little money 2603, otherwise buy and report 2602; itemCount is not touched
                    // because page 2 sizes its bar from upgradeCount.
                    int upgradePrice = game.upgrades[this.selected].price * game.difficulties[app.player.difficulty].shopPriceRate / 100;
                    if (app.player.upgradesOwned[this.selected] != 0) {
                        this.setMode(2, 4, 2601);
                        break;
                    }
                    if (app.player.money < upgradePrice) {
                        this.setMode(2, 4, 2603);
                    } else {
                        app.player.upgradesOwned[this.selected] = 1;
                        app.player.money -= upgradePrice;
                        this.setMode(2, 4, 2602);
                    }
                    break;
                case 3:
                    // Copies the player's state field by field into the chosen slot, including 7
                    // item states, 5 unit flags and 5 upgrade flags, then writes all slots through
                    // SaveManager; setMode runs only when save returns true.
                    app.saveSlots[this.selected].used = app.player.used;
                    app.saveSlots[this.selected].difficulty = app.player.difficulty;
                    app.saveSlots[this.selected].battleCount = app.player.battleCount;
                    app.saveSlots[this.selected].winCount = app.player.winCount;
                    app.saveSlots[this.selected].killCount = app.player.killCount;
                    app.saveSlots[this.selected].progress = app.player.progress;
                    app.saveSlots[this.selected].score = app.player.score;
                    app.saveSlots[this.selected].money = app.player.money;
                    for (int index = 0; index < 7; ++index) {
                        app.saveSlots[this.selected].itemStates[index] = app.player.itemStates[index];
                    }
                    for (int index = 0; index < 5; ++index) {
                        app.saveSlots[this.selected].unitsOwned[index] = app.player.unitsOwned[index];
                    }
                    for (int index = 0; index < 5; ++index) {
                        app.saveSlots[this.selected].upgradesOwned[index] = app.player.upgradesOwned[index];
                    }
                    if (SaveManager.save(app.saveSlots)) {
                        this.setMode(2, 4, 6);
                    }
                    break;
                case 4:
                    // Confirm inside the description view starts a transition with action 1, which
                    // advanceScene turns into a TitleScreen opened on this item; in the list,
                    // items in state 0 do not open.
                    if (this.inSubList) {
                        int action = 1;
                        this.startTransition(2, 4, action, true);
                    } else if (CMainApp.app.player.itemStates[this.selected] != 0) {
                        this.inSubList = true;
                        this.savedScroll = this.scrollOffset;
                        this.itemCount = 0;
                        this.scrollOffset = 0;
                        // While the description is open the left soft key shows frame 7 and the
                        // right one frame 0.
                        this.softKeys[0] = 7;
                        this.softKeys[1] = 0;
                    }
                    // Returns here instead of through the break, with the same true result.
                    return true;
                case 5:
                    // Page 5: row 0 flips sound, and row 1 starts action 1, which advanceScene
                    // turns into a StageScreen.
                    switch (this.selected) {
                        case 0: CMainApp.setSoundEnabled(!app.soundEnabled); break;
                        case 3: CMainApp.setVibrationEnabled(!app.vibrationEnabled); break;
                        case 1:
                            int action = 1;
                            this.startTransition(2, 4, action, true);
                            break;
                    }
                    break;
                }
                break;
            case 14:
            case 15:
                // Key 15 moves to the next page and key 14 to the previous one, wrapping between 5
                // and 0; mode3 itself changes only in advanceScene after the fade-out.
                Canvas2.drawMode = 19;
                if (key == 15) {
                    if(this.mode3 == 5) this.nextMode = 0;
                    else this.nextMode = this.mode3 + 1;
                } else {
                    if(this.mode3 == 0) this.nextMode = 5;
                    else this.nextMode = this.mode3 - 1;
                }
                this.phase = 1;
                this.startTransition(3, 2, 2, false);
                // frameCount is reset so the title fade starts from full alpha 32.
                this.frameCount = 0;
                return true;
            case 20:
                // Key 20 steps back one level: it closes the item description or the unit detail
                // and restores the list scroll, otherwise it starts a fade-out flagged by
                // exitPending.
                if (this.mode3 == 4 && this.inSubList) {
                    this.inSubList = false;
                    this.itemCount = 0;
                    this.scrollOffset = this.savedScroll;
                    this.softKeys[0] = 6;
                    this.softKeys[1] = 8;
                } else if (this.mode3 == 1 && this.inDetail) {
                    this.inDetail = false;
                    this.itemCount = 0;
                    this.scrollOffset = this.savedSelected;
                    this.softKeys[0] = 6;
                    this.softKeys[1] = 8;
                } else {
                    Canvas2.drawMode = 19;
                    this.exitPending = true;
                    this.phase = 1;
                    this.startTransition(3, 2, 2, false);
                    this.frameCount = 0;
                }
                return true;
            case 16:
            case 17:
                // Key 16 decreases and key 17 increases either selected or scrollOffset, depending
                // on the page.
                if (this.mode3 == 1 && !this.inDetail) {
                    if (key == 16) --this.selected; else ++this.selected;
                    // List pages wrap selected at both ends, then shift scrollOffset just enough
                    // to keep it on screen: with visibleRows 4 and scrollOffset 0, moving to 6
                    // sets scrollOffset to 3, and wrapping from 0 to the last row jumps the window
                    // to the end.
                    if (this.selected >= this.itemCount) this.selected = 0;
                    else if (this.selected < 0) this.selected = (this.itemCount - 1);
                    if (this.selected < this.scrollOffset) this.scrollOffset = this.selected;
                    else if (this.selected >= this.scrollOffset + this.visibleRows) this.scrollOffset = this.selected - this.visibleRows + 1;
                } else if (this.mode3 == 1 && this.inDetail) {
                    if (key == 16) --this.scrollOffset; else ++this.scrollOffset;
                    // Views that scroll freely clamp scrollOffset to 0 through itemCount -
                    // visibleRows: 9 rows with 4 visible allow 0 to 5. When every row fits the
                    // upper bound is negative, and the lower clamp, applied second, holds the
                    // offset at 0.
                    if (this.scrollOffset > this.itemCount - this.visibleRows) this.scrollOffset = this.itemCount - this.visibleRows;
                    if (this.scrollOffset < 0) this.scrollOffset = 0;
                } else if (this.mode3 == 2) {
                    if (key == 16) --this.selected; else ++this.selected;
                    // Page 2 only cycles through the upgrades; its bar follows selected.
                    if (this.selected >= game.upgradeCount) this.selected = 0;
                    else if (this.selected < 0) this.selected = game.upgradeCount - 1;
                } else if (this.mode3 == 3) {
                    if (key == 16) --this.selected; else ++this.selected;
                    // Five save slots, wrapping at both ends.
                    if (this.selected >= 5) this.selected = 0;
                    else if (this.selected < 0) this.selected = 5 - 1;
                    if (this.selected < this.scrollOffset) this.scrollOffset = this.selected;
                    else if (this.selected >= this.scrollOffset + this.visibleRows) this.scrollOffset = this.selected - this.visibleRows + 1;
                } else if (this.mode3 == 4 && !this.inSubList) {
                    if (key == 16) --this.selected; else ++this.selected;
                    if (this.selected >= this.itemCount) this.selected = 0;
                    else if (this.selected < 0) this.selected = this.itemCount - 1;
                    if (this.selected < this.scrollOffset) this.scrollOffset = this.selected;
                    else if (this.selected >= this.scrollOffset + this.visibleRows) this.scrollOffset = this.selected - this.visibleRows + 1;
                } else if (this.mode3 == 4 && this.inSubList) {
                    if (key == 16) --this.scrollOffset; else ++this.scrollOffset;
                    if (this.scrollOffset > this.itemCount - this.visibleRows) this.scrollOffset = this.itemCount - this.visibleRows;
                    if (this.scrollOffset < 0) this.scrollOffset = 0;
                } else if (this.mode3 == 0) {
                    if (key == 16) --this.scrollOffset; else ++this.scrollOffset;
                    // Page 0 has no selection, only scrolling, bounded by its fixed count of 7.
                    if (this.scrollOffset > 7 - this.visibleRows) this.scrollOffset = 7 - this.visibleRows;
                    if (this.scrollOffset < 0) this.scrollOffset = 0;
                } else if (this.mode3 == 5) {
                    if (key == 16) --this.selected; else ++this.selected;
                    // With two rows, a move either way lands on the other row.
                    if (this.selected >= 2) this.selected = 0;
                    else if (this.selected < 0) this.selected = 1;
                }
                return true;
            default:
                // Keys not listed here return false.
                return false;
        }
        return true;
    }

    @Override
    protected final boolean canExit() { return true; }

    @Override
    protected final boolean advanceScene()
    {
        // Switches on the pendingAction of the finished transition: 1 leaves this screen, 2 ends a
        // fade half, and any other value returns true.
        switch (this.pendingAction)
        {
            case 1:
                Canvas2.drawMode = 0;
                int itemIndex;
                // From page 4 a TitleScreen replaces this scene and gets the selected item index
                // before reset; from page 5 a StageScreen replaces it. The current scene's tryExit
                // runs before the replacement.
                if (this.mode3 == 4) {
                    itemIndex = this.selected;
                    CMainApp.scene.tryExit();
                    CMainApp.scene = new TitleScreen();
                    ((TitleScreen)CMainApp.scene).selectedItem = itemIndex;
                    CMainApp.scene.reset();
                } else if (this.mode3 == 5) {
                    CMainApp.scene.tryExit();
                    CMainApp.scene = new StageScreen();
                    CMainApp.scene.reset();
                }
                return false;
            case 2:
                // End of a fade-in: draw mode goes back to 0 and the screen returns to idle.
                if (this.phase == 2) {
                    Canvas2.drawMode = 0;
                    this.phase = 0;
                } else {
                    // End of a fade-out started by key 20: show page 5 with its second row
                    // selected and start the fade-in.
                    if (this.exitPending) {
                        this.mode3 = 5;
                        this.selected = 1;
                        this.scrollOffset = 0;
                        this.itemCount = 0;
                        this.phase = 2;
                        this.startTransition(4, 2, 2, false);
                        this.frameCount = 0;
                        this.softKeys[0] = 1;
                        this.softKeys[1] = 8;
                        this.exitPending = false;
                        return false;
                    }
                    // End of a tab-change fade-out: close any open sub-view, reset selection,
                    // scroll and page size, start the fade-in and switch mode3 to nextMode.
                    if (this.inSubList) this.inSubList = false;
                    else if (this.inDetail) this.inDetail = false;
                    this.selected = 0;
                    this.scrollOffset = 0;
                    this.itemCount = 0;
                    this.phase = 2;
                    this.startTransition(4, 2, 2, false);
                    this.mode3 = this.nextMode;
                    {
                        this.frameCount = 0;
                        // Soft-key frames per page; the right key stays hidden on every page.
                        switch (this.mode3) {
                            case 0: this.softKeys[0] = 8; this.softKeys[1] = 8; break;
                            case 1: this.softKeys[0] = 6; this.softKeys[1] = 8; break;
                            case 2: this.softKeys[0] = 3; this.softKeys[1] = 8; break;
                            case 3: this.softKeys[0] = 5; this.softKeys[1] = 8; break;
                            case 4: this.softKeys[0] = 6; this.softKeys[1] = 8; break;
                            case 5: this.softKeys[0] = 1; this.softKeys[1] = 8; break;
                        }
                    }
                }
                return false;
            default:
                return true;
        }
    }
}
