/*
 * Runs the title stage: a replay of recorded input plays in the background behind a sliding main
 * menu. From that menu the player opens a save-slot list, an options list, two paged text screens,
 * or a four-position wheel that starts a new game. updateScene first spends four ticks building
 * the game data and loading the replay from a bundled compressed resource. After that, each tick
 * advances the replay and steps a phase machine: 0 main menu, 1 menu slides out, 2 submenu slides
 * in, 3 submenu idle, 4 submenu slides out, 5 menu slides back, 6 wheel. handleKey changes phase
 * or starts transitions, advanceScene finishes them, and drawScene renders from the same phase,
 * mode2 and phaseFrames fields, so all three must agree; paused2 overlays a quit prompt that halts
 * the menus but not the replay.
 */
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

public final class StageScreen extends Scene {
    /**
     * True from onEnter until the fourth loading tick in updateScene. While it is set, updateScene
     * only runs loading steps and drawScene clears to black instead of drawing the world.
     */
    private boolean started2;
    private int score;
    /**
     * The list widget on screen. initMenu builds it as the six-row main menu, and phase 1 rebuilds
     * the same object as the options or save-slot list.
     */
    private OptionMenu menu;
    /**
     * Paged text screen for mode2 3 and 4. initPanel creates it on first use and reuses it
     * afterwards.
     */
    private TextBox panel;
    /**
     * Main menu entry last chosen or highlighted: 0 wheel, 1 save slots, 2 options, 3 and 4 text
     * pages. It also picks the row of strip 4073 that is drawn as the title of the open submenu.
     */
    private int mode2;
    /**
     * Wheel position 0..3 in phase 6, or the highlighted save slot in phase 3. advanceScene uses
     * it either as the slot index or as the new difficulty.
     */
    private int selectedIndex;
    /**
     * Wheel rotation in degrees, kept in 0..345 in steps of 15. A turn lasts six ticks, so each
     * key press rotates the wheel by 90 degrees.
     */
    private int wheelAngle;
    /**
     * Direction of the running wheel turn. updateScene reads it to choose the angle step, and
     * drawScene reads it to pick the label shown in the first half of the turn.
     */
    private boolean turningRight;
    /**
     * Only phases 0, 3 and 6 accept keys. Phases 1, 2, 4 and 5 are timed slides counted by
     * phaseFrames.
     */
    private int phase;
    /**
     * Ticks spent in the current slide phase. It is reset to 0 at each phase change, so drawScene
     * can index its step tables with it.
     */
    private int phaseFrames;
    /**
     * Set when a used save slot is confirmed. advanceScene then copies that slot instead of
     * building a fresh player.
     */
    private boolean hasSavedGame;
    /**
     * Rows of hint strip 4076 for the left (index 0) and right (index 1) corners of the bottom
     * bar. A value of 8 hides that corner.
     */
    private short[] stageStep = new short[2];
    /**
     * Row height of the options strip. It picks the on or off row of the sound toggle.
     */
    private int itemWidth;
    /**
     * cursorX and cursorY hold the widths of the two image parts of the first options row: the
     * 42-pixel label and the 13-pixel on/off part.
     */
    private int cursorX;
    private int cursorY;
    /**
     * Row height of the most recently built main menu or slot list. initPanel places the text
     * panel just below a title row of this height.
     */
    private int itemHeight;
    /**
     * True while the quit prompt is shown. It is set by Back on the main menu or by main menu
     * entries 5 and 7.
     */
    private boolean paused2;

    /**
     * Translates the index stored with each replay action into the value passed to triggerEvent;
     * it is filled by the static block.
     */
    private static int[] keyCodeMap;

    protected final boolean isReady() {
        return true;
    }

    /**
     * Prepares the shared game data for the background replay and shows the main menu. The heavy
     * loading is deferred to the first four ticks of updateScene, which started2 drives.
     */
    protected final boolean onEnter() {
        CMainApp.app.gameData.screenWidth = Canvas2.getWidth();
        CMainApp.app.gameData.screenHeight = Canvas2.getHeight();
        CMainApp.app.gameData.hudVisible = true;
        CMainApp.app.gameData.itemsVisible = true;
        CMainApp.app.gameData.enemiesVisible = true;
        CMainApp.app.gameData.mapVisible = true;
        CMainApp.app.gameData.hero.classIndex = 0;
        CMainApp.app.gameData.placeOnMap(7);
        CMainApp.app.gameData.active = true;
        started2 = true;
        score = 0;
        initMenu();
        menu.active = true;
        // mode2 follows the fresh cursor, which initMenu has just set to 0.
        mode2 = menu.cursor;
        phase = 0;
        selectedIndex = 0;
        paused2 = false;
        return true;
    }

    /**
     * Draws the bottom bar and the two button hints. Image 4076 is cut into eight equal rows and
     * stageStep picks one row per corner: with a 64-pixel-tall image each row is 8 pixels, so
     * stageStep[1] = 2 draws source rows 16..23 at the right edge. alpha goes straight to
     * drawImage, which lets callers fade the hints.
     */
    private void drawHudBar(int alpha) {
        int screenW = Canvas2.getWidth();
        int screenH = Canvas2.getHeight();
        Canvas2.fillRect(0, screenH - 14, screenW, 14, 16, 16764672, 0);
        if (this.stageStep[1] != 8) {
            Image image = ImageLoader.load(4076);
            short width = image.width;
            int h = image.height / 8;
            Canvas2.drawImage(screenW - width, screenH - h, width, h,
                    image, 0, this.stageStep[1] * h, 8, alpha, 0);
        }
        if (this.stageStep[0] != 8) {
            Image image = ImageLoader.load(4076);
            short width = image.width;
            int h = image.height / 8;
            Canvas2.drawImage(0, screenH - h, width, h,
                    image, 0, this.stageStep[0] * h, 8, alpha, 0);
        }
    }

