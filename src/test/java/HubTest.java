/*
 * Drives UpgradeScreen with scripted key presses and frames, then checks the hub's private fields,
 * the open message text and the shared ItemInfo profile. Most tests start through hub, which
 * replaces CMainApp.app.player with newProfile and steps the tab counter mode3 with key 15 until
 * it reaches the wanted tab. Purchases, saving, the mission start and the sound toggle are then
 * read back from the profile, SaveManager or CMainApp. The battle test enters TitleScreen directly
 * and returns to the hub through the scene's own exit.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The hub's tabs, and the mission it opens. */
public class HubTest extends GameTest {

    /** Enters the hub with a fresh profile and switches to tab n as the arrows do. */
    static UpgradeScreen hub(int difficulty, int tab) {
        newProfile(difficulty);
        UpgradeScreen hub = enter(new UpgradeScreen());
        frames(5);
        // Key 15 moves mode3 forward one tab, and six frames let each switch finish before the
        // next press; tab must be one the arrows reach (0 to 5 here) or this loop never ends.
        while (number(hub, "mode3") != tab) {
            press(15);
            frames(6);
        }
        return hub;
    }

    @Test
    public void tabsSwitchBothWaysAndBackGoesToSettings() {
        // From tab 4, two steps forward show the wrap 4, 5, 0, and two steps back with key 14 go
        // 0, 5, 4.
        UpgradeScreen hub = hub(0, 4);
        press(15);
        frames(6);
        assertEquals(5, number(hub, "mode3"));
        press(15);
        frames(6);
        assertEquals("wraps", 0, number(hub, "mode3"));
        press(14);
        frames(6);
        press(14);
        frames(6);
        assertEquals(4, number(hub, "mode3"));
        // Key 20 on tab 4 lands on tab 5 with row 1 selected.
        press(20);
        frames(6);
        assertEquals(5, number(hub, "mode3"));
        assertEquals("on the row that leaves", 1, number(hub, "selected"));
    }

    @Test
    public void statsShowProfileNumbersAndWinRate() {
        hub(1, 0);
        ItemInfo player = CMainApp.app.player;
        // With 3 wins in 4 battles the win rate is 75, shown as 75% in the sixth row.
        player.score = 1234;
        player.battleCount = 4;
        player.winCount = 3;
        frames(1);
        // Rows are the font height plus 4 tall below a 22-pixel top; the score sits in row 1 and
        // the rate in row 5, each probed half a row down.
        int rowHeight = Canvas2.getFontHeight() + 4;
        short[] rate = TextLoader.formatNumber(75, 16);
        // Index 2 follows the two digits of 75, so the measured text reads 75%.
        rate[2] = '%';
        // Right-aligned at width - 6; the font's side bearing may shift the first pixel a little.
        assertEquals(Canvas2.getWidth() - 6 - TextLoader.textWidth(rate), textStart(22 + rowHeight * 5 + rowHeight / 2), 2);
        assertEquals(Canvas2.getWidth() - 6 - TextLoader.textWidth(TextLoader.formatNumber(1234, -1)), textStart(22 + rowHeight + rowHeight / 2), 2);
    }

    /** The left edge of the right-aligned number in a stats row: its first pixel off the row colour. */
    static int textStart(int y) {
        // Walks right from mid-screen while the pixel keeps the row colour 0x644600; the first
        // other pixel is where the number begins.
        int x = Canvas2.getWidth() / 2;
        while (pixel(x, y) == 0x644600) x++;
        return x;
    }

    @Test
    public void unitsAnswerOwnedTooLittleMoneyAndBought() {
        UpgradeScreen hub = hub(2, 1);
        ItemInfo player = CMainApp.app.player;
        // Unit 0 is owned through newProfile, so pressing 21 in its detail view answers with text
        // 2601.
        press(21);
        assertTrue((Boolean) state(hub, "inDetail"));
        press(21);
        assertEquals(text(2601), message());
        press(21);
        // After 21 closes that message, key 20 and key 17 reach unit 1, which money 0 cannot pay
        // for, hence 2603.
        press(20);
        frames(1);
        press(17);
        press(21);
        press(21);
        assertEquals(text(2603), message());
        press(21);
        // Money is set only after the refusal, so the next press buys: 500 at 120 percent is 600,
        // leaving 400.
        player.money = 1000;
        press(21);
        assertEquals(text(2602), message());
        assertEquals(1, player.unitsOwned[1]);
        assertEquals("price 500 at 120%", 1000 - 600, player.money);
    }

