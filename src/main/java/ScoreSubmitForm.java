/*
 * Collects the player's name, email and country for one finished score, then either saves it to
 * the local top-five table or sends it to the score server and saves it afterwards. The form is
 * pre-filled from the midlet's player fields and writes them back. updateTopScores slots the score
 * into the midlet's topScores and topNames and flattens both into the static scoreData string,
 * which saveScores writes as record 1 of the _HAPPYHOURS record store. loadScores must run first
 * so that record 1 exists; the static store is shared by every method and released by closeStore.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

//This class handles name submission and back up of top scores to
//record store.
public final class ScoreSubmitForm extends Form implements CommandListener {

    HAPPYHOURS_N60 midlet;
    //Whether OK submits the score online or only saves it locally.
    boolean submitOnline;
    /**
     * The score being submitted, fixed at construction.
     */
    int score;
    /**
     * HTTP status of the last submitScore request.
     */
    int responseCode;
    HttpConnection connection;
    /**
     * Opened and closed around each operation; null while no store is open.
     */
    static RecordStore store;
    /**
     * The top-five table and player details as one delimited string, shared by loadScores,
     * updateTopScores and the record store.
     */
    static String scoreData;

    //Constructor creates fields for name, email and country of player.
    public ScoreSubmitForm(boolean submitOnline, int score, HAPPYHOURS_N60 midlet) {
        super("Submit Your Score");
        this.midlet = midlet;
        this.submitOnline = submitOnline;
        this.score = score;
        okCommand = new Command("OK", Command.SCREEN, 1);
        cancelCommand = new Command("Cancel", Command.CANCEL, 1);
        nameField = new TextField("Your name:", "", 15, TextField.ANY);
        emailField = new TextField("Email:", "", 30, TextField.ANY);
        countryField = new TextField("Country:", "", 15, TextField.ANY);
        // Pre-filling from the midlet carries the last entered details over to the next score.
        nameField.setString(midlet.playerName);
        emailField.setString(midlet.playerEmail);
        countryField.setString(midlet.playerCountry);

        this.addCommand(okCommand);
        this.addCommand(cancelCommand);

        this.append(nameField);
        this.append(emailField);
        this.append(countryField);
        
        this.setCommandListener(this);
    }

    //This method handles user's activities.
    public final void commandAction(Command c, Displayable d) {
        // A local save needs a non-empty name; an empty name leaves the form open and saves
        // nothing.
        if (c == okCommand && !submitOnline) {
            if (nameField.getString().length() == 0) return;
            midlet.playerName = nameField.getString();
            midlet.playerEmail = emailField.getString();
            midlet.playerCountry = countryField.getString();
            if (submitOnline) {
                return;
            } else {
                saveScores();
            }            
        } else if (c == okCommand && submitOnline) {
            // The online path takes the fields as they are, even when empty. It returns early
            // because submitScore itself switches to the menu on success or leaves a failure
            // message on the form.
            midlet.playerName = nameField.getString();
            midlet.playerEmail = emailField.getString();
            midlet.playerCountry = countryField.getString();
            append("Name:"+midlet.playerName+"\nEmail: "+midlet.playerEmail+"\nContrystr: "+midlet.playerCountry+"\nScore: "+score+"\n");
            submitScore();
            return;
        } else if (c != cancelCommand) {
            return;
        }
        midlet.prepareMenu();
        midlet.display.setCurrent(midlet.mainMenu);
    }

   

    //This method updates top score array in menu.
    //Returns true if top scores has updated.
    private boolean updateTopScores() {
        //Scores are in descending order. so new score and name will replace
        //the lesser values....
        boolean added = false;
        int tempSc = score;
        String tempName = midlet.playerName;
        // The displaced entry is carried down the list. For example, scores {50,40,30,20,10} with
        // 35 put 35 at index 2, push 30 and 20 down one slot and drop 10. A tie does not displace
        // an existing entry, because the test is strict.
        for (int i = 0; i < 5; i++) {
            if (midlet.topScores[i] < tempSc) {
                added = true;
                int temp = midlet.topScores[i];
                midlet.topScores[i] = tempSc;
                tempSc = temp;

                String tmp = midlet.topNames[i];
                midlet.topNames[i] = tempName;
                tempName = tmp;
            }
        }
        //Create ScoreData
        scoreData = "" + midlet.topNames[0] + '@' + midlet.topScores[0]
                + '/' + midlet.topNames[1] + '*' + midlet.topScores[1]
                + '~' + midlet.topNames[2] + '^' + midlet.topScores[2]
                + '(' + midlet.topNames[3] + ')' + midlet.topScores[3]
                + '!' + midlet.topNames[4] + '#' + midlet.topScores[4]
                + '%' + midlet.playerName
                + '&' + midlet.playerEmail
                + '$' + midlet.playerCountry
                + '+';
        return added;
    }

    //This method writes (and updates) top scores to the
    //record store.
    private void saveScores() {
        // Record 1 is rewritten whether or not the score placed.
        updateTopScores();
        try {
            byte[] data;
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                // writeUTF stores a length prefix followed by modified UTF-8. Its IOException is
                // turned into a RecordStoreException so that one catch handles both kinds of
                // failure.
                dos.writeUTF(scoreData);
                data = baos.toByteArray();
                dos.close();
            } catch (IOException ioe) {
                //convert to standard exception
                throw new RecordStoreException();
            }
            store = RecordStore.openRecordStore("_HAPPYHOURS", true);
            // Overwrites record 1, which loadScores creates on an empty store; failures here are
            // swallowed.
            store.setRecord(1, data, 0, data.length);
            closeStore();
        } catch (RecordStoreException rse) {
        }
    }

    //This method submits score to server, then saves it locally.
    private void submitScore() {
        append("Please wait while retrieving online scores...");
        try {
            // Spaces in the name become underscores before encoding; getResponseCode below is what
            // actually sends the request.
            connection = (HttpConnection) Connector.open("http://www.scores.example/backend/scoresubmission.asp?game=HAPPYHOURS&name="+urlEncode(midlet.playerName.replace(' ', '_'))+"&score="+score+"&series=N60"+"&email="+urlEncode(midlet.playerEmail)+"&country="+urlEncode(midlet.playerCountry));
            System.out.println("yyyyyyyyyy");
            responseCode = connection.getResponseCode();
            System.out.println("xxxxxxxxxxxxx:" + responseCode);

            // On success the form is emptied and OK is removed before returning to the menu.
            while (size() > 0) {
                delete(size() - 1);
            }
            removeCommand(okCommand);
            midlet.prepareMenu();
            midlet.display.setCurrent(midlet.mainMenu);
        } catch (Exception ioex) {
            ioex.printStackTrace();

            while (size() >= 1) {
                delete(size() - 1);
            }
            
                // On failure the form keeps only this message and its remaining commands.
                append("Connection Failed\n");
        }
        // The score is saved locally whether or not the server was reached.
        saveScores();
    }

    //Percent-encodes a value for use as a URL query parameter.
    private static String urlEncode(String value) {
        // String.valueOf turns a null value into the text "null", so getBytes never receives null.
        String text = String.valueOf(value);
        byte[] bytes;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException uee) {
            bytes = text.getBytes();
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Masking makes bytes above 127 positive before the tests. Each other byte becomes '%'
            // plus one hex digit per nibble, so a space (32) gives %20 and a newline (10) gives
            // %0A.
            int b = bytes[i] & 0xFF;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || b == '_' || b == '-' || b == '.') {
                sb.append((char) b);
            } else {
                sb.append('%').append(Integer.toHexString(b >> 4).toUpperCase())
                        .append(Integer.toHexString(b & 0xF).toUpperCase());
            }
        }
        return sb.toString();
    }

    private static void createEmptyRecord() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            byte[] data;
            try {
                // Five placeholder names A to E with zero scores and empty player details, in the
                // same layout updateTopScores writes.
                scoreData = "A@0/B*0~C^0(D)0!E#0%&$+";
                dos.writeUTF(scoreData);
                data = baos.toByteArray();
                dos.close();
            } catch (IOException ioe) {
                //convert to standard exception
                System.out.println(ioe);
                throw new RecordStoreException();
            }
            // Expects store already opened by loadScores; in a new store this first record gets id
            // 1, which saveScores and loadScores address.
            store.addRecord(data, 0, data.length);
        } catch (RecordStoreException rse) {
            closeStore();
            System.out.println(rse);
        }
    }

    //This method loads the top score array from record store.
    static void loadScores() {
        try {
            // The store is created on first run. An empty store gets the default record; otherwise
            // record 1 is read into scoreData.
            store = RecordStore.openRecordStore("_HAPPYHOURS", true);
            if (store.getNumRecords() == 0) {
                //place initial scores
                createEmptyRecord();
            } else {
                byte[] data;
                if ((data = store.getRecord(1)) != null) {
                    try {
                        ByteArrayInputStream bais =
                                new ByteArrayInputStream(data);
                        DataInputStream dis =
                                new DataInputStream(bais);

                        scoreData = dis.readUTF();
                        dis.close();
                        // An empty stored string falls back to the default table, and a read error
                        // leaves scoreData unchanged.
                        if (scoreData.equals("")) {
                            //Use default value
                            scoreData = "A@0/B*0~C^0(D)0!E#0%&$+";
                        }

                    } catch (IOException ioe) {
                    }
                }
            }
        } catch (RecordStoreException rse) {
            //Log error
            System.out.println(rse);
        }
        // Runs after both branches and after a caught RecordStoreException, so the store is
        // released in every case.
        closeStore();
    }

    private static void closeStore() {
        // The null check makes extra calls harmless, and clearing store marks it closed for the
        // next open.
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException rse) {
            }
            store = null;
        }
    }
    /**
     * Created in the constructor: the name is limited to 15 characters, the email to 30 and the
     * country to 15.
     */
    TextField nameField;
    TextField emailField;
    TextField countryField;

    //Two commands, ok and cancel.
    Command cancelCommand;
    Command okCommand;
}
