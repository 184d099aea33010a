/*
 * Checks the rules that the jobs rest on by calling GGPMIDlet and GameScreen directly, or by
 * setting their fields and then painting frames: reading language files, saving and loading the
 * record, where a score ranks, how letters cycle in name entry, the pass mark, moving and placing,
 * how the next piece is fitted, the tally, hazards and pause. Each test boots its own host through
 * Phone, which starts with an empty record store.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The rules that the jobs rest on: texts, the record store, ranking, name entry and play. */
public class RulesTest {

  @Test
  public void languageFilesJoinMultiLineValuesSkipCommentsAndNeedTheMark() {
    GGPMIDlet midlet = Phone.start().manual().midlet;
    midlet.setLanguage((byte) 1);
    String help = midlet.getText("HELP");
    // The lines of a multi-line value are joined with "\n".
    assertTrue(help.startsWith("Cover the board with the pieces.\n2, 4, 6, 8"));
    assertTrue(help.endsWith("end the game."));
    assertEquals(7, help.split("\n").length);
    // the "# English" line is a comment, not an entry
    assertEquals(16, midlet.strings.size());
    // An unknown key gives an empty string, not null.
    assertEquals("", midlet.getText("NO_SUCH_KEY"));

    // 90.txt is UTF-16 without the FE FF mark
    midlet.setLanguage((byte) 90);
    // A file without the mark is rejected whole and leaves no strings.
    assertTrue(midlet.strings.isEmpty());
    assertEquals("", midlet.getText("BACK"));
    // Language 7, past the six offered, also loads nothing.
    midlet.setLanguage((byte) 7);
    assertTrue(midlet.strings.isEmpty());

    // 91.txt: a value whose lines are one character long, then one more entry
    midlet.setLanguage((byte) 91);
    // Lines only one character long are still joined into the value.
    assertEquals("a\nb\nc", midlet.getText("KEY"));
    assertEquals("Back", midlet.getText("BACK"));
  }

  @Test
  public void scoresRoundTripThroughTheRecordStore() throws Exception {
    GameScreen engine = Phone.start().manual().engine;
    engine.languageIndex = 2;
    engine.soundOn = -1;
    for (int i = 0; i < 5; i++) {
      // Scores reach 70000, past 65535, so they must be stored in more than two bytes.
      engine.highScores[i] = 70000 - i * 300;
      // Each name holds Ñ, a character outside ASCII.
      engine.highScoreNames[i] = "A\u00d1O " + i;
    }
    engine.saveScores();
    // Clears every field, so the values checked below can only come from the store.
    engine.languageIndex = 0;
    engine.soundOn = 1;
    Arrays.fill(engine.highScores, 0);
    Arrays.fill(engine.highScoreNames, null);

    engine.loadScores();
    assertEquals(2, engine.languageIndex);
    assertEquals(-1, engine.soundOn);
    // Loading also applies the saved language, here Spanish.
    assertEquals("Atrás", engine.host.midlet.getText("BACK"));
    for (int i = 0; i < 5; i++) {
      assertEquals(70000 - i * 300, engine.highScores[i]);
      assertEquals("A\u00d1O " + i, engine.highScoreNames[i]);
    }

    // with no store, a sound setting of 0 reads as on
    RecordStore.deleteRecordStore("ggpdata");
    engine.soundOn = 0;
    engine.loadScores();
    assertEquals(1, engine.soundOn);
  }

  @Test
  public void aTiedScoreRanksBelowTheOlderOne() {
    Phone phone = Phone.playing();
    GameScreen engine = phone.engine;
    for (int i = 0; i < 5; i++) {
      // Scores 500, 400, 300, 200 and 100, with names that start with A to E.
      engine.highScores[i] = 500 - i * 100;
      engine.highScoreNames[i] = "ABCDE".substring(i, i + 1) + "XXXX";
    }
    engine.score = 300;
    phone.press('*');
    phone.until(3, 100);
    // The new 300 goes below the old 300, at index 3, and the lowest score, 100, drops out.
    assertEquals(3, engine.rankingIndex);
    assertArrayEquals(new int[] {500, 400, 300, 300, 200}, engine.highScores);
    // The new entry takes the empty name until one is entered.
    assertArrayEquals(new String[] {"AXXXX", "BXXXX", "CXXXX", "EMPTY", "DXXXX"}, engine.highScoreNames);
  }

