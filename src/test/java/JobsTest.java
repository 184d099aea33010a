/*
 * Plays each job the game offers, such as choosing a language, the menus, options, the ranking,
 * exit, rounds, pause, name entry, sound and the host's pause, through Phone, which boots
 * GGPMIDlet in a headless MicroEmulator host. Most tests call manual() to stop the game's own
 * frame loop, then step by painting single frames and pressing keys, so every assertion sees a
 * settled state. Game states are compared as raw numbers, and Phone.saved() reads back record 1 of
 * the record store to check what the game wrote.
 */
import static org.junit.Assert.*;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** One test for each job in the jobs list, played through the host with the phone's keys. */
public class JobsTest {

  @Test
  public void startShowsTheLanguageChooserWithTheLoopRunning() {
    Phone phone = Phone.start();
    // assertShown polls for up to two seconds, because the host switches screens on its own
    // threads.
    phone.assertShown(phone.midlet.gameCanvas);
    assertTrue(phone.midlet.gameCanvas.thread.isAlive());
    // the loop paints the chooser down to its sixth language
    assertTrue(Phone.eventually(() -> "Nederlands".equals(phone.engine.currentText)));
    // Once the loop is stopped, one hand-painted frame refills texts with exactly that frame's
    // strings.
    phone.manual().frames(1);
    assertEquals(0, phone.engine.gameState);
    assertTrue(phone.texts.containsAll(Arrays.asList("Choose your language:", "English", "Español", "Italiano",
        "Deutsch", "Français", "Nederlands")));
  }

  @Test
  public void choosingALanguageLoadsItsTextsAndSavesIt() throws Exception {
    Phone phone = Phone.start().manual();
    phone.frames(1);
    // The chooser starts on entry 1, so UP wraps round to the last language, 6.
    phone.press(Phone.UP);
    assertEquals(6, phone.engine.menuIndex);
    // Two DOWNs go 6 → 1 → 2, which is the third listed language, Español.
    phone.press(Phone.DOWN, 2);
    assertEquals(2, phone.engine.menuIndex);
    phone.press(Phone.FIRE);
    assertEquals(1, phone.engine.gameState);
    // Byte 0 of the saved record holds the chosen language.
    assertEquals(2, Phone.saved()[0]);
    // Paints at most 40 frames until the game reaches state 3, past the splash.
    phone.until(3, 40);
    assertNull(phone.engine.frameBuffer);
    phone.frames(1);
    assertTrue(phone.texts.contains("Pulsa fuego para empezar"));
  }

  @Test
  public void startingAgainRestoresLanguageSoundAndRanking() {
    // Picks Italiano, then writes the sound setting and a top score into the store.
    Phone phone = Phone.start().manual().language(3);
    phone.engine.soundOn = -1;
    phone.engine.highScores[0] = 900;
    phone.engine.highScoreNames[0] = "ABCDE";
    phone.engine.saveScores();

    // restart() starts the MIDlet again in the same host, so the record store written above is
    // still there.
    Phone again = phone.restart().manual();
    assertNotSame(phone.midlet, again.midlet);
    assertEquals(3, again.engine.languageIndex);
    assertEquals(-1, again.engine.soundOn);
    assertEquals(900, again.engine.highScores[0]);
    assertEquals("ABCDE", again.engine.highScoreNames[0]);
    // The unsaved slots take the Italian word for an empty name.
    assertEquals("VUOTO", again.engine.highScoreNames[1]);
    again.frames(1);
    // With a saved language the chooser is skipped, and one frame reaches state 1.
    assertEquals(1, again.engine.gameState);
  }

  @Test
  public void theMainMenuListsFiveItemsAndWraps() {
    Phone phone = Phone.title();
    phone.menu();
    phone.press(Phone.UP);
    // UP from the first item wraps to the last, index 4, so there are five items from 0 to 4.
    assertEquals(4, phone.engine.menuIndex);
    assertTrue(phone.texts.containsAll(Arrays.asList("Start game", "How to play", "Options", "Ranking",
        "Exit game")));
    phone.press(Phone.DOWN);
    assertEquals(0, phone.engine.menuIndex);
  }

