// Stand-in for Nokia's com.nokia.mid.ui.FullCanvas, which no registry serves: a Canvas that
// switches itself to full-screen mode (MIDP 2.0), nothing more.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
  protected FullCanvas() {
    setFullScreenMode(true);
  }
}