    /**
     * Draws one frame. While paused2 is set, the quit prompt replaces everything. Phase 6 draws
     * the wheel. Every other phase draws the replay or a black screen, the logo, the menu or panel
     * with the sliding title row, and then the bottom bar.
     */
    protected final boolean drawScene() {
        Image image;
        short width;
        int alpha;
        int screenW = Canvas2.getWidth();
        int screenH = Canvas2.getHeight();
        int fontH = Canvas2.getFontHeight();
        if (paused2) {
            // The prompt covers the whole screen with text ids 4000..4002: one centred, two at the
            // bottom corners above a thin bar.
            Canvas2.fillRect(0, 0, screenW, screenH, 0, 0, 0);
            int barWidth = screenW - 20;
            Canvas2.fillRect((screenW - barWidth) / 2, screenH - 24, barWidth, 4, 0, 16777215, 0);
            short[] check = TextLoader.getText(4000);
            short[] leftLabel = TextLoader.getText(4001);
            short[] rightLabel = TextLoader.getText(4002);
            Canvas2.drawText(check, 0, -1, (screenW - TextLoader.textWidth(check)) / 2, (screenH - fontH) / 2, null, 0xFFFFFF, false, false);
            Canvas2.drawText(leftLabel, 0, -1, 10, screenH - fontH - 2, null, 0xFFFFFF, false, false);
            Canvas2.drawText(rightLabel, 0, -1, screenW - TextLoader.textWidth(rightLabel) - 10, screenH - fontH - 2, null, 0xFFFFFF, false, false);
            return true;
        }
        if (phase == 6) {
            if (mode2 == 0) {
                Canvas2.fillRect(0, 0, screenW, screenH, 4, 2363392, 12356096);
                int[] alphas = new int[4];
                int[] sizes = new int[4];
                int[] order = new int[4];
                int[][] anchors = new int[][] {
                        {23, 74}, {18, 82}, {15, 74}, {29, 76}
                };
                int[][] offsets = new int[4][2];
                // scale shrinks the figures on short screens: with screenH 104, the 60 usable
                // pixels against the 80 the layout needs give scale 75. On taller screens baseY is
                // raised instead, by a third of the height beyond 124; for example screenH 320
                // gives 290 - 65 = 225.
                int scale = 100;
                int baseY = screenH - 30;
                if (screenH - 44 < 80) {
                    scale = (screenH - 44) * 100 / 80;
                } else {
                    baseY -= (screenH - 124) / 3;
                }
                // Horizontal radius of the wheel: 30 percent of the screen width on each side of
                // the centre.
                int baseX = screenW * 3 / 10;
                for (int i = 0; i < 4; i++) {
                    order[i] = -1;
                }
                // Place the four figures on the wheel and sort them back to front by depth.
                for (int i = 0; i < 4; i++) {
                    // Figure i sits 90 degrees after figure i-1. The >>16 shifts imply sin and cos
                    // are 16.16 fixed-point values. On that basis x spans ±baseX and y only ±10,
                    // so the wheel is seen nearly edge-on and y decides depth.
                    int sinValue = MathUtil.sin(wheelAngle + i * 90);
                    int cosValue = MathUtil.cos(wheelAngle + i * 90);
                    offsets[i][0] = baseX * cosValue >> 16;
                    offsets[i][1] = 10 * sinValue >> 16;
                    // Shift binds looser than addition, so this is ((sin + 131072) << 5). The
                    // front figure (sin 65536) gets 32 - 32 = 0 and the back figure (sin -65536)
                    // gets 32 - 10 = 22; the value ends up in the top byte of the last drawImage
                    // argument.
                    alphas[i] = 32 - (sinValue + 131072 << 5) / 3 / 65536;
                    // Size percent runs from 50 at the back (sin -65536), through 75 at the sides
                    // (sin 0), to 100 at the front (sin 65536).
                    sizes[i] = (sinValue + 196608) * 100 / 4 >> 16;
                    // Four points 90 degrees apart give at most two figures in front and two
                    // behind. Front figures fill order[2..3] with the nearest last, back figures
                    // fill order[0..1] with the farthest first, and y == 0 fills slot 1, then slot
                    // 2. At angle 0 this yields order {3, 0, 2, 1}.
                    if (offsets[i][1] > 0) {
                        if (order[3] == -1) {
                            order[3] = i;
                        } else if (offsets[order[3]][1] < offsets[i][1]) {
                            order[2] = order[3];
                            order[3] = i;
                        } else {
                            order[2] = i;
                        }
                    } else if (offsets[i][1] < 0) {
                        if (order[0] == -1) {
                            order[0] = i;
                        } else if (offsets[order[0]][1] > offsets[i][1]) {
                            order[1] = order[0];
                            order[0] = i;
                        } else {
                            order[1] = i;
                        }
                    } else if (order[1] == -1) {
                        order[1] = i;
                    } else {
                        order[2] = i;
                    }
                }
                // Figures are drawn in the sorted order, so nearer ones cover farther ones. The
                // image and its anchor are scaled by the same size and scale percents, which keeps
                // each anchor on its wheel position; for example size 100, scale 75 and anchor
                // {23, 74} give an offset of 17, 55.
                for (int i = 0; i < 4; i++) {
                    image = ImageLoader.load(4080 + order[i]);
                    width = image.width;
                    short height = image.height;
                    int drawW = width * sizes[order[i]] * scale / 100 / 100;
                    int drawH = height * sizes[order[i]] * scale / 100 / 100;
                    int pivotX = screenW / 2 + offsets[order[i]][0];
                    int pivotY = baseY + offsets[order[i]][1];
                    Canvas2.drawImage(pivotX - anchors[order[i]][0] * sizes[order[i]] * scale / 100 / 100,
                            pivotY - anchors[order[i]][1] * sizes[order[i]] * scale / 100 / 100,
                            drawW, drawH, image, 0, 0, width, height, 16, 0, alphas[order[i]] << 24);
                }
                Canvas2.fillRect(0, 0, screenW, 3, 0, 6375681, 0);
                image = ImageLoader.load(4085);
                Canvas2.drawImage(0, 3, image.width, image.height, image, 0, 0, 1, 0, 0);
                int barY = screenH - 32;
                Canvas2.fillRect(0, barY, screenW, 18, 4098, 16764672, 0);
                image = ImageLoader.load(4088);
                Canvas2.drawImage(0, barY - 4, image.width, image.height, image, 0, 0, 1, 0, 0);
                // The label follows selectedIndex, which handleKey has already moved. While
                // frameCount runs 6..3, the previous label is shown with arrowAlpha 32, 21, 10, 0;
                // at 2..0, the new label is shown with 10, 21, 32. The swap therefore happens when
                // alpha is lowest.
                int frame = selectedIndex;
                int arrowAlpha;
                if (frameCount > 2) {
                    if (turningRight) {
                        frame++;
                    } else {
                        frame--;
                    }
                    arrowAlpha = 32 * (frameCount - 3) / 3;
                } else {
                    arrowAlpha = 32 * (3 - frameCount) / 3;
                }
                // The wrap keeps the neighbour index in 0..3 for the four-row strips 4086 and
                // 4087.
                if (frame < 0) {
                    frame = 3;
                } else if (frame >= 4) {
                    frame = 0;
                }
                image = ImageLoader.load(4086);
                width = image.width;
                int frameH = image.height / 4;
                Canvas2.drawImage(3, barY + 3, width, frameH, image, 0, frame * frameH, 8, arrowAlpha, 0);
                image = ImageLoader.load(4084);
                int iconX = screenW - image.width;
                int iconY = barY + 3 + frameH - image.height;
                Canvas2.drawImage(iconX, iconY, image.width, image.height, image, 0, 0, 1, 0, 0);
                image = ImageLoader.load(4087);
                int arrowW = image.width;
                int arrowH = image.height / 4;
                int arrowX = screenW - arrowW - 3;
                iconY -= 4;
                Canvas2.drawImage(arrowX, iconY, image.width, arrowH, image, 0, frame * arrowH, 9, arrowAlpha, 0);
                drawHudBar(32);
            }
        } else {
            // During the four intro ticks the screen is cleared to black; after that, drawAll
            // is called every frame instead.
            if (!started2) {
                CMainApp.app.gameData.drawAll();
            } else {
                Canvas2.fillRect(0, 0, screenW, screenH, 0, 0, 0);
            }
            image = ImageLoader.load(4070);
            // Screens taller than 240 pixels push the logo down by 30 pixels.
            int logoY = Canvas2.getHeight() > 240 ? 30 : 0;
            Canvas2.drawImage((screenW - image.width) / 2, logoY, image.width, image.height, image, 0, 0, 1, 0, 0);
            // Phase 0 shows only the menu. Phases 1 and 5 also move the chosen row of strip 4073
            // (row mode2) between the menu and the top-left corner, and phases 2..4 keep it there
            // as the submenu title.
            if (phase == 0) {
                menu.drawMenu();
            } else if (phase == 1) {
                menu.drawMenu();
                image = ImageLoader.load(4073);
                width = image.width;
                int rowH = image.height / 6;
                int srcY = mode2 * rowH;
                int x;
                int y;
                // Phase 1 moves the row up, then left. phaseFrames 0..3 set y to 7/8, 4/8, 1/8 and
                // 0 of centerY; frames 4 and 5 set x to half, then zero, of the centred x. With
                // centerY 170, y goes 148, 85, 21, 0.
                if (phaseFrames < 4) {
                    int[] steps = new int[]{7, 4, 1, 0};
                    x = (screenW - width) / 2;
                    // menu.itemWidth is the row pitch here, so centerY is the top of row rowCount
                    // / 2.
                    int centerY = menu.top + menu.itemWidth * (menu.rowCount / 2);
                    y = centerY * steps[phaseFrames] / 8;
                } else {
                    y = 0;
                    x = (screenW - width) / 2 * (5 - phaseFrames) / 2;
                }
                Canvas2.drawImage(x, y, width, rowH, image, 0, srcY, 1, 0, 0);
            } else if (phase == 2 || phase == 3 || phase == 4) {
                image = ImageLoader.load(4073);
                int rowH = image.height / 6;
                int srcY = mode2 * rowH;
                Canvas2.drawImage(0, 0, image.width, rowH, image, 0, srcY, 1, 0, 0);
                // Phase 2 fades the hints in as 0, 8, 16, 24 over its four frames. Phase 4 fades
                // them out as 32, 24, 16, 8. Phase 3 keeps them at full 32.
                if (phase == 2) {
                    alpha = (phaseFrames << 5) / 4;
                } else if (phase == 4) {
                    alpha = (4 - phaseFrames << 5) / 4;
                } else {
                    alpha = 32;
                }
                drawHudBar(alpha);
                if (mode2 == 2) {
                    menu.drawMenu();
                } else if (mode2 == 1) {
                    // Only the idle slot list shows the difficulty badge for the highlighted slot.
                    // menu.cursor indexes saveSlots directly, so the cursor must stay inside that
                    // array.
                    if (phase == 3 && menu.subMode == 0) {
                        ItemInfo info;
                        info = CMainApp.app.saveSlots[menu.cursor];
                        if (!info.used) {
                            image = ImageLoader.load(4096);
                            width = image.width;
                            int h = image.height / 5;
                            // The item strip has 5 rows: row 4 is shown for an item not owned,
                            // otherwise row info.difficulty, which must be 0..4.
                            Canvas2.drawImage((screenW - width) / 2, screenH - (h << 1), width, h, image, 0, h << 2, 1, 0, 0);
                        } else {
                            image = ImageLoader.load(4096);
                            width = image.width;
                            int h = image.height / 5;
                            Canvas2.drawImage((screenW - width) / 2, screenH - (h << 1), width, h, image, 0, h * info.difficulty, 1, 0, 0);
                        }
                    }
                    menu.drawMenu();
                } else {
                    panel.draw();
                }
            } else if (phase == 5) {
                menu.drawMenu();
                image = ImageLoader.load(4073);
                width = image.width;
                int rowH = image.height / 6;
                int srcY = mode2 * rowH;
                int x;
                int y;
                // Phase 5 plays phase 1 in reverse. phaseFrames 0 and 1 bring x from the corner to
                // half way. Frames 2..5 then lower y through steps[3] down to steps[0], giving 0,
                // 1/8, 4/8 and 7/8 of centerY.
                if (phaseFrames >= 2) {
                    int[] steps = new int[]{7, 4, 1, 0};
                    x = (screenW - width) / 2;
                    int centerY = menu.top + menu.itemWidth * (menu.rowCount / 2);
                    y = centerY * steps[5 - phaseFrames] / 8;
                } else {
                    y = 0;
                    x = (screenW - width) / 2 * phaseFrames / 2;
                }
                Canvas2.drawImage(x, y, width, rowH, image, 0, srcY, 1, 0, 0);
            }
        }
        // The hints fade with the main menu slide: in phase 1 from 32 down to 5 over six frames,
        // in phase 5 from 0 up to 26, and at full 32 in phase 0.
        if (phase == 1 || phase == 0 || phase == 5) {
            if (phase == 1) {
                alpha = (6 - phaseFrames << 5) / 6;
                drawHudBar(alpha);
            } else if (phase == 5) {
                alpha = (phaseFrames << 5) / 6;
                drawHudBar(alpha);
            } else {
                alpha = 32;
                drawHudBar(alpha);
            }
        }
        return true;
    }