  @Test
  public void howToPlayShowsTheHelpFormAndBackReturnsToTheMenu() {
    Phone phone = Phone.title();
    phone.menu();
    // Index 1 is "How to play".
    phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    HelpForm help = phone.midlet.helpForm;
    phone.assertShown(help);
    assertEquals("GGP", help.getTitle());
    assertTrue(help.items[0].getText().startsWith("Cover the board with the pieces."));
    // Leaving the canvas clears its loop thread.
    assertNull(phone.midlet.gameCanvas.thread);

    // Clearing the last drawn text means the check below can pass only after the restarted loop
    // has drawn again.
    phone.engine.currentText = null;
    help.commandAction(help.backCommand, help);
    phone.assertShown(phone.midlet.gameCanvas);
    // the restarted loop redraws the menu
    assertTrue(Phone.eventually(() -> "Exit game".equals(phone.engine.currentText)));
    // Stops the restarted loop so that it does not run past the test.
    phone.manual();
  }

  @Test
  public void soundCanBeSwitchedOffAndOnInOptions() throws Exception {
    Phone phone = Phone.title();
    // players[5] is the tune that plays on the title screen.
    Player theme = phone.engine.midiPlayer.players[5];
    phone.menu();
    // Index 2 is Options; the first FIRE opens it, and the second FIRE toggles the sound.
    phone.press(Phone.DOWN, 2);
    phone.press(Phone.FIRE);
    phone.press(Phone.FIRE);
    assertEquals(-1, phone.engine.soundOn);
    // Byte 1 of the record holds the sound setting: -1 for off, 1 for on.
    assertEquals(-1, Phone.saved()[1]);
    // When switched off the tune is stopped back to PREFETCHED, not closed, so it can start again.
    assertEquals(Player.PREFETCHED, theme.getState());
    assertTrue(phone.texts.contains("Sound off"));

    phone.press(Phone.FIRE);
    assertEquals(1, Phone.saved()[1]);
    assertEquals(Player.STARTED, theme.getState());
    assertTrue(phone.texts.contains("Sound on"));
  }

  @Test
  public void changingTheLanguageReloadsTextsAndKeepsEnteredNames() throws Exception {
    Phone phone = Phone.title();
    phone.engine.highScores[0] = 300;
    phone.engine.highScoreNames[0] = "ABCDE";
    phone.menu();
    phone.press(Phone.DOWN, 2);
    phone.press(Phone.FIRE);
    // The second option entry is the language list; three DOWNs from English reach index 4,
    // Deutsch.
    phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    phone.press(Phone.DOWN, 3);
    phone.press(Phone.FIRE);
    byte[] saved = Phone.saved();
    assertEquals(4, saved[0]);
    // Byte 16 is read as the length of the second name, whose characters follow from byte 17.
    assertEquals("LEER ", new String(saved, 17, saved[16], "ISO-8859-1"));
    assertEquals("Spielen", phone.midlet.getText("START_GAME"));
    assertEquals("ABCDE", phone.engine.highScoreNames[0]);
    // The entered name survives, while empty slots are renamed into the new language.
    assertEquals("LEER ", phone.engine.highScoreNames[1]);
    assertTrue(phone.texts.contains("Sprache"));
  }

  @Test
  public void theRankingShowsFiveNamesAndFireGoesBack() {
    Phone phone = Phone.title();
    phone.engine.highScores[0] = 1230;
    phone.engine.highScoreNames[0] = "ABCDE";
    phone.menu();
    // UP twice from index 0 wraps to index 3, Ranking.
    phone.press(Phone.UP, 2);
    phone.press(Phone.FIRE);
    assertEquals(3, phone.engine.gameState);
    // Slots without a score are shown with the empty name and the score 0.
    assertTrue(phone.texts.containsAll(Arrays.asList("Ranking", "1.", "ABCDE", "1230", "5.", "EMPTY", "0")));
    phone.press(Phone.FIRE);
    assertEquals(2, phone.engine.gameState);
  }

  @Test
  public void exitStopsTheSoundAndDestroysTheMidlet() {
    Phone phone = Phone.title();
    phone.menu();
    // UP from the first item wraps to "Exit game".
    phone.press(Phone.UP);
    phone.press(Phone.FIRE);
    assertNotEquals(Player.STARTED, phone.engine.midiPlayer.players[5].getState());
    // The host no longer holds this MIDlet as its current one.
    assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
  }

