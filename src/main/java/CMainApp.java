import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the game and joins its parts. The canvas thread calls updateFrame, the
 * canvas paints through drawFrame and hands keys to sendKey; each goes to the current scene.
 */
public final class CMainApp extends MIDlet {

    public static CMainApp app;
    public static Scene scene;
    public static boolean hidden;

    public GameCanvas canvas;
    public GameData gameData;
    /** The message box Scene.setMode opens. */
    public TextBox textBox;
    /** [0] the pause line (also mode 2's second page), [1] mode 3's, [2] mode 4's. */
    public short[][] texts;
    /** The hint line drawn at the bottom while a scene loads. */
    public short[] background;
    public short[] loadingText;
    public boolean soundEnabled, vibrationEnabled;
    /** Loops the background music; null where the device cannot play it. */
    public Player bgmPlayer;
    public ItemInfo[] saveSlots;
    /** The profile in play. */
    public ItemInfo player;

    protected final void startApp() {
        if (canvas != null) return;
        app = this;
        texts = new short[][] {TextLoader.getText(1), TextLoader.getText(2), TextLoader.getText(3)};
        background = TextLoader.getText(4);
        loadingText = TextLoader.getText(5);
        saveSlots = new ItemInfo[5];
        for (int i = 0; i < 5; i++) {
            saveSlots[i] = new ItemInfo();
        }
        SaveManager.load(saveSlots);
        player = new ItemInfo();
        gameData = new GameData();
        try {
            bgmPlayer = Manager.createPlayer(getClass().getResourceAsStream("/bgm.mid"), "audio/midi");
            bgmPlayer.setLoopCount(-1);
            bgmPlayer.realize();
        } catch (Exception e) {
            bgmPlayer = null;
        }
        canvas = new GameCanvas();
        canvas.updateViewport();
        textBox = new TextBox();
        textBox.setBounds(8, Canvas2.getHeight() / 4, Canvas2.getWidth() - 16, Canvas2.getHeight() / 2, 6, 4);
        textBox.setScrollStep(Canvas2.getFontLineSpacing());
        Display.getDisplay(this).setCurrent(canvas);
        (scene = new SplashScene()).reset();
        canvas.startThread();
    }

    protected final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        if (canvas != null) canvas.stopThread();
        try {
            bgmPlayer.stop();
        } catch (Exception e) {
        }
    }

    public static final synchronized void sendKey(int type, int code) {
        if (scene != null) scene.onKey(type, code);
    }

    public static final synchronized void updateFrame() {
        if (scene != null) scene.update();
    }

    public static final synchronized void drawFrame() {
        if (scene != null) scene.draw();
    }

    public static final void setSoundEnabled(boolean on) {
        app.soundEnabled = on;
        try {
            if (on) app.bgmPlayer.start();
            else app.bgmPlayer.stop();
        } catch (Exception e) {
        }
    }

    public static final void setVibrationEnabled(boolean on) {
        app.vibrationEnabled = on;
    }
}
