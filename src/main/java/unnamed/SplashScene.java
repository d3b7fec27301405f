/*
 * Shows the logo on black; tick counts calls in frames and on the twentieth hands over to screen 4
 * via view.changeScreen, after which drawLogo paints nothing.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class SplashScene implements GameConstants {

    GameCanvas view;
    Image[] logoImages;
    byte frames;

    public SplashScene(GameCanvas view) {
        this.view = view;
        logoImages = new Image[1];
        for (int i = 0; i < logoImages.length; i++) {
            logoImages[i] = view.loadImage("/UI/logo" + i + ".thumb");
        }
    }

    void drawLogo() {
        if (frames < 20) {
            view.graphics.setColor(0x000000);
            view.graphics.fillRect(0, 0, 240, 320);
            view.drawImageAt(logoImages[0], 120, 160, 3, 0);
        }
    }

    void tick() {
        frames++;
        if (frames == 20) {
            view.changeScreen((byte) 4);
        }
    }
}
