/**
 * Splash sequence of timed image stages that ends by waiting for a key that also chooses whether
 * sound is on. updateScene() counts in the inherited frameCount and moves stage 0 to 1 after 10
 * frames, 1 to 2 after 30 and 2 to 3 after 24, resetting the count at each step. Stage 3 lasts
 * until handleKey() sees a press of 13 (sound on) or 20 (sound off). That press calls
 * advanceScene(), which replaces CMainApp.scene with a freshly reset DefaultScreen without any
 * fade.
 */
public final class SplashScene extends Scene {

    private int stage; // 0~2: 시간이 지나면 다음 단계로 진행, 3: 키 입력 대기
    
    protected final boolean isReady() { return true; }

    protected final boolean onEnter() {
        stage = 0;
        return true;
    }

    protected final boolean drawScene() {        
        Image image;
        short imageWidth, imageHeight;
        int canvasWidth = Canvas2.getWidth();
        int canvasHeight = Canvas2.getHeight();
        
        if (stage == 0 || stage == 1) {
            Canvas2.fillRect(0, 0,  canvasWidth, canvasHeight, 0, 0xFFFFFF, 0);
            // Stages 0 and 1 share the white fill and centring and differ only in image; e.g. a
            // 240x320 canvas and 100x50 image draw at (70, 135).
            image = stage == 0 ? ImageLoader.load(5001) : ImageLoader.load(5002);
            imageWidth = image.width;
            imageHeight = image.height;
            Canvas2.drawImage(
                (canvasWidth - imageWidth) / 2,
                (canvasHeight - imageHeight) / 2,
                imageWidth, imageHeight, image, 0, 0, 1, 0, 0
            );
        }
        else if (stage == 2) {
            Canvas2.fillRect(0, 0, canvasWidth, canvasHeight, 0, 0xFFFFFF, 0);
            image = ImageLoader.load(5010);
            imageWidth = image.width;
            imageHeight = image.height;
            Canvas2.drawImage(
                (canvasWidth - imageWidth) / 2,
                (canvasHeight - imageHeight) / 2,
                imageWidth, imageHeight, image, 0, 0, 1, 0, 0
            );
        }
        else {
            // The last stage uses a black fill and anchors its image to the bottom edge at canvas
            // height minus image height.
            Canvas2.fillRect(0, 0,  canvasWidth, canvasHeight, 0, 0, 0);
            image = ImageLoader.load(5020);
            imageWidth = image.width;
            imageHeight = image.height;
            Canvas2.drawImage(
                (canvasWidth - imageWidth) / 2,
                canvasHeight - imageHeight,
                imageWidth, imageHeight, image, 0, 0, 0, 0, 0
            );
        }

        return true;
    }

    /**
     * frameCount keeps rising in stage 3, but nothing reads it there.
     */
    protected final boolean updateScene() {
        ++frameCount;
        if (stage == 0) {
            if (frameCount >= 10) {
                stage = 1;
                frameCount = 0;
            }
        }
        else if (stage == 1) {
            if (frameCount >= 30) {
                stage = 2;
                frameCount = 0;
            }
        }
        else if (stage == 2) {
            if (frameCount >= 24) {
                stage = 3;
                frameCount = 0;
            }
        }
        
        return true;
    }

    protected final boolean handleKey(int keyState, int keyCode) {
        // Handle key press
        if (keyState == 0)
            if (stage == 3 && (keyCode == 13 || keyCode == 20)) {
                if (keyCode == 13)
                    CMainApp.app.soundEnabled = true;
                else
                    CMainApp.app.soundEnabled = false;
                // Stage and frame count are put back before leaving, so the object is left in a
                // timed stage rather than stage 3.
                stage = 1;
                frameCount = 0;
                pendingAction = 1; // DefaultScreen으로 가기 위한 pendingAction 설정
                // advanceScene is called directly instead of through startTransition, so DefaultScreen
                // replaces this scene on the key press with no fade. Nothing of this scene should
                // be used after it returns.
                advanceScene();
                return true;
            }
        return true;
    }

    protected final boolean canExit() { return true; }

    protected final boolean advanceScene() {
        switch (pendingAction) {
            // The result of tryExit() is not checked; the new scene is stored before reset() runs,
            // and false is returned so an update() that reached this through a fade stops the
            // frame.
            case 1: CMainApp.scene.tryExit(); (CMainApp.scene = new DefaultScreen()).reset(); return false;
            default: return true;
        }
    }
}
