import org.junit.BeforeClass;

/**
 * Starts the game once, as its host does: CMainApp through MicroEmulator's headless launcher with
 * the record store in memory. The canvas thread is then held off (CMainApp.hidden), so each test
 * steps frames itself through the program's own calls.
 */
public abstract class GameTest {

    @BeforeClass
    public static void startGame() throws Exception {
        if (CMainApp.app == null) {
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "CMainApp"});
            Thread.sleep(300);
        }
        CMainApp.hidden = true;
        Thread.sleep(100);
    }

    /** Makes scene current and enters it, as advanceScene does. */
    static <T extends Scene> T enter(T scene) {
        CMainApp.scene = scene;
        scene.reset();
        return scene;
    }

    /** A key press and release as GameCanvas sends them. */
    static void press(int code) {
        CMainApp.sendKey(0, code);
        CMainApp.sendKey(1, code);
        CMainApp.sendKey(2, code);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            CMainApp.updateFrame();
            CMainApp.drawFrame();
        }
    }

    /** A pixel of the frame the canvas would show. */
    static int pixel(int x, int y) {
        javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(Canvas2.getWidth(), Canvas2.getHeight());
        Canvas2.render(screen.getGraphics());
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** Presses key while frames run, then releases it. */
    static void hold(int code, int ticks) {
        CMainApp.sendKey(0, code);
        CMainApp.sendKey(1, code);
        frames(ticks);
        CMainApp.sendKey(2, code);
    }

    /** A private field of the program's state. */
    static Object state(Object owner, String name) {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                java.lang.reflect.Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // declared further up
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    static int number(Object owner, String name) {
        return ((Number) state(owner, name)).intValue();
    }

    /** The first page of the open message box, or null when no message is open. */
    static String message() {
        if (number(CMainApp.scene, "mode") == 0) return null;
        short[][] pages = (short[][]) state(CMainApp.app.textBox, "pages");
        return TextLoader.toString(pages[0], 0, -1);
    }

    static String text(int id) {
        return TextLoader.toString(TextLoader.getText(id), 0, -1);
    }

    /** A fresh profile with the given difficulty, as a new game starts it. */
    static ItemInfo newProfile(int difficulty) {
        ItemInfo player = CMainApp.app.player = new ItemInfo();
        player.used = true;
        player.difficulty = (byte) difficulty;
        player.itemStates[0] = 1;
        player.unitsOwned[0] = 1;
        return player;
    }
}