    /**
     * Runs one tick. While started2 is set, it performs one loading step and nothing else.
     * Afterwards it advances the replay, and then, unless the quit prompt is up, the widgets and
     * the phase machine.
     */
    protected final boolean updateScene() {
        int screenW;
        if (started2) {
            // frameCount serves here as the loading step counter and later as the wheel turn
            // counter. Loading leaves it at 4, and advanceScene zeroes it before the wheel reads
            // it.
            frameCount++;
            switch (frameCount) {
                case 1:
                    CMainApp.app.gameData.loadAssets();
                    break;
                case 2:
                    CMainApp.app.gameData.buildLayers();
                    break;
                case 3:
                    CMainApp.app.gameData.buildSprites();
                    break;
                case 4:
                    CMainApp.app.gameData.finishSetup();
                    // loadSavedLevel runs only after all four build steps. It fills the replay
                    // tables that the per-tick code below reads.
                    CMainApp.app.gameData.mapData = null;
                    score = 0;
                    loadSavedLevel();
                    CMainApp.app.gameData.ready = true;
                    started2 = false;
            }
            return true;
        }
        GameData gd = CMainApp.app.gameData;
        gd.tick++;
        // Four ticks before the recorded end the replay is reloaded, which also resets tick to 0.
        // The background therefore loops without ever reaching endTime.
        if (gd.tick == gd.endTime - 4) {
            loadSavedLevel();
        }
        // At most one event whose tick has already passed is skipped per tick. Then an event due
        // on this tick replaces the low six bits of hero.width with its value; for example width
        // 0x47 and value 5 give 0x45.
        if (gd.eventIndex < gd.eventCount && gd.events[gd.eventIndex << 1] < gd.tick) {
            gd.eventIndex++;
        }
        if (gd.eventIndex < gd.eventCount && gd.events[gd.eventIndex << 1] == gd.tick) {
            gd.hero.width &= ~0x3F;
            gd.hero.width |= gd.events[(gd.eventIndex << 1) + 1];
            gd.eventIndex++;
        }
        // updateWorld runs between event and action handling, so an event for tick t applies
        // before the world step and an action for tick t after it.
        gd.updateWorld();
        // An action is consumed only when its tick equals the current tick, and at most one per
        // tick. Actions therefore need distinct, increasing ticks to all be reached.
        if (gd.actionIndex < gd.actionCount
                && gd.actions[gd.actionIndex << 1] == gd.tick) {
            // The action's second word indexes keyCodeMap, so it must be 0..18.
            gd.triggerEvent(0, keyCodeMap[gd.actions[(gd.actionIndex << 1) + 1]]);
            gd.actionIndex++;
        }
        // The quit prompt stops the menus and slides, while the replay above keeps running.
        if (paused2) {
            return true;
        }
        screenW = Canvas2.getWidth();
        if (menu != null && menu.active) {
            menu.advance();
        }
        if (panel != null && panel.visible) {
            panel.tick();
        }
        switch (phase) {
            case 0:
                break;
            case 1:
                // The main menu leaves to the right: six steps of screenW/6 move centerX from
                // screenW/2 to about 3*screenW/2. On the sixth tick the submenu for mode2 is built
                // off screen, and phase 2 slides it in.
                phaseFrames++;
                menu.centerX += screenW / 6;
                if (phaseFrames >= 6) {
                    phaseFrames = 0;
                    phase = 2;
                    if (mode2 == 2) {
                        // Options list: two rows from strip 4074, which is cut into seven rows of
                        // height unit. Row 0 pairs a label taken from strip row 3 with an on/off
                        // part taken from row 0 or 1 according to the sound setting. Row 1 shows
                        // strip row 6 at full width.
                        StageScreen self = this;
                        Image image = ImageLoader.load(4074);
                        self.menu.visible = false;
                        self.menu.itemCount = 2;
                        self.menu.rowCount = 2;
                        int unit = image.height / 7;
                        short imageWidth = image.width;
                        int screenH = Canvas2.getHeight();
                        int screenWidth = Canvas2.getWidth();
                        int gap;
                        // gap is a tenth of the height left after five rows, capped at 8 pixels.
                        if ((gap = (screenH - unit * 5) / 10) > 8) {
                            gap = 8;
                        }
                        self.menu.itemWidth = gap + unit;
                        self.menu.top = unit + (screenH - unit) / 2 - self.menu.itemWidth * (self.menu.rowCount / 2);
                        if (self.menu.top < 80) {
                            self.menu.top = 80;
                        }
                        // The list starts half a screen beyond the left edge, so phase 2's four
                        // steps of screenW/4 bring it to screenW/2.
                        self.menu.centerX = -screenWidth / 2;
                        self.itemWidth = unit;
                        self.cursorX = 42;
                        self.cursorY = 13;
                        for (int i = 0; i < 2; i++) {
                            self.menu.itemIds[i][0] = 4074;
                            self.menu.itemOffsets[i][0][0] = 0;
                            self.menu.itemSizes[i][0][1] = unit;
                            self.menu.checked[i] = true;
                            if (i == 0) {
                                self.menu.itemOffsets[i][0][1] = unit * 3;
                                self.menu.itemSizes[i][0][0] = self.cursorX;
                                self.menu.itemIds[i][1] = 4074;
                                self.menu.itemOffsets[i][1][0] = 0;
                                self.menu.itemOffsets[i][1][1] = unit * (CMainApp.app.soundEnabled ? 0 : 1);
                                self.menu.itemSizes[i][1][0] = self.cursorY;
                                self.menu.itemSizes[i][1][1] = unit;
                            } else if (i == 1) {
                                self.menu.itemOffsets[i][0][1] = unit * 6;
                                self.menu.itemSizes[i][0][0] = imageWidth;
                                self.menu.itemIds[i][1] = -1;
                                self.menu.itemOffsets[i][1][0] = 0;
                                self.menu.itemOffsets[i][1][1] = 0;
                                self.menu.itemSizes[i][1][0] = 0;
                                self.menu.itemSizes[i][1][1] = 0;
                            }
                        }
                        self.menu.subMode = 0;
                        self.menu.cursor = 0;
                        self.menu.lastCursor = 0;
                        self.menu.tick = 0;
                        stageStep[0] = 1;
                        stageStep[1] = 0;
                        break;
                    }
                    if (mode2 == 4) {
                        StageScreen self = this;
                        // Text pages 1201..1212 (twelve pages) go into the panel. The menu stops
                        // taking keys, so handleKey routes keys to the panel, and the left hint is
                        // hidden.
                        initPanel();
                        for (int i = 1201; i < 1213; i++) {
                            self.panel.addPage(TextLoader.getText(i));
                        }
                        menu.active = false;
                        panel.visible = true;
                        stageStep[0] = 8;
                        stageStep[1] = 0;
                        break;
                    }
                    if (mode2 == 1) {
                        StageScreen self = this;
                        if (menu == null) {
                            self.menu = new OptionMenu();
                        }
                        // Save-slot list: five rows of strip 4095, laid out the same way as
                        // initMenu.
                        Image image = ImageLoader.load(4095);
                        self.menu.visible = false;
                        self.menu.itemCount = 5;
                        self.menu.rowCount = self.menu.itemCount;
                        int unit = image.height / self.menu.itemCount;
                        int screenH = Canvas2.getHeight();
                        int screenWidth = Canvas2.getWidth();
                        int gap;
                        if ((gap = (screenH - unit * 5) / 10) > 8) {
                            gap = 8;
                        }
                        self.menu.itemWidth = gap + unit;
                        self.menu.top = unit + (screenH - unit) / 2 - self.menu.itemWidth * (self.menu.rowCount / 2);
                        if (self.menu.top < 80) {
                            self.menu.top = 80;
                        }
                        self.menu.centerX = -screenWidth / 2;
                        self.itemHeight = unit;
                        for (int i = 0; i < 6; i++) {
                            self.menu.itemIds[i][0] = 4095;
                            self.menu.itemIds[i][1] = -1;
                            self.menu.itemOffsets[i][0][0] = 0;
                            self.menu.itemOffsets[i][0][1] = i * unit;
                            self.menu.itemOffsets[i][1][0] = 0;
                            self.menu.itemOffsets[i][1][1] = 0;
                            self.menu.itemSizes[i][0][0] = image.width;
                            self.menu.itemSizes[i][0][1] = unit;
                            self.menu.itemSizes[i][1][0] = 0;
                            self.menu.itemSizes[i][1][1] = 0;
                            self.menu.checked[i] = true;
                        }
                        self.menu.subMode = 0;
                        self.menu.cursor = 0;
                        self.menu.lastCursor = 0;
                        self.menu.tick = 0;
                        stageStep[0] = 1;
                        stageStep[1] = 0;
                        break;
                    }
                    if (mode2 == 3) {
                        StageScreen self = this;
                        initPanel();
                        // mode2 3 shows the eight pages 1301..1308 in the same panel.
                        for (int i = 1301; i < 1309; i++) {
                            self.panel.addPage(TextLoader.getText(i));
                        }
                        menu.active = false;
                        panel.visible = true;
                        stageStep[0] = 8;
                        stageStep[1] = 0;
                    }
                }
                break;
            case 2:
                phaseFrames++;
                // Phase 2 slides in whichever widget was built, in four steps of screenW/4. On a
                // 240-wide screen, for example, the panel moves from -236 to 4.
                if ((mode2 == 2) || (mode2 == 1)) {
                    menu.centerX += screenW / 4;
                } else {
                    panel.left += screenW / 4;
                }
                if (phaseFrames >= 4) {
                    phaseFrames = 0;
                    phase = 3;
                }
                break;
            case 3:
                break;
            case 4:
                phaseFrames++;
                if ((mode2 == 2) || (mode2 == 1)) {
                    // (2w)/2/4 equals w/4 apart from rounding, so the submenu keeps moving right,
                    // ending near 3*screenW/2.
                    menu.centerX += (screenW + screenW) / 2 / 4;
                } else {
                    panel.left += screenW / 4;
                }
                // After four steps the main menu is rebuilt off screen to the left, with its
                // cursor on the entry that was opened, ready for phase 5.
                if (phaseFrames >= 4) {
                    phaseFrames = 0;
                    phase = 5;
                    initMenu();
                    menu.centerX = -screenW / 2;
                    menu.lastCursor = mode2;
                    menu.cursor = mode2;
                    menu.active = true;
                    if (panel != null) {
                        panel.visible = false;
                    }
                    stageStep[0] = 1;
                    stageStep[1] = 2;
                }
                break;
            case 5:
                phaseFrames++;
                menu.centerX += screenW / 6;
                // The final assignment removes rounding error. When screenW is not a multiple of
                // 6, six steps fall short; for example 176/6 = 29 reaches 86 instead of 88.
                if (phaseFrames >= 6) {
                    phaseFrames = 0;
                    phase = 0;
                    menu.centerX = screenW / 2;
                }
                break;
            case 6:
                // Each tick of a turn moves the wheel 15 degrees in the direction given by
                // turningRight and counts frameCount down from 6, so a turn ends exactly 90
                // degrees later. The wrap keeps the angle in 0..345.
                if (mode2 == 0 && frameCount > 0) {
                    if (turningRight) {
                        wheelAngle += 15;
                        if (wheelAngle >= 360) {
                            wheelAngle -= 360;
                        }
                    } else {
                        wheelAngle -= 15;
                        if (wheelAngle < 0) {
                            wheelAngle += 360;
                        }
                    }
                    frameCount--;
                }
                break;
        }
        return true;
    }

