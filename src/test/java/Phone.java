import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;

/** Starts GGPMIDlet in MicroEmulator's headless host and plays it with the phone's keys. */
public class Phone {
  public static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT,
      FIRE = Canvas.FIRE;

  public GGPMIDlet midlet;
  public GameScreen engine;
  /** The strings drawn in the last frame. */
  public final List<String> texts = new ArrayList<String>();
  private J2SEDisplayGraphics screen;

  /** A new host with an empty record store. */
  public static Phone start() {
    return new Phone(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GGPMIDlet"}));
  }

  /** The same host starts the MIDlet again; its record store is kept. */
  public Phone restart() {
    return new Phone(() -> ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true));
  }

  private Phone(Runnable host) {
    Thread thread = new Thread(host);
    thread.start();
    join(thread);
    midlet = (GGPMIDlet) MIDletBridge.getCurrentMIDlet();
    engine = midlet.gameCanvas.engine;
    // made once the host has a device, whose fonts it draws with
    java.awt.Graphics2D awt = new BufferedImage(176, 220, BufferedImage.TYPE_INT_RGB).createGraphics();
    awt.setClip(0, 0, 176, 220);
    screen = new J2SEDisplayGraphics(awt, null) {
      public void drawString(String text, int x, int y, int anchor) {
        texts.add(text);
        super.drawString(text, x, y, anchor);
      }
    };
  }

  /** Stops the frame loop, so that the test paints the frames itself. */
  public Phone manual() {
    Thread loop = midlet.gameCanvas.thread;
    midlet.gameCanvas.stopLoop();
    join(loop);
    // lets the host finish a repaint that the loop asked for
    sleep(100);
    return this;
  }

  private static void join(Thread thread) {
    try {
      thread.join();
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  public static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  /** Waits up to two seconds for what the host does on its own threads. */
  public static boolean eventually(BooleanSupplier condition) {
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
      sleep(20);
    }
    return condition.getAsBoolean();
  }

  public void assertShown(final Displayable screen) {
    eventually(() -> Display.getDisplay(midlet).getCurrent() == screen);
    assertSame(screen, Display.getDisplay(midlet).getCurrent());
  }

  public void frames(int count) {
    for (int i = 0; i < count; i++) {
      texts.clear();
      midlet.gameCanvas.paint(screen);
    }
  }

  /** Paints frames until the game reaches the state. */
  public void until(int state, int most) {
    for (int i = 0; i < most; i++) {
      if (engine.gameState == state) {
        return;
      }
      frames(1);
    }
    fail("state " + state + " not reached; in state " + engine.gameState);
  }

  /** Presses and releases a game action (UP, FIRE, ...) or a key such as '5' or '#', then paints a frame. */
  public void press(int key) {
    hold(key);
    frames(1);
    midlet.gameCanvas.keyReleased(code(key));
  }

  public void hold(int key) {
    midlet.gameCanvas.keyPressed(code(key));
  }

  private int code(int key) {
    return key < 32 ? midlet.gameCanvas.getKeyCode(key) : key;
  }

  public void press(int key, int times) {
    for (int i = 0; i < times; i++) {
      press(key);
    }
  }

  /** From the chooser: picks language 1..6, and waits out the splash. */
  public Phone language(int language) {
    frames(1);
    press(DOWN, language - 1);
    press(FIRE);
    until(3, 40);
    return this;
  }

  /** From the title screen to the main menu, ready for a choice. */
  public void menu() {
    press(FIRE);
    frames(6);
    assertEquals(2, engine.gameState);
  }

  /** From the main menu into play (state 5), after the round intro. */
  public void play() {
    press(FIRE);
    until(4, 10);
    until(5, 100);
    frames(1);
  }

  /** Fills every play cell with a gem, but those of the 3 x 3 shape placed at (top, left). */
  public void fillAround(byte[][] shape, int top, int left) {
    for (int row = 2; row < 9; row++) {
      for (int col = 2; col < 9; col++) {
        int r = row - top, c = col - left;
        boolean free = r >= 0 && r < 3 && c >= 0 && c < 3 && shape[r][c] > -1;
        engine.board[row][col] = (byte) (free ? -1 : 0);
      }
    }
  }

  public static int cells(byte[][] shape) {
    int count = 0;
    for (byte[] row : shape) {
      for (byte cell : row) {
        if (cell > -1) {
          count++;
        }
      }
    }
    return count;
  }

  public static byte[] saved() throws Exception {
    RecordStore store = RecordStore.openRecordStore("ggpdata", false);
    byte[] data = store.getRecord(1);
    store.closeRecordStore();
    return data;
  }

  /** A started game on the title screen, played by hand, in English. */
  public static Phone title() {
    return start().manual().language(1);
  }

  /** A game in its first round, ready for the first piece. */
  public static Phone playing() {
    Phone phone = title();
    phone.menu();
    phone.play();
    return phone;
  }
}
