/*
 * Runs a MIDP puzzle game in which three-by-three pieces are placed on the 7x7 interior of an
 * 11x11 board, along with its language menu, splash, title, ranking, name-entry and main-menu
 * screens. paint(Graphics) is called once per frame and dispatches on gameState. The input methods
 * (moveLeft, moveRight, moveUp, moveDown, rotatePiece, and lockPiece, which places a piece in play
 * and selects in the menus) mostly just set fields such as stepCol, movePending or menuIndex for
 * the next paint to act on. frameBuffer holds a prebuilt backdrop, and a region is erased by
 * clipping to it and redrawing frameBuffer before sprites go on top. A round moves through states
 * 4 (intro), 5 (play), 6 (tally), 8 (new hazards), 7 (bombs explode, only when some were
 * collected), 10 (wipe and next intro) and back to 5, with 9 for a full board and 11 for game
 * over. Language, sound and the five best scores persist in a single RecordStore record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameScreen {
  public int screenWidth;
  public int screenHeight;
  public GameCanvas host;
  public Font font;
  /**
   * Shared by every randomInt call, which drives piece choice, piece turns and the fallback hour.
   */
  public static Random random = new Random();
  /**
   * In state 10 transitionStep grows by 3 per frame until it reaches this value, 23 frames from 0.
   * drawWipe's reveal then starts its strips at this height.
   */
  public static int wipeLimit = 67;

  /**
   * Most sprites are strips of equal-sized frames; one frame is shown by clipping to a cell and
   * drawing the strip shifted, for example gemsImage at x - tile*18.
   */
  public Image backgroundImage, arrowUpImage, arrowDownImage;
  public Image placerImage, gemsImage, smallGemsImage;
  public Image explosionImage, bombImage, bomb2Image, endImage;
  public Image hostessImage, flagWaveImage, flagSwipeImage;
  public Image percentImage, percentAnimImage;
  public Image scoreText, hiScoreText, roundText;
  public Image clockImage, clockHandsImage, clockPanicImage, timerBarImage;
  public Image faceImage, skullImage, face2SkullImage, skullBombImage;
  public Image numbersImage, logoImage, gameOverText, cloudsImage, dojoImage;
  /**
   * During play this is the backdrop built by buildBackground. In state 1 it holds the splash
   * picture and in state 2 the menu picture. Redrawing it under a clip is how regions are erased.
   */
  public Image frameBuffer;

  /**
   * State that pauseGame left, which resumeGame restores; only states 4 to 10 are saved.
   */
  public int savedState;

  /**
   * Calendar.getInstance keeps the time at which it was created, so the title screen reads the
   * hour from when this object was built.
   */
  public Calendar calendar = Calendar.getInstance();
  public int hourOfDay;
  /**
   * Set by buildBackground and reused by the wipes, drawIntro and the pause screen.
   */
  public int borderColorDark, boardColor, borderColorLight;

  public byte bgIndex; // 0 = day, 1 = sunset, 2 = night, 3 = morning
  /**
   * 0 means no language has been chosen yet, which makes state 0 show its menu; 1 to 6 follow the
   * order of the language lists in paint.
   */
  public byte languageIndex = 0;

  // record store variables
  public String recordStoreName = "ggpdata";
  public int[] highScores = null; // scores 1-5
  public String[] highScoreNames = null; // names 1-5
  public String playerName;
  /**
   * 1 means on and -1 off; playSound only plays on 1.
   */
  public byte soundOn = 1;
  public MidiPlayer midiPlayer;

  // game variables
  public int gameState;

  /**
   * menuPage 0 is the main menu, 1 the options page and 2 the language list. menuCount is that
   * page's item count, and menuIndex wraps within it when the menu is redrawn.
   */
  public byte menuPage, menuCount, menuIndex = 1;
  public boolean menuDirty, needsRedraw, initialized = false;
  /**
   * startChosen holds the main menu for transitionFrames more frames before startGame runs.
   */
  public boolean startChosen, redrawScore;
  public int transitionFrames;

  // board tile values: -2=border, -1=empty, 0-13=gem, 19=exploding bomb,
  // 21=bomb, 22=skull, 23=face
  public byte[][] board = null;

  /**
   * animFrame is a shared frame counter reused by the clouds, the flag, the hazard drops and the
   * explosions. hazardCount is hazards added minus bombs exploded. wipeStep is -10 when no reveal
   * is running.
   */
  public int animFrame, percentFilled, hazardCount, wipeStep;
  /**
   * transitionStep counts frames in the wipe of state 10 and the game-over slide of state 11.
   * fillCount is the number of gem cells placed this round.
   */
  public int flagStep, transitionStep, fillCount;
  /**
   * Scan cursor for states 8 and 7, kept within rows and columns 2 to 8 until it passes row 8.
   */
  public int cursorRow2, cursorCol2;
  /**
   * Piece in play: -1 marks an empty cell and any other value is the gem index written to the
   * board.
   */
  public byte[][] pieceShape = null;

  /**
   * Four 3x3 slots stacked in 12 rows. Slot 3 (rows 9 to 11) is the next piece, and new pieces
   * enter slot 0.
   */
  public byte[][] nextPieceGrid = null;
  /**
   * Board coordinates of the bombs collectBombs marked 19, in row-major order, read by state 7.
   */
  public byte[] pendingCols = null, pendingRows = null;
  public int pendingCount, pendingIndex;


  // animation values
  public byte placerCol, placerRow;
  /**
   * Ticks left in the round while in state 5. It is also reused as the splash delay in state 1 and
   * as the input delay in state 2.
   */
  public int countdown;
  public int clockFrame, clockHandFrame;
  /**
   * cellX and cellY hold the pixel origin last set by drawCell or drawCellFrame. repaintRows and
   * pieceCols are the clipped repaint size used by advanceQueue.
   */
  public int cellY, repaintRows;

  /**
   * roundTimer is the starting countdown of each round. tallyStep sequences state 6. difficulty
   * bounds generateShape's shape range.
   */
  public int roundTimer, tallyStep, difficulty;
  /**
   * Board value under the scan cursor, read by the state-8 switch and by advanceCursor.
   */
  public byte cellValue;
  /**
   * passPercent is the fill needed to go on to the next round. percentStep counts the full-board
   * animation of state 9 down from 5.
   */
  public int passPercent, percentStep;

  /**
   * Reused as a pixel offset: the text offset inside a menu row, and the slot spacing in
   * drawQueue.
   */
  public int bgOffset;
  /**
   * stepCol and stepRow hold the one pending move of the piece. blinkFrame drives the placer
   * blink.
   */
  public byte stepCol, stepRow, blinkFrame;
  /**
   * Slot that generateShape writes into, 0 to 3.
   */
  public byte queueSlot;
  /**
   * collisionCount is reset before each overlap test; the tests stop after the first hit, so it
   * ends at 0 or 1.
   */
  public byte shapeIndex, collisionCount;
  public byte round;

  /**
   * Dirty flags. paint redraws a part only when its flag is set, and the drawing method clears the
   * flag.
   */
  public boolean movePending, fullRedraw, redrawPlacer, redrawQueue;
  /**
   * The hit flags record which border rows and columns a freshly rotated piece covers, so
   * rotatePiece can push it back inside.
   */
  public boolean placerChanged, needsLoad, nextPieceDue, redrawPercent, hitCol1, hitCol0;
  public boolean hitRow0, hitRow1, hitCol9;
  public boolean hitCol10, hitRow9, hitRow10, levelComplete, onEdgeRow, onEdgeCol;
  public boolean borderLeft, borderTop;
  public boolean milestoneReached;
  public boolean enteringName;

  /**
   * Place in the high-score list earned by the last game, or -1 for none; that row is drawn in a
   * different colour.
   */
  public byte rankingIndex = -1;

  /**
   * pieceCols and repaintRows hold the repaint size of the area under the old cursor in
   * advanceQueue.
   */
  public int bestScore, piecesPlaced, score, pieceCols;
  /**
   * Board coordinates of the piece box's top-left cell. In name entry, cursorCol is the letter
   * position, and 5 stands for the END button.
   */
  public byte cursorCol = 0, cursorRow = 0;
  public int cellX;
  /**
   * The 11x11 board has two border rows and columns on each side, leaving rows and columns 2 to 8
   * as the 7x7 play area.
   */
  public byte boardRows = 11, boardCols = 11;

  /**
   * Scratch string filled by the menu loops just before each drawText.
   */
  public String currentText;
  /**
   * In state 3, chooses the ranking or name-entry view over the title logo.
   */
  public boolean showRanking;
  /**
   * Set by moveUp and moveDown during name entry. While either stays set, the letter under the
   * cursor changes once per frame in state 3.
   */
  public boolean rotateLeftHeld, rotateRightHeld;
  public boolean actionHeld;

  /**
   * The constructor restates the field defaults. It then sets up sound, the font and the sprites,
   * and loads the saved settings.
   */
  public GameScreen(boolean isColor, GameCanvas host) {
    System.getProperty("microedition.platform");
    languageIndex = 0;
    recordStoreName = "ggpdata";
    highScores = null;
    highScoreNames = null;
    soundOn = 1;
    menuIndex = 1;
    initialized = false;
    board = null;
    pieceShape = null;
    nextPieceGrid = null;
    pendingCols = null;
    pendingRows = null;
    rankingIndex = -1;
    boardRows = 11;
    boardCols = 11;
    countdown = 25;
    midiPlayer = new MidiPlayer(this);
    midiPlayer.loadSounds();
    clearCache();

    // host must be assigned before loadScores, which reads host.midlet for localized text.
    this.host = host;
    highScoreNames = new String[5];
    highScores = new int[5];

    screenWidth = host.getWidth();
    screenHeight = host.getHeight();

    font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    // A failed image load leaves that image and all later ones null, because a single try covers
    // them all.
    loadImages();
    // State 0 shows the language menu only while languageIndex is 0. loadScores may set it from
    // the store, which skips the menu.
    gameState = 0;

    // load scores (if any)
    loadScores();

    System.out.println("End of initialiser");
  }

  /**
   * Reads the record written by saveScores: a language byte, a sound byte, then five entries, each
   * a 4-byte big-endian score, a length byte and that many 8-bit characters. Any exception, such
   * as a missing store, is swallowed, and fields not yet read keep their previous values.
   */
  public final void loadScores () {
    try {
      // With false, a store that does not exist throws instead of being created, which leaves the
      // defaults in place.
      RecordStore rms = RecordStore.openRecordStore(recordStoreName, false);
      byte[] data = rms.getRecord(1);
      rms.closeRecordStore();

      ByteArrayInputStream dis = new ByteArrayInputStream(data);
      languageIndex = (byte) dis.read();

      soundOn = (byte) dis.read();
      // A stored 0 means no language yet, so the midlet's language is left as it is.
      if (languageIndex > 0) host.midlet.setLanguage(languageIndex);

      playerName = host.midlet.getText("EMPTY");

      byte index = 0;
      while (index < 5) {
        // Each name gets the localized placeholder first, so it stays set if that entry's read
        // throws.
        highScoreNames[index] = host.midlet.getText("EMPTY");
        // Example: bytes 0, 0, 1, 44 give 0 + 0 + 256 + 44 = 300.
        highScores[index] = ((dis.read() & 0xff) << 24) + ((dis.read() & 0xff) << 16) + ((dis.read() & 0xff) << 8) + (dis.read() & 0xff);

        int nameLength = dis.read();
        // A read past the end returns -1, and a negative array size throws, which the catch
        // absorbs.
        char[] nameChars = new char[nameLength];
        byte charIndex = 0;
        while (charIndex < nameLength) nameChars[charIndex++] = (char) dis.read();
        highScoreNames[index] = new String(nameChars);

        index++;
      }

      dis.close();

    }
    catch (Exception e) {
    }

    // A stored -1 (off) survives the read, because byte 255 casts back to -1; only 0 is turned
    // into on.
    if (soundOn == 0) soundOn = 1;
  }

  /**
   * Rewrites the whole store so that it holds exactly one record, in the layout loadScores reads.
   * Every exception is ignored, so a failed save leaves no error behind.
   */
  public final void saveScores () {
    try {
      // Deleting first means the addRecord below creates the first record of a fresh store, which
      // RMS numbers 1, the id loadScores asks for.
      RecordStore.deleteRecordStore(recordStoreName);
    }
    catch (Exception e) {
    }

    try {
      RecordStore rms = RecordStore.openRecordStore(recordStoreName, true);

      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      baos.write(languageIndex);

      // -1 (off) is written as its low 8 bits, 255.
      baos.write(soundOn);

      byte index = 0;
      while (index < 5) {
        // write(int) keeps only the low 8 bits, so these four calls store the score
        // most-significant byte first.
        baos.write(highScores[index] >> 24);
        baos.write(highScores[index] >> 16);
        baos.write(highScores[index] >> 8);
        baos.write(highScores[index]);
        // Names longer than 255 characters would lose their length's high bits.
        baos.write(highScoreNames[index].length());
        byte charIndex = 0;
        while (charIndex < highScoreNames[index].length()) {
          // Only the low 8 bits of each char are kept, which still covers Ñ.
          baos.write(highScoreNames[index].charAt(charIndex));
          charIndex++;
        }
        index++;
      }

      baos.close();
      byte[] data = baos.toByteArray();
      rms.addRecord(data, 0, data.length);
      rms.closeRecordStore();

    }
    catch (Exception e) {
    }

  }

  /**
   * Resets all per-game state, builds the board and queue, and enters the intro (state 4). The
   * intro's reveal then calls nextLevel to begin play.
   */
  public final void startGame () {
    stopSound();

    // Best score shown during play starts from the top saved score; drawScore raises it as the
    // score passes it.
    bestScore = highScores[0];

    round = 1;
    animFrame = 0;
    // -10 marks no reveal running; drawIntro later sets wipeStep to wipeLimit to start one.
    wipeStep = -10;
    score = 0;

    // Each tick lasts one state-5 frame. nextLevel takes 20 off before the first round is played.
    roundTimer = 1200;
    countdown = roundTimer;

    // The cursor and the placer start at cell (4,4), so the 3x3 box covers rows and columns 4 to 6
    // in the middle of the interior.
    placerRow = 4;
    cursorRow = 4;
    cursorCol = cursorRow;
    placerCol = cursorRow;
    placerChanged = false;

    stepRow = 0;
    stepCol = 0;
    piecesPlaced = 0;
    score = 0;
    fullRedraw = true;
    redrawScore = true;
    blinkFrame = 0;
    percentFilled = 0;
    hazardCount = 0;
    fillCount = 0;

    tallyStep = 0;
    collisionCount = 0;
    passPercent = 50;
    difficulty = 16;


    transitionStep = 0;
    wipeStep = -10;
    flagStep = 0;

    milestoneReached = false;

    // '#' marks border cells and '.' marks play cells; the template must be boardRows by boardCols
    // characters.
    String[] rowTemplate = new String[boardRows];

    rowTemplate[0] = "###########";
    rowTemplate[1] = "###########";
    rowTemplate[2] = "##.......##";
    rowTemplate[3] = "##.......##";
    rowTemplate[4] = "##.......##";
    rowTemplate[5] = "##.......##";
    rowTemplate[6] = "##.......##";
    rowTemplate[7] = "##.......##";
    rowTemplate[8] = "##.......##";
    rowTemplate[9] = "###########";
    rowTemplate[10] = "###########";

    board = new byte[boardRows][boardCols];
    pieceShape = new byte[3][3];

    int colIndex;
    int rowIndex;

    // Room for 25 bombs to explode at once; collectBombs appends without a bound check.
    pendingCols = new byte[25];
    pendingRows = new byte[25];
    for (colIndex = 0; colIndex < 25; colIndex++) {
      pendingCols[colIndex] = pendingRows[colIndex] = 0;
    }

    // All slots start empty (-1), which generateShape requires before it writes a shape.
    nextPieceGrid = new byte[12][3];
    queueSlot = 0;
    for (rowIndex = 0; rowIndex < 12; rowIndex++) {
      for (colIndex = 0; colIndex < 3; colIndex++) {
        nextPieceGrid[rowIndex][colIndex] = -1;
      }
    }

    // Fills slots 0..3. nextPieceDue makes the first state 5 frame move the piece in rows 9–11
    // into play.
    colIndex = 0;
    while (colIndex < 4) { // fill the queue with four pieces
      generateShape();
      queueSlot++;
      colIndex++;
    }

    for (rowIndex = 0; rowIndex < boardRows; rowIndex++) {
      for (colIndex = 0; colIndex < boardCols; colIndex++) {
        // The character is stored only for a moment and is replaced by -2 or -1 just below.
        board[rowIndex][colIndex] = (byte) rowTemplate[rowIndex].charAt(colIndex);
        if (board[rowIndex][colIndex] == '#') {
          board[rowIndex][colIndex] = -2;
        }
        else {
          board[rowIndex][colIndex] = -1;
        }

      }
    }

    // The first state-5 frame calls advanceQueue, which takes slot 3 into play.
    nextPieceDue = true;

    // buildBackground must run after hazardCount is reset, because loadGirlImage picks the
    // backdrop from it.
    buildBackground();
    gameState = 4;
  }

  /**
   * Marks every part of the play screen for redraw; resumeGame uses it after the pause screen has
   * covered everything.
   */
  public final void resetFlags () {
    redrawPercent = true;
    redrawQueue = true;
    redrawPlacer = true;
    fullRedraw = true;
    needsRedraw = true;
    redrawScore = true;
    placerChanged = false;
  }

  /**
   * Ends the game straight away, but only from play (state 5); other states ignore the call.
   */
  public final void beginGameOver () {
    switch (gameState) {
      case 5:
        gameState = 11;
        transitionStep = 0;
        break;
    }
  }

  /**
   * Draws value right-aligned as exactly `digits` digits, with leading zeros, from row `row` of
   * the 17-px-tall numbersImage strip. Higher digits beyond `digits` are dropped.
   */
  public final void drawNumber (Graphics g, int row, int value, int right, int y, int digits) {
    // The first loop reverses the digits so the second can emit them left to right. Example: value
    // 47 with 2 digits gives reversed 74, and the drawing then shows 4 and then 7.
    int reversed = 0;
    int digit;
    digit = digits;
    do {
      reversed = reversed * 10 + value % 10;
      value /= 10;
    }
    while (--digit > 0);

    digit = digits;
    do {
      // Digits sit 8 px apart starting at right - digits*8; each clip is 10 px wide, one glyph.
      setClipRect(g, right - digit * 8, y, 10, 17);
      // Glyph d sits at x = d*10 in the strip, so shifting by d*10 puts it at the clip. The y
      // shift of row*17 selects the strip row.
      g.drawImage(this.numbersImage, right - (reversed % 10 * 10 + digit * 8), y - row * 17, 20);
      reversed /= 10;
    }
    while (--digit > 0);
    // Resets the clip so later drawing is not confined to the last digit.
    setClipRect(g, 0, 0, this.screenWidth, this.screenHeight);
  }

  /**
   * Called once per frame. Each branch draws one state and advances its animation, and many
   * branches change gameState for the next frame.
   */
  public final void paint(Graphics g) {

    // Play. Each part redraws only when its dirty flag is set, except drawTimer, which also counts
    // the round down every frame.
    if (gameState == 5) {
      if (fullRedraw) {
        // drawBackground's own drawTimer call also runs one countdown step.
        drawBackground(g);
        redrawScore = true;
      }

      // tryMove must run before drawCursorCell. It moves the cursor and sets placerChanged, and
      // drawCursorCell then repaints the cells the move uncovered.
      if (movePending) {
        tryMove();
      }

      if (placerChanged) {
        drawCursorCell(g);
      }

      // blinkFrame counts 8 down to -1 and restarts, a 9-frame cycle. The placer is redrawn at the
      // restart and again at 4, where drawPlacer uses the other sprite frame, so it blinks.
      if (blinkFrame-- <= 0) {
        redrawPlacer = true;
        blinkFrame = 8;
      }

      if (blinkFrame == 4) {
        redrawPlacer = true;
      }
      // Set by startGame and by each successful lockPiece; advanceQueue brings in the next piece
      // and recentres the cursor.
      if (nextPieceDue) {
        advanceQueue(g);
      }

      if (redrawPercent) {
        drawPercent(g);
      }

      if (redrawQueue) {
        drawQueue(g);
      }

      if (redrawPlacer) {
        drawPlacer(g);
      }

      if (redrawScore) {
        drawScore(g);
      }
      // This call counts the round down and ends it, which moves play on to state 6 or 11.
      drawTimer(g);

    } else if (gameState == 6) {
      if (fullRedraw) {
        drawBackground(g);
      }

      // tallyStep starts at 128 when time is left, or 108 when it is not. At 120 each frame pays
      // 20 points for 20 timer ticks, and the ++ cancels the decrement below, so the step holds at
      // 120 until the timer is empty. Starting at 108 is already below 120, so that bonus is
      // skipped.
      if (this.tallyStep == 120 && this.countdown > 0) {
        this.drawTimer(g);
        this.countdown -= 20;
        this.score += 20;
        ++this.tallyStep;
      }

      // At 100 each frame turns one percent point into 10 points, and the ++ holds the step at
      // 100. When percentFilled reaches 0, the step jumps to 10, which gives about ten more frames
      // before the hazard phase.
      if (this.tallyStep == 100) {
        if (this.percentFilled-- > 0) {
          this.drawPercent(g);
          this.score += 10;
          ++this.tallyStep;
        }

        if (this.percentFilled == 0) {
          this.tallyStep = 10;
        }
      }

      if (--this.tallyStep < 0) {
        // The pending lists are cleared so that collectBombs refills them from the start.
        this.pendingIndex = 0;
        this.pendingCount = 0;

        int index;
        for (index = 0; index < 25; ++index) {
          this.pendingRows[index] = this.pendingCols[index] = 0;
        }

        // Bombs still on the board after the round become 19 here. They explode in state 7, after
        // state 8 has filled the empty cells.
        this.collectBombs();
        this.drawBoardArea(g, 2, 2, 7, 7);
        // The scan starts at (2,2) directly; if that cell needs no animation, the default case of
        // state 8 moves on from it.
        this.cellValue = this.board[2][2];
        this.cursorRow2 = this.cursorCol2 = 2;
        this.updateCursorFlags();
        this.gameState = 8;
      }
    } else if (gameState == 8) {
      if (this.fullRedraw) {
        this.drawBackground(g);
      }

      switch (this.cellValue) {
        case -1:
          this.drawCell(g, -1, this.cursorCol2, this.cursorRow2);
          // A face goes only on the four corners (an edge row and an edge column) from round 9 on.
          // A skull goes on other edge cells from round 6 on, and a bomb goes everywhere else.
          if (this.round <= 8 || !this.onEdgeRow || !this.onEdgeCol) {
            if (this.round > 5 && (this.onEdgeRow || this.onEdgeCol)) {
              // drawCell has just set cellX and cellY to this cell's pixel origin,
              // and its clip limits drawing to the cell. The sprite starts animFrame pixels (18)
              // above the cell and settles 2 px per frame.
              g.drawImage(this.skullImage, this.cellX, this.cellY - this.animFrame, 20);
            } else {
              g.drawImage(this.bombImage, this.cellX, this.cellY - this.animFrame, 20);
            }
          } else {
            g.drawImage(this.faceImage, this.cellX, this.cellY - this.animFrame, 20);
          }

          this.drawCellFrame(g, this.cursorCol2, this.cursorRow2);
          // The sprite settles from 18 px up to 0 over 10 frames, after which the cell takes its
          // final value.
          this.animFrame -= 2;
          if (this.animFrame < 0) {
            if (this.round <= 8 || !this.onEdgeRow || !this.onEdgeCol) {
              if (this.round > 5 && (this.onEdgeRow || this.onEdgeCol)) {
                this.board[this.cursorRow2][this.cursorCol2] = 22;
              } else {
                this.board[this.cursorRow2][this.cursorCol2] = 21;
              }
            } else {
              this.board[this.cursorRow2][this.cursorCol2] = 23;
            }

            // hazardCount is hazards added minus bombs exploded. loadGirlImage uses it to choose
            // the backdrop.
            ++this.hazardCount;
            this.advanceCursor();
          }
          break;
        // A skull becomes a bomb. animFrame starts at 14, so animFrame/2 steps through frames 7
        // down to 0 of the 18-px strip.
        case 22:
          this.drawCell(g, -1, this.cursorCol2, this.cursorRow2);
          g.drawImage(this.skullBombImage, this.cellX - this.animFrame / 2 * 18, this.cellY, 20);
          this.drawCellFrame(g, this.cursorCol2, this.cursorRow2);
          // The post-decrement makes the frame at 0 the last one drawn before the change.
          if (this.animFrame-- == 0) {
            this.board[this.cursorRow2][this.cursorCol2] = 21;
            this.drawCell(g, 21, this.cursorCol2, this.cursorRow2);
            this.advanceCursor();
          }
          break;
        // A face becomes a skull, with the same 14-frame timing as the skull case.
        case 23:
          this.drawCell(g, -1, this.cursorCol2, this.cursorRow2);
          g.drawImage(this.face2SkullImage, this.cellX - this.animFrame / 2 * 18, this.cellY, 20);
          this.drawCellFrame(g, this.cursorCol2, this.cursorRow2);
          if (this.animFrame-- == 0) {
            this.board[this.cursorRow2][this.cursorCol2] = 22;
            this.drawCell(g, 22, this.cursorCol2, this.cursorRow2);
            this.advanceCursor();
          }
          break;
        // Nothing to animate here, such as a gem or a cell already marked 19, so the scan moves on
        // at once.
        default:
          this.animFrame = 0;
          this.advanceCursor();
      }

    } else if (gameState == 7) {
      if (fullRedraw) {
        drawBackground(g);
      }

      if (redrawQueue) {
        drawQueue(g);
      }

      // The cell is cleared to the backdrop first, because the explosion frames replace the bomb
      // sprite.
      drawCell(g, -1, pendingCols[pendingIndex], pendingRows[pendingIndex]);
      g.drawImage(explosionImage, cellX - animFrame / 2 * 18, cellY, 20);
      drawCellFrame(g, pendingCols[pendingIndex], pendingRows[pendingIndex]);

      // The next bomb starts exploding during the last two frames (animFrame 4 and 2) of the
      // current one, so consecutive explosions overlap.
      if (pendingIndex + 1 < pendingCount && animFrame < 5) {
        drawCell(g, -1, pendingCols[pendingIndex + 1], pendingRows[pendingIndex + 1]);
        g.drawImage(explosionImage, cellX - (animFrame + 15) / 2 * 18, cellY, 20);
        drawCellFrame(g, pendingCols[pendingIndex + 1], pendingRows[pendingIndex + 1]);
      }

      // Each explosion draws at animFrame 20, 18, and so on down to 2, which shows strip frames 10
      // down to 1.
      animFrame -= 2;
      if (animFrame <= 0) {
        board[pendingRows[pendingIndex]][pendingCols[pendingIndex]] = -1;
        drawCell(g, -1, pendingCols[pendingIndex], pendingRows[pendingIndex]);
        --hazardCount;
        animFrame = 20;

        // Example with three bombs: after index 2 finishes, 2 >= 2 holds and the board wipe
        // begins.
        if (pendingIndex++ >= pendingCount - 1) {
          gameState = 10;
          transitionStep = 0;
          wipeStep = -10;
        }
      }

    } else if (gameState == 10) {
      if (fullRedraw) {
        drawBackground(g);
      }

      if (transitionStep <= wipeLimit) {
        setClipRect(g, 7, 7, 124, 124);
        g.setColor(boardColor);
        // One strip grows down from the top and one up from the bottom, 3 px per frame, inside the
        // 124x124 board clip.
        g.fillRect(5, 5, 126, transitionStep);
        g.fillRect(5, 131 - transitionStep, 126, transitionStep);
        transitionStep += 3;
        if (transitionStep >= wipeLimit) {
          // Gems are cleared only while the board is hidden, and the backdrop is redrawn for the
          // current hazardCount.
          clearPlacedCells();
          drawBackgroundImage(g);
          flagStep = 0;
          animFrame = 0;
          playSound(4);
        }
      }

      // The intro runs only once the board is covered and until drawIntro starts the reveal by
      // moving wipeStep off -10.
      if (transitionStep >= wipeLimit && wipeStep == -10) {
        drawIntro(g);
      }

      if (wipeStep > -10) {
        drawWipe(g);
      }

    } else if (gameState == 4) {
      if (fullRedraw) {
        drawBackground(g);
        playSound(4);
      }

      if (wipeStep == -10) {
        drawIntro(g);
      }

      if (wipeStep > -10) {
        drawWipe(g);
      }

    } else if (gameState == 12) {

      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      g.setColor(this.boardColor);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
      g.setColor(this.borderColorDark);
      g.fillRect(0, 0, this.screenWidth, 4);
      g.fillRect(0, 0, 4, this.screenHeight);
      g.setColor(this.borderColorLight);
      g.fillRect(this.screenWidth - 4, 0, 4, this.screenHeight);
      g.fillRect(0, this.screenHeight - 4, this.screenWidth, 4);
      g.setColor(this.borderColorDark);

      int rowIndex;
      for (rowIndex = 0; rowIndex < 4; ++rowIndex) {
        // Diagonal pixels join the dark and light bevels at the top-right and bottom-left corners.
        g.drawLine(this.screenWidth - 4, 3 - rowIndex, this.screenWidth - 4 + rowIndex, 3 - rowIndex);
        g.drawLine(0, this.screenHeight - rowIndex - 1, rowIndex, this.screenHeight - rowIndex - 1);
      }

      g.drawImage(this.logoImage, this.screenWidth / 2, this.screenHeight / 2 - 10, Graphics.HCENTER | Graphics.VCENTER);

    } else if (this.gameState == 11) {
      byte row;
      if (this.transitionStep == 0) {
        this.playSound(2);
        // In state 11, loadGirlImage loads the game-over picture into the backdrop.
        this.drawBackgroundImage(g);

        for (row = 2; row < 9; ++row) {
          for (byte col = 2; col < 9; ++col) {
            this.drawCell(g, this.board[row][col], col, row);
          }
        }
      }

      // drawCell adds transitionStep to the sprite's y in state 11 while keeping the cell clip.
      // Each sprite therefore slides down 1 px per frame and is gone after 18 frames.
      if (this.transitionStep <= 18) {
        for (row = 2; row < 9; ++row) {
          for (byte col = 2; col < 9; ++col) {
            this.drawCell(g, this.board[row][col], col, row);
          }
        }
      }

      g.setClip(0, 15, this.screenWidth, 23);
      // Row languageIndex-1 of the 23-px text strip holds the game-over text in the chosen
      // language.
      g.drawImage(this.gameOverText, 68, 15 - (this.languageIndex - 1) * 23, Graphics.HCENTER | Graphics.TOP);
      ++this.transitionStep;
      if (this.transitionStep == 88) {
        this.rankingIndex = -1;
        this.enteringName = false;

        byte place = 0;
        while (place < 5) {
          // Only a strictly higher score takes a place, so a tie stays below the older entry.
          // Example: scores 500, 300, 200, 100, 0 and a score of 250 take place 2, shift 200 and
          // 100 down and drop the 0.
          if (this.score > this.highScores[place]) {
            this.rankingIndex = place;
            this.enteringName = true;
            this.cursorCol = 0;
            if (place != 4) {
              for (int shift = 4; shift > place; --shift) {
                this.highScores[shift] = this.highScores[shift - 1];
                this.highScoreNames[shift] = this.highScoreNames[shift - 1];
              }

              this.highScores[place] = this.score;
            } else {
              this.highScores[4] = this.score;
            }

            // The entry starts with the current playerName, which name entry in state 3 then
            // edits; the drawing and shiftLetter read five characters, so it needs at least five.
            this.highScoreNames[place] = this.playerName;
            break;
          }

          ++place;
        }

        // Dropping the backdrop before the title screen leaves room for its images.
        this.clearCache();
        this.gameState = 3;
        this.showRanking = true;
        this.needsRedraw = true;
        this.playSound(5);
      }

    } else if (this.gameState == 9) {
      if (this.percentStep == 5) {
        // On the first frame a wider area is erased to remove the percent digits.
        setClipRect(g, 7, 141, 35, 19);
        g.drawImage(this.frameBuffer, 0, 0, 20);
      }

      setClipRect(g, 11, 141, 25, 19);
      g.drawImage(this.frameBuffer, 0, 0, 20);
      g.drawImage(this.percentAnimImage, 11, 141 - this.percentStep * 19, 20);
      if (this.percentStep-- == 0) {
        this.score += 5000;
        this.levelComplete = true;
        // Back in state 5, drawTimer ends the round on levelComplete.
        this.gameState = 5;
        this.drawTimer(g);
      }
    } else if (gameState == 0) {
      if (languageIndex == 0) {
        g.setColor(21947); // light blue
        g.fillRect(0, 0, screenWidth, screenHeight);

        drawText(g, "Choose your language:", screenWidth / 2, 18, Graphics.HCENTER | Graphics.TOP, false, 0xFFFFFF);

        // menuIndex wraps within 1 to 6 here, which differs from the 0-based menus of state 2.
        if (menuIndex < 1) {
          menuIndex = 6;
        }
        if (menuIndex > 6) {
          menuIndex = 1;
        }

        g.setColor(4685778);
        // The highlight bar is 16 px tall at 28 + index*20, and the text sits 5 px lower inside
        // it.
        g.fillRect(0, 28 + menuIndex * 20, screenWidth, 16);

        int i = 1;
        while (i < 7) {
          switch (i) {
            case 1:
              currentText = "English";
              break;
            case 2:
              currentText = "Español";
              break;
            case 3:
              currentText = "Italiano";
              break;
            case 4:
              currentText = "Deutsch";
              break;
            case 5:
              currentText = "Français";
              break;
            case 6:
              currentText = "Nederlands";
              break;
          }

          int c = 0xFFFFFF;
          if (i == menuIndex) {
            c = 16711132;
          }

          drawText(g, currentText, screenWidth / 2, 28 + i * 20 + 5, Graphics.HCENTER | Graphics.TOP, false, c);

          i++;
        }
      } // end of language menu
      else {
        needsLoad = true;
        gameState = 1;
        countdown = 25;
      }

    } else if (gameState == 1) {
      // Builds the splash once. If a load throws, needsLoad stays true and the next frame tries
      // again.
      if (needsLoad) {
        try {
          frameBuffer = null;

          frameBuffer = Image.createImage(screenWidth, screenHeight);
          backgroundImage = Image.createImage("/iomologo.png");
          logoImage = Image.createImage("/logo.png");
          arrowUpImage = Image.createImage("/arrowup.png");
          arrowDownImage = Image.createImage("/arrowdown.png");

          Graphics bufferGraphics = frameBuffer.getGraphics();

          bufferGraphics.setColor(21947); // light blue
          bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);

          bufferGraphics.drawImage(backgroundImage, screenWidth / 2, 20, Graphics.HCENTER | Graphics.TOP);
          // The buffer is shown before the text is drawn straight onto the screen, so the text
          // stays on top.
          g.drawImage(frameBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

          drawText(g, "Copyright (c) 2003", screenWidth / 2, 105, Graphics.HCENTER | Graphics.TOP, false, 0xFFFFFF);
          drawText(g, "iomo ltd.", screenWidth / 2, 125, Graphics.HCENTER | Graphics.TOP, false, 0xFFFFFF);
          drawText(g, "All rights reserved.", screenWidth / 2, 145, Graphics.HCENTER | Graphics.TOP, false, 0xFFFFFF);

          // The logo is dropped after use; logoImage is kept for the title screen.
          backgroundImage = null;
          needsLoad = false;
        }
        catch (Exception e) {

        }
      }

      // The splash lasts 26 frames from 25: the check passes once countdown reaches -1.
      countdown--;
      if (countdown < 0) {
        clearCache();

        needsRedraw = true;
        gameState = 3;
        // The title screen treats any fire press as leaving, so menuIndex only matters once state
        // 2 is reached.
        menuIndex = 0;
        playSound(5);
      }
    } else if (gameState == 3) {
      // The hour is read only when the screen is entered, not every frame.
      if (needsRedraw) {
        if (calendar != null) {
          hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        } else {
          hourOfDay = randomInt(24);
        }

        needsRedraw = false;
        System.gc();
      }

      g.setClip(0, 0, screenWidth, screenHeight);
      int i;

      // Hours 5 to 8 give morning, 9 to 17 day, 18 to 21 sunset, and all others night. Each branch
      // paints overlapping bands, and later, shorter rectangles leave stripes of earlier colours
      // below them.
      if (hourOfDay > 4 && hourOfDay < 9) {
        bgIndex = 3;
        g.setColor(201, 78, 60);
        g.fillRect(0, 0, screenWidth, screenHeight / 2);
        g.setColor(241, 219, 115);
        g.fillRect(0, screenHeight / 2, screenWidth, screenHeight / 2);
        g.setColor(228, 174, 98);
        g.fillRect(0, screenHeight / 2, screenWidth, screenHeight / 4);
        g.setColor(218, 137, 83);
        g.fillRect(0, screenHeight / 2, screenWidth, screenHeight / 6);
        g.setColor(209, 105, 71);
        g.fillRect(0, screenHeight / 2, screenWidth, screenHeight / 12);

      } else if (hourOfDay > 8 && hourOfDay < 18) {
        bgIndex = 0;
        g.setColor(53, 53, 193);
        g.fillRect(0, 0, screenWidth, screenHeight / 6);
        g.setColor(71, 71, 206);
        g.fillRect(0, screenHeight / 6, screenWidth, screenHeight / 6);
        g.setColor(94, 93, 222);
        g.fillRect(0, (screenHeight / 6) * 2, screenWidth, screenHeight / 6);
        g.setColor(118, 116, 239);
        g.fillRect(0, (screenHeight / 6) * 3, screenWidth, screenHeight / 6);
        g.setColor(139, 137, 254);
        g.fillRect(0, (screenHeight / 6) * 4, screenWidth, screenHeight - (screenHeight / 6) * 4);
      } else if (hourOfDay > 17 && hourOfDay < 22) {
        bgIndex = 1;
        g.setColor(15951756);
        g.fillRect(0, 0, screenWidth, screenHeight / 4);
        g.setColor(14624038);
        g.fillRect(0, screenHeight / 4, screenWidth, screenHeight - screenHeight / 4);
        g.setColor(14889272);
        g.fillRect(0, screenHeight / 4, screenWidth, screenHeight / 2);
        g.setColor(15155279);
        g.fillRect(0, screenHeight / 4, screenWidth, (screenHeight / 3));
        g.setColor(15487595);
        g.fillRect(0, screenHeight / 4, screenWidth, (screenHeight / 4));
      } else {
        bgIndex = 2;
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, (screenHeight / 6));
        g.setColor(263189);
        g.fillRect(0, (screenHeight / 6), screenWidth, (screenHeight / 6));
        g.setColor(657960);
        g.fillRect(0, (screenHeight / 6) * 2, screenWidth, (screenHeight / 6));
        g.setColor(986947);
        g.fillRect(0, (screenHeight / 6) * 3, screenWidth, (screenHeight / 6));
        g.setColor(1315926);
        g.fillRect(0, (screenHeight / 6) * 4, screenWidth, (screenHeight - (screenHeight / 6) * 4));
      }

      g.setClip(0, screenHeight - 40, screenWidth, 32);
      // Two copies 200 px apart scroll left 1 px per frame and jump back after 200, which repeats
      // the strip. bgIndex picks its 32-px row.
      g.drawImage(cloudsImage, animFrame, screenHeight - 40 - bgIndex * 32, 20);
      g.drawImage(cloudsImage, animFrame + 200, screenHeight - 40 - bgIndex * 32, 20);
      --animFrame;
      if (animFrame < -200) {
        animFrame = 0;
      }

      g.setClip(0, screenHeight - 69, screenWidth, 69);
      // bgIndex also picks the 69-px row of the building image.
      g.drawImage(dojoImage, screenWidth / 2, screenHeight - 69 - bgIndex * 69, Graphics.HCENTER | Graphics.TOP);
      g.setClip(0, 0, screenWidth, screenHeight);

      if (showRanking) {
        if (enteringName) {
          drawText(g, host.midlet.getText("GREAT_SCORE"), screenWidth / 2, 18, Graphics.HCENTER | Graphics.TOP, true, 16777215);
          drawText(g, host.midlet.getText("ENTER_NAME"), screenWidth / 2, 40, Graphics.HCENTER | Graphics.TOP, true, 16777215);

          for (i = 0; i < 5; ++i) {
            g.setColor(0);
            // Five letter slots 18 px apart, each underlined by a 12x2 bar with a one-pixel dark
            // shadow. Example for a 176-px screen: the slots start at (176-115)/2 = 30.
            g.fillRect((screenWidth - 5 * 23) / 2 + i * 18 + 1, 97, 12, 2);
            g.setColor(16777215);
            g.fillRect((screenWidth - 5 * 23) / 2 + i * 18, 96, 12, 2);
          }
        } else {
          drawText(g, host.midlet.getText("RANKING"), screenWidth / 2, 12, Graphics.HCENTER | Graphics.TOP, true, 16777215);
          drawText(g, host.midlet.getText("FIRE_TO_EXIT"), screenWidth / 2, screenHeight - 12, Graphics.HCENTER | Graphics.TOP, true, 16777215);

          for (i = 0; i < 5; ++i) {
            switch (i) {
              case 0:
                currentText = "1.";
                break;
              case 1:
                currentText = "2.";
                break;
              case 2:
                currentText = "3.";
                break;
              case 3:
                currentText = "4.";
                break;
              case 4:
                currentText = "5.";
            }

            int c = 16777215;
            if (rankingIndex == i) {
              c = 65280;
            }

            drawText(g, currentText, 10, 40 + i * 20, Graphics.TOP | Graphics.LEFT, true, c);
            drawText(g, "" + highScoreNames[i], screenWidth / 2, 40 + i * 20, Graphics.HCENTER | Graphics.TOP, true, c);
            drawText(g, "" + highScores[i], screenWidth - 10, 40 + i * 20, Graphics.TOP | Graphics.RIGHT, true, c);
          }
        }
      } else {
        g.drawImage(logoImage, screenWidth / 2, 20, Graphics.HCENTER | Graphics.TOP);

        drawText(g, host.midlet.getText("FIRE_TO_START"), screenWidth / 2, screenHeight - 12, Graphics.HCENTER | Graphics.TOP, true, 0xFFFFFF);
      }

      if (enteringName) {
        // The held flags are applied every frame while they stay set.
        if (rotateLeftHeld) {
          highScoreNames[rankingIndex] = shiftLetter(highScoreNames[rankingIndex], -1);
        }

        if (rotateRightHeld) {
          highScoreNames[rankingIndex] = shiftLetter(highScoreNames[rankingIndex], 1);
        }

        // The cursor arrows centre 6 px into the current letter slot.
        i = (screenWidth - 5 * 23) / 2 + cursorCol * 18 + 6;
        int dx = 0;
        if (screenWidth == 176) {
          dx = 20;
        }

        // Wider 176-px screens move the END button 20 px right, to 118.
        g.setClip(98 + dx, 83, 21, 13);
        if (cursorCol == 5) {
          if (screenWidth == 176) {
            i = 128;
          } else {
            i = 108;
          }
          // endImage holds two 13-px frames; drawing it 13 px higher shows the highlighted one
          // when the cursor is on END (cursorCol 5), and the arrows then centre on the button.
          g.drawImage(endImage, 98 + dx, 70, Graphics.TOP | Graphics.LEFT);
        } else {
          g.drawImage(endImage, 98 + dx, 83, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(0, 0, screenWidth, screenHeight);

        g.drawImage(arrowDownImage, i, 65, Graphics.HCENTER | Graphics.TOP);
        g.drawImage(arrowUpImage, i, 103, Graphics.HCENTER | Graphics.TOP);

        for (int j = 0; j < 5; ++j) {
          // charAt(j) for j up to 4 needs a name of at least five characters.
          drawText(g, "" + highScoreNames[rankingIndex].charAt(j), (screenWidth - 5 * 23) / 2 + j * 18 + 6, 85, Graphics.HCENTER | Graphics.TOP, true, 0xFFFFFF);
        }
      }
    } else if (gameState == 2) {
      if (needsRedraw) {
        // A blank buffer is created first, so it stays if loading the menu picture throws.
        frameBuffer = Image.createImage(screenWidth, screenHeight);
        setClipRect(g, 0, 0, screenWidth, screenHeight);

        try {
          frameBuffer = Image.createImage("/menu.png");
        } catch (Exception e) {}

        g.drawImage(frameBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        needsRedraw = false;
        menuDirty = true;
        System.gc();

      }

      if (menuDirty) {
        // The clip covers the item box, 72x84 from (27,102), which the frameBuffer redraw erases.
        g.setClip(27, 102, 72, 84);
        g.drawImage(frameBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        switch (menuPage) {
          case 0:
            menuCount = 5;
            break;
          case 1:
            menuCount = 3;
            break;
          case 2:
            menuCount = 6;
            break;
        }

        // Rows split the 84-px box: 16 px for 5 items, 28 for 3 and 14 for 6.
        int rowHeight = 84 / menuCount;
        // menuIndex wraps here, after moveUp or moveDown has changed it and set menuDirty.
        if (menuIndex < 0) {
          menuIndex = (byte) (menuCount - 1);
        }

        if (menuIndex > menuCount - 1) {
          menuIndex = 0;
        }

        g.setColor(4685778);
        // Once Start is chosen, the bar is hidden and item 0 turns red for the frames before the
        // game starts.
        if (!startChosen) {
          g.fillRect(27, 102 + menuIndex * rowHeight, 72, rowHeight);
        }

        int i = 0;
        while (i < menuCount) {
          switch (menuPage) {
            case 0:
              // Vertical text offset inside each row, chosen per page to suit its row height.
              bgOffset = 3;
              switch (i) {
                case 0:
                  currentText = host.midlet.getText("START_GAME");
                  break;
                case 1:
                  currentText = host.midlet.getText("HOW_TO_PLAY");
                  break;
                case 2:
                  currentText = host.midlet.getText("OPTIONS");
                  break;
                case 3:
                  currentText = host.midlet.getText("RANKING");
                  break;
                case 4:
                  currentText = host.midlet.getText("EXIT_GAME");
                  break;
              }
              break;
            case 1:
              bgOffset = 9;
              switch (i) {
                case 0:
                  if (soundOn == 1) {
                    currentText = host.midlet.getText("SOUND_ON");
                  } else {
                    currentText = host.midlet.getText("SOUND_OFF");
                  }
                  break;
                case 1:
                  currentText = host.midlet.getText("LANGUAGE");
                  break;
                case 2:
                  currentText = host.midlet.getText("BACK");
                  break;
              }
              break;
            case 2:
              bgOffset = 1;
              switch (i) {
                case 0:
                  currentText = "English";
                  break;
                case 1:
                  currentText = "Español";
                  break;
                case 2:
                  currentText = "Italiano";
                  break;
                case 3:
                  currentText = "Deutsch";
                  break;
                case 4:
                  currentText = "Français";
                  break;
                case 5:
                  currentText = "Nederlands";
                  break;
              }
              break;
          }

          int c = 0xFFFFFF;
          if (i == menuIndex) {
            c = 16645296;
          }

          if (startChosen && i == 0) {
            c = 0xFF0000;
          }

          drawText(g, currentText, 64, 102 + i * rowHeight + bgOffset, Graphics.HCENTER | Graphics.TOP, true, c);

          i++;
        }

        menuDirty = false;
      }

      // lockPiece ignores fire in this state until this reaches 0.
      if (countdown > 0) {
        countdown--;
      }

      if (startChosen) {
        // With transitionFrames 2, startGame runs on the third frame, once the count passes below
        // 0.
        if (--transitionFrames < 0) {
          startChosen = false;
          startGame();
        }
      }

    } else if (gameState == 13) {
      if (needsLoad) {
        clearCache();

        try {
          backgroundImage = Image.createImage("/vodafone.png");
        } catch (Exception e) {}

        needsLoad = false;
        System.gc();
      }

      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0xFF0000);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
    }
  }

  /**
   * Round intro inside the board: the hostess waves the flag twice and swipes it twice, with the
   * round label shown. A pause of 16 frames follows, then the reveal starts by setting wipeStep.
   */
  public final void drawIntro (Graphics g) {
    g.setColor(boardColor);
    setClipRect(g, 7, 7, 124, 124);
    // The board area is filled again every frame, so each animation frame replaces the last.
    g.fillRect(7, 7, 124, 124);

    if (flagStep < 2) {
      // hostess waves the flag
      g.drawImage(this.hostessImage, 66, 72, 20);
      setClipRect(g, 47, 85, 25, 29);
      // Four 25-px frames per wave; flagStep counts the waves, and animFrame returns to 0 after
      // frame 3.
      g.drawImage(this.flagWaveImage, 47 - animFrame * 25, 85, 20);
      if (++animFrame > 3) {
        ++flagStep;
        animFrame = 0;
      }
    } else if (flagStep <= 3) {
      // hostess swipes the flag
      if (++animFrame > 4) {
        animFrame = 0;
        ++flagStep;
      }
      // The swipe uses 51-px frames, with animFrame advanced before drawing; after frame 4 it
      // resets to 0 and flagStep moves on.
      setClipRect(g, 47, 62, 51, 63);
      g.drawImage(this.flagSwipeImage, 47 - animFrame * 51, 62, 20);
    }

    if (flagStep > 3) {
      // From 4 up to 20, nothing is drawn over the fill, which gives a short pause.
      if (++flagStep == 20) {
        flagStep = 0;
        animFrame = 0;
        // drawWipe runs on the frames that follow, because the state-4 and state-10 branches call
        // it whenever wipeStep > -10.
        wipeStep = wipeLimit;
      }
    } else {
      // languageIndex 4 (Deutsch in the menu order) places the number before a right-anchored
      // round label.
      if (languageIndex == 4) {
        g.setClip(10, 17, 126, 23);
        g.drawImage(roundText, 121, 17, Graphics.RIGHT | Graphics.TOP);
        // Digit count comes from the number itself, so round 12 draws two digits with no leading
        // zero.
        drawNumber(g, 1, round, 28, 21, Integer.toString(round).length());
      } else {
        g.setClip(10, 17, 126, 23);
        g.drawImage(roundText, 20, 17, 20);
        drawNumber(g, 1, round, 111, 21, Integer.toString(round).length());
      }
    }
  }

  /**
   * Reveals the board by shrinking the two board-colour strips 3 px per frame over the backdrop.
   * Starting at wipeLimit (67) this takes 24 frames before nextLevel starts play.
   */
  public final void drawWipe (Graphics g) {
    // reveal board
    setClipRect(g, 7, 7, 124, 124);
    g.drawImage(frameBuffer, 0, 0, 20);
    g.setColor(boardColor);
    g.fillRect(5, 5, 126, wipeStep);
    g.fillRect(5, 131 - wipeStep, 126, wipeStep);
    wipeStep -= 3;
    if (wipeStep <= -3) {
      nextLevel();
    }
  }

  /**
   * Paints the whole play-screen backdrop into a fresh frameBuffer: the board picture, the queue
   * panel, the checkered lower panel, the empty timer bar, the bevelled borders and the score
   * labels. It also sets the three border colours.
   */
  public final void buildBackground () {
    frameBuffer = null;
    frameBuffer = Image.createImage(screenWidth, screenHeight);
    Graphics g = frameBuffer.getGraphics();
    g.setClip(0, 0, screenWidth, screenHeight);
    // The board picture depends on hazardCount and gameState, so it must be loaded after those are
    // set.
    loadGirlImage();
    g.drawImage(this.backgroundImage, 5, 5, 20);
    this.backgroundImage = null;

    try {
      // If this load throws, backgroundImage stays null from the line above.
      this.backgroundImage = Image.createImage("/preview.png");
    } catch (Exception e) {}
    g.drawImage(this.backgroundImage, 138, 5, 20);
    this.backgroundImage = null;
    g.setColor(16777119);
    g.fillRect(5, 138, screenWidth - 10, screenHeight - 143);
    g.setColor(16762655);

    int index;

    // Two 8x8 squares per 16-px tile, offset diagonally, make the checkerboard; for example tile
    // (0,0) fills (5,138) and (13,146).
    for (index = 0; index <= screenWidth / 16; ++index) {
      for (int row = 0; row <= (screenHeight - 138) / 16; ++row) {
        g.fillRect(5 + index * 16, 138 + row * 16, 8, 8);
        g.fillRect(13 + index * 16, 146 + row * 16, 8, 8);
      }
    }

    // The timer bar strip is drawn 15 px up, so its lower 15-px frame shows as the track;
    // drawTimer overlays the upper frame to show the time left.
    setClipRect(g, 105, 142, 60, 15);
    g.drawImage(this.timerBarImage, 105, 127, 20);
    setClipRect(g, 0, 0, screenWidth, screenHeight);
    g.setColor(0);
    g.fillRect(5, 136, screenWidth - 10, 2);
    g.fillRect(5, 136, 2, screenHeight - 136);
    g.fillRect(136, 5, screenWidth - 136, 2);
    g.fillRect(136, 5, 2, 126);
    g.drawLine(7, 96, 7, 96);
    g.drawLine(96, 7, 96, 7);
    this.borderColorDark = 9371594;
    this.boardColor = 2280028;
    this.borderColorLight = 1550665;
    g.setColor(this.borderColorDark);
    g.fillRect(0, 0, screenWidth, 2);
    g.fillRect(0, 0, 2, screenHeight);
    g.fillRect(131, 5, 2, 5 + 123);
    g.fillRect(screenWidth - 5, 5, 2, screenHeight);
    g.fillRect(0, 131, screenWidth, 2);
    g.fillRect(0, screenHeight - 5, screenWidth, 2);
    g.drawLine(130, 130, 130, 130);
    g.drawLine(screenWidth - 6, 130, screenWidth - 6, 130);
    g.drawLine(screenWidth - 6, screenHeight - 6, screenWidth - 6, screenHeight - 6);
    g.setColor(this.boardColor);
    g.fillRect(2, 2, screenWidth, 3);
    g.fillRect(2, 2, 3, screenHeight);
    g.fillRect(screenWidth - 3, 2, 2, screenHeight);
    g.fillRect(133, 5, 2, 5 + 123);
    g.fillRect(2, 133, screenWidth, 3);
    g.fillRect(2, screenHeight - 3, screenWidth, 2);
    g.drawLine(130, 5, 130, 5);
    g.drawLine(screenWidth - 6, 5, screenWidth - 6, 5);
    g.drawLine(screenWidth - 6, 130 + 6, screenWidth - 6, 130 + 6);
    g.drawLine(5, 130, 5, 130);
    g.drawLine(130 + 6, 130, 130 + 6, 130);
    g.drawLine(5, screenHeight - 6, 5, screenHeight - 6);
    g.setColor(this.borderColorLight);
    g.fillRect(5, 4, 124, 1);
    g.drawLine(136, 4, screenWidth - 5 - 2, 4);
    g.fillRect(4, 5, 1, 124);
    g.drawLine(4, 130 + 6, 4, screenHeight - 7);
    g.drawLine(0, screenHeight - 1, screenWidth, screenHeight - 1);
    g.drawLine(5, 135, screenWidth - 5 - 2, 135);
    g.fillRect(screenWidth - 1, 0, 1, screenHeight);
    g.fillRect(135, 5, 1, 5 + 121);
    g.drawLine(5, 5, 5, 5);
    g.drawLine(136, 5, 136, 5);
    g.drawLine(5, 130 + 6, 5, 130 + 6);
    g.setColor(this.borderColorDark);
    g.drawLine(2, 2, 2, 2);
    g.setClip(12, 158, screenWidth, 23);
    // Label rows are picked by languageIndex-1 in 23-px steps, so language 1 uses the top row.
    g.drawImage(this.scoreText, 12, 158 - (this.languageIndex - 1) * 23, 20);
    g.setClip(12, 179, screenWidth, 23);
    g.drawImage(this.hiScoreText, 12, 179 - (this.languageIndex - 1) * 23, 20);
  }

  /**
   * This runs when the reveal finishes, so in play, round is one more than the round shown
   * in the intro. For example, the first intro shows 1, and play then runs with round 2,
   * difficulty 17 and a 1180-tick timer (a 59-px bar).
   */
  public final void nextLevel () {
    fullRedraw = true;
    levelComplete = false;
    ++difficulty;
    fillCount = 0;
    percentFilled = 0;
    // Each round is 20 ticks shorter: 1180, 1160, 1140 and so on.
    roundTimer = roundTimer - 20;
    countdown = roundTimer;
    ++round;
    // At 8 the next paint counts the blink down from the start of its cycle.
    blinkFrame = 8;
    redrawPercent = true;
    wipeStep = -10;
    gameState = 5;
    milestoneReached = false;
  }

  /**
   * Marks every bomb (21) in the interior as exploding (19) and appends it to the pending lists in
   * row-major order. pendingCount must be reset beforehand.
   */
  public final void collectBombs () {
    for (byte row = 2; row < 9; ++row) {
      for (byte col = 2; col < 9; ++col) {
        if (board[row][col] == 21) {
          board[row][col] = 19;
          pendingCols[pendingCount] = col;
          pendingRows[pendingCount] = row;
          ++pendingCount;
        }
      }
    }

  }

  /**
   * Moves the scan cursor in row-major order to the next cell that the current state must animate.
   * In state 8 those are cells holding -1, 22 or 23, and in state 7 cells holding 19. Past row 8,
   * state 8 restarts the scan at (2,2) in state 7 if bombs are pending, or else starts the wipe of
   * state 10.
   */
  public final void advanceCursor () {
    do {
      ++cursorCol2;
      if (cursorCol2 == 9) {
        cursorCol2 = 2;
        ++cursorRow2;
      }

      // Every cell visited loads cellValue and its animation length, even one the loop then skips.
      if (cursorRow2 != 9) {
        cellValue = board[cursorRow2][cursorCol2];
        updateCursorFlags();
      } else if (gameState == 8) {
        if (pendingCount > 0) {
          cursorRow2 = cursorCol2 = 2;
          cellValue = board[2][2];
          updateCursorFlags();
          gameState = 7;
        } else {
          gameState = 10;
          transitionStep = 0;
          wipeStep = -10;
        }
      }
    }
    while (cursorRow2 != 9 && (gameState == 8 && cellValue != -1 && cellValue != 22 && cellValue != 23 || gameState == 7 && cellValue != 19));

  }

  /**
   * Sets the animation length for the cell under the scan cursor (20 for an explosion, 14 for a
   * skull or face change, 18 for a drop) and notes whether the cell lies on the edge row or column
   * of the interior.
   */
  public final void updateCursorFlags () {
    switch (cellValue) {
      case 19:
        animFrame = 20;
        break;
      case 22:
      case 23:
        animFrame = 14;
        break;
      default:
        animFrame = 18;
    }

    onEdgeCol = false;
    onEdgeRow = false;
    if (cursorRow2 == 2 || cursorRow2 == 8) {
      onEdgeRow = true;
    }

    if (cursorCol2 == 2 || cursorCol2 == 8) {
      onEdgeCol = true;
    }

  }

  /**
   * Erases the right half of the lower panel and draws the score and best score as six digits from
   * rows 0 and 1 of the number strip. The best score follows the score upward live.
   */
  public final void drawScore (Graphics g) {
    g.setClip(screenWidth / 2, 158, screenWidth / 2, screenHeight - 158);
    g.drawImage(this.frameBuffer, 0, 0, 20);
    this.drawNumber(g, 0, this.score, screenWidth - 13, 162, 6);
    if (this.score > this.bestScore) {
      this.bestScore = this.score;
    }

    this.drawNumber(g, 1, this.bestScore, screenWidth - 13, 183, 6);
    this.redrawScore = false;
  }

  /**
   * Removes gems (0 to 13) and any cell left at 19, but keeps border, empty and hazard cells (21
   * to 23) for the next round.
   */
  public final void clearPlacedCells () {
    for (int row = 2; row < 9; ++row) {
      for (int col = 2; col < 9; ++col) {
        if (this.board[row][col] >= 0 && this.board[row][col] < 20) {
          this.board[row][col] = -1;
        }
      }
    }

  }

  /**
   * Erases the percent box and draws the fill as two digits. Below 50 it uses number row 2 and the
   * percent sign's other frame, 17 px up in its strip; from 50 up it uses row 0 and the frame at
   * 141.
   */
  public final void drawPercent (Graphics g) {
    setClipRect(g, 7, 141, 32, 20);
    g.drawImage(this.frameBuffer, 0, 0, 20);
    if (this.percentFilled < 50) {
      this.drawNumber(g, 2, this.percentFilled, 29, 141, 2);
      setClipRect(g, 29, 141, 10, 17);
      g.drawImage(this.percentImage, 29, 124, Graphics.TOP | Graphics.LEFT);
    } else {
      this.drawNumber(g, 0, this.percentFilled, 29, 141, 2);
      setClipRect(g, 29, 141, 10, 17);
      g.drawImage(this.percentImage, 29, 141, Graphics.TOP | Graphics.LEFT);
    }

    this.redrawPercent = false;
  }

  /**
   * Repaints the whole play screen from frameBuffer and the current state. drawTimer here also
   * steps the countdown when in state 5.
   */
  public final void drawBackground (Graphics g) {
    setClipRect(g, 0, 0, screenWidth, screenHeight);
    g.drawImage(this.frameBuffer, 0, 0, 20);
    this.drawBoardArea(g, 2, 2, 7, 7);
    this.drawQueue(g);
    this.drawPercent(g);
    this.drawTimer(g);
    this.fullRedraw = false;
    this.drawScore(g);
  }

  /**
   * Updates only the board picture inside frameBuffer; the screen shows it when a later redraw
   * copies the buffer.
   */
  public final void drawBackgroundImage (Graphics g) {
    Graphics bufferGraphics = this.frameBuffer.getGraphics();
    this.loadGirlImage();
    bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
    bufferGraphics.drawImage(this.backgroundImage, 5, 5, 20);
    this.backgroundImage = null;
  }

  /**
   * Chooses the backdrop by hazardCount thresholds 8, 14 and 21, or the game-over picture in state
   * 11. If loading fails, backgroundImage stays null.
   */
  public final void loadGirlImage () {
    try {
      this.backgroundImage = null;
      if (this.gameState != 11) {
        if (hazardCount < 8) {
          this.backgroundImage = Image.createImage("/girl0.png");
        } else if (hazardCount < 14) {
          this.backgroundImage = Image.createImage("/girl1.png");
        } else if (hazardCount < 21) {
          this.backgroundImage = Image.createImage("/girl2.png");
        } else {
          this.backgroundImage = Image.createImage("/girl3.png");
        }
      } else {
        this.backgroundImage = Image.createImage("/gameover.png");
      }
    } catch (Exception e) {}
  }

  /**
   * stepCol and stepRow hold the pending column and row step (-1, 0 or 1). Only border
   * cells block a move, so the piece may hover over gems and hazards; lockPiece refuses those.
   * When a move is blocked the step is dropped and placerChanged stays false.
   */
  public final void tryMove () {
    // Only one overlap test runs per move, against the stepped position.
    collisionCount = 0;
    checkOverlap();

    if (collisionCount == 0) {
      cursorCol = (byte) (cursorCol + stepCol);
      cursorRow = (byte) (cursorRow + stepRow);

      placerCol = cursorCol;
      placerRow = cursorRow;

      placerChanged = true;
      redrawPlacer = true;

      // The next blink check in the same paint sees 0, resets the cycle and redraws the placer at
      // once.
      blinkFrame = 0;
    } else {
      stepRow = stepCol = 0;
    }

    movePending = false;
  }

  /**
   * Draws width by height cells from (left,top). All indexes must stay within 0 to 10, but border
   * cells inside the area simply draw nothing.
   */
  public final void drawBoardArea (Graphics g, int left, int top, int width, int height) {
    int row = top;

    while (row < top + height) {
      int col = left;

      while (col < left + width) {
        this.drawCell(g, this.board[row][col], col, row);
        ++col;
      }

      ++row;
    }

  }

  /**
   * Draws a tile at (col,row). Cells holding -2 draw nothing, so callers may pass areas that run
   * into the border. The pixel origin is 5 + (col-2)*18, so col 8 gives 113, ending at 130.
   * cellX and cellY keep that origin for the sprite drawing in paint.
   */
  public final void drawCell (Graphics g, int tile, int col, int row) {
    if (tile != -2) {
      this.borderTop = false;
      this.borderLeft = false;
      if (col == 2) {
        this.borderLeft = true;
      }

      if (row == 2) {
        this.borderTop = true;
      }

      this.cellX = 5 + (col - 2) * 18;
      this.cellY = 5 + (row - 2) * 18;
      g.setClip(this.cellX, this.cellY, 18, 18);
      // Copying the backdrop into the cell clip erases whatever was drawn there before.
      g.drawImage(this.frameBuffer, 0, 0, 20);
      if (this.gameState == 11) {
        // During game over, sprites shift down by transitionStep while the clip stays on the cell,
        // which makes them slide out.
        this.cellY += this.transitionStep;
      }

      switch (tile) {
        case -1:
          break;
        case 19:
          g.drawImage(this.bomb2Image, this.cellX, this.cellY, 20);
          break;
        case 21:
          g.drawImage(this.bombImage, this.cellX, this.cellY, 20);
          break;
        case 22:
          g.drawImage(this.skullImage, this.cellX, this.cellY, 20);
          break;
        case 23:
          g.drawImage(this.faceImage, this.cellX, this.cellY, 20);
          break;
        default:
          g.drawImage(this.gemsImage, this.cellX - tile * 18, this.cellY, 20);
      }

      g.setColor(0);
      if (this.gameState == 11) {
        // The offset is removed again so that the black edge lines stay at the cell's origin.
        this.cellY -= this.transitionStep;
      }

      if (this.borderLeft) {
        g.fillRect(this.cellX, this.cellY, 2, 18);
      }

      if (this.borderTop) {
        g.fillRect(this.cellX, this.cellY, 18, 2);
      }

    }
  }

  /**
   * smallGemsImage is a vertical strip of 8x8 gems, so gem n sits n*8 px down.
   */
  public final void drawSmallGem (Graphics g, int gem, int x, int y) {
    setClipRect(g, x, y, 8, 8);
    g.drawImage(this.smallGemsImage, x, y - gem * 8, 20);
  }

  /**
   * Puts back the black top and left edge lines of the interior's first row and column after a
   * sprite has been drawn over a cell. It also leaves cellX, cellY and the clip set for that cell.
   */
  public final void drawCellFrame (Graphics g, int col, int row) {
    this.borderTop = false;
    this.borderLeft = false;
    if (col == 2) {
      this.borderLeft = true;
    }

    if (row == 2) {
      this.borderTop = true;
    }

    this.cellX = 5 + (col - 2) * 18;
    this.cellY = 5 + (row - 2) * 18;
    setClipRect(g, this.cellX, this.cellY, 18, 18);
    g.setColor(0);
    if (this.borderLeft) {
      g.fillRect(this.cellX, this.cellY, 2, 18);
    }

    if (this.borderTop) {
      g.fillRect(this.cellX, this.cellY, 18, 2);
    }

  }

  /**
   * placerCol and placerRow are the column and row of the placer's top-left cell. blinkFrame 4
   * selects the first sprite frame; any other value selects the frame 18 px to its right.
   */
  public final void drawPlacer (Graphics g) {
    // Draws the placer sprite on each cell the shape occupies, clipped per cell; cells outside the
    // shape are left untouched.
    int row = this.placerRow;

    while (row < this.placerRow + 3) {
      int shapeRow = row - this.placerRow;
      int y = 5 + (row - 2) * 18;
      int col = this.placerCol;

      while (col < this.placerCol + 3) {
        int shapeCol = col - this.placerCol;
        if (this.pieceShape[shapeRow][shapeCol] > -1) {
          int x = 5 + (col - 2) * 18;
          g.setClip(x, y, 18, 18);
          if (this.blinkFrame == 4) {
            g.drawImage(this.placerImage, x, y, 20);
          } else {
            g.drawImage(this.placerImage, x - 18, y, 20);
          }
        }

        ++col;
      }

      ++row;
    }

    this.redrawPlacer = false;
  }

  /**
   * Counts a hit when any occupied cell of the shape, moved by stepCol and stepRow, would land on
   * a border cell.
   */
  public final void checkOverlap () {
    byte row = 0;

    while (row < 3) {
      byte col = 0;

      while (col < 3) {
        if (this.pieceShape[row][col] > -1 && this.board[row + this.cursorRow + this.stepRow][col + this.cursorCol + this.stepCol] == -2) {
          ++this.collisionCount;
          // 99 ends both loops after the first hit
          col = 99;
          row = 99;
        }

        ++col;
      }

      ++row;
    }

  }

  /**
   * Repaints the 3x3 box under the placer and one extra row or column on the side it moved from,
   * which erases the old placer. Example: a move right from column 4 to 5 repaints columns 4 to 7.
   * A rotation has no step and takes the last branch, which adds the row above.
   */
  public final void drawCursorCell (Graphics g) {
    int top = this.placerRow;
    int bottom = this.placerRow + 2;
    int left = this.placerCol;
    int right = this.placerCol + 2;
    if (this.stepCol == -1) {
      ++right;
    } else if (this.stepCol == 1) {
      --left;
    } else if (this.stepRow == -1) {
      ++bottom;
    } else {
      --top;
    }

    // Rows and columns below 2 are border cells, which drawCell skips anyway, so clamping just
    // starts the area at the first interior cell.
    if (top < 2) {
      top = 2;
    }

    if (left < 2) {
      left = 2;
    }

    this.drawBoardArea(g, left, top, right - left + 1, bottom - top + 1);
    // Clearing the step lets moveLeft and the other move methods accept the next move.
    this.stepRow = 0;
    this.stepCol = 0;
    this.placerChanged = false;
  }

  /**
   * Draws the queue panel as small gems, 8 px per cell, with the slots spaced by a gap. Screens
   * under 160 px tall use a shorter panel, smaller gaps, and leave out slot 0.
   */
  public final void drawQueue (Graphics g) {
    int height = 81;
    int firstRow;
    int gap;
    if (screenHeight >= 160) {
      height = 123;
      firstRow = 0;
      gap = 8;
    } else {
      firstRow = 3;
      gap = 3;
    }

    g.setClip(142, 6, 24, height);
    g.drawImage(this.frameBuffer, 0, 0, 20);
    this.bgOffset = 0;

    for (byte row = (byte) firstRow; row < 12; ++row) {
      for (byte col = 0; col < 3; ++col) {
        if (row >= 3 && row < 6) {
          this.bgOffset = gap;
        } else if (row >= 6 && row < 9) {
          this.bgOffset = 2 * gap;
        } else if (row >= 9 && row < 12) {
          this.bgOffset = 3 * gap;
        } else {
          this.bgOffset = 0;
        }

        if (screenHeight >= 160) {
          this.bgOffset += 27;
        }

        if (this.nextPieceGrid[row][col] > -1) {
          // Example on a tall screen: row 3 (slot 1) lands at 6 + 0 + 8 + 27 = 41, and row 0 at 6
          // - 24 + 0 + 27 = 9.
          int y = 6 + (row - 3) * 8 + this.bgOffset;
          this.drawSmallGem(g, this.nextPieceGrid[row][col], 142 + col * 8, y);
        }
      }
    }

    this.redrawQueue = false;
  }

  /**
   * Redraws the timer bar at countdown/20 px wide (60 px for 1200 ticks) and, in play, animates
   * the clock. It then counts one tick and decides how the round ends.
   */
  public final void drawTimer (Graphics g) {
    setClipRect(g, 105, 142, 60, 15);
    g.drawImage(this.frameBuffer, 0, 0, 20);
    setClipRect(g, 105, 142, this.countdown / 20, 15);
    g.drawImage(this.timerBarImage, 105, 142, 20);
    if (this.gameState == 5) {
      // Under 80 ticks the panic clock plays sound 0 on every frame and cycles five 20-px frames,
      // with clockFrame running 0 to 9 and halved.
      if (this.countdown < 80) {
        playSound(0);
        setClipRect(g, 81, 137, 20, 20);
        g.drawImage(this.frameBuffer, 0, 0, 20);
        g.drawImage(this.clockPanicImage, 81 - this.clockFrame / 2 * 20, 137, 20);
        if (this.clockFrame++ > 8) {
          this.clockFrame = 0;
        }
      } else {
        setClipRect(g, 81, 137, 20, 20);
        g.drawImage(this.frameBuffer, 0, 0, 20);
        g.drawImage(this.clockImage, 81, 142, 20);
        setClipRect(g, 85, 146, 9, 8);
        // Twelve 9-px frames of clock hands, with clockHandFrame running 0 to 44 divided by 4.
        g.drawImage(this.clockHandsImage, 85 - this.clockHandFrame / 4 * 9, 146, 20);
        if (this.clockHandFrame++ > 43) {
          this.clockHandFrame = 0;
        }
      }

      // A round ends on timeout or when levelComplete is set, for instance by rotatePieceToFit
      // when no orientation of the next piece fits. Going on requires percentFilled ≥
      // passPercent (50); otherwise the game is over.
      if (--this.countdown < 0 || this.levelComplete) {
        this.levelComplete = false;
        if (this.percentFilled >= this.passPercent) {
          this.drawBoardArea(g, 2, 2, 7, 7);
          // countdown has already been decremented, so a positive value means the round ended early
          // and earns the time bonus.
          if (this.countdown > 0) {
            this.tallyStep = 128;
          } else {
            this.tallyStep = 108;
          }

          this.gameState = 6;
        } else {
          this.gameState = 11;
          this.transitionStep = 0;
        }
      }
    }

  }

  /**
   * Moves the next piece from slot 3 into play, turns it until it fits somewhere, and shifts the
   * queue down one slot before filling slot 0. It then repaints the board under the old cursor to
   * erase the placer and recentres the cursor at (4,4).
   */
  public final void advanceQueue (Graphics g) {
    int row;
    int col;

    for (row = 0; row < 3; ++row) {
      for (col = 0; col < 3; ++col) {
        this.pieceShape[row][col] = this.nextPieceGrid[row + 9][col];
      }
    }

    this.rotatePieceToFit();

    for (row = 0; row < 3; ++row) {
      // Copies run from the bottom slot up (rows 9 to 11 from 6 to 8, then 6 to 8 from 3 to 5,
      // then 3 to 5 from 0 to 2), so no slot is overwritten before it is copied.
      for (col = 9 - row * 3; col < 12 - row * 3; ++col) {
        for (int cell = 0; cell < 3; ++cell) {
          this.nextPieceGrid[col][cell] = this.nextPieceGrid[col - 3][cell];
        }
      }
    }

    for (row = 0; row < 3; ++row) {
      for (col = 0; col < 3; ++col) {
        this.nextPieceGrid[row][col] = -1;
      }
    }

    this.queueSlot = 0;
    this.generateShape();
    if (this.cursorCol < 2) {
      this.cursorCol = 2;
    }

    if (this.cursorRow < 2) {
      this.cursorRow = 2;
    }

    this.repaintRows = 3;
    this.pieceCols = 3;
    // The repaint is clipped to the interior; for example, cursorCol 8 leaves pieceCols = 1.
    if (this.cursorCol + 3 > 9) {
      this.pieceCols = 9 - this.cursorCol;
    }

    if (this.cursorRow + 3 > 9) {
      this.repaintRows = 9 - this.cursorRow;
    }

    this.drawBoardArea(g, this.cursorCol, this.cursorRow, this.pieceCols, this.repaintRows);
    this.redrawQueue = true;
    this.redrawPercent = true;
    this.cursorRow = this.cursorCol = 4;
    this.placerCol = this.cursorCol;
    this.placerRow = this.cursorRow;
    this.nextPieceDue = false;
  }

  /**
   * Tries each of four clockwise orientations at every top-left position from (1,1) to (7,7),
   * requiring every occupied cell to land on an empty (-1) cell. The first orientation that fits
   * is kept. If none fits, the piece has made a full turn back to its start and levelComplete ends
   * the round.
   */
  public final void rotatePieceToFit () {
    boolean flag = false;
    byte rotation = 0;

    while (rotation < 4) {
      byte col = 1;

      while (col < 8) {
        byte row = 1;

        while (row < 8) {
          this.collisionCount = 0;
          byte shapeRow = 0;

          while (shapeRow < 3) {
            byte shapeCol = 0;

            while (shapeCol < 3) {
              if (this.pieceShape[shapeRow][shapeCol] > -1 && this.board[row + shapeRow][col + shapeCol] != -1) {
                ++this.collisionCount;
                shapeCol = 99;
                shapeRow = 99;
              }

              ++shapeCol;
            }

            ++shapeRow;
          }

          if (this.collisionCount == 0) {
            // a free spot was found: leave all loops
            flag = true;
            // Setting the loop counters past their limits leaves all loops, and rotation 4 also
            // skips the turn below.
            rotation = 4;
            row = 8;
            col = 8;
          }

          ++row;
        }

        ++col;
      }

      if (rotation < 4) {
        byte[][] rotated = new byte[3][3];
        byte i = 0;

        while (i < 3) {
          byte j = 0;

          while (j < 3) {
            // rotated[i][j] = old[2-j][i] turns the 3x3 grid clockwise.
            rotated[i][j] = this.pieceShape[2 - j][i];
            ++j;
          }

          ++i;
        }

        i = 0;

        while (i < 3) {
          byte j = 0;

          while (j < 3) {
            this.pieceShape[i][j] = rotated[i][j];
            ++j;
          }

          ++i;
        }
      }

      ++rotation;
    }

    if (!flag) {
      this.levelComplete = true;
    }

  }

  /**
   * Fills slot queueSlot (base row = slot*3), whose cells must already be -1. Capping
   * difficulty at 28 keeps the index below 14, the number of shapes. Round one draws from 0..7,
   * and the range grows by one every two rounds. The second roll for indexes above 7 makes the
   * first eight more likely. The index also serves as the gem colour stored in the cells.
   */
  public final void generateShape () {
    if (this.difficulty > 28) {
      this.difficulty = 28;
    }

    // Index range is 0 to difficulty/2 - 1; for example, difficulty 20 gives 0 to 9.
    this.shapeIndex = (byte) randomInt(this.difficulty / 2);
    if (this.shapeIndex > 7) {
      this.shapeIndex = (byte) randomInt(this.difficulty / 2);
    }

    byte shape = this.shapeIndex;
    // Slot queueSlot occupies rows base to base+2 of nextPieceGrid.
    byte base = (byte) (this.queueSlot * 3);
    switch (this.shapeIndex) {
      case 0:
        this.nextPieceGrid[1 + base][0] = shape;
        this.nextPieceGrid[1 + base][1] = shape;
        this.nextPieceGrid[1 + base][2] = shape;
        break;
      case 1:
        this.nextPieceGrid[1 + base][1] = shape;
        this.nextPieceGrid[1 + base][2] = shape;
        this.nextPieceGrid[2 + base][1] = shape;
        break;
      case 2:
        this.nextPieceGrid[1 + base][0] = shape;
        this.nextPieceGrid[1 + base][1] = shape;
        this.nextPieceGrid[1 + base][2] = shape;
        this.nextPieceGrid[2 + base][1] = shape;
        break;
      case 3:
        this.nextPieceGrid[1 + base][0] = shape;
        this.nextPieceGrid[1 + base][1] = shape;
        this.nextPieceGrid[1 + base][2] = shape;
        this.nextPieceGrid[2 + base][2] = shape;
        break;
      case 4:
        this.nextPieceGrid[1 + base][0] = shape;
        this.nextPieceGrid[1 + base][1] = shape;
        this.nextPieceGrid[1 + base][2] = shape;
        this.nextPieceGrid[0 + base][2] = shape;
        break;
      case 5:
        this.nextPieceGrid[0 + base][0] = shape;
        this.nextPieceGrid[0 + base][1] = shape;
        this.nextPieceGrid[1 + base][1] = shape;
        this.nextPieceGrid[1 + base][2] = shape;
        break;
      case 6:
        this.nextPieceGrid[2 + base][0] = shape;
        this.nextPieceGrid[2 + base][1] = shape;
        this.nextPieceGrid[1 + base][1] = shape;
        this.nextPieceGrid[1 + base][2] = shape;
        break;
      case 7:
        this.nextPieceGrid[0 + base][0] = shape;
        this.nextPieceGrid[0 + base][1] = shape;
        this.nextPieceGrid[1 + base][0] = shape;
        this.nextPieceGrid[1 + base][1] = shape;
        break;
      case 8:
        this.nextPieceGrid[0 + base][0] = shape;
        this.nextPieceGrid[0 + base][1] = shape;
        this.nextPieceGrid[0 + base][2] = shape;
        this.nextPieceGrid[1 + base][0] = shape;
        this.nextPieceGrid[2 + base][0] = shape;
        break;
      case 9:
        this.nextPieceGrid[0 + base][0] = shape;
        this.nextPieceGrid[0 + base][1] = shape;
        this.nextPieceGrid[0 + base][2] = shape;
        this.nextPieceGrid[1 + base][1] = shape;
        this.nextPieceGrid[2 + base][1] = shape;
        break;
      case 10:
        this.nextPieceGrid[1 + base][0] = shape;
        this.nextPieceGrid[1 + base][1] = shape;
        this.nextPieceGrid[1 + base][2] = shape;
        this.nextPieceGrid[2 + base][0] = shape;
        this.nextPieceGrid[2 + base][2] = shape;
        break;
      case 11:
        this.nextPieceGrid[0 + base][0] = shape;
        this.nextPieceGrid[1 + base][0] = shape;
        this.nextPieceGrid[1 + base][1] = shape;
        this.nextPieceGrid[1 + base][2] = shape;
        this.nextPieceGrid[2 + base][2] = shape;
        break;
      case 12:
        this.nextPieceGrid[2 + base][0] = shape;
        this.nextPieceGrid[1 + base][0] = shape;
        this.nextPieceGrid[1 + base][1] = shape;
        this.nextPieceGrid[1 + base][2] = shape;
        this.nextPieceGrid[0 + base][2] = shape;
        break;
      case 13:
        this.nextPieceGrid[1 + base][0] = shape;
        this.nextPieceGrid[1 + base][1] = shape;
        this.nextPieceGrid[1 + base][2] = shape;
        this.nextPieceGrid[0 + base][1] = shape;
        this.nextPieceGrid[2 + base][1] = shape;
    }

    // turn the new piece two or three times
    int rotations = randomInt(2) + 1;

    do {
      byte[][] copy = new byte[3][3];
      byte i = 0;

      while (i < 3) {
        byte j = 0;

        while (j < 3) {
          copy[i][j] = this.nextPieceGrid[i + base][j];
          ++j;
        }

        ++i;
      }

      i = 0;

      while (i < 3) {
        byte j = 0;

        while (j < 3) {
          // The same clockwise turn as in rotatePieceToFit, applied inside the slot.
          this.nextPieceGrid[i + base][j] = copy[2 - j][i];
          ++j;
        }

        ++i;
      }
    }
    while (rotations-- > 0);

  }

  /**
   * The selection handler; what it does depends on gameState. In play it locks the piece if every
   * occupied cell is free. On the language screen it stores the choice. On the title it confirms
   * name entry or opens the menu, and in the menu it acts on the chosen item.
   */
  public final void lockPiece () {
    if (gameState == 5) {
      // place piece
      collisionCount = 0;
      byte row = 0;

      while (row < 3) {
        byte col = 0;

        while (col < 3) {
          // Only cells above -1 (gems, bombs, skulls, faces) block. Border cells are left to
          // tryMove and rotatePiece.
          if (this.pieceShape[row][col] > -1 && this.board[row + this.cursorRow][col + this.cursorCol] > -1) {
            ++this.collisionCount;
            col = 99;
            row = 99;
          }

          ++col;
        }

        ++row;
      }

      if (this.collisionCount == 0) {
        score = score + 10;
        redrawScore = true;
        ++piecesPlaced;

        for (byte i = 0; i < 3; ++i) {
          for (byte j = 0; j < 3; ++j) {
            if (this.pieceShape[i][j] > -1) {
              this.board[i + this.cursorRow][j + this.cursorCol] = this.pieceShape[i][j];
              ++this.fillCount;

              // The 7x7 interior has 49 cells, and 1000/490 is 100/49. Example: 25 cells give
              // 25000/490 = 51, which passes 50 and plays the milestone sound once per round.
              percentFilled = 1000*fillCount/490;
              if (this.percentFilled >= 50 && !this.milestoneReached) {
                this.milestoneReached = true;
                this.playSound(3);
              }

              if (this.percentFilled >= 100) {
                // All 49 cells filled gives 100 and the full-board bonus of state 9.
                this.gameState = 9;
                this.percentStep = 5;
              }
            }
          }
        }

        this.nextPieceDue = true;
      }

    } else if (gameState == 0) {
      // The language menu's index 1 to 6 becomes the language directly.
      languageIndex = menuIndex;
      host.midlet.setLanguage(languageIndex);
      playerName = host.midlet.getText("EMPTY");
      byte index = 0;
      while (index < 5) {
        highScoreNames[index] = host.midlet.getText("EMPTY");
        index++;
      }

      saveScores();

      gameState = 1;
      needsLoad = true;
      countdown = 25;

    } else if (gameState == 3) {
      if (enteringName) {
        // Position 5 is END: the edited name is kept as playerName for the next high score and
        // saved.
        if (cursorCol == 5) {
          playerName = highScoreNames[rankingIndex];
          enteringName = false;
          needsRedraw = true;
          saveScores();
        } else {
          cursorCol++;
        }
      } else {
        gameState = 2;
        needsRedraw = true;
        // State 2 decrements countdown, and the menu ignores fire until it reaches 0. This stops
        // the press that left the title screen from also picking an item.
        countdown = 5;
      }
    } else if (gameState == 2 && countdown <= 0) {
      // main menu selection

      switch (menuPage) {
        case 0:
          switch (menuIndex) {
            case 0:
              menuDirty = true;
              startChosen = true;
              transitionFrames = 2;
              break;
            case 1:
              host.showHelp();

              // The menu stays on the main page with its first item selected.
              menuIndex = 0;
              break;
            case 2:
              needsRedraw = true;
              menuPage = 1;
              menuIndex = 0;
              break;
            case 3:
              gameState = 3;
              needsRedraw = true;
              showRanking = true;
              enteringName = false;
              break;
            case 4:
              stopSound();
              // notifyDestroyed tells the platform that the MIDlet has ended.
              host.midlet.notifyDestroyed();
              break;
          }
          break;

        case 1:
          needsRedraw = true;

          switch (menuIndex) {
            case 0:
              if (soundOn == 1) {
                stopSound();
                // Off is stored as -1, which saveScores writes and loadScores keeps.
                soundOn = -1;
              } else {
                soundOn = 1;
                playSound(5);
              }
              saveScores();
              break;
            case 1:
              menuPage = 2;
              // Page-2 indexes 0 to 5 match languages 1 to 6.
              menuIndex = (byte) (languageIndex - 1);
              break;
            case 2:
              menuIndex = 0;
              menuPage = 0;
              break;

          }
          break;

        case 2:
          languageIndex = (byte) (menuIndex + 1);

          host.midlet.setLanguage(languageIndex);

          playerName = host.midlet.getText("EMPTY");

          int i = 0;
          while (i < 5) {
            // Only empty entries (score 0) get the placeholder in the new language; real names
            // stay.
            if (highScores[i] == 0) {
              highScoreNames[i] = host.midlet.getText("EMPTY");
            }
            i++;
          }
          saveScores();

          menuIndex = 0;
          menuPage = 1;
          needsRedraw = true;

          break;
      }

    }

  }

  /**
   * In play this requests a one-cell move unless another is pending. In name entry it moves the
   * cursor, wrapping over the five letters and END (0 to 5).
   */
  public final void moveLeft () {
    if (gameState == 5 && stepCol == 0 && stepRow == 0) { // move left
      stepCol = -1;
      movePending = true;
    } else if (enteringName) { // move name cursor left
      cursorCol--;
      if (cursorCol < 0) {
        cursorCol = 5;
      }
    }

  }

  public final void moveRight () {
    if (gameState == 5 && stepCol == 0 && stepRow == 0) { // move right
      stepCol = 1;
      movePending = true;
    } else if (enteringName) { // move name cursor right
      cursorCol++;
      if (cursorCol > 5) {
        cursorCol = 0;
      }
    }
  }

  /**
   * In play this requests a move up; in the menus it selects the item above; in name entry it
   * starts shifting the letter back.
   */
  public final void moveUp () {
    if (gameState == 5 && stepCol == 0 && stepRow == 0) {
      stepRow = -1;
      movePending = true;
    } else if (gameState == 2 || gameState == 0) {
      menuIndex--;
      menuDirty = true;
    } else if (enteringName) {
      rotateLeftHeld = true;
    }

  }

  public final void moveDown () {
    if (gameState == 5 && stepCol == 0 && stepRow == 0) {
      stepRow = 1;
      movePending = true;
    } else if (gameState == 2 || gameState == 0) {
      menuIndex++;
      menuDirty = true;
    } else if (enteringName) {
      rotateRightHeld = true;
    }

  }

  /**
   * Turns the piece in place, clockwise or counter-clockwise. Cells that land on the border push
   * the cursor inward: one step for the inner border line and two for the outer. Example:
   * cursorCol 1 with a cell now in shape column 0 covers board column 1, so cursorCol becomes 2.
   */
  public final void rotatePiece (boolean clockwise) {
    if (gameState == 5) {
      this.hitRow10 = false;
      this.hitRow9 = false;
      this.hitCol10 = false;
      this.hitCol9 = false;
      this.hitRow0 = false;
      this.hitRow1 = false;
      this.hitCol0 = false;
      this.hitCol1 = false;
      byte[][] copy = new byte[3][3];

      byte row;
      byte col;
      for (row = 0; row < 3; ++row) {
        for (col = 0; col < 3; ++col) {
          copy[row][col] = this.pieceShape[row][col];
        }
      }

      for (row = 0; row < 3; ++row) {
        for (col = 0; col < 3; ++col) {
          if (clockwise) {
            this.pieceShape[row][col] = copy[2 - col][row];
          } else {
            // copy[col][2-row] is the counter-clockwise turn, the reverse of the clockwise
            // copy[2-col][row].
            this.pieceShape[row][col] = copy[col][2 - row];
          }

          // remember which border rows/columns the turned piece hits
          if (this.board[row + this.cursorRow][col + this.cursorCol] == -2 && this.pieceShape[row][col] > -1) {
            if (col + this.cursorCol == 0) {
              this.hitCol0 = true;
            }

            if (col + this.cursorCol == 1) {
              this.hitCol1 = true;
            }

            if (row + this.cursorRow == 0) {
              this.hitRow0 = true;
            }

            if (row + this.cursorRow == 1) {
              this.hitRow1 = true;
            }

            if (col + this.cursorCol == 10) {
              this.hitCol10 = true;
            }

            if (col + this.cursorCol == 9) {
              this.hitCol9 = true;
            }

            if (row + this.cursorRow == 10) {
              this.hitRow10 = true;
            }

            if (row + this.cursorRow == 9) {
              this.hitRow9 = true;
            }
          }
        }
      }

      // The inner line (col 1) is checked first; a cell on col 0 alone needs two steps.
      if (this.hitCol1) {
        ++this.cursorCol;
      } else if (this.hitCol0) {
        this.cursorCol += 2;
      }

      if (this.hitRow1) {
        ++this.cursorRow;
      } else if (this.hitRow0) {
        this.cursorRow += 2;
      }

      if (this.hitCol9) {
        --this.cursorCol;
      } else if (this.hitCol10) {
        this.cursorCol -= 2;
      }

      if (this.hitRow9) {
        --this.cursorRow;
      } else if (this.hitRow10) {
        this.cursorRow -= 2;
      }

      this.placerCol = this.cursorCol;
      this.placerRow = this.cursorRow;
      this.redrawPlacer = true;
      this.placerChanged = true;
    }
  }

  public final void setClipRect (Graphics g, int x, int y, int width, int height) {
    g.setClip(x, y, width, height);
  }

  /**
   * The shadow is the same text in black offset by 1 px down and right, drawn first so the
   * coloured text lies over it.
   */
  public final void drawText (Graphics g, String text, int x, int y, int anchor, boolean shadow, int color) {
    g.setFont(this.font);
    if (shadow) {
      g.setColor(0);
      g.drawString(text, x + 1, y + 1, anchor);
    }

    g.setColor(color);
    g.drawString(text, x, y, anchor);
  }

  /**
   * Returns the name with the letter at cursorCol moved step places through a 28-character
   * alphabet of A to N, Ñ, O to Z and space, wrapping at both ends. Example: A with step -1 gives
   * (0 - 1 + 28) % 28 = 27, the space.
   */
  public final String shiftLetter (String name, int step) {
    String result = "";

    for (byte i = 0; i < 5; i++) {
      if (i != this.cursorCol) {
        result = result + name.substring(i, i + 1);
      } else {
        String letters = "ABCDEFGHIJKLMN\u00d1OPQRSTUVWXYZ ";
        // A character not in the alphabet gives indexOf -1, so step +1 turns it into A.
        int letter = (letters.indexOf(name.substring(i, i + 1)) + step + letters.length()) % letters.length();
        // the Ñ is only offered in Spanish
        if (languageIndex != 2 && letter == 14) {
          if (step == -1) {
            letter = 13;
          } else if (step == 1) {
            letter = 15;
          }
        }

        result = result + letters.substring(letter, letter + 1);
      }
    }

    return result;
  }

  /**
   * Loads every sprite the game and the title screen use. All sprites stay loaded for the life of
   * the object, unlike frameBuffer and backgroundImage.
   */
  public final void loadImages () {
    System.gc();
    try {
      bombImage = Image.createImage("/bomb.png");
      bomb2Image = Image.createImage("/bomb2.png");
      clockImage = Image.createImage("/clock.png");
      clockHandsImage = Image.createImage("/clockhands.png");
      clockPanicImage = Image.createImage("/clockpanic.png");
      endImage = Image.createImage("/end.png");
      explosionImage = Image.createImage("/explosion.png");
      faceImage = Image.createImage("/face.png");
      face2SkullImage = Image.createImage("/face2skull.png");
      flagSwipeImage = Image.createImage("/flagswipe.png");
      flagWaveImage = Image.createImage("/flagwave.png");
      gameOverText = Image.createImage("/gameover_txt.png");
      gemsImage = Image.createImage("/gems.png");
      hostessImage = Image.createImage("/hostess.png");
      numbersImage = Image.createImage("/numbers.png");
      percentImage = Image.createImage("/percent_img.png");
      percentAnimImage = Image.createImage("/percentanim.png");
      placerImage = Image.createImage("/placer.png");
      skullImage = Image.createImage("/skull.png");
      skullBombImage = Image.createImage("/skull2bomb.png");
      smallGemsImage = Image.createImage("/smallgems.png");
      timerBarImage = Image.createImage("/timerbar.png");

      scoreText = Image.createImage("/score_txt.png");
      hiScoreText = Image.createImage("/hiscore_txt.png");
      roundText = Image.createImage("/round_txt.png");

      cloudsImage = Image.createImage("/clouds.png");
      dojoImage = Image.createImage("/dojo.png");

    } catch (Exception e) {

    }
  }

  public final void clearCache () {
    // The screens that follow rebuild these before they draw them.
    frameBuffer = null;
    backgroundImage = null;
  }

  /**
   * Only the game states 4 to 10 can be paused; other states keep running.
   */
  public final void pauseGame () {
    switch (gameState) {
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
        savedState = gameState;
        gameState = 12;
        needsRedraw = true;
        stopSound();
        break;
    }
  }

  public final void resumeGame () {
    // resetFlags forces every part to redraw, because the pause screen has covered the play area.
    gameState = savedState;
    resetFlags();
  }

  /**
   * bound must be positive, since % by 0 throws an ArithmeticException.
   */
  public static int randomInt (int bound) {
    return Math.abs(random.nextInt()) % bound;
  }

  /**
   * Sounds play only while sound is on (soundOn 1).
   */
  public final void playSound (int sound) {
    if (soundOn == 1) {
      midiPlayer.playSound(sound);
    }

  }

  /**
   * Stops playback whatever soundOn holds.
   */
  public final void stopSound () {
    midiPlayer.stopSound(5);
  }

}
