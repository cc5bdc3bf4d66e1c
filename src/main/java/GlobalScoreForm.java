/*
 * Shows an online top-ten list. fetchScores posts a waiting line and reads the whole HTTP response
 * into rawData. parseScores splits that text into name and score pairs, rebuilds the form with the
 * ranking and adds a Back command. commandAction returns to the midlet's main menu, empties the
 * form and drops Back so the next fetch starts clean, and any failure while fetching shows an
 * error alert over the main menu.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

final class GlobalScoreForm extends Form implements CommandListener {

	HAPPYHOURS_N60 midlet;
	HttpConnection connection;
	private String[][] scoreTable;
	private String rawData; //to receive data from server
	private Command backCommand;
        private Alert errorAlert;
	
	GlobalScoreForm(HAPPYHOURS_N60 midlet) {
		super("Global Scorecard");
		this.midlet = midlet;
		backCommand = new Command("Back", Command.BACK, 1);
		errorAlert = new Alert("Connection Error");
        errorAlert.setString("Couldn't retrieve data from the server.");
        errorAlert.setType(AlertType.ERROR);
        errorAlert.setTimeout(3000);
		
		this.setCommandListener(this);
        
	}
        public final void fetchScores() {
            append("Please wait while retrieving online scores...");
		try {
					// clean up score table first and rawData string.
					scoreTable = null;
					// Eleven rows of name and score: parseScores fills rows in order and displays
					// the first ten.
					scoreTable = new String[11][2]; //rows, columns
					rawData = "";
					connection = (HttpConnection) Connector.open("http://www.scores.example/backend/globalhighscore.asp?game=HAPPYHOURS&series=N60&country=southafrica&top=10");

					InputStream in = connection.openInputStream();
					// getLength returns -1 when the length is unknown, which sends reading to the
					// byte-by-byte loop below.
					int N = (int) connection.getLength();

					connection.getResponseCode();

					int x;
					if (N>0) {
						byte [] data;
						data = new byte[N];
						// a single read may return fewer bytes than requested
						int offset = 0;
						int count;
						while (offset < N && (count = in.read(data, offset, N - offset)) != -1) {
							offset += count;
						}

						
						// Each byte becomes one char; no charset decoding is done.
						for (int k=0; k<data.length; k++) {
							rawData = rawData + (char) data[k];
						}
						
					} else {
						while ((x = in.read()) >= 0 ) {
							rawData = rawData + (char) x;
						}
					}

					parseScores(); // to put name and scores in array.
				} catch (Exception ioex) {
                                        // The alert is shown with mainMenu as the screen that
                                        // follows it, and the form is emptied so a later fetch
                                        // does not start with the old waiting line.
                                        midlet.prepareMenu();
                                        midlet.display.setCurrent(errorAlert,midlet.mainMenu);
					while (size() > 0) {
						delete(size() - 1);
					}
					ioex.printStackTrace();

				} finally {
					try {
						connection.close();
						connection = null;
						System.gc();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
        }

	private void parseScores() {
		try {
			//scoreTable[row][column]; entries are separated by "~~"
			
			int row = 0;
			int column = 0;
			// Item 0 is the waiting line appended by fetchScores.
			this.delete(0);	// remove the waiting message
			
			scoreTable[0][0] = "";
			for (int i=0; i<rawData.length(); i++) {
				// For example, "Ann~~120~~Bob~~95" fills row 0 with Ann and 120. The next "~~",
				// coming after a score, starts row 1 with Bob and 95. The i++ below skips the
				// second '~'.
				if (rawData.charAt(i) == '~' && rawData.charAt(i+1) == '~') {
					if (column == 1) {
						//starting another row
						row++;
						column = 0;
					} else {
						//another column in same row
						column++;
					}
					// Each new cell starts as "" so characters can be appended to it; cells that
					// are never reached stay null.
					scoreTable[row][column] = "";
					i++;
					
				} else {
					scoreTable[row][column] = scoreTable[row][column] + rawData.charAt(i);
				}
				
			}
                 
			while (this.size() > 0) {
				this.delete(size()-1);
			}
                     //Title
                     append("Top 10 scores\n");
                     for(int i=0; i<10; i++) {
                    	 // Rows that are null, empty or the text "null" show "No player played" in
                    	 // place of a ranked entry.
                    	 if (scoreTable[i][0] != null && scoreTable[i][0].length() != 0 && !scoreTable[i][0].equals("null")) { 
                             this.append("" + (i + 1) + ". " + scoreTable[i][0] + " - " + scoreTable[i][1] + "\n");
                    	 } else if (scoreTable[i][0] == null || scoreTable[i][0].length() == 0 || scoreTable[i][0].equals("null")){
                    		 append("No player played");
                    	 }
                     }
              
		} catch (Exception ioex) {
			ioex.printStackTrace();
		}
                // Back is added even when parsing throws, so the user can still leave the form.
                this.addCommand(backCommand);
		
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == backCommand) {
			try {
				System.gc();
			} catch (Exception e) {
				e.printStackTrace();
			}
            midlet.prepareMenu();
            midlet.display.setCurrent(midlet.mainMenu);
            
            while (size() > 0) {
				delete(size() - 1);
			}
            // With Back removed, the empty form carries no command until the next parse adds it
            // again.
            this.removeCommand(backCommand);
			
			
		}
	}
}
