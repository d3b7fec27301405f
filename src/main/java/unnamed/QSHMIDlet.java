/*
 * Shows a GameCanvas, built with this MIDlet, as soon as the MIDlet is constructed; destroyApp
 * notifies destruction.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class QSHMIDlet extends MIDlet {
  GameCanvas canvas = new GameCanvas(this);

  public QSHMIDlet() {
    Display.getDisplay(this).setCurrent(canvas);
  }

  protected void startApp() {
  }

  protected void pauseApp() {
  }

  public void destroyApp(boolean unconditional) {
    this.notifyDestroyed();
  }
}
