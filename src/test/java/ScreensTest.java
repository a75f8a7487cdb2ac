/*
 * Walks the screens before the hub by entering each scene, stepping frames and pressing keys, then
 * reading the current scene, private fields and pixels. The intro and title scenes replay recorded
 * input into the shared GameData, so their checks use its tick, endTime and sprites. StageScreen
 * tests move the menu cursor with keys 16 and 17 and confirm with 21, counting presses to reach
 * each row.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The screens before the hub: splash, intro, title and the main menu's parts. */
public class ScreensTest extends GameTest {

    @Test
    public void startShowsSplashThenSoundPromptLeadsToIntro() {
        SplashScene splash = enter(new SplashScene());
        // The sound prompt first draws on frame 64, so key 13 after 63 frames is ignored; then 13
        // turns sound on and 20 turns it off, both moving to DefaultScreen.
        frames(63);
        press(13);
        assertSame("no key before the prompt", splash, CMainApp.scene);
        frames(1);
        assertEquals(0, pixel(0, 0));
        press(13);
        assertTrue(CMainApp.scene instanceof DefaultScreen);
        assertTrue(CMainApp.app.soundEnabled);
        enter(new SplashScene());
        frames(64);
        press(20);
        assertTrue(CMainApp.scene instanceof DefaultScreen);
        assertFalse(CMainApp.app.soundEnabled);
    }

    @Test
    public void introLoadsInFourTicksReplaysAndLeavesOnOk() {
        GameData world = CMainApp.app.gameData;
        enter(new DefaultScreen());
        // Loading takes four frames: after three the world is not ready and the loading band fills
        // the corner.
        frames(3);
        assertFalse(world.ready);
        assertEquals("loading band", 0x401400, pixel(0, 0));
        frames(1);
        assertTrue(world.ready);
        int startX = world.hero.posX;
        Sprite enemy = world.map.sprites[0];
        assertTrue(enemy.kind == 1 && enemy.visible);
        // Forty-five replayed frames move the hero and hide the first enemy; key 21 then leaves
        // for LevelScene.
        frames(45);
        assertNotEquals("the recorded keys walk the hero", startX, world.hero.posX);
        assertFalse("the recorded fire presses down the first enemy", enemy.visible);
        press(21);
        frames(5);
        assertTrue(CMainApp.scene instanceof LevelScene);

        enter(new DefaultScreen());
        // Four loading frames plus endTime − 200 ticks still leave the intro running; the next
        // five cover its own exit.
        frames(4 + world.endTime - 200);
        assertTrue(CMainApp.scene instanceof DefaultScreen);
        frames(5);
        assertTrue("leaves by itself 200 ticks before the end", CMainApp.scene instanceof LevelScene);
    }

    @Test
    public void titleReplayLoopsAndOkOpensMainMenu() {
        GameData world = CMainApp.app.gameData;
        enter(new LevelScene());
        frames(4);
        assertEquals(0, world.tick);
        // Each pass reaches tick endTime − 5, and one more frame resets tick and eventIndex to 0;
        // two passes show the loop repeats.
        for (int pass = 0; pass < 2; pass++) {
            frames(world.endTime - 5);
            assertEquals(world.endTime - 5, world.tick);
            frames(1);
            assertEquals("reloaded 4 ticks before the end", 0, world.tick);
            assertEquals(0, world.eventIndex);
        }
        press(13);
        frames(5);
        assertTrue(CMainApp.scene instanceof StageScreen);
    }

    @Test
    public void mainMenuCursorWrapsAndQuitPromptReturns() {
        StageScreen menu = enter(new StageScreen());
        frames(5);
        OptionMenu list = (OptionMenu) state(menu, "menu");
        // From row 1, key 16 twice goes to 0 and then wraps to 5, the last of six rows.
        press(17);
        assertEquals(1, list.cursor);
        press(16);
        press(16);
        assertEquals("wraps to the last row", 5, list.cursor);
        // Key 20 raises the quit prompt over a black screen; key 13 dismisses it.
        press(20);
        frames(1);
        assertTrue((Boolean) state(menu, "paused2"));
        assertEquals("quit prompt", 0, pixel(0, 0));
        press(13);
        assertFalse((Boolean) state(menu, "paused2"));
    }

