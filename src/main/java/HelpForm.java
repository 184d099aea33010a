/*
 * Shows a form whose title and text the caller supplies, with one Back command that returns to the
 * game canvas, restarts its loop and clears the engine's flags.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public class HelpForm extends Form implements CommandListener
{
  public StringItem items[];
  public int index;
  public final GGPMIDlet midlet;
  public final Command backCommand;

  public HelpForm( GGPMIDlet midlet, String title, String lines[] )
  {
    super( title );

    this.midlet = midlet;
    items = new StringItem[lines.length];
    for ( int i = 0; i < lines.length; i++ )
       items[i] = new StringItem( "", lines[i] );
    index = 0;

    append( items[index] );
    backCommand = new Command( midlet.getText( "BACK" ), Command.BACK , 2 );
    this.addCommand( backCommand );
    this.setCommandListener( this );
  }

  public void commandAction  ( Command c, Displayable d )
  {
    if(c == backCommand )
    {
      Display.getDisplay ( midlet ).setCurrent( midlet.gameCanvas );
      // Restarts the loop that showHelp stopped. It then calls resetFlags, the same call
      // showNotify makes.
      midlet.gameCanvas.startLoop();
      // Drops the MIDlet's reference, so the next showHelp builds a new form.
      midlet.helpForm = null;
      midlet.gameCanvas.engine.resetFlags();
    }
  }
}