    /**
     * Handles one key event. The wheel, the panels and the quit prompt react to type 0 with key
     * codes 13, 14, 15, 20 and 21. The menu decodes its own keys: result 2 leads back or to the
     * quit prompt, 3 activates the highlighted entry, and any other result only records the
     * highlight.
     */
    protected final boolean handleKey(int type, int key) {
        MIDlet midlet;
        int result;
        // Keys are ignored during the slide phases 1, 2, 4 and 5, so a slide finishes before the
        // state changes again.
        if ((phase == 0) || (phase == 3) || (phase == 6)) {
        } else {
            return true;
        }
        if (paused2) {
            // Key 13 dismisses the prompt. Key 20 exits by calling destroyApp and then
            // notifyDestroyed, because under MIDP notifyDestroyed alone does not call destroyApp.
            if ((type == 0) && (key == 13)) {
                paused2 = false;
            } else if ((type == 0) && (key == 20)) {
                CMainApp.app.destroyApp(false);
                midlet = (MIDlet) CMainApp.app;
                midlet.notifyDestroyed();
            }
            return true;
        }
        if (menu.active) {
            if ((result = menu.handleKey(type, key)) == 2) {
                if (phase == 0) {
                    paused2 = true;
                    return true;
                } else {
                    // Back from the slot or options list starts the slide out. Back from a text
                    // panel is handled further down, since the menu is inactive there.
                    if ((phase == 3) && ((mode2 == 2) || (mode2 == 1))) {
                        phase = 4;
                        phaseFrames = 0;
                        return true;
                    }
                }
            } else if (result == 3) {
                if (phase == 0) {
                    mode2 = menu.cursor;
                    // Entry 0 starts a transition toward the wheel, entries 1..4 start the slide
                    // to their submenu, and entries 5 and 7 show the quit prompt. Any other cursor
                    // value does nothing.
                    switch (menu.cursor) {
                        case 0:
                            startTransition(2, 4, 2, true);
                            return true;
                        case 1:
                            phase = 1;
                            phaseFrames = 0;
                            return true;
                        case 2:
                            phase = 1;
                            phaseFrames = 0;
                            return true;
                        case 3:
                            phase = 1;
                            phaseFrames = 0;
                            return true;
                        case 4:
                            phase = 1;
                            phaseFrames = 0;
                            return true;
                        case 5:
                            paused2 = true;
                            return true;
                        case 7:
                            paused2 = true;
                            return true;
                    }
                } else if (mode2 == 1) {
                    ItemInfo info;
                    selectedIndex = menu.cursor;
                    // Only a used slot can be loaded; picking an empty one does nothing here, so
                    // new games start from the wheel.
                    if ((info = CMainApp.app.saveSlots[selectedIndex]).used) {
                        hasSavedGame = true;
                        startTransition(2, 4, 1, true);
                    }
                } else if (mode2 == 2) {
                    switch (menu.cursor) {
                        case 0: {
                            // Toggling sound also moves the on/off part of row 0 to strip row 0
                            // (on) or row 1 (off), matching how the list was built.
                            boolean soundOn = !CMainApp.app.soundEnabled;
                            CMainApp.setSoundEnabled(soundOn);
                            menu.itemOffsets[0][1][1] = (soundOn ? 0 : 1) * itemWidth;
                            return true;
                        }
                        case 1:
                            phase = 4;
                            phaseFrames = 0;
                            return true;
                        case 3: {
                            boolean vibrateOn = !CMainApp.app.vibrationEnabled;
                            CMainApp.setVibrationEnabled(vibrateOn);
                            menu.itemOffsets[3][1][1] = (vibrateOn ? 0 : 1) * itemWidth;
                            return true;
                        }
                    }
                }
            } else {
                if (phase == 0) {
                    mode2 = menu.cursor;
                } else if (phase == 3) {
                    selectedIndex = menu.cursor;
                }
            }
            return true;
        }
        // With the menu inactive, keys go to the wheel (mode2 0) or to the text panel (mode2 3 or
        // 4).
        if (mode2 == 0) {
            if (type == 0) {
                if (key == 20) {
                    startTransition(2, 4, 2, true);
                    return true;
                }
                // Keys 15 and 14 each move selectedIndex one step around 0..3 and start a six-tick
                // turn. Presses made while a turn is running are dropped, because frameCount is
                // not 0.
                if (key == 15) {
                    if (frameCount == 0) {
                        if (selectedIndex == 3) {
                            selectedIndex = 0;
                        } else {
                            selectedIndex++;
                        }
                        frameCount = 6;
                        turningRight = false;
                    }
                } else if (key == 14) {
                    if (frameCount == 0) {
                        if (selectedIndex == 0) {
                            selectedIndex = 3;
                        } else {
                            selectedIndex--;
                        }
                        frameCount = 6;
                        turningRight = true;
                    }
                } else if (((key == 13) || (key == 21)) && (frameCount == 0)) {
                    startTransition(2, 4, 1, true);
                }
            }
        } else if (((mode2 == 4) || (mode2 == 3)) && (type == 0)) {
            // Key 20 leaves the text panel with the slide out; other type-0 keys go to the panel
            // for paging.
            if (key == 20) {
                phase = 4;
                phaseFrames = 0;
                return true;
            }
            panel.handleKey(type, key);
        }
        return true;
    }

