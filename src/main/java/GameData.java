import java.io.InputStream;

/**
 * The game's tables, and a plain stand-in for its battle world.
 *
 * The data part (units, upgrades, difficulties, classes, base stats, item types) is set in the
 * constructor. The world part is NOT the game's battle engine: it is a small stand-in that loads a
 * map from /maps.txt, walks the hero by the held-key bits in the low bits of hero.width, lets fire
 * strike the enemies next to the hero, ages effect sprites and draws everything as flat-coloured
 * blocks. The replay scenes and TitleScreen drive it through the same calls.
 */
public final class GameData {

    public ShopItem[] units, upgrades;
    public int unitCount, upgradeCount;
    public Difficulty[] difficulties;
    public UnitClass[] classes;
    public BaseStats baseStats;
    public ItemType[] itemInfos;
    public int itemCount;

    public int screenWidth, screenHeight;
    public boolean hudVisible, itemsVisible, enemiesVisible, mapVisible;
    public boolean active, ready;
    public MapActor hero = new MapActor();
    public MapData map;
    /** The header and rows of the map being loaded, until the scene drops it. */
    public String[] mapData;
    public int tick, endTime, counter, timeLimit, timeLeft;
    public int spriteCount, dynamicCount;
    public int[] events, actions, table;
    public int eventIndex, eventCount, actionIndex, actionCount;
    private int mapIndex;

    private static final int[] ITEM_COLORS = {0x8B5A2B, 0x808080, 0xFFD700, 0x00CED1, 0xA0522D};

    public GameData() {
        units = new ShopItem[] {
                new ShopItem(4100, 300, 120, 300, 50, 12, 30),
                new ShopItem(4101, 500, 90, 600, 40, 18, 25),
                new ShopItem(4102, 900, 200, 200, 80, 8, 60),
                new ShopItem(4103, 1500, 150, 800, 100, 10, 80),
                new ShopItem(4104, 2400, 250, 1000, 125, 6, 100)};
        upgrades = new ShopItem[] {
                new ShopItem(4110, 400, 0, 0, 0, 0, 0),
                new ShopItem(4111, 700, 0, 0, 0, 0, 0),
                new ShopItem(4112, 1100, 0, 0, 0, 0, 0),
                new ShopItem(4113, 1600, 0, 0, 0, 0, 0),
                new ShopItem(4114, 2200, 0, 0, 0, 0, 0)};
        unitCount = units.length;
        upgradeCount = upgrades.length;
        difficulties = new Difficulty[] {
                new Difficulty(80, 120), new Difficulty(100, 100), new Difficulty(120, 90), new Difficulty(140, 80)};
        classes = new UnitClass[] {new UnitClass(100, 100)};
        baseStats = new BaseStats(50, 40);
        itemInfos = new ItemType[] {
                new ItemType(0, true), new ItemType(0, true), new ItemType(10, false), new ItemType(25, false), new ItemType(0, true)};
        itemCount = itemInfos.length;
    }

    /** Picks map n (0 to 7) for the four load steps that follow. */
    public final void placeOnMap(int n) {
        mapIndex = n;
        ready = false;
    }

