/**
 * Base for game screens: a subclass supplies drawing, per-frame updates, key handling and a
 * follow-up action, and this class layers a pause screen, a loading screen, a modal text box and a
 * fade transition over them. update() advances an open text-box mode or else the fade, and when a
 * fade ends with a nonzero pendingAction it runs advanceScene(), stopping the frame with false if
 * that fails. While a mode is open, onKey() offers keys to the shared CMainApp.app.textBox first
 * and never reaches the subclass. The constructor sets started, so draw() shows the loading screen
 * until reset() has finished onEnter().
 */
public abstract class Scene {
    
    private int transitionType;
    private int transitionTimer;
    private int transitionLength;
    private boolean showHint;

    private int modeTimer;
    private int mode;
    private int modeLength; // 모드 1에서만 사용
    public boolean paused;

    protected int pendingAction; // 전환이 끝나면 advanceScene()에서 처리할 동작
    public int frameCount;
    private boolean started;

    public Scene() {
        paused = false;
        started = true;
    }

    public final void startTransition(int _transitionType, int _transitionLength, int newPendingAction, boolean _showHint) {
        transitionType = _transitionType;
        transitionTimer = 0;
        transitionLength = _transitionLength;
        pendingAction = newPendingAction;
        showHint = _showHint;
    }

    protected abstract boolean isReady();

    /**
     * The image cache is cleared and a collection requested before onEnter(), so the subclass
     * loads into an empty cache; started stays true while onEnter() runs and is cleared only after
     * it, and onEnter()'s result is ignored.
     */
    public final boolean reset() {
        transitionType = 0;
        frameCount = 0;
        started = true;
        
        ImageLoader.clear();
        System.gc();
        
        onEnter();
        
        started = false;
        paused = false;
        return true;
    }

    protected abstract boolean onEnter();

    public final boolean draw() {
        int canvasWidth, canvasHeight, right, bottom;

        if (paused) {
            canvasWidth = Canvas2.getWidth();
            canvasHeight = Canvas2.getHeight();
            Canvas2.fillRect(0, 0, canvasWidth, canvasHeight, 0, 0x000000, 0);
            int textHeight = Canvas2.getFontHeight();
            short[] pauseText = CMainApp.app.texts[0];
            // The pause text is centred; e.g. a 240-wide canvas and 100-wide text give x = 70.
            int textPosX = (canvasWidth - TextLoader.textWidth(pauseText)) / 2;
            int textPosY = (canvasHeight - textHeight) / 2;
            Canvas2.drawText(CMainApp.app.texts[0], 0, -1, textPosX, textPosY, null, 0xFFFFFF, false, false);
        }
        else if (started) {
            // Loading screen: white fill with the background text on the last text line, at canvas
            // height minus font height.
            Canvas2.fillRect(0, 0, Canvas2.getWidth(), Canvas2.getHeight(), 0, 0xFFFFFF, 0);
            right = Canvas2.getHeight() - Canvas2.getFontHeight();
            Canvas2.drawText(CMainApp.app.background, 0, -1, 0, right, null, 0, false, true);
        }
        else {
            drawScene();

            // The text box sits over the scene but under the fade, so a fade also dims it.
            if (mode != 0)
                CMainApp.app.textBox.draw();

            int transitionColor = 0x000000;
            int transitionAlpha = 0;
            if (transitionType != 0) {
                
                // 전환 진행도에 따른 알파값 (0~32)
                if (transitionType == 1) {
                    // Types 1 and 4 start at 32 and fall to 0, types 2 and 3 rise from 0 to 32;
                    // e.g. type 1 with length 20 and timer 5 gives (15 << 5) / 20 = 24.
                    transitionAlpha = ((transitionLength - transitionTimer) << 5) / transitionLength;
                    transitionColor = 0xFFFFFF;  
                }
                else if (transitionType == 2) {
                    transitionAlpha = (transitionTimer << 5) / transitionLength;
                    transitionColor = 0xFFFFFF;
                }
                else if (transitionType == 3) {
                    transitionAlpha = (transitionTimer << 5) / transitionLength;
                    transitionColor = 0x000000;
                }
                else if (transitionType == 4) {
                    transitionAlpha = ((transitionLength - transitionTimer) << 5) / transitionLength;
                    transitionColor = 0x000000;
                }        
                // The alpha goes into bits 8 and up of the flags next to the constant 2; e.g.
                // alpha 24 gives 2 | 6144 = 6146.
                Canvas2.fillRect(0, 0, Canvas2.getWidth(), Canvas2.getHeight(), 0x1 << 0x1 | transitionAlpha << 0x8, transitionColor, 0);
                if (showHint) {
                    bottom = Canvas2.getHeight() - Canvas2.getFontHeight();
                    if (transitionType == 1 || transitionType == 2)  // white overlay, so black text
                        Canvas2.drawText(CMainApp.app.background, 0, -1, 0, bottom, null, 0, false, true);
                    else
                        Canvas2.drawText(CMainApp.app.background, 0, -1, 0, bottom, null, 0xFFFFFF, false, true);
                }
            }
        }

        return true;
    }

