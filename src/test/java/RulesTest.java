/*
 * Checks the low-level rules the scenes depend on: the byte layout of the packed replay files, the
 * hero and blocking bits of the tile grid, the zip unpacker, text formatting and wrapping, and the
 * blend modes of fillRect and drawImage. Replay checks unpack the same resources through
 * Decompressor and compare raw little-endian fields with what each scene loaded into the shared
 * GameData. Drawing checks paint into Canvas2 and read single pixels back through pixel, so each
 * first fills a known background.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/** The rules the jobs rest on: replay layout, tile bits, unpacking, text and blending. */
public class RulesTest extends GameTest {

    /**
     * Reads an unsigned 16-bit little-endian value: bytes 0x34, 0x12 give 0x1234.
     */
    static int word(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8;
    }

    static int dword(byte[] b, int at) {
        return word(b, at) | word(b, at + 2) << 16;
    }

    @Test
    public void replayLoadersPutRecordFieldsWhereTheyBelong() throws Exception {
        // DefaultScreen loads piantou.zip and the other two scenes share caidan.zip, paired by
        // index.
        Scene[] loaders = {new DefaultScreen(), new LevelScene(), new StageScreen()};
        String[] names = {"piantou.zip", "caidan.zip", "caidan.zip"};
        GameData world = CMainApp.app.gameData;
        for (int n = 0; n < 3; n++) {
            InputStream in = getClass().getResourceAsStream(names[n]);
            byte[] zip = in.readAllBytes();
            byte[] b = Decompressor.decompress(zip, zip.length, null);
            enter(loaders[n]);
            frames(4);
            // The header holds timeLimit at 4, the hero's X and Y at 8 and 12, the static sprite
            // count at 136 and the dynamic record count at 138; 92-byte sprite records start at
            // 140.
            assertEquals(dword(b, 4), world.timeLimit);
            assertEquals(dword(b, 8), world.hero.posX);
            assertEquals(dword(b, 12), world.hero.posY);
            assertEquals(word(b, 136), world.spriteCount);
            // For 3 sprites the last record starts at 140 + 92 × 2 = 324; inside it hp is at 40,
            // maxHp at 44, the visible flag at 73 and X, Y at 84 and 86.
            int at = 140 + 92 * (world.spriteCount - 1);
            Sprite last = world.map.sprites[world.spriteCount - 1];
            assertEquals(dword(b, at + 40), last.hp);
            assertEquals(dword(b, at + 44), last.maxHp);
            assertEquals(b[at + 73] != 0, last.visible);
            assertEquals(word(b, at + 84), last.posX);
            assertEquals(word(b, at + 86), last.posY);
            at += 92;
            // The first dynamic slot becomes kind 5 and the next kind 7 with fromX from offset 4;
            // the slot after these two stays empty with kind -1.
            Sprite effect = world.map.sprites[world.map.dynamicStart];
            assertEquals(5, effect.kind);
            assertEquals(word(b, at + 10), effect.frameB);
            assertEquals(word(b, at + 84), effect.posX);
            Sprite marker = world.map.sprites[world.map.dynamicStart + 1];
            assertEquals(7, marker.kind);
            assertEquals(word(b, at + 92 + 4), marker.fromX);
            assertEquals(-1, world.map.sprites[world.map.dynamicStart + 2].kind);
            // After the dynamic records come endTime, eventCount, actionCount, then events from
            // offset 8.
            at += 92 * word(b, 138);
            assertEquals(word(b, at), world.endTime);
            assertEquals(word(b, at + 2), world.eventCount);
            assertEquals(word(b, at + 4), world.actionCount);
            assertEquals(word(b, at + 8), world.events[0]);
            assertEquals(512, world.table.length);
            // Pixels map to tiles as (pos − 8) / 16, and the grid index is one higher, so a hero
            // at X 24 sits in tiles column 2.
            int hx = (world.hero.posX - 8) / 16, hy = (world.hero.posY - 8) / 16;
            assertEquals("the hero's bit moved with it", 8, world.map.tiles[hy + 1][hx + 1] & 8);
        }
    }

    @Test
    public void replaysPlayOnWithNoEventLeft() {
        Scene[] players = {new DefaultScreen(), new LevelScene(), new StageScreen()};
        GameData world = CMainApp.app.gameData;
        for (Scene player : players) {
            enter(player);
            frames(4);
            // With the event list emptied, two frames must still advance tick from 0 to 2.
            world.events = new int[0];
            world.eventCount = 0;
            frames(2);
            assertEquals(2, world.tick);
        }
    }

    @Test
    public void heroKeepsItsTileBitsAndStopsAtWallsAndBlockingItems() {
        GameData world = CMainApp.app.gameData;
        // The setup steps run by hand in this order on map 0, without a scene.
        world.placeOnMap(0);
        world.loadAssets();
        world.buildLayers();
        world.buildSprites();
        world.finishSetup();
        int[][] tiles = world.map.tiles;
        assertEquals(8, tiles[2][2] & 8);
        assertEquals("blocking item a at (10, 3)", 4, tiles[4][11] & 4);
        // The hero is driven by writing hero.width before each updateWorld; at width 1 it stays at
        // X 24 against the wall.
        world.hero.width = 1;
        world.updateWorld();
        assertEquals("the wall stops it", 24, world.hero.posX);
        world.hero.width = 8;
        for (int i = 0; i < 8; i++) world.updateWorld();
        world.hero.width = 2;
        for (int i = 0; i < 40; i++) world.updateWorld();
        // The hero ends in tile column 8 of row 3, so bit 8 is set in tiles[4][9] and clear in
        // tiles[4][10] and tiles[3][1].
        assertEquals("stops before the item", 8, (world.hero.posX - 8) / 16);
        assertEquals(0, tiles[3][1] & 8);
        assertEquals(8, tiles[4][9] & 8);
        assertEquals(0, tiles[4][10] & 8);

        // Sprite 1 starts at 80 hp out of reach; moved 32 pixels right of the hero, only type 0
        // with code 21 affects it, and the second such event hides it.
        Sprite far = world.map.sprites[1];
        world.triggerEvent(0, 21);
        assertEquals("out of reach", 80, far.hp);
        far.posX = (short) (world.hero.posX + 32);
        far.posY = (short) world.hero.posY;
        world.triggerEvent(1, 21);
        world.triggerEvent(0, 17);
        assertEquals("only a fire press strikes", 80, far.hp);
        world.triggerEvent(0, 21);
        assertTrue(far.visible);
        world.triggerEvent(0, 21);
        assertFalse(far.visible);
    }