    /** Reads map mapIndex from /maps.txt: its "map n timeLimit" header, then its rows. */
    public final void loadAssets() {
        try {
            InputStream in = getClass().getResourceAsStream("/maps.txt");
            String all = new String(in.readAllBytes(), "UTF-8");
            in.close();
            int start = all.indexOf("map " + mapIndex + " ");
            int end = all.indexOf("\nmap ", start);
            mapData = all.substring(start, end < 0 ? all.length() : end).trim().split("\n");
            for (int i = 0; i < mapData.length; i++) {
                mapData[i] = mapData[i].trim();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Makes the map and its tiles: '#' is a wall (bit 1), 'H' the top-left tile of the hero's start. */
    public final void buildLayers() {
        map = new MapData();
        map.height = mapData.length - 1;
        map.width = mapData[1].length();
        map.tiles = new int[map.height][map.width];
        for (int row = 0; row < map.height; row++) {
            for (int col = 0; col < map.width; col++) {
                char c = mapData[row + 1].charAt(col);
                if (c == '#') {
                    map.tiles[row][col] = 1;
                } else if (c == 'H') {
                    map.spawnX = col * 16 + 8;
                    map.spawnY = row * 16 + 8;
                    map.spawnTile = row * map.width + col;
                }
            }
        }
    }

    /**
     * Makes the sprites: each 'E' an enemy (kind 1) and each 'a' to 'e' an item (kind 4) of type 0
     * to 4, at the top-left tile of its 2x2 block; then 100 empty slots from dynamicStart.
     */
    public final void buildSprites() {
        int count = 0;
        for (int row = 1; row < mapData.length; row++) {
            for (int col = 0; col < map.width; col++) {
                char c = mapData[row].charAt(col);
                if (c == 'E' || (c >= 'a' && c <= 'e')) count++;
            }
        }
        map.sprites = new Sprite[count + 100];
        map.dynamicStart = count;
        count = 0;
        for (int row = 0; row < map.height; row++) {
            for (int col = 0; col < map.width; col++) {
                char c = mapData[row + 1].charAt(col);
                if (c != 'E' && (c < 'a' || c > 'e')) continue;
                Sprite s = map.sprites[count++] = new Sprite();
                s.posX = (short) (col * 16 + 8);
                s.posY = (short) (row * 16 + 8);
                s.visible = true;
                if (c == 'E') {
                    s.kind = 1;
                    s.hp = s.maxHp = 80;
                    s.attack = 10;
                } else {
                    s.kind = 4;
                    s.typeIndex = c - 'a';
                    if (itemInfos[s.typeIndex].blocks) markBlock(s.posX, s.posY, 4, true);
                }
            }
        }
        for (int i = count; i < map.sprites.length; i++) {
            (map.sprites[i] = new Sprite()).kind = -1;
        }
    }

    /** Places the hero at the map's start and sets the map's time limit. */
    public final void finishSetup() {
        hero.unitType = this;
        hero.placeOnMap(map);
        timeLimit = timeLeft = Integer.parseInt(mapData[0].substring(mapData[0].lastIndexOf(' ') + 1));
    }

    /**
     * One tick: moves the hero 4 pixels by its held-key bits (1 left, 2 right, 4 up, 8 down),
     * never into a wall or blocking item; ages the effects; counts the time down.
     */
    public final void updateWorld() {
        int keys = hero.width;
        int dx = ((keys & 2) != 0 ? 4 : 0) - ((keys & 1) != 0 ? 4 : 0);
        int dy = ((keys & 8) != 0 ? 4 : 0) - ((keys & 4) != 0 ? 4 : 0);
        if (dx != 0) moveHero(hero.posX + dx, hero.posY);
        if (dy != 0) moveHero(hero.posX, hero.posY + dy);
        for (int i = map.dynamicStart; i < map.sprites.length; i++) {
            Sprite s = map.sprites[i];
            if (s.kind == 5 && ++s.frameA >= s.frameB) s.kind = -1;
        }
        if (timeLeft > 0) timeLeft--;
        counter++;
    }

    private void moveHero(int x, int y) {
        int col = (x - 8) / 16;
        int row = (y - 8) / 16;
        if (x < 8 || y < 8 || col + 1 >= map.width || row + 1 >= map.height) return;
        for (int r = row; r < row + 2; r++) {
            for (int c = col; c < col + 2; c++) {
                if ((map.tiles[r][c] & 5) != 0) return;
            }
        }
        markBlock(hero.posX, hero.posY, 8, false);
        hero.posX = x;
        hero.posY = y;
        markBlock(x, y, 8, true);
    }

    /** Sets or clears a tile bit under the 2x2 block of a sprite at pixel position x, y. */
    private void markBlock(int x, int y, int bit, boolean on) {
        int col = (x - 8) / 16;
        int row = (y - 8) / 16;
        for (int r = row; r < row + 2 && r < map.height; r++) {
            for (int c = col; c < col + 2 && c < map.width; c++) {
                if (on) map.tiles[r][c] |= bit;
                else map.tiles[r][c] &= ~bit;
            }
        }
    }

    /** A press (type 0) of fire (21) strikes each visible enemy within one tile of the hero's block. */
    public final void triggerEvent(int type, int key) {
        if (type != 0 || key != 21) return;
        int col = (hero.posX - 8) / 16;
        int row = (hero.posY - 8) / 16;
        for (int i = 0; i < map.dynamicStart; i++) {
            Sprite s = map.sprites[i];
            if (s.kind == 1 && s.visible && Math.abs((s.posX - 8) / 16 - col) <= 2 && Math.abs((s.posY - 8) / 16 - row) <= 2) {
                s.hp -= hero.maxPower;
                if (s.hp <= 0) s.visible = false;
            }
        }
    }

    /** Draws the part of the map around the hero in flat-coloured blocks, and the time and health. */
    public final void drawAll() {
        int camX = Math.max(0, Math.min(hero.posX + 8 - screenWidth / 2, map.width * 16 - screenWidth));
        int camY = Math.max(0, Math.min(hero.posY + 8 - screenHeight / 2, map.height * 16 - screenHeight));
        Canvas2.fillRect(0, 0, screenWidth, screenHeight, 0, 0, 0);
        if (mapVisible) {
            for (int row = camY / 16; row < map.height && row * 16 < camY + screenHeight; row++) {
                for (int col = camX / 16; col < map.width && col * 16 < camX + screenWidth; col++) {
                    Canvas2.fillRect(col * 16 - camX, row * 16 - camY, 16, 16, 0, (map.tiles[row][col] & 1) != 0 ? 0x5A5A6E : 0x3C6E3C, 0);
                }
            }
        }
        for (int i = 0; i < map.sprites.length; i++) {
            Sprite s = map.sprites[i];
            if (s.kind == 4 && itemsVisible) {
                Canvas2.fillRect(s.posX - 8 - camX + 4, s.posY - 8 - camY + 4, 24, 24, 0, ITEM_COLORS[s.typeIndex], 0);
            } else if (s.kind == 1 && s.visible && enemiesVisible) {
                Canvas2.fillRect(s.posX - 8 - camX + 2, s.posY - 8 - camY + 2, 28, 28, 0, 0xC81E1E, 0);
            } else if (s.kind == 5 && enemiesVisible) {
                Canvas2.fillRect(s.posX - 8 - camX + 8, s.posY - 8 - camY + 8, 16, 16, 0, 0xFFFF64, 0);
            } else if (s.kind == 7 && enemiesVisible) {
                Canvas2.fillRect(s.fromX - 4 - camX, s.fromY - 4 - camY, 8, 8, 0, 0x64FFFF, 0);
            }
        }
        Canvas2.fillRect(hero.posX - 8 - camX + 2, hero.posY - 8 - camY + 2, 28, 28, 0, 0x2850DC, 0);
        if (hudVisible) {
            short[] text = TextLoader.formatNumber(timeLeft, -1);
            Canvas2.drawText(text, 0, -1, 2, 2, null, 0xFFFFFF, false, true);
            text = TextLoader.formatNumber(hero.health, -1);
            Canvas2.drawText(text, 0, -1, screenWidth - TextLoader.textWidth(text) - 2, 2, null, 0xFFFFFF, false, true);
        }
    }
}