    protected abstract boolean drawScene();

    public final boolean tryExit() { return canExit(); }

    protected abstract boolean canExit();

    public final boolean update() {
        if (paused) return true;

        // While a mode is open, neither the fade timer nor the subclass update advances.
        if (mode != 0) {
            CMainApp.app.textBox.tick();
            ++modeTimer;
            // With modeLength 4 from setMode(), modeTimer exceeds it on the fifth tick, so the box
            // closes after five updates.
            if (mode == 1 && modeTimer > modeLength) {
                mode = 0;
                modeTimer = 0;
            }
        }
        else {
            if (transitionType != 0) {
                ++transitionTimer;
                // The fade ends on update length + 1, so the last frame drawn with it uses timer
                // == length.
                if (transitionTimer > transitionLength) {
                    transitionType = 0;
                    transitionTimer = 0;
                    if (pendingAction != 0) {
                        // When advanceScene() fails, updateScene() is skipped and the caller gets
                        // false.
                        if (!advanceScene()) return false;
                    }
                }
            }
            return updateScene();
        }
        return true;
    }
    protected abstract boolean updateScene();

    public final boolean onKey(int keyState, int keyCode) {
        boolean keyPressed = keyState == 0;
        if (paused) {
            // Only a press of key 13 resumes; music restarts only outside SplashScene with sound
            // on, and any exception from the player is ignored.
            if (keyPressed && keyCode == 13) {
                paused = false;
                
                // 음악 재개
                try {
                    if (!(CMainApp.scene instanceof SplashScene))
                            if (CMainApp.app.soundEnabled)
                                CMainApp.app.bgmPlayer.start();
                } catch (Exception e) {}
            }
            return true;
        }
        if (mode != 0) {
            // Keys the text box consumes (scrolling) stop here, and mode 1 ignores all other keys
            // because it closes on its own.
            if (CMainApp.app.textBox.handleKey(keyState, keyCode) || mode == 1)
                return true;

            if (mode == 2) {
                if (keyPressed && (keyCode == 13 || keyCode == 21)) {
                    mode = 0;
                    modeTimer = 0;
                    return true;
                }

            }
            else if (mode == 3) {
                if (keyPressed && keyCode == 20) {
                    mode = 0;
                    modeTimer = 0;
                    return true;
                }
            }
            else if (mode == 4) { // 아무 키나 누르면 닫힘
                if (keyPressed) {
                    mode = 0;
                    modeTimer = 0;
                    return true;
                }
            }
            // Any key that did not close the mode is still swallowed.
            return true;
        }
        // Keys arriving during a fade are reported as unhandled and never reach the subclass.
        if (transitionType != 0) return false;

        return handleKey(keyState, keyCode);
    }
    protected abstract boolean handleKey(int keyState, int keyCode);

    protected abstract boolean advanceScene();

    // 모드 1: 일정 시간 후 닫힘, 2~4: 키 입력으로 닫힘
    public final void setMode(int newMode, int _dummy, int id) {
        // The message becomes the first page; modes 2 to 4 append texts[mode - 2], so mode 3 adds
        // texts[1].
        short[] message = TextLoader.getText(id);
        int newModeLength = 4;
        TextBox textBox;
        (textBox = CMainApp.app.textBox).clearPages();
        textBox.addPage(message);
        if (newMode == 2 || newMode == 4 || newMode == 3) {
            textBox.addPage(CMainApp.app.texts[newMode - 2]);
        }
        mode = newMode;
        // Only mode 1 gets a new length; other modes keep the previous modeLength, which only mode
        // 1 reads.
        if (newMode == 1) modeLength = newModeLength;
        modeTimer = 0;
        // The result of isReady() is discarded.
        isReady();
    }
}
