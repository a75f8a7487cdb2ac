/*
 * Runs the game's frame loop on a thread of its own and connects the platform canvas to the game
 * code. About every 75 ms the loop calls CMainApp.updateFrame and then repaints. paint has
 * CMainApp.drawFrame draw through Canvas2, then gives the platform Graphics to Canvas2.render.
 * Platform key codes become the game's small key numbers and go to CMainApp.sendKey. The static
 * flag CMainApp.hidden is set by hideNotify, cleared by showNotify and read by the loop, which
 * skips updating and painting while it is true.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Raw codes checked first in mapKeyCode; they map to 13 and 20, the numbers the menus treat as
     * soft left and soft right.
     */
    private static int softKeyLeft  = -6;
    private static int softKeyRight = -7;

    /**
     * Target milliseconds per frame, roughly 13 frames per second.
     */
    private long frameDelay    = 75;
    /**
     * Holds the time the current sleep is due to end, not the time the last frame began; run
     * stores now plus the sleep here.
     */
    private long lastFrameTime;

    private Thread thread = null;
    private boolean threadStarted = false;

    public GameCanvas() {
        // 全屏模式
        setFullScreenMode(true);
    }

    // ================================================================
    // 视口更新
    // ================================================================
    public final void updateViewport() {
        int w = getWidth();
        int h = getHeight();
        Canvas2.resize(w, h);
    }

    // ================================================================
    // 线程控制
    // ================================================================
    public final void stopThread() {
        // Clearing the field is what stops the loop: run exits when thread no longer equals the
        // running thread, after finishing its current sleep and frame.
        if (thread != null) {
            thread = null;
        }
    }

    public final void startThread() {
        // Only one loop thread runs at a time. lastFrameTime is set before start so the first
        // delta is near zero and the first sleep is the full 75 ms.
        if (thread == null) {
            thread = new Thread(this);
            lastFrameTime = System.currentTimeMillis();
            thread.start();
            threadStarted = false;
        }
    }

    public final void run() {
        while (thread == Thread.currentThread()) {
            long now = System.currentTimeMillis();
            long delta = now - lastFrameTime;
            // Example: the last sleep was due to end at T and the frame's work took 30 ms, so now
            // is T+30, delta is 30 and the sleep is 45, which keeps frame starts 75 ms apart. A
            // frame of 70 ms or more is held to the 5 ms floor.
            long sleepTime = frameDelay - delta;
            if (sleepTime < 5L) sleepTime = 5L;

            lastFrameTime = now + sleepTime;

            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException ignored) {}

            // An exception is printed and the loop goes on, so one failing frame does not end the
            // thread.
            try {
                if (!CMainApp.hidden) {
                    CMainApp.updateFrame();
                    repaint();
                    // serviceRepaints returns only after paint has run, so the next update never
                    // overlaps the drawing of this frame.
                    serviceRepaints();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // ================================================================
    // 绘制
    // ================================================================

    protected final void paint(Graphics gg) {
        // Resets the clip to the whole canvas and lays Canvas2 out for the current size before the
        // game draws; Canvas2.render gets the platform Graphics last.
        gg.setClip(0, 0, getWidth(), getHeight());
        Canvas2.layout(getWidth(), getHeight());
        CMainApp.drawFrame();
        Canvas2.render(gg);
    }

    // ================================================================
    // 按键映射
    // ================================================================
    private static final int mapKeyCode(int keyCode) {
        // Digits share numbers with directions: 2, 8, 4 and 6 give 16, 17, 14 and 15, and 5 gives
        // 21 like fire. Any key matched nowhere returns 0.
        if (keyCode == softKeyLeft)  return 13;
        if (keyCode == softKeyRight) return 20;

        switch (keyCode) {
        case Canvas.KEY_NUM0: return 1;
        case Canvas.KEY_NUM1: return 2;
        case Canvas.KEY_NUM3: return 4;
        case Canvas.KEY_NUM6: return 15;
        case Canvas.KEY_NUM4: return 14;
        case Canvas.KEY_NUM5: return 21;
        case Canvas.KEY_NUM2: return 16;
        case Canvas.KEY_NUM8: return 17;
        case Canvas.KEY_NUM7: return 8;
        case Canvas.KEY_NUM9: return 10;
        case Canvas.KEY_STAR: return 12;
        case Canvas.KEY_POUND:return 11;
        }
        // 尝试作为游戏动作
        CMainApp game = CMainApp.app;
		// Keys not matched above fall back to the game action of CMainApp.app.canvas. Until the
		// app exists, such keys give 0.
		if (game == null) return 0;
		if (game.canvas != null) {
        	int action = game.canvas.getGameAction(keyCode);
        	switch (action) {
            case Canvas.LEFT:  return 14;
            case Canvas.RIGHT: return 15;
            case Canvas.UP:    return 16;
            case Canvas.DOWN:  return 17;
            case Canvas.FIRE:  return 21;
        	}
        }
        return 0;
    }

    protected final void keyPressed(int keyCode) {
        int mapped = mapKeyCode(keyCode);
        // A press is always sent as type 0 and then type 1, and a release as type 2 only. Unmapped
        // keys are still sent, with code 0.
        CMainApp.sendKey(0, mapped);  // PRESSED
        CMainApp.sendKey(1, mapped);  // HELD
    }

    protected final void keyReleased(int keyCode) {
        int mapped = mapKeyCode(keyCode);
        CMainApp.sendKey(2, mapped);  // RELEASED
    }

    // ================================================================
    // 失去前台/获得前台
    // ================================================================
    protected final void hideNotify() {
        // The flag guard makes a repeated hideNotify do nothing. Music stop errors are swallowed
        // so the scene still gets marked paused.
        if (!CMainApp.hidden) {
            CMainApp.hidden = true;
            if (CMainApp.scene != null) CMainApp.scene.isReady();
            try {
                if (CMainApp.app != null && CMainApp.app.bgmPlayer != null) {
                    CMainApp.app.bgmPlayer.stop();
                }
            } catch (Exception ignored) {}
            if (CMainApp.scene != null) CMainApp.scene.paused = true;
        }
    }

    protected final void showNotify() {
        // Only clears the flag and forces a repaint. scene.paused is not cleared here, and music
        // is not restarted.
        if (CMainApp.hidden) {
            CMainApp.hidden = false;
            repaint();
            serviceRepaints();
        }
    }
}
