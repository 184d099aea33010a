/*
 * Runs a repaint loop on its own thread, draws the GameScreen centred on the display, and turns
 * keypad presses into GameScreen calls. startLoop and stopLoop share the volatile thread field:
 * run keeps going only while that field still holds the thread running it, so clearing or
 * replacing the field ends the old loop. Key handling reads and sets the engine's actionHeld flag,
 * and keyReleased clears it, so the press and release handlers must stay paired.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable
{
  /**
   * Target frame time in milliseconds; run waits for whatever part of it the repaint request did
   * not use.
   */
  public int frameDelay = 60;
  public final GGPMIDlet midlet;
  public final boolean isColor;
  public volatile Thread thread = null;
  public final GameScreen engine;
  /**
   * Display size is captured once at construction and is used by paint to centre the engine's
   * drawing.
   */
  public int width = getWidth();
  public int height = getHeight();
  
  public final void showHelp()
  {
    midlet.showHelp();
  }


  public final void showNotify()
  {
    if(engine != null)
      engine.resetFlags();
  }

  public GameCanvas( GGPMIDlet midlet, Display display )
  {
    this.midlet = midlet;
    isColor = display.isColor();
    
    engine = new GameScreen( isColor, this );
  }

  /**
   * A new thread replaces the field, so a loop that is still running sees a different thread at
   * its next check and exits.
   */
  public final synchronized void startLoop()
    {
        thread = new Thread(this);
        thread.start();
    }

    /**
     * No notify is sent, so the loop notices only after its current wait times out, up to
     * frameDelay ms later.
     */
    public final synchronized void stopLoop()
    {
        thread = null;
    }

    public final void run()
    {
        Thread currentThread = Thread.currentThread();

        try
        {
            while ( currentThread == thread )
            {
                long startTime = System.currentTimeMillis();
                // repaint only queues a paint, so timeTaken mostly measures the request and the
                // wait is usually close to the full frameDelay.
                repaint( 0 , 0 , this.getWidth(), this.getHeight() );

                long timeTaken = System.currentTimeMillis() - startTime;

                // Example: if 15 ms pass, the thread waits 45 ms, which gives about one frame
                // every 60 ms.
                if (timeTaken < frameDelay)
                {
                    synchronized(this)
                    {
                        wait(frameDelay - timeTaken);
                    }
                }
            }
        }
        catch (InterruptedException e)
        {
        }
    }

    public final void paint( Graphics g )
    {
      try
      {
        // Subtracting the current translation makes the final origin absolute: a width of 128 and
        // a screenWidth of 120 put the origin at x = 4 whatever translation came in.
        int xTranslate = ((width - engine.screenWidth)>>1) - g.getTranslateX();
        int yTranslate = ((height - engine.screenHeight)>>1) - g.getTranslateY();
        g.translate(xTranslate , yTranslate);
        // Any exception during drawing is swallowed, so that frame is simply left incomplete.
        engine.paint(g);
      }
      catch(Exception e)
      {
      }
    }

    public final void keyPressed( int keyCode )
    {
      try
      {
        // In state 12, any key only calls resumeGame.
        if(engine.gameState == 12)
        {
          engine.resumeGame();
        }
        else
        {
          switch (keyCode)
          {
            // Number keys are matched by their character codes, which are the MIDP codes for the
            // keypad digits; any other key falls to the game-action mapping below.
            case '0':
            case '8':
              engine.moveDown();
              break;

            case '2':
              engine.moveUp();
              break;

            case '1':
            case '7':
              engine.rotatePiece( false );
              break;

            case '3':
            case '9':
              engine.rotatePiece( true );
              break;

            case '4':
              engine.moveLeft();
              break;

            case '6':
              engine.moveRight();
              break;

            case '#':
              engine.pauseGame();
              break;
            case '*':
              engine.beginGameOver();
              break;

            case '5':
            {
              // actionHeld stops a held key from repeating lockPiece until keyReleased clears it.
              if( !engine.actionHeld )
              {
                engine.actionHeld = true;
                engine.lockPiece();
              }
              break;
            }

            default:
            {
              switch ( getGameAction( keyCode ) )
              {
                case GameCanvas.FIRE :
                {
                  if( !engine.actionHeld )
                  {
                    engine.actionHeld = true;
                    engine.lockPiece();
                  }
                  break;
                }

                case GameCanvas.UP :
                {
                  engine.moveUp();
                  break;
                }

                case GameCanvas.DOWN :
                {
                  engine.moveDown();
                  break;
                }

                case GameCanvas.LEFT :
                {
                  engine.moveLeft();
                  break;
                }

                case GameCanvas.RIGHT :
                {
                  engine.moveRight();
                  break;
                }
              }
            }
          }
        } 
      }
      catch(Exception e)
      {
      }
    }

    public final void keyReleased(int keyCode)
    {
      try
      {
        if(engine.enteringName == true)
          engine.rotateLeftHeld = engine.rotateRightHeld = false;
        
        engine.actionHeld = false;
      }
      catch(Exception e)
      {
      }
   }
}