    @Test
    public void upgradesAnswerTooLittleMoneyBoughtAndOwned() {
        hub(3, 2);
        ItemInfo player = CMainApp.app.player;
        // Row 1 of the upgrades tab costs more than the empty purse, giving 2603 first.
        press(17);
        press(21);
        assertEquals(text(2603), message());
        press(21);
        player.money = 1000;
        press(21);
        assertEquals(text(2602), message());
        assertEquals(1, player.upgradesOwned[1]);
        assertEquals("price 700 at 140%", 1000 - 980, player.money);
        // Bought at 700 × 140 / 100 = 980, leaving 20; two more presses on the now owned upgrade
        // answer 2601.
        press(21);
        press(21);
        assertEquals(text(2601), message());
    }

    @Test
    public void saveWritesSlotsThatReadBack() {
        hub(2, 3);
        ItemInfo player = CMainApp.app.player;
        player.money = 4321;
        player.itemStates[2] = 2;
        player.upgradesOwned[4] = 1;
        // One step down picks the second slot, so the stored values are checked through read[1]
        // after text 6 confirms the save.
        press(17);
        press(21);
        assertEquals(text(6), message());
        ItemInfo[] read = {new ItemInfo(), new ItemInfo(), new ItemInfo(), new ItemInfo(), new ItemInfo()};
        SaveManager.load(read);
        assertTrue(read[1].used);
        assertEquals(2, read[1].difficulty);
        assertEquals(4321, read[1].money);
        assertEquals(2, read[1].itemStates[2]);
        assertEquals(1, read[1].upgradesOwned[4]);
    }

    @Test
    public void lockedMissionStaysShutAndOpenOneStartsBattle() {
        UpgradeScreen hub = hub(0, 4);
        // newProfile opens only itemStates[0], so confirming on row 1 leaves inSubList false while
        // row 0 opens it.
        press(17);
        press(21);
        assertFalse("locked", (Boolean) state(hub, "inSubList"));
        press(16);
        press(21);
        assertTrue((Boolean) state(hub, "inSubList"));
        // A second 21 inside the sub list starts mission 0 as a TitleScreen.
        press(21);
        frames(5);
        assertTrue(CMainApp.scene instanceof TitleScreen);
        assertEquals(0, ((TitleScreen) CMainApp.scene).selectedItem);
    }

    @Test
    public void battleWinPaysAndOpensNextMissionRetreatCountsLoss() {
        ItemInfo player = newProfile(1);
        // Four frames load mission 0 before the scripted held and pressed keys down its two
        // enemies.
        TitleScreen battle = new TitleScreen();
        battle.selectedItem = 0;
        enter(battle);
        frames(4);
        hold(17, 28);
        hold(15, 48);
        press(21);
        press(21);
        hold(17, 12);
        press(21);
        press(21);
        frames(1);
        // A win at difficulty 1 counts a battle and a win, pays 1000 money and score, marks
        // mission 0 as 2 and opens mission 1 as 1.
        assertEquals(text(2701), message());
        assertEquals(1, player.battleCount);
        assertEquals(1, player.winCount);
        assertEquals(2, player.killCount);
        assertEquals(1000, player.money);
        assertEquals(1000, player.score);
        assertEquals(2, player.itemStates[0]);
        assertEquals(1, player.itemStates[1]);
        press(21);
        frames(6);
        assertTrue(CMainApp.scene instanceof UpgradeScreen);

        battle = new TitleScreen();
        battle.selectedItem = 1;
        enter(battle);
        frames(4);
        // Forcing timeLeft to 1 runs the clock out on the next frame, giving the loss text 2702.
        CMainApp.app.gameData.timeLeft = 1;
        frames(1);
        assertEquals("out of time", text(2702), message());
        press(21);
        frames(6);
        // Leaving a battle with key 20 also counts as a loss: three battles, still one win, no
        // money change, and mission 1 stays open.
        enter(battle = new TitleScreen());
        frames(4);
        press(20);
        assertEquals(text(2702), message());
        assertEquals(3, player.battleCount);
        assertEquals(1, player.winCount);
        assertEquals(1000, player.money);
        assertEquals(1, player.itemStates[1]);
    }

    @Test
    public void settingsToggleSoundAndLeaveToMainMenu() {
        hub(0, 5);
        // Key 21 on the settings tab flips soundEnabled whatever its start; row 1 then leaves to
        // StageScreen.
        boolean sound = CMainApp.app.soundEnabled;
        press(21);
        assertEquals(!sound, CMainApp.app.soundEnabled);
        press(17);
        press(21);
        frames(5);
        assertTrue(CMainApp.scene instanceof StageScreen);
    }
}
