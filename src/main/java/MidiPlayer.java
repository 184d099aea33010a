/*
 * Loads six MIDI resources into realized Players and plays, stops or loops them by index.
 * soundFiles and soundSizes are parallel arrays, so the same index names a file and its byte
 * length. playSound rewinds before each start, and the listener restarts the theme at index 5
 * whenever it ends, which makes it loop.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class MidiPlayer implements PlayerListener {

    public static final String soundFiles[] =
        {
            "/alarm.mid",
            "/complete.mid",
            "/gameover.mid",
            "/safety.mid",
            "/start.mid",
            "/theme.mid"
        };
    /**
     * Each size must not exceed its file's length, because readFully throws at end of stream, and
     * that exception ends the whole loading loop.
     */
    public static final int soundSizes[] =
        {
            730,
            525,
            836,
            320,
            598,
            7284
        };
    public Player[] players;

    public MidiPlayer(GameScreen engine)
    {
        players = new Player[soundSizes.length];
    }

    public void loadSounds()
    {
        try
        {
            // Any failure stops the loop, so later players stay null and the theme listener is not
            // attached; playSound and stopSound skip null entries.
            for ( int i=0; i < soundFiles.length; i++ )
            {
                byte[] tmpBuff;
                InputStream is = getClass().getResourceAsStream( soundFiles[i] );
                
                tmpBuff = new byte[soundSizes[i]];
                new DataInputStream( is ).readFully( tmpBuff );

                ByteArrayInputStream byteIn = new ByteArrayInputStream( tmpBuff );
                
                Player player = Manager.createPlayer( byteIn , "audio/midi" );
                player.realize();
                byteIn.close();
                players[i] = player;
                is.close(); // close stream
             }
            
            players[5].addPlayerListener(this);
        }
        catch ( MediaException me )
        {
            System.err.println( "Media Exception in " + me.toString() );
        }
        catch ( Exception e )
        {
            System.err.println( "Midi sound load failure " + e.toString() );
        }
    }

    /*
    * Plays the given tune from its start.
    */
    public void playSound( int tune )
    {
        try
        {
            if ( players[tune] == null )
                return;
            // Prefetching here covers the first play of each tune, since loading only realizes the
            // players.
            if ( players[tune].getState() != Player.PREFETCHED )
            players[tune].prefetch();
            
            // Rewinding makes a repeated call restart the tune rather than resume it; tune must be
            // an index from 0 to 5.
            players[tune].setMediaTime( 0 );
            players[tune].start();
        }
        catch ( MediaException me )
        {
            System.err.println( "Media Exception in testMidi" + me.toString() );
        }
    }

    public void stopSound( int tune )
    {
        try
        {
           if ( players[tune] != null )
           players[tune].stop();
        }
        catch ( MediaException me )
        {
            System.err.println( "Media Exception in testMidi" + me.toString() );
        }
    }

    public void playerUpdate( Player player , String event , Object data)
    {
      try
      {
         // Only the theme player is restarted when its media ends, which keeps the background
         // music looping.
         if ( event == PlayerListener.END_OF_MEDIA
           && player == players[5])
         players[5].start();
      }
      catch ( MediaException me )
      {
         System.err.println( "Media Exception in playerUpdate " + me.toString() );
      }
   }
}
