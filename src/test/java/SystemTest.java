/*
 * Checks pausing through hideNotify, the canvas thread's restart and frame rate, and how each
 * message mode of setMode closes. Frames are stepped by hand while CMainApp.hidden is true; only
 * the frame-rate test lets the canvas loop run alone for a measured time.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** Pausing when the canvas is hidden, and the message box every scene opens. */
public class SystemTest extends GameTest {

    @Test
    public void hidingPausesAndStopsMusicLeftSoftResumes() {
        HubTest.hub(0, 4);
        // Sound is switched on so hiding has music to stop; hideNotify must set hidden, pause the
        // scene and leave any bgmPlayer not STARTED.
        CMainApp.setSoundEnabled(true);
        CMainApp.hidden = false;
        CMainApp.app.canvas.hideNotify();
        assertTrue(CMainApp.hidden);
        assertTrue(CMainApp.scene.paused);
        if (CMainApp.app.bgmPlayer != null) {
            assertNotEquals(Player.STARTED, CMainApp.app.bgmPlayer.getState());
        }
        // While paused, frames keep frameCount and draw the black pause screen; 21 does not
        // resume, 13 does, and one frame then counts once.
        int frame = CMainApp.scene.frameCount;
        frames(3);
        assertEquals("frozen while paused", frame, CMainApp.scene.frameCount);
        assertEquals("the pause screen", 0, pixel(0, 0));
        press(21);
        assertTrue(CMainApp.scene.paused);
        press(13);
        assertFalse(CMainApp.scene.paused);
        frames(1);
        assertEquals(frame + 1, CMainApp.scene.frameCount);
    }

    @Test
    public void canvasLoopRunsOnceAfterRestartAtItsFrameRate() throws Exception {
        Scene scene = HubTest.hub(0, 0);
        CMainApp.app.canvas.stopThread();
        CMainApp.app.canvas.startThread();
        Thread.sleep(200);
        // Exactly one thread inside GameCanvas.run means the stopped loop ended and the new one
        // runs.
        int loops = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement call : stack) {
                if (call.getClassName().equals("GameCanvas") && call.getMethodName().equals("run")) loops++;
            }
        }
        assertEquals("the stopped loop ends", 1, loops);
        int frame = scene.frameCount;
        CMainApp.hidden = false;
        // 1500 ms at 75 ms a frame is about 20 frames; 6 to 25 allows for timing.
        Thread.sleep(1500);
        CMainApp.hidden = true;
        int ran = scene.frameCount - frame;
        assertTrue("about 20 frames of 75 ms, not " + ran, ran > 5 && ran < 26);
    }

    @Test
    public void messageModesCloseOnTheirKeysAndArrowsScroll() {
        Scene scene = HubTest.hub(0, 0);
        // Mode 2 closes on 13 but not 20, mode 3 on 20 but not 21, mode 4 scrolls on 16 and closes
        // on key 1, and mode 1 closes on the fifth frame.
        scene.setMode(2, 0, 1204);
        press(20);
        assertNotNull("mode 2 ignores the right soft key", message());
        press(13);
        assertNull(message());
        scene.setMode(3, 0, 1204);
        press(21);
        assertNotNull(message());
        press(20);
        assertNull(message());
        scene.setMode(4, 0, 1204);
        press(16);
        assertNotNull("the arrows scroll", message());
        press(1);
        assertNull("mode 4 closes on any key", message());
        scene.setMode(1, 0, 1204);
        press(13);
        frames(4);
        assertNotNull("mode 1 closes on its timer only", message());
        frames(1);
        assertNull(message());

        scene.setMode(2, 0, 1201);
        // Four added pages make the text scroll: 17 raises scrollOffset and 16 returns it to 0.
        for (int id = 1202; id < 1206; id++) CMainApp.app.textBox.addPage(TextLoader.getText(id));
        frames(1);
        press(17);
        assertTrue(number(CMainApp.app.textBox, "scrollOffset") > 0);
        press(16);
        assertEquals(0, number(CMainApp.app.textBox, "scrollOffset"));

        TextBox box = CMainApp.app.textBox;
        box.clearPages();
        short[] marked = {'[', 'O', 'K', ']', 0};
        box.addPage(marked);
        Canvas2.fillRect(0, 0, Canvas2.getWidth(), Canvas2.getHeight(), 0, 0, 0);
        box.draw();
        int padding = number(box, "padding");
        int y = number(box, "top") + 16 + Canvas2.getFontHeight() / 2;
        int x = 0;
        while (pixel(x, y) != 0x00FFFF) x++;
        // With width 200, padding 8 and a 40-pixel text, the marked page starts at left + 8 + 76.
        int centred = box.left + padding + (number(box, "width") - 2 * padding - TextLoader.textWidth(marked)) / 2;
        assertEquals("a marked page is centred in the text area", centred, x, 2);
        box.clearPages();
    }
}