  @Test
  public void aRoundMovesTurnsAndPlacesPieces() {
    Phone phone = Phone.playing();
    GameScreen engine = phone.engine;
    assertEquals(4, engine.cursorCol);
    phone.press(Phone.LEFT);
    assertEquals(3, engine.cursorCol);

    // Copy the shape first, since pieceShape is changed in place.
    byte[][] before = copy(engine.pieceShape, 0);
    // '3' turns the piece: each new cell [row][col] takes old [2 - col][row], so the old
    // bottom-left corner becomes the top-left, a clockwise quarter turn.
    phone.press('3');
    for (int row = 0; row < 3; row++) {
      for (int col = 0; col < 3; col++) {
        assertEquals(before[2 - col][row], engine.pieceShape[row][col]);
      }
    }

    // The next piece is held in rows 9 to 11 of nextPieceGrid.
    byte[][] next = copy(engine.nextPieceGrid, 9);
    int timer = engine.countdown;
    // '5' places the piece: it scores 10, raises the cover, takes time off the countdown and
    // brings in the next piece.
    phone.press('5');
    assertEquals(10, engine.score);
    assertTrue(engine.percentFilled > 0);
    assertTrue(engine.countdown < timer);
    assertArrayEquals(next, engine.pieceShape);
  }

  /**
   * Clones each of the three rows from row from, so later changes to grid leave the copy as it
   * was.
   */
  static byte[][] copy(byte[][] grid, int from) {
    byte[][] rows = new byte[3][];
    for (int row = 0; row < 3; row++) {
      rows[row] = grid[from + row].clone();
    }
    return rows;
  }

  @Test
  public void aRoundWithHalfTheBoardCoveredGoesOnToTheNextRound() {
    Phone phone = Phone.playing();
    GameScreen engine = phone.engine;
    int round = engine.round;
    engine.percentFilled = 50;
    engine.countdown = 0;
    // With no time left and half the board covered, one frame moves to the tally, state 6.
    phone.frames(1);
    assertEquals(6, engine.gameState);
    phone.until(8, 200);
    // no time left, 10 points for each percent
    assertEquals(500, engine.score);
    phone.until(10, 1000);
    // State 10 lays the new round's hazards; cell (5,5) gets the value 21.
    assertEquals(21, engine.board[5][5]);
    phone.until(5, 200);
    assertEquals(round + 1, engine.round);
    assertEquals(1160, engine.countdown);
  }

  @Test
  public void aFullBoardPays5000AndEndsTheRound() {
    Phone phone = Phone.playing();
    GameScreen engine = phone.engine;
    int round = engine.round;
    // Covers every play cell except those under the current piece, then sets fillCount so that
    // placing it reaches all 49 cells.
    phone.fillAround(engine.pieceShape, engine.cursorRow, engine.cursorCol);
    engine.fillCount = 49 - Phone.cells(engine.pieceShape);
    phone.press('5');
    assertEquals(100, engine.percentFilled);
    // A full board goes to state 9, not straight to the tally.
    assertEquals(9, engine.gameState);
    phone.until(6, 20);
    // 5000 for the full board plus 10 for the piece that was placed.
    assertEquals(5010, engine.score);
    phone.until(5, 3000);
    assertEquals(round + 1, engine.round);
  }

  @Test
  public void pauseShowsThePauseScreenAndAnyKeyResumes() {
    Phone phone = Phone.playing();
    phone.press('#');
    assertEquals(12, phone.engine.gameState);
    // The key that resumes play is used up; it does not place a piece, so the score stays 0.
    phone.press('5');
    assertEquals(5, phone.engine.gameState);
    assertEquals(0, phone.engine.score);
  }

  @Test
  public void starEndsTheGame() {
    Phone phone = Phone.playing();
    phone.press('*');
    assertEquals(11, phone.engine.gameState);
    // After the game ends, the ranking is shown in state 3.
    phone.until(3, 100);
    assertTrue(phone.engine.showRanking);
  }

