/*
 * Runs a scripted level scene over the shared GameData. onEnter sets the data up, the first four
 * updates build the level one step per frame, and after that each update advances a tick, applies
 * timed hero events and fires timed actions. The level state comes from the caidan.zip resource.
 * loadLevel reads, decompresses and parses it as a little-endian byte stream into hero fields, map
 * sprites, tile flags and the event, action and table arrays. A reload shortly before endTime
 * makes the playback repeat. drawScene lays a sliding image and a blinking image over the world.
 */
import java.io.InputStream;

public final class LevelScene extends Scene {

    /**
     * Stays true during the loading frames, while the screen is drawn black; updateScene clears it
     * on frame 4 once the level file has been read.
     */
    private boolean  levelLoaded;   // true=显示标题,false=游戏进行
    private int      phase;

    // 事件值映射表
    private static int[] keyCodeMap = {
        0, 21, 14, 15, 16, 17,
        1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 20
    };

    protected final boolean isReady() { return true; }

    /**
     * Prepares GameData before the first update: screen size from Canvas2, every layer shown, hero
     * class 0 and placement through placeOnMap(7). levelLoaded then starts the staged load in
     * updateScene.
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
        levelLoaded = true;
        phase = 0;
        return true;
    }

    protected final boolean drawScene() {
        final int w = Canvas2.getWidth();
        final int h = Canvas2.getHeight();

        // 游戏层
        if (levelLoaded) {
            Canvas2.fillRect(0, 0, w, h, 0, 0, 0);
        } else {
            CMainApp.app.gameData.drawAll();
        }

        // 滑入图 (img 4070)
        if (frameCount >= 6) {
            Image img = ImageLoader.load(4070);
            short iw = img.width;
            short ih = img.height;
            int sy = Canvas2.getHeight() > 240 ? 40 : 10;
            // Slides in from the left over seven frames and overshoots by 2 pixels before
            // settling. Example with w 240 and iw 100: cx is 170, so f 0 to 6 give sx -100, -44,
            // 13, 41, 70, 72, 70, and from f 7 on it stays at (240-100)/2 = 70.
            int f = frameCount - 6;
            int sx;
            if (f >= 7) {
                sx = (w - iw) / 2;
            } else {
                int cx = (w + iw) / 2;
                switch (f) {
                case 0:
                    sx = 0 - iw;
                    break;
                case 1:
                    sx = (cx / 3) - iw;
                    break;
                case 2:
                    sx = ((cx * 2) / 3) - iw;
                    break;
                case 3:
                    sx = ((cx * 5) / 6) - iw;
                    break;
                case 4:
                    sx = cx - iw;
                    break;
                case 5:
                    sx = (cx + 2) - iw;
                    break;
                case 6:
                    sx = cx - iw;
                    break;
                default:
                    sx = cx - iw;
                    break;
                }
            }
            Canvas2.drawImage(sx, sy, iw, ih, img, 0, 0, 1, 0, 0);
        }

        // 底部图 (img 4071)
        if (frameCount >= 28) {
            int f = frameCount - 28;
            Image img = ImageLoader.load(4071);
            short iw = img.width;
            short ih = img.height;
            int cx = (w - iw) / 2;
            // Centered horizontally, with its bottom edge 40 pixels above the bottom of the
            // screen.
            int cy = h - ih - 40;
            // 闪烁效果
            if ((f / 4 & 1) == 0) {
                // f/4 alternates every 4 frames, so the image shows for 4 frames and hides for 4,
                // starting visible at frame 28.
                Canvas2.drawImage(cx, cy, iw, ih, img, 0, 0, 1, 0, 0);
            }
        }

        return true;
    }

    protected final boolean updateScene() {
        // The load steps below run on the updates where frameCount is 1 to 4, and the two images
        // appear once it reaches 6 and 28.
        frameCount++;

        if (levelLoaded) {
            // 预加载阶段
            switch (frameCount) {
            // Frame 4 also reads the level file, marks GameData ready and switches to play, so the
            // world is drawn from the next frame on.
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
                CMainApp.app.gameData.mapData = null;
                phase = 0;
                // loadLevel resets tick and the event and action indexes to 0.
                loadLevel();
                CMainApp.app.gameData.ready = true;
                levelLoaded = false;
                break;
            default:
                break;
            }
            return true;
        }

        // 游戏进行
        GameData rd = CMainApp.app.gameData;

        // tick is raised before the reload check and the events, so the first frame played after a
        // load handles tick 1. If endTime is below 5, the reload tick is never reached.
        rd.tick++;

        // 结束前4帧重新加载关卡
        if (rd.tick == rd.endTime - 4) {
            // Reloading resets tick to 0, so playback loops; the rest of this frame already reads
            // the new arrays.
            loadLevel();
        }

        // 事件处理
        if (rd.eventIndex < rd.eventCount && rd.events[rd.eventIndex << 1] < rd.tick) {
            // events holds (tick, value) pairs, so entry i's tick is events[2*i]. At most one
            // entry whose tick is already past is skipped per frame.
            rd.eventIndex++;
        }
        if (rd.eventIndex < rd.eventCount && rd.events[rd.eventIndex << 1] == rd.tick) {
            // Only the low 6 bits of width are replaced by the event value, and the higher
            // bits are kept. At most one event is applied per frame.
            rd.hero.width &= ~63;
            // Example: width 0x1C5 and event value 0x0A give 0x1C0, then 0x1CA.
            rd.hero.width |= rd.events[(rd.eventIndex << 1) + 1];
            rd.eventIndex++;
        }

        // The world update runs after the hero event, so it already sees the new width bits.
        rd.updateWorld();

        // 声音事件
        if (rd.actionIndex < rd.actionCount && rd.actions[rd.actionIndex << 1] == rd.tick) {
            // actions also holds (time, index) pairs. The index picks an entry of keyCodeMap, so it
            // must stay below 19.
            rd.triggerEvent(0, keyCodeMap[rd.actions[(rd.actionIndex << 1) + 1]]);
            // Example: an action pair (120, 2) at tick 120 passes keyCodeMap[2] = 14 to
            // triggerEvent with type 0. Actions move on only at an exact tick match; unlike
            // events, no past entry is skipped.
            rd.actionIndex++;
        }

        return true;
    }

    protected final boolean handleKey(int type, int code) {
        // Only type 0 reacts, so the type 1 and 2 messages that follow each press are ignored.
        // Codes 13 and 21 are what GameCanvas produces for soft left and for fire or key 5.
        if (type == 0) {
            switch (code) {
            case 13:
            case 21:
                startTransition(2, 4, 1, true);
                break;
            default:
                break;
            }
        }
        return true;
    }

    protected final boolean canExit() {
        // Deactivates GameData and drops the level arrays; loadLevel builds them again the next
        // time the scene loads.
        CMainApp.app.gameData.active = false;
        CMainApp.app.gameData.events = null;
        CMainApp.app.gameData.actions = null;
        CMainApp.app.gameData.table = null;
        return true;
    }

    protected final boolean advanceScene() {
        // With pendingAction 1, the current scene is exited and replaced by a reset StageScreen,
        // and false is returned; any other value returns true.
        switch (pendingAction) {
        case 1:
            CMainApp.scene.tryExit();
            CMainApp.scene = new StageScreen();
            CMainApp.scene.reset();
            return false;
        default:
            return true;
        }
    }

    // ====================================================================
    // 加载关卡数据
    // ====================================================================
    private void loadLevel() {
        // The byte layout is fixed, so every skip below must match the file exactly or each later
        // field shifts.
        GameData rd = CMainApp.app.gameData;

        rd.events = null;
        rd.actions = null;
        rd.table = null;

        Sprite[] dst = rd.map.sprites;

        // 读取并解压 caidan.zip
        int bytesRead = 0;
        // Reads at most 10240 bytes, until the stream ends or the buffer is full.
        byte[] rawData = new byte[10240];
        InputStream is = getClass().getResourceAsStream("caidan.zip");
        try {
            int n;
            // The loop ends when read returns 0 or -1. It also ends when the buffer is full,
            // because the requested length is then 0.
            while ((n = is.read(rawData, bytesRead, rawData.length - bytesRead)) > 0) {
                bytesRead += n;
            }
            is.close();
        } catch (Exception e) {}
        byte[] dec = Decompressor.decompress(rawData, bytesRead, null);

        // Every multi-byte field is little-endian: bytes 10 20 00 00 read as 0x2010 = 8208.
        int pos = 0;

        pos += 4; // skip

        // 时限
        rd.timeLimit = (dec[pos + 0] & 0xFF) | ((dec[pos + 1] & 0xFF) << 8)
                       | ((dec[pos + 2] & 0xFF) << 16) | ((dec[pos + 3] & 0xFF) << 24);
        pos += 4;

        // 剩余时间复位
        rd.timeLeft = rd.timeLimit;

        // 清除英雄所在格子的标志
        int ex = (rd.hero.posX - 8) / 16;
        int ey = (rd.hero.posY - 8) / 16;
        // The hero covers a 2x2 block of 16-pixel tiles whose corner comes from its position minus
        // 8. Example: posX 40 and posY 72 give ex 2 and ey 4, so rows 4 to 5, columns 2 to 3 lose
        // bit 8 here. The bit is set again at the new position once posX and posY are read.
        rd.map.tiles[ey][ex] &= ~8;
        rd.map.tiles[ey + 1][ex] &= ~8;
        rd.map.tiles[ey + 1][ex + 1] &= ~8;
        rd.map.tiles[ey][ex + 1] &= ~8;

        // 英雄位置
        rd.hero.posX = (dec[pos + 0] & 0xFF) | ((dec[pos + 1] & 0xFF) << 8)
                       | ((dec[pos + 2] & 0xFF) << 16) | ((dec[pos + 3] & 0xFF) << 24);
        pos += 4;
        rd.hero.posY = (dec[pos + 0] & 0xFF) | ((dec[pos + 1] & 0xFF) << 8)
                       | ((dec[pos + 2] & 0xFF) << 16) | ((dec[pos + 3] & 0xFF) << 24);
        pos += 4;

        // Java evaluates operands left to right, so the first pos++ reads the low byte and the
        // second reads the high byte.
        rd.hero.tile = (short) ((dec[pos++] & 0xFF) | ((dec[pos++] & 0xFF) << 8));
        // Starting width at 0 on each load means the event bits are written into a cleared value.
        rd.hero.width = 0;

        pos += 38; // 跳过保留字段

        rd.hero.health = (dec[pos + 0] & 0xFF) | ((dec[pos + 1] & 0xFF) << 8)
                         | ((dec[pos + 2] & 0xFF) << 16) | ((dec[pos + 3] & 0xFF) << 24);
        pos += 4;
        pos += 2; // skip

        rd.hero.equipBonusCache = (dec[pos++] & 0xFF) | ((dec[pos++] & 0xFF) << 8);

        // 技能等级
        for (int i = 0; i < 16; i++) {
            // Always consumes 16 bytes but stores only as many as skillLevels holds, so later
            // offsets stay fixed.
            if (i < rd.hero.skillLevels.length)
                rd.hero.skillLevels[i] = dec[pos];
            pos++;
        }
        rd.hero.selected = dec[pos++];
        pos += 3; // reserved

        pos += 44; // skip

        rd.hero.classIndex = dec[pos++];
        pos += 7; // reserved
        rd.hero.unitType = rd;

        // 恢复精灵帧集
        if (rd.hero.level != 0) {
            rd.hero.frameSet = dst[0];
        }

        // 设置英雄所在格子的标志
        ex = (rd.hero.posX - 8) / 16;
        ey = (rd.hero.posY - 8) / 16;
        rd.map.tiles[ey][ex] |= 8;
        rd.map.tiles[ey + 1][ex] |= 8;
        rd.map.tiles[ey + 1][ex + 1] |= 8;
        rd.map.tiles[ey][ex + 1] |= 8;

        // 精灵计数
        rd.spriteCount = (short) ((dec[pos++] & 0xFF) | ((dec[pos++] & 0xFF) << 8));
        rd.dynamicCount = (short) ((dec[pos++] & 0xFF) | ((dec[pos++] & 0xFF) << 8));

        // 清除物品阻挡
        for (int i = 0; i < rd.spriteCount; i++) {
            // Item tiles are all cleared at the old positions before any position is read, and set
            // again only after every sprite is read. This way one item's clearing cannot wipe a
            // bit another item has just set at a shared tile.
            Sprite s = rd.map.sprites[i];
            if (s.kind == 4 && rd.itemInfos[s.typeIndex].blocks) {
                ex = (s.posX - 8) / 16;
                ey = (s.posY - 8) / 16;
                rd.map.tiles[ey][ex] &= ~4;
                rd.map.tiles[ey + 1][ex] &= ~4;
                rd.map.tiles[ey + 1][ex + 1] &= ~4;
                rd.map.tiles[ey][ex + 1] &= ~4;
            }
        }

        // 静态精灵
        for (int i = 0; i < rd.spriteCount; i++) {
            Sprite s = rd.map.sprites[i];
            // Each static record is 92 bytes: 40 skipped, three 4-byte stats, 16 skipped, then 24
            // bytes of short fields ending in 4 reserved bytes. kind is not read, so the existing
            // kind is kept.
            pos += 40; // skip

            s.hp = (dec[pos + 0] & 0xFF) | ((dec[pos + 1] & 0xFF) << 8)
                            | ((dec[pos + 2] & 0xFF) << 16) | ((dec[pos + 3] & 0xFF) << 24);
            pos += 4;
            s.maxHp = (dec[pos + 0] & 0xFF) | ((dec[pos + 1] & 0xFF) << 8)
                          | ((dec[pos + 2] & 0xFF) << 16) | ((dec[pos + 3] & 0xFF) << 24);
            pos += 4;
            s.attack = (dec[pos + 0] & 0xFF) | ((dec[pos + 1] & 0xFF) << 8)
                          | ((dec[pos + 2] & 0xFF) << 16) | ((dec[pos + 3] & 0xFF) << 24);
            pos += 4;

            pos += 16; // skip

            s.flags = (dec[pos++] & 0xFF) | ((dec[pos++] & 0xFF) << 8);
            s.speed = (short) ((dec[pos++] & 0xFF) | ((dec[pos++] & 0xFF) << 8));
            // facing keeps the byte's sign, so 0xFF reads as -1, while state, level and group read
            // 0 to 255.
            s.facing = dec[pos++];
            s.visible = dec[pos++] != 0;
            s.state = dec[pos++] & 0xFF;
            pos += 1; // skip
            s.value = (dec[pos++] & 0xFF) | ((dec[pos++] & 0xFF) << 8);
            s.level = dec[pos++] & 0xFF;
            s.group = dec[pos++] & 0xFF;
            s.cost = (dec[pos++] & 0xFF) | ((dec[pos++] & 0xFF) << 8);
            s.spawnTile = (short) ((dec[pos++] & 0xFF) | ((dec[pos++] & 0xFF) << 8));
            s.posX = (short) ((dec[pos++] & 0xFF) | ((dec[pos++] & 0xFF) << 8));
            s.posY = (short) ((dec[pos++] & 0xFF) | ((dec[pos++] & 0xFF) << 8));

            pos += 4; // reserved
        }

        // 恢复物品阻挡
        for (int i = 0; i < rd.spriteCount; i++) {
            Sprite s = rd.map.sprites[i];
            if (s.kind == 4 && rd.itemInfos[s.typeIndex].blocks) {
                ex = (s.posX - 8) / 16;
                ey = (s.posY - 8) / 16;
                rd.map.tiles[ey][ex] |= 4;
                rd.map.tiles[ey + 1][ex] |= 4;
                rd.map.tiles[ey + 1][ex + 1] |= 4;
                rd.map.tiles[ey][ex + 1] |= 4;
            }
        }

        // 动态精灵区域
        int mapDynamicStart = rd.map.dynamicStart;
        // A fixed window of 100 slots from map.dynamicStart is cleared, so the sprite array must
        // hold dynamicStart + 100 entries. Slots not filled below stay at kind -1.
        int dynEnd = mapDynamicStart + 100;
        for (int i = mapDynamicStart; i < dynEnd; i++) {
            dst[i].kind = -1;
        }

        for (int i = 0; i < rd.dynamicCount; i++) {
            int idx = mapDynamicStart + i;
                Sprite s = dst[idx];
                // Each dynamic record is 92 bytes whatever its kind. Kinds 5 and 7 read their
                // fields between skips, and any other kind is set to -1 with its remaining 90
                // bytes skipped.
                s.kind = (short) ((dec[pos++] & 0xFF) | ((dec[pos++] & 0xFF) << 8));
                if (s.kind == 5) {
                    pos += 6;
                    s.frameA = (short) ((dec[pos++] & 0xFF) | ((dec[pos++] & 0xFF) << 8));
                    s.frameB = (short) ((dec[pos++] & 0xFF) | ((dec[pos++] & 0xFF) << 8));
                    pos += 4;
                    s.clipX = (short) ((dec[pos++] & 0xFF) | ((dec[pos++] & 0xFF) << 8));
                    s.clipY = (short) ((dec[pos++] & 0xFF) | ((dec[pos++] & 0xFF) << 8));
                    s.clipW = (short) ((dec[pos++] & 0xFF) | ((dec[pos++] & 0xFF) << 8));
                    s.clipH = (short) ((dec[pos++] & 0xFF) | ((dec[pos++] & 0xFF) << 8));
                    pos += 44;
                    s.flags = (dec[pos++] & 0xFF) | ((dec[pos++] & 0xFF) << 8);
                    pos += 12;
                    s.spawnTile = (short) ((dec[pos++] & 0xFF) | ((dec[pos++] & 0xFF) << 8));
                    s.posX = (short) ((dec[pos++] & 0xFF) | ((dec[pos++] & 0xFF) << 8));
                    s.posY = (short) ((dec[pos++] & 0xFF) | ((dec[pos++] & 0xFF) << 8));
                    pos += 4;
                } else if (s.kind == 7) {
                    pos += 2;
                    s.fromX = (short) ((dec[pos++] & 0xFF) | ((dec[pos++] & 0xFF) << 8));
                    s.fromY = (short) ((dec[pos++] & 0xFF) | ((dec[pos++] & 0xFF) << 8));
                    s.frameA = (short) ((dec[pos++] & 0xFF) | ((dec[pos++] & 0xFF) << 8));
                    s.frameB = (short) ((dec[pos++] & 0xFF) | ((dec[pos++] & 0xFF) << 8));
                    pos += 56;
                    s.flags = (dec[pos++] & 0xFF) | ((dec[pos++] & 0xFF) << 8);
                    pos += 22;
                } else {
                    dst[idx].kind = -1;
                    pos += 90;
                }
        }

        // 事件/声音
        rd.endTime = (short) ((dec[pos++] & 0xFF) | ((dec[pos++] & 0xFF) << 8));

        // The trailer holds end time, event and sound counts and two unused bytes. Then come
        // 2*eventCount and 2*actionCount 16-bit values and 512 table entries (1024 bytes).
        rd.eventCount = (short) ((dec[pos++] & 0xFF) | ((dec[pos++] & 0xFF) << 8));
        rd.actionCount = (short) ((dec[pos++] & 0xFF) | ((dec[pos++] & 0xFF) << 8));
        pos++; // skip
        pos++; // skip

        rd.events = new int[rd.eventCount << 1];
        for (int i = 0; i < rd.eventCount << 1; i++) {
            // Values are unsigned 16-bit, 0 to 65535, so ticks, event values and table entries are
            // never negative.
            rd.events[i] = (dec[pos++] & 0xFF) | ((dec[pos++] & 0xFF) << 8);
        }

        rd.actions = new int[rd.actionCount << 1];
        for (int i = 0; i < rd.actionCount << 1; i++) {
            rd.actions[i] = (dec[pos++] & 0xFF) | ((dec[pos++] & 0xFF) << 8);
        }

        rd.table = new int[512];
        for (int i = 0; i < 512; i++) {
            rd.table[i] = (dec[pos++] & 0xFF) | ((dec[pos++] & 0xFF) << 8);
        }

        rd.tick = 0;
        rd.counter = 0;
        rd.actionIndex = 0;
        rd.eventIndex = 0;
    }
}