    protected final boolean canExit() {
        if (panel != null) {
            // A panel exists only if a text screen was opened during this visit.
            panel.dispose();
        }
        // The stage tables are released, and active is cleared for the next entry.
        stageStep = null;
        GameData gd;
        (gd = CMainApp.app.gameData).active = false;
        gd.events = null;
        gd.actions = null;
        gd.table = null;
        return true;
    }

    /**
     * Completes a transition. Action 1 builds the player record and replaces this scene with
     * UpgradeScreen, returning false. Action 2 swaps between the main menu and the wheel and
     * starts the return transition.
     */
    protected final boolean advanceScene() {
        switch (pendingAction) {
            case 1:
                if (hasSavedGame) {
                    // The chosen item is copied field by field into player's existing arrays: 7
                    // itemStates, 5 unitsOwned, 5 upgradesOwned.
                    CMainApp.app.player.used = CMainApp.app.saveSlots[selectedIndex].used;
                    CMainApp.app.player.difficulty = CMainApp.app.saveSlots[selectedIndex].difficulty;
                    CMainApp.app.player.battleCount = CMainApp.app.saveSlots[selectedIndex].battleCount;
                    CMainApp.app.player.winCount = CMainApp.app.saveSlots[selectedIndex].winCount;
                    CMainApp.app.player.killCount = CMainApp.app.saveSlots[selectedIndex].killCount;
                    CMainApp.app.player.progress = CMainApp.app.saveSlots[selectedIndex].progress;
                    CMainApp.app.player.score = CMainApp.app.saveSlots[selectedIndex].score;
                    CMainApp.app.player.money = CMainApp.app.saveSlots[selectedIndex].money;
                    int i;
                    for (i = 0; i < 7; i++) {
                        CMainApp.app.player.itemStates[i] = CMainApp.app.saveSlots[selectedIndex].itemStates[i];
                    }
                    for (i = 0; i < 5; i++) {
                        CMainApp.app.player.unitsOwned[i] = CMainApp.app.saveSlots[selectedIndex].unitsOwned[i];
                    }
                    for (i = 0; i < 5; i++) {
                        CMainApp.app.player.upgradesOwned[i] = CMainApp.app.saveSlots[selectedIndex].upgradesOwned[i];
                    }
                } else {
                    // A fresh item uses the wheel position as its difficulty and starts with
                    // itemStates[0] and unitsOwned[0] at 1, everything else 0.
                    CMainApp.app.player.used = true;
                    // The wheel position 0..3 becomes the difficulty byte, which the slot badge in
                    // drawScene later uses as the strip row.
                    CMainApp.app.player.difficulty = (byte) selectedIndex;
                    CMainApp.app.player.battleCount = 0;
                    CMainApp.app.player.winCount = 0;
                    CMainApp.app.player.killCount = 0;
                    CMainApp.app.player.progress = 0;
                    CMainApp.app.player.score = 0;
                    CMainApp.app.player.money = 0;
                    for (int i = 0; i < 7; i++) {
                        CMainApp.app.player.itemStates[i] = 0;
                    }
                    for (int i = 0; i < 5; i++) {
                        CMainApp.app.player.unitsOwned[i] = 0;
                    }
                    for (int i = 0; i < 5; i++) {
                        CMainApp.app.player.upgradesOwned[i] = 0;
                    }
                    CMainApp.app.player.itemStates[0] = 1;
                    CMainApp.app.player.unitsOwned[0] = 1;
                }
                CMainApp.scene.tryExit();
                (CMainApp.scene = new UpgradeScreen()).reset();
                return false;
            case 2:
                // From the main menu, action 2 opens the wheel. The menu stops taking keys,
                // frameCount is zeroed so no turn is running, and the wheel restarts at position
                // 0, angle 0. From the wheel, action 2 returns to the main menu with its keys
                // enabled.
                if (phase == 0) {
                    phase = 6;
                    menu.active = false;
                    frameCount = 0;
                    if (mode2 == 0) {
                        stageStep[0] = 1;
                        stageStep[1] = 0;
                        selectedIndex = 0;
                        wheelAngle = 0;
                    }
                } else {
                    phase = 0;
                    menu.active = true;
                    stageStep[0] = 1;
                    stageStep[1] = 2;
                }
                startTransition(1, 4, 0, true);
        }
        return true;
    }

