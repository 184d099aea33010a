import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GGPMIDlet extends MIDlet {
	
	/* GUI components */
	public GameCanvas gameCanvas;
        public HelpForm helpForm;

	/* Runtime language bundle */
	public Hashtable strings;
	
	
	/** Constructor */
	public GGPMIDlet() {
		System.out.println("GGPMIDlet");
		System.out.println("End of GGPMIDlet");
	}

        public final void setLanguage(byte language)
        {
          // Builds the resource path from the number, e.g. 3 gives "/3.txt".
          String name = "/" + language + ".txt";
          loadBundle(name);
        }

        public final void showHelp()
        {
          // Stops the frame loop while the form is shown; the form's back command restarts it.
          gameCanvas.stopLoop();
          String lines[] = { getText("HELP") };
          helpForm = new HelpForm(this, getText("GAME_NAME"), lines);
          Display.getDisplay(this).setCurrent(helpForm);
        }

	public final void startApp() {
		try {
			System.out.println("startApp");
			// The first call builds the GameCanvas and GameScreen; a resume after pauseApp
			// shows them again and restarts the loop, so the game goes on.
			if (gameCanvas == null)
				gameCanvas = new GameCanvas(this, Display.getDisplay(this));
			Display.getDisplay(this).setCurrent(gameCanvas);
			gameCanvas.startLoop();
			System.out.println("End of startApp");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void pauseApp() {
		gameCanvas.stopLoop();
	}

	public final void destroyApp(boolean unconditional) {
		gameCanvas.stopLoop();
	}

	/* Loads a given resource as a locale bundle */
	private final void loadBundle(String resource) {
		// The table is replaced before reading, so a missing or rejected file leaves it empty and
		// getText returns "" for every key.
		this.strings = new Hashtable();
		DataInputStream in = null;

                try {
                    in = new DataInputStream(getClass().getResourceAsStream(resource));

                    /* Read the first 2 bytes to check unicode BOM */
                    if (((in.read() & 0xff) != 0xfe) || ((in.read() & 0xff) != 0xff)) {
                        in.close();
                        return;
                    }
                } catch (Exception ex) {

                    return;
                }

                String line = readLine(in);
                String key = null;
                String value = null;
                String front = "";
                while (line != null) {
                    // Blank lines and lines starting with '#' are skipped.
                    if ((line != null) && (line.trim().equals("") == false) && (line.trim().charAt(0) != '#')) {
                        line = line.trim();
                        String aux = "";
                        if (front.equals("")) {
                            // The key is the text before the first '#', and the value starts after
                            // the first '$'.
                            key = line.substring(0, line.indexOf("#")).trim();
                            value = line.substring(line.indexOf("$") + 1, line.length());
                            aux = value;
                        } else {
                            aux = line;
                        };
                        // A value ends with "$#". Until then, lines are collected into front and
                        // joined with "\n".
                        if (aux.endsWith("$#")) {
                            value = (front + aux.substring(0, aux.length() - 2));
                            front = "";
                            this.strings.put(key, value);
                        } else {
                            front += (aux + "\n");
                        };
                    }

                    line = readLine(in);
                }

                try {
                    in.close();
                } catch (Exception ex) {
                }
	}


	/* Reads one text line from a UTF-16 encoded input stream */
	private final String readLine(DataInput in) {		
		StringBuffer buf = new StringBuffer();
		try {
			char chr;
			do {
				chr = in.readChar();
				// The CR is kept in the buffer; callers trim it off.
				buf.append(chr);
			} while (chr != '\r');
	
			/* Read the LF character as well, but don't add it into the stringBuffer */
			if (chr == '\r')
				in.readChar();
		} catch (IOException e) {
			/* End of stream */	
			if (buf.length() == 0) {
				// Null only when nothing was read. A final line without CR is returned as read.
				return null;
			}
		}
		
		return buf.toString();
	}

	/* Accessor for localized message */
	public final String getText(String key) {
		key = (String) this.strings.get(key);

		// Missing keys give "" rather than null.
		return (key == null) ? "" : key;
	}
}
