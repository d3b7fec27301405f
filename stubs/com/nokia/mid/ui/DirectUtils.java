/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: only the member that
 * GameCanvas calls. getDirectGraphics wraps a MIDP Graphics in a DirectGraphics that draws through
 * it.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
  public static DirectGraphics getDirectGraphics(Graphics g) {
    return new DirectGraphics(g);
  }
}