    /**
     * Lays out the six-row main menu from strip 4073, one row per entry. The pitch is unit plus a
     * gap of a tenth of the spare height, at most 8; for example screenH 320 and unit 20 give gap
     * 8, pitch 28 and top 20 + 150 - 84 = 86. The cursor is reset, so callers that need another
     * cursor set it afterwards, as phase 4 does.
     */
    private void initMenu() {
        if (menu == null) {
            menu = new OptionMenu();
        }
        Image image = ImageLoader.load(4073);
        menu.visible = false;
        menu.itemCount = 6;
        menu.rowCount = menu.itemCount;
        int unit = image.height / 6;
        int screenH = Canvas2.getHeight();
        int screenW = Canvas2.getWidth();
        int gap;
        if ((gap = (screenH - unit * menu.rowCount) / 10) > 8) {
            gap = 8;
        }
        menu.itemWidth = gap + unit;
        menu.top = unit + (screenH - unit) / 2 - menu.itemWidth * (menu.rowCount / 2);
        if (menu.top < 80) {
            menu.top = 80;
        }
        menu.centerX = screenW / 2;
        itemHeight = unit;
        for (int i = 0; i < 6; i++) {
            menu.itemIds[i][0] = 4073;
            menu.itemIds[i][1] = -1;
            menu.itemOffsets[i][0][0] = 0;
            menu.itemOffsets[i][0][1] = i * unit;
            menu.itemOffsets[i][1][0] = 0;
            menu.itemOffsets[i][1][1] = 0;
            menu.itemSizes[i][0][0] = image.width;
            menu.itemSizes[i][0][1] = unit;
            menu.itemSizes[i][1][0] = 0;
            menu.itemSizes[i][1][1] = 0;
            menu.checked[i] = true;
        }
        menu.subMode = 0;
        menu.cursor = 0;
        menu.lastCursor = 0;
        menu.tick = 0;
        stageStep[0] = 1;
        stageStep[1] = 2;
    }