  @Test
  public void lettersWrapAndOnlySpanishOffersTheEnye() {
    GameScreen engine = Phone.start().manual().engine;
    engine.cursorCol = 0;
    // shiftLetter changes the letter at cursorCol: A minus one gives a space, and a space plus one
    // gives A.
    assertEquals(" BCDE", engine.shiftLetter("ABCDE", -1));
    assertEquals("ABCDE", engine.shiftLetter(" BCDE", 1));
    // In English, N and O are neighbours.
    assertEquals("OBCDE", engine.shiftLetter("NBCDE", 1));
    assertEquals("NBCDE", engine.shiftLetter("OBCDE", -1));
    engine.cursorCol = 4;
    // A character outside the alphabet becomes A going up and Z going down.
    assertEquals("ABCDA", engine.shiftLetter("ABCD?", 1));
    assertEquals("ABCDZ", engine.shiftLetter("ABCD?", -1));

    engine.languageIndex = 2;
    engine.cursorCol = 0;
    // With languageIndex 2, Ñ sits between N and O.
    assertEquals("\u00d1BCDE", engine.shiftLetter("NBCDE", 1));
    assertEquals("\u00d1BCDE", engine.shiftLetter("OBCDE", -1));
  }

  /** Places the first piece so that it brings the cover to the given cells, and lets the timer run out. */
  private static GameScreen coverAndTimeOut(int covered) {
    Phone phone = Phone.playing();
    GameScreen engine = phone.engine;
    // Sets fillCount so that the cover reaches covered once the first piece is placed.
    engine.fillCount = covered - Phone.cells(engine.pieceShape);
    phone.press('5');
    engine.countdown = 0;
    phone.frames(1);
    return engine;
  }

  @Test
  public void halfTheBoardIsThePassMark() {
    // 25 of 49 cells are 51 %, enough to go on
    GameScreen engine = coverAndTimeOut(25);
    // 25 / 49 is 51.02 percent, and the value is cut to 51.
    assertEquals(51, engine.percentFilled);
    assertTrue(engine.milestoneReached);
    assertEquals(6, engine.gameState);

    // 24 cells are 48 %, and the game is over
    engine = coverAndTimeOut(24);
    assertEquals(48, engine.percentFilled);
    assertFalse(engine.milestoneReached);
    // 24 / 49 is 48.97 percent, cut to 48: below the pass mark, so the game goes to state 11.
    assertEquals(11, engine.gameState);
  }

  @Test
  public void movesStopAtTheBorderAndPlacingNeedsFreeCells() {
    Phone phone = Phone.playing();
    GameScreen engine = phone.engine;
    for (byte[] row : engine.pieceShape) {
      // Makes all nine cells of the piece solid, so it takes a full 3 × 3 block.
      Arrays.fill(row, (byte) 3);
    }
    // (2, 2) is the top-left play cell, so LEFT and UP leave the cursor where it is.
    engine.cursorRow = engine.cursorCol = 2;
    phone.press(Phone.LEFT);
    phone.press(Phone.UP);
    assertEquals(2, engine.cursorCol);
    assertEquals(2, engine.cursorRow);
    phone.press(Phone.RIGHT);
    assertEquals(3, engine.cursorCol);
    phone.press(Phone.RIGHT, 4);
    // The cursor stops at column 6, because the block's right edge is then at column 8, the last
    // play column.
    assertEquals(6, engine.cursorCol);

    // A hazard under the block's bottom-right cell blocks the move, so nothing is scored or
    // written.
    engine.board[4][8] = 21;
    phone.press('5');
    assertEquals(0, engine.score);
    assertEquals(-1, engine.board[2][6]);
    engine.board[4][8] = -1;
    phone.press('5');
    assertEquals(10, engine.score);
    assertEquals(3, engine.board[2][6]);
  }