  @Test
  public void aHighScoreTakesItsPlaceAndTheEnteredNameIsSaved() throws Exception {
    Phone phone = Phone.playing();
    GameScreen engine = phone.engine;
    // 100 beats every empty slot, so it takes first place.
    engine.score = 100;
    phone.press('*');
    phone.until(3, 100);
    assertTrue(engine.enteringName);
    assertEquals(100, engine.highScores[0]);
    // The name starts as "EMPTY": UP moves the first letter back to D, FIRE moves on, DOWN turns M
    // into N, and FIRE confirms, giving "DNPTY".
    phone.press(Phone.UP);
    phone.press(Phone.FIRE);
    phone.press(Phone.DOWN);
    phone.press(Phone.RIGHT, 4);
    phone.press(Phone.FIRE);
    assertFalse(engine.enteringName);
    assertEquals("DNPTY", engine.highScoreNames[0]);
    byte[] saved = Phone.saved();
    // The first score is read back from byte 5, and the first name from bytes 7 to 11.
    assertEquals(100, saved[5]);
    assertEquals("DNPTY", new String(saved, 7, 5, "ISO-8859-1"));
  }

  @Test
  public void soundsPlayThroughTheHostsPlayers() throws Exception {
    Phone phone = Phone.title();
    Player[] players = phone.engine.midiPlayer.players;
    assertEquals(Player.STARTED, players[5].getState());
    phone.menu();
    phone.press(Phone.FIRE);
    phone.until(4, 10);
    phone.frames(1);
    // Starting a game stops the title tune and starts players[4].
    assertEquals(Player.PREFETCHED, players[5].getState());
    assertEquals(Player.STARTED, players[4].getState());

    // A phone's jar may hand a sound over in pieces; each file is still read whole.
    final int[] served = {0};
    // The loader defines its own copy of MidiPlayer from the same class file, so the copy's
    // resource reads go through this loader's getResourceAsStream.
    final ClassLoader app = MidiPlayer.class.getClassLoader();
    ClassLoader jar = new ClassLoader(app) {
      protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Every other class, and MidiPlayer once it has been defined, comes from the parent, so
        // GameScreen stays the type that the constructor expects.
        if (!name.equals("MidiPlayer") || findLoadedClass(name) != null) {
          return super.loadClass(name, resolve);
        }
        try {
          byte[] code = Files.readAllBytes(Paths.get(app.getResource("MidiPlayer.class").toURI()));
          return defineClass(name, code, 0, code.length);
        } catch (Exception e) {
          throw new ClassNotFoundException(name, e);
        }
      }

      public InputStream getResourceAsStream(String name) {
        return new FilterInputStream(super.getResourceAsStream(name)) {
          public int read(byte[] b, int off, int len) throws IOException {
            // Hands out no more than 100 bytes a read and counts them; Math.max keeps the -1 at
            // end of stream out of the count.
            int count = super.read(b, off, Math.min(len, 100));
            served[0] += Math.max(count, 0);
            return count;
          }
        };
      }
    };
    Object player = jar.loadClass("MidiPlayer").getConstructor(GameScreen.class).newInstance((Object) null);
    player.getClass().getMethod("loadSounds").invoke(player);
    // The bytes read add up to the sizes listed in soundSizes, so every file was read whole in
    // spite of the short reads.
    assertEquals(Arrays.stream(MidiPlayer.soundSizes).sum(), served[0]);
  }

  @Test
  public void hostPauseStopsTheLoopAndResumeGoesOnWithTheSameGame() throws Exception {
    Phone phone = Phone.playing();
    phone.press('5');
    GameCanvas canvas = phone.midlet.gameCanvas;
    // playing() left the loop stopped, so it is restarted here for the host's pause to stop.
    canvas.startLoop();
    MIDletAccess host = MIDletBridge.getMIDletAccess(phone.midlet);
    host.pauseApp();
    assertNull(canvas.thread);
    // Resuming keeps the same canvas, engine, state and score, and starts a new loop thread.
    host.startApp();
    assertSame(canvas, phone.midlet.gameCanvas);
    assertSame(phone.engine, canvas.engine);
    assertEquals(5, phone.engine.gameState);
    assertEquals(10, phone.engine.score);
    phone.assertShown(canvas);
    assertTrue(canvas.thread.isAlive());
    // Stops the loop so that it does not outlive the test.
    canvas.stopLoop();
  }
}
