/**
 * The chosen mission: a plain stand-in for the game's battle, not the battle itself. It loads the
 * mission's map through the same four GameData steps as the replay scenes (black while loading),
 * then plays it live: held arrows walk the hero, fire strikes the enemies next to it, and the
 * right soft key retreats. Downing every enemy wins; running out of time or retreating loses. The
 * result goes into the profile in play, a message tells it, and the hub comes back.
 */
public final class TitleScreen extends Scene {

    int selectedItem;
    /** 0 loading, 1 playing, 2 message open, 3 leaving. */
    private int state;
    private int enemies;

    protected final boolean isReady() { return true; }

    protected final boolean onEnter() {
        GameData gd = CMainApp.app.gameData;
        gd.screenWidth = Canvas2.getWidth();
        gd.screenHeight = Canvas2.getHeight();
        gd.hudVisible = true;
        gd.itemsVisible = true;
        gd.enemiesVisible = true;
        gd.mapVisible = true;
        gd.hero.classIndex = 0;
        gd.placeOnMap(selectedItem);
        state = 0;
        return true;
    }

    protected final boolean drawScene() {
        if (state == 0) {
            Canvas2.fillRect(0, 0, Canvas2.getWidth(), Canvas2.getHeight(), 0, 0, 0);
        } else {
            CMainApp.app.gameData.drawAll();
        }
        return true;
    }

    protected final boolean updateScene() {
        GameData gd = CMainApp.app.gameData;
        frameCount++;
        if (state == 0) {
            switch (frameCount) {
                case 1: gd.loadAssets(); break;
                case 2: gd.buildLayers(); break;
                case 3: gd.buildSprites(); break;
                case 4:
                    gd.finishSetup();
                    gd.mapData = null;
                    gd.ready = true;
                    enemies = enemiesLeft();
                    state = 1;
                    break;
            }
        } else if (state == 1) {
            gd.updateWorld();
            if (enemiesLeft() == 0) {
                finish(true);
            } else if (gd.timeLeft == 0) {
                finish(false);
            }
        } else if (state == 2) {
            // The message has been closed.
            state = 3;
            startTransition(2, 4, 1, true);
        }
        return true;
    }

    private int enemiesLeft() {
        MapData map = CMainApp.app.gameData.map;
        int count = 0;
        for (int i = 0; i < map.dynamicStart; i++) {
            if (map.sprites[i].kind == 1 && map.sprites[i].visible) count++;
        }
        return count;
    }

    /** Counts the battle into the profile in play and shows the outcome. */
    private void finish(boolean won) {
        ItemInfo player = CMainApp.app.player;
        player.battleCount++;
        if (won) {
            player.winCount++;
            player.killCount += enemies;
            int reward = UpgradeScreen.prices[selectedItem] * CMainApp.app.gameData.difficulties[player.difficulty].itemPriceRate / 100;
            player.money += reward;
            player.score += reward;
            player.itemStates[selectedItem] = 2;
            for (int i = selectedItem + 1; i < 7; i++) {
                if (player.itemStates[i] == 0) {
                    player.itemStates[i] = 1;
                    break;
                }
            }
        }
        CMainApp.app.gameData.hero.width = 0;
        state = 2;
        setMode(2, 0, won ? 2701 : 2702);
    }

    protected final boolean handleKey(int type, int key) {
        if (state != 1) return true;
        int bit = key == 14 ? 1 : key == 15 ? 2 : key == 16 ? 4 : key == 17 ? 8 : 0;
        MapActor hero = CMainApp.app.gameData.hero;
        if (type == 1) {
            hero.width |= bit;
        } else if (type == 2) {
            hero.width &= ~bit;
        } else if (key == 20) {
            finish(false);
        } else {
            CMainApp.app.gameData.triggerEvent(type, key);
        }
        return true;
    }

    protected final boolean canExit() { return true; }

    protected final boolean advanceScene() {
        if (pendingAction == 1) {
            CMainApp.scene.tryExit();
            (CMainApp.scene = new UpgradeScreen()).reset();
            return false;
        }
        return true;
    }
}