    @Test
    public void decompressorInflatesTheZipEntry() throws Exception {
        // Values 0 to 12 repeat, so the stream compresses; the 10240-byte buffer has zeros after
        // the zip, and the length argument marks where its data ends.
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7 % 13);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("x.bin"));
        zip.write(data);
        zip.close();
        byte[] packed = new byte[10240];
        System.arraycopy(bytes.toByteArray(), 0, packed, 0, bytes.size());
        assertArrayEquals(data, Decompressor.decompress(packed, bytes.size(), null));
        // A large enough target array is filled and returned itself; 100 zero bytes hold no entry
        // and give null.
        byte[] into = new byte[4000];
        assertSame(into, Decompressor.decompress(packed, bytes.size(), into));
        assertNull(Decompressor.decompress(new byte[100], 100, null));
    }

    @Test
    public void textWrapsInsideBoundsAndNumbersFormat() {
        // −305 takes four characters in a five-slot array; width 16 yields 16 slots, and id 9999
        // gives a one-slot array.
        short[] number = TextLoader.formatNumber(-305, -1);
        assertEquals(5, number.length);
        assertEquals("-305", TextLoader.toString(number, 0, -1));
        assertEquals(16, TextLoader.formatNumber(7, 16).length);
        assertEquals(4, TextLoader.textLength(number));
        assertEquals(1, TextLoader.getText(9999).length);

        int h = Canvas2.getFontHeight();
        Canvas2.fillRect(0, 0, 100, 100, 0, 0, 0);
        short[] text = TextLoader.getText(1201);
        // Bounds are x, y, width and height; the line count exceeds the two lines that fit,
        // repeats on a second call, and nothing right of x 60 below them is lit.
        int[] bounds = {0, 0, 60, h * 2};
        int lines = Canvas2.drawText(text, 0, -1, 0, 0, bounds, 0xFFFFFF, true, false);
        assertTrue(lines > 2);
        assertEquals(lines, Canvas2.drawText(text, 0, -1, 0, 0, bounds, 0xFFFFFF, true, false));
        for (int y = h * 2; y < h * 4; y++) {
            for (int x = 60; x < 100; x++) {
                assertEquals("nothing outside the bounds", 0, pixel(x, y));
            }
        }
        assertEquals(1, Canvas2.drawText(text, 0, 5, 0, 0, null, 0xFFFFFF, false, true));
    }

    @Test
    public void fillsAndImagesBlend() {
        // On black, mode 16 paints white at 255 × 16 / 32 rounded down, 0x7F; mode 2 with 8 in the
        // second byte uses 8/32, 0x3F.
        Canvas2.fillRect(0, 0, 20, 20, 0, 0x000000, 0);
        Canvas2.fillRect(0, 0, 10, 20, 16, 0xFFFFFF, 0);
        assertEquals("half opacity", 0x7F7F7F, pixel(5, 5));
        Canvas2.fillRect(10, 0, 10, 20, 2 | 8 << 8, 0xFFFFFF, 0);
        assertEquals("8/32 opacity", 0x3F3F3F, pixel(15, 5));
        // Mode 4 runs from c1 at the top row to c2 at the bottom; over 33 rows, row 16 is about
        // half of 0xFF.
        Canvas2.fillRect(0, 0, 4, 33, 4, 0x000000, 0x0000FF);
        assertEquals(0, pixel(1, 0));
        assertEquals("gradient runs to c2", 0xFF, pixel(1, 32));
        assertEquals(0x7F, pixel(1, 16), 1);

        // A red and a blue pixel form a 2 × 1 image; the asserts show mirroring with 3, a half
        // fade with 9 and 16, a half tint toward green with 17, and twofold scaling with the
        // longer overload.
        int[] rgb = {0xFFFF0000, 0xFF0000FF};
        Image img = new Image();
        img.image = javax.microedition.lcdui.Image.createRGBImage(rgb, 2, 1, false);
        img.width = 2;
        img.height = 1;
        Canvas2.fillRect(0, 0, 20, 20, 0, 0x000000, 0);
        Canvas2.drawImage(0, 0, 2, 1, img, 0, 0, 3, 0, 0);
        assertEquals("mirrored", 0x0000FF, pixel(0, 0));
        Canvas2.drawImage(0, 1, 2, 1, img, 0, 0, 9, 16, 0);
        assertEquals("half faded", 0x7F0000, pixel(0, 1));
        Canvas2.drawImage(0, 2, 2, 1, img, 0, 0, 17, 0, 16 << 24 | 0x00FF00);
        assertEquals("tinted halfway", 0x7F7F00, pixel(0, 2));
        Canvas2.drawImage(0, 3, 4, 2, img, 0, 0, 2, 1, 0, 0, 0);
        assertEquals("scaled twice as large", 0xFF0000, pixel(1, 4));
        assertEquals(0x0000FF, pixel(2, 3));
    }
}