  @Test
  public void theNextPieceTurnsToFitOrTheRoundEnds() {
    Phone phone = Phone.playing();
    GameScreen engine = phone.engine;
    // a free column 5, and a horizontal bar next: it turns upright
    for (int row = 9; row < 12; row++) {
      // Only the middle row of the next piece is solid: a three-cell horizontal bar.
      Arrays.fill(engine.nextPieceGrid[row], (byte) (row == 10 ? 0 : -1));
    }
    // Leaves only column 5, rows 2 to 4, free.
    phone.fillAround(new byte[][] {{-1, 0, -1}, {-1, 0, -1}, {-1, 0, -1}}, 2, 4);
    engine.percentFilled = 60;
    // The next frame takes the next piece and looks for a turn and place where it fits.
    engine.nextPieceDue = true;
    phone.frames(1);
    assertArrayEquals(new byte[][] {{-1, 0, -1}, {-1, 0, -1}, {-1, 0, -1}}, engine.pieceShape);
    assertEquals(5, engine.gameState);

    // one free cell: no turn of a three-cell bar fits, and the round ends
    for (int row = 9; row < 12; row++) {
      Arrays.fill(engine.nextPieceGrid[row], (byte) (row == 10 ? 0 : -1));
    }
    // Leaves only the cell (5, 5) free.
    phone.fillAround(new byte[][] {{0, -1, -1}, {-1, -1, -1}, {-1, -1, -1}}, 5, 5);
    engine.nextPieceDue = true;
    phone.frames(1);
    assertEquals(6, engine.gameState);
  }

  @Test
  public void theTallyPaysForTimeLeftAndForEachPercent() {
    Phone phone = Phone.playing();
    GameScreen engine = phone.engine;
    engine.countdown = 400;
    engine.percentFilled = 60;
    engine.levelComplete = true;
    phone.frames(1);
    assertEquals(6, engine.gameState);
    phone.until(8, 300);
    // Tally: 400 time left plus 60 percent × 10.
    assertEquals(400 + 600, engine.score);
  }

  @Test
  public void hazardsGrowWithTheRoundAndAdvanceUntilBombsExplode() {
    Phone phone = Phone.playing();
    GameScreen engine = phone.engine;
    // Round 9 lays a different set of hazards.
    engine.round = 9;
    engine.percentFilled = 50;
    engine.countdown = 0;
    phone.until(10, 1000);
    // faces in the corners, skulls on the outer ring, bombs inside
    assertEquals(23, engine.board[2][2]);
    assertEquals(23, engine.board[8][8]);
    assertEquals(22, engine.board[2][5]);
    assertEquals(22, engine.board[6][8]);
    assertEquals(21, engine.board[5][5]);
    phone.until(5, 200);

    engine.percentFilled = 50;
    engine.countdown = 0;
    // After the next round ends, the game passes through state 7 before the hazards are laid
    // again.
    phone.until(7, 1000);
    phone.until(10, 1000);
    // Each face becomes a skull and each skull becomes a bomb, while the bomb at (5, 5) is gone
    // and its cell is free.
    assertEquals(22, engine.board[2][2]);
    assertEquals(21, engine.board[2][5]);
    assertEquals(-1, engine.board[5][5]);
  }

  @Test
  public void pauseKeepsTheStateItInterrupts() {
    Phone phone = Phone.playing();
    GameScreen engine = phone.engine;
    engine.percentFilled = 50;
    engine.countdown = 0;
    phone.frames(1);
    assertEquals(6, engine.gameState);
    phone.press('#');
    assertEquals(12, engine.gameState);
    // Holding a key without releasing it resumes play, and the game returns to the tally, state 6,
    // that it interrupted, not to play.
    phone.hold(Phone.LEFT);
    assertEquals(6, engine.gameState);

    // outside a round, # does nothing
    phone = Phone.title();
    phone.press('#');
    assertEquals(3, phone.engine.gameState);
  }
}