    /**
     * Prepares the text panel, reusing it and clearing its pages if it already exists. It starts
     * at x = 4 - screenW, so phase 2's four steps of screenW/4 bring it to x 4. It sits itemHeight
     * + 4 from the top, just under the title row, and scrolls by one font line spacing.
     */
    private void initPanel() {
        if (panel == null) {
            panel = new TextBox();
        } else {
            panel.clearPages();
        }
        int screenW = Canvas2.getWidth();
        int screenH = Canvas2.getHeight();
        panel.setBounds(4 - screenW, itemHeight + 4, screenW - 8, screenH - itemHeight - 20 - 8, 4, 4);
        panel.setScrollStep(Canvas2.getFontLineSpacing());
        panel.setColor(16777215);
    }

    // Restores the background stage state from the bundled resource; all values are little-endian.
    private void loadSavedLevel() {
        InputStream res;
        int bytesRead;
        GameData gd;
        int tileX, tileY, tileX2, tileY2;
        int n;
        Sprite sp;
        Sprite[] sprites;
        int s;
        int idx;
        byte[] raw;
        byte[] data;
        int pos = 0;
        (gd = CMainApp.app.gameData).events = null;
        gd.actions = null;
        gd.table = null;
        sprites = gd.map.sprites;
        raw = new byte[10240];
        // Reads at most 10240 bytes, until the stream ends or the buffer is full. If a read
        // throws, zero bytes are passed to the decompressor.
        res = this.getClass().getResourceAsStream("caidan.zip");
        try {
            bytesRead = 0;
            while ((n = res.read(raw, bytesRead, raw.length - bytesRead)) > 0) {
                bytesRead += n;
            }
            res.close();
        } catch (Exception e) {
            bytesRead = 0;
        }
        // All offsets below index the decompressed data, whose first four bytes are skipped.
        data = Decompressor.decompress(raw, bytesRead, null);
        pos += 4;
        // Header fields up to index 63 are read at fixed positions while pos advances alongside
        // them, reaching 64 before the first pos-based read.
        gd.timeLimit = (data[4] & 0xFF) | ((data[5] & 0xFF) << 8)
                | ((data[6] & 0xFF) << 16) | ((data[7] & 0xFF) << 24);
        pos += 4;
        gd.timeLeft = gd.timeLimit;
        // The hero's old 2x2 tile block loses flag 8 before its position changes, and the new
        // block gets it further down. The tile index is (pos - 8) / 16, so posX 40 covers columns
        // 2 and 3.
        tileX = (gd.hero.posX - 8) / 16;
        tileY = (gd.hero.posY - 8) / 16;
        gd.map.tiles[tileY][tileX] &= ~8;
        gd.map.tiles[tileY + 1][tileX] &= ~8;
        gd.map.tiles[tileY + 1][tileX + 1] &= ~8;
        gd.map.tiles[tileY][tileX + 1] &= ~8;
        gd.hero.posX = (data[8] & 0xFF) | ((data[9] & 0xFF) << 8)
                | ((data[10] & 0xFF) << 16) | ((data[11] & 0xFF) << 24);
        pos += 4;
        gd.hero.posY = (data[12] & 0xFF) | ((data[13] & 0xFF) << 8)
                | ((data[14] & 0xFF) << 16) | ((data[15] & 0xFF) << 24);
        pos += 4;
        gd.hero.tile = (short) (s = (data[16] & 0xFF) | ((data[17] & 0xFF) << 8));
        pos += 2;
        // hero.width is cleared so that the event track sets its low bits from scratch.
        gd.hero.width = 0;
        pos += 38;
        gd.hero.health = (data[56] & 0xFF) | ((data[57] & 0xFF) << 8)
                | ((data[58] & 0xFF) << 16) | ((data[59] & 0xFF) << 24);
        pos += 4;
        pos += 2;
        gd.hero.equipBonusCache = (s = (data[62] & 0xFF) | ((data[63] & 0xFF) << 8));
        pos += 2;
        idx = 0;
        // Exactly 16 bytes are consumed whatever the length of skillLevels, which keeps the later
        // offsets fixed.
        for (n = 0; n < 16; n++, idx++) {
            if (idx < gd.hero.skillLevels.length) {
                gd.hero.skillLevels[idx] = data[pos++];
            } else {
                pos++;
            }
        }
        gd.hero.selected = data[pos++];
        pos += 3;
        pos += 44;
        gd.hero.classIndex = data[pos++];
        pos += 7;
        gd.hero.unitType = gd;
        if (gd.hero.level != 0) {
            gd.hero.frameSet = sprites[0];
        }
        tileX = (gd.hero.posX - 8) / 16;
        tileY = (gd.hero.posY - 8) / 16;
        gd.map.tiles[tileY][tileX] |= 8;
        gd.map.tiles[tileY + 1][tileX] |= 8;
        gd.map.tiles[tileY + 1][tileX + 1] |= 8;
        gd.map.tiles[tileY][tileX + 1] |= 8;
        // These counts bound the loops that follow: spriteCount must fit gd.map.sprites, and
        // dynamicCount must fit the 100 dynamic slots.
        gd.spriteCount = (short) ((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
        gd.dynamicCount = (short) ((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
        // Blocking kind-4 sprites clear flag 4 on their current 2x2 tiles before their positions
        // are overwritten. The loop after the next one sets the flag again at the new positions.
        for (n = 0; n < gd.spriteCount; n++) {
            if ((sp = gd.map.sprites[n]).kind == 4
                    && gd.itemInfos[sp.typeIndex].blocks) {
                tileX2 = (sp.posX - 8) / 16;
                tileY2 = (sp.posY - 8) / 16;
                gd.map.tiles[tileY2][tileX2] &= ~4;
                gd.map.tiles[tileY2 + 1][tileX2] &= ~4;
                gd.map.tiles[tileY2 + 1][tileX2 + 1] &= ~4;
                gd.map.tiles[tileY2][tileX2 + 1] &= ~4;
            }
        }
        // Each sprite record is 92 bytes: 40 skipped, three 32-bit stats, 16 skipped, then 16-bit
        // and 8-bit fields, and finally 4 skipped bytes.
        for (n = 0; n < gd.spriteCount; n++) {
            sp = gd.map.sprites[n];
            pos += 40;
            sp.hp = (data[pos] & 0xFF) | ((data[pos + 1] & 0xFF) << 8)
                    | ((data[pos + 2] & 0xFF) << 16) | ((data[pos + 3] & 0xFF) << 24);
            pos += 4;
            sp.maxHp = (data[pos] & 0xFF) | ((data[pos + 1] & 0xFF) << 8)
                    | ((data[pos + 2] & 0xFF) << 16) | ((data[pos + 3] & 0xFF) << 24);
            pos += 4;
            sp.attack = (data[pos] & 0xFF) | ((data[pos + 1] & 0xFF) << 8)
                    | ((data[pos + 2] & 0xFF) << 16) | ((data[pos + 3] & 0xFF) << 24);
            pos += 4;
            pos += 16;
            // Java evaluates operands left to right, so the first pos++ reads the low byte and the
            // second reads the high byte.
            sp.flags = data[pos++] & 0xFF | ((data[pos++] & 0xFF) << 8);
            sp.speed = (short) (s = (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
            sp.facing = (byte) (s = data[pos++] & 0xFF);
            sp.visible = data[pos++] != 0;
            sp.state = (s = data[pos++] & 0xFF);
            pos++;
            sp.value = (s = (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
            sp.level = (s = data[pos++] & 0xFF);
            sp.group = (s = data[pos++] & 0xFF);
            sp.cost = (s = (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
            sp.spawnTile = (short) (s = (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
            sp.posX = (short) (s = (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
            sp.posY = (short) (s = (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
            pos += 4;
        }
        for (n = 0; n < gd.spriteCount; n++) {
            if ((sp = gd.map.sprites[n]).kind == 4
                    && gd.itemInfos[sp.typeIndex].blocks) {
                tileX2 = (sp.posX - 8) / 16;
                tileY2 = (sp.posY - 8) / 16;
                gd.map.tiles[tileY2][tileX2] |= 4;
                gd.map.tiles[tileY2 + 1][tileX2] |= 4;
                gd.map.tiles[tileY2 + 1][tileX2 + 1] |= 4;
                gd.map.tiles[tileY2][tileX2 + 1] |= 4;
            }
        }
        int base;
        int end;
        // All 100 dynamic slots from dynamicStart are emptied (kind -1) first, so slots beyond
        // dynamicCount stay empty.
        end = (base = gd.map.dynamicStart) + 100;
        for (idx = base; idx < end; idx++) {
            sprites[idx].kind = -1;
        }
        // Each dynamic record is a 16-bit kind plus 90 bytes for every kind, 92 bytes in all.
        // Kinds other than 5 and 7 are skipped and their slot is left empty.
        for (idx = 0; idx < gd.dynamicCount; idx++) {
            sp = gd.map.sprites[base + idx];
            sp.kind = (short) (s = (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
            if (sp.kind == 5) {
                pos += 6;
                sp.frameA = (short) (s = (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
                sp.frameB = (short) (s = (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
                pos += 4;
                sp.clipX = (short) (s = (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
                sp.clipY = (short) (s = (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
                sp.clipW = (short) (s = (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
                sp.clipH = (short) (s = (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
                pos += 44;
                sp.flags = (s = data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8);
                pos += 12;
                sp.spawnTile = (short) (s = (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
                sp.posX = (short) (s = (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
                sp.posY = (short) (s = (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
                pos += 4;
            } else if (sp.kind == 7) {
                pos += 2;
                sp.fromX = (short) (s = (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
                sp.fromY = (short) (s = (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
                sp.frameA = (short) (s = (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
                sp.frameB = (short) (s = (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
                pos += 56;
                sp.flags = data[pos++] & 0xFF | ((data[pos++] & 0xFF) << 8);
                pos += 22;
            } else {
                sprites[base + idx].kind = -1;
                pos += 90;
            }
        }
        // endTime sets the loop point used by updateScene. events and actions hold two ints per
        // entry, so entry e's tick is at index 2e and its value at 2e + 1.
        gd.endTime = (short) (s = (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
        gd.eventCount = (short) (s = (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
        gd.actionCount = (short) (s = (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
        pos++;
        pos++;
        // The tail holds endTime, eventCount and actionCount, 2 skipped bytes, eventCount (tick,
        // value) pairs, actionCount (tick, index) pairs, and 512 flag words, all 16-bit.
        gd.events = new int[gd.eventCount << 1];
        for (n = 0; n < gd.eventCount << 1; n++) {
            gd.events[n] = s = (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8);
        }
        gd.actions = new int[gd.actionCount << 1];
        for (n = 0; n < gd.actionCount << 1; n++) {
            gd.actions[n] = s = (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8);
        }
        gd.table = new int[512];
        for (n = 0; n < 512; n++) {
            gd.table[n] = s = (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8);
        }
        // Resetting these counters restarts the replay from its first event and action.
        gd.tick = 0;
        gd.counter = 0;
        gd.actionIndex = 0;
        gd.eventIndex = 0;
    }

    // Values handed to GameData.triggerEvent; entry 0 stays 0.
    static {
        // Filling starts at index 1, so the nth value listed is stored at index n, for n from 1 to
        // 18.
        int i = 1;
        int[] table = new int[19];
        table[i++] = 21;
        table[i++] = 14;
        table[i++] = 15;
        table[i++] = 16;
        table[i++] = 17;
        table[i++] = 1;
        table[i++] = 2;
        table[i++] = 3;
        table[i++] = 4;
        table[i++] = 5;
        table[i++] = 6;
        table[i++] = 7;
        table[i++] = 8;
        table[i++] = 9;
        table[i++] = 10;
        table[i++] = 11;
        table[i++] = 12;
        table[i++] = 20;
        keyCodeMap = table;
    }
}