    @Test
    public void newGameWheelTurnsBothWaysAndStartsProfile() {
        StageScreen menu = enter(new StageScreen());
        frames(5);
        // Money 99 is planted so that the later 0 proves the new game replaces the profile.
        CMainApp.app.player.money = 99;
        press(21);
        frames(10);
        assertEquals("the wheel", 6, number(menu, "phase"));
        // Key 15 turns the wheel to index 1 at angle 270 and key 14 back to 0; another 14 wraps to
        // index 3, so there are four places.
        press(15);
        frames(6);
        assertEquals(1, number(menu, "selectedIndex"));
        assertEquals(270, number(menu, "wheelAngle"));
        press(14);
        frames(6);
        assertEquals(0, number(menu, "selectedIndex"));
        assertEquals(0, number(menu, "wheelAngle"));
        press(14);
        frames(6);
        assertEquals(3, number(menu, "selectedIndex"));
        press(21);
        frames(5);
        assertTrue(CMainApp.scene instanceof UpgradeScreen);
        ItemInfo player = CMainApp.app.player;
        assertTrue(player.used);
        assertEquals(3, player.difficulty);
        assertEquals(0, player.money);
        assertEquals(1, player.itemStates[0]);
        assertEquals(1, player.unitsOwned[0]);
    }

    @Test
    public void loadListSkipsEmptySlotAndLoadsSavedOne() {
        // Slot 0 holds an unused profile and slot 1 a used one with recognisable values.
        CMainApp.app.saveSlots[0] = new ItemInfo();
        ItemInfo saved = CMainApp.app.saveSlots[1] = new ItemInfo();
        saved.used = true;
        saved.difficulty = 2;
        saved.score = 77;
        saved.itemStates[3] = 2;
        StageScreen menu = enter(new StageScreen());
        frames(5);
        // Row 1 opens the load list; confirming slot 0 keeps the menu, while one step down loads
        // slot 1 into the hub.
        press(17);
        press(21);
        frames(10);
        press(21);
        frames(5);
        assertSame("an empty slot can't be picked", menu, CMainApp.scene);
        press(17);
        press(21);
        frames(5);
        assertTrue(CMainApp.scene instanceof UpgradeScreen);
        assertEquals(77, CMainApp.app.player.score);
        assertEquals(2, CMainApp.app.player.difficulty);
        assertEquals(2, CMainApp.app.player.itemStates[3]);
    }

    @Test
    public void optionsToggleSoundAndBackReturns() {
        StageScreen menu = enter(new StageScreen());
        frames(5);
        // Row 2 opens options as phase 3, where 21 flips sound and the row below returns to phase
        // 0.
        press(17);
        press(17);
        press(21);
        frames(10);
        assertEquals(3, number(menu, "phase"));
        boolean sound = CMainApp.app.soundEnabled;
        press(21);
        assertEquals(!sound, CMainApp.app.soundEnabled);
        press(17);
        press(21);
        frames(10);
        assertEquals("back on the main menu", 0, number(menu, "phase"));
    }

    @Test
    public void helpAndAboutPanelsOpenScrollAndClose() {
        // Rows 3 and 4 each open a text panel; the probe line lies half a font height into its
        // first text line.
        for (int row = 3; row <= 4; row++) {
            StageScreen menu = enter(new StageScreen());
            frames(5);
            for (int i = 0; i < row; i++) press(17);
            press(21);
            frames(10);
            TextBox panel = (TextBox) state(menu, "panel");
            assertTrue(panel.visible);
            int y = number(menu, "itemHeight") + 4 + 16 + Canvas2.getFontHeight() / 2;
            // Scanning from the panel's left edge must meet white, the text colour; key 17 then
            // scrolls and 20 closes.
            int x = panel.left;
            while (x < Canvas2.getWidth() && pixel(x, y) != 0xFFFFFF) x++;
            assertTrue("the panel's text takes its colour", x < Canvas2.getWidth());
            press(17);
            assertTrue("scrolls", number(panel, "scrollOffset") > 0);
            press(20);
            frames(10);
            assertEquals(0, number(menu, "phase"));
        }
    }
}
