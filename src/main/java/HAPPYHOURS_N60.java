import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

//The game's MIDlet: loads the fonts and the saved top scores, then shows
//the main menu with the local top five.
public final class HAPPYHOURS_N60 extends MIDlet implements CommandListener {

    Display display;
    Canvas mainMenu;
    String playerName;
    String playerEmail;
    String playerCountry;
    int[] topScores = new int[5];
    String[] topNames = new String[5];

    //The box where the score of a game is typed, and whether it goes online.
    TextBox scoreBox;
    boolean submitOnline;

    //Menu commands, and ok and back of the score box.
    Command saveCommand;
    Command submitCommand;
    Command globalCommand;
    Command exitCommand;
    Command okCommand;
    Command backCommand;

    public void startApp() {
        display = Display.getDisplay(this);
        BitmapFont.loadImages();
        ScoreSubmitForm.loadScores();

        //Read scoreData back: the fields end in these separators, in order.
        String separators = "@/*~^()!#%&$+";
        // The fields end in these separators, in this order. For "A@0/B*0~C^0(D)0!E#0%&$+" they
        // are A,0,B,0,C,0,D,0,E,0 and then three empty strings for name, email and country.
        String[] fields = new String[13];
        int start = 0;
        for (int i = 0; i < 13; i++) {
            // If a separator is missing, indexOf gives -1 and substring throws, so startApp stops
            // here.
            int end = ScoreSubmitForm.scoreData.indexOf(separators.charAt(i), start);
            fields[i] = ScoreSubmitForm.scoreData.substring(start, end);
            start = end + 1;
        }
        for (int i = 0; i < 5; i++) {
            topNames[i] = fields[2 * i];
            // A score field that is not a plain integer makes parseInt throw.
            topScores[i] = Integer.parseInt(fields[2 * i + 1]);
        }
        playerName = fields[10];
        playerEmail = fields[11];
        playerCountry = fields[12];

        mainMenu = new Canvas() {
            protected void paint(Graphics g) {
                g.setColor(0x000000);
                g.fillRect(0, 0, getWidth(), getHeight());
                BitmapFont.drawText(g, "Happy Hours", getWidth() / 2, 10, Graphics.TOP | Graphics.LEFT, 0, BitmapFont.fontImage);
                for (int i = 0; i < 5; i++) {
                    // Each row is 15 pixels below the last, starting at y=40. Names start at x=20
                    // and scores at x=120.
                    BitmapFont.drawSmallText(g, (i + 1) + ". " + topNames[i], 20, 40 + i * 15, 0, BitmapFont.greenCapsImage);
                    BitmapFont.drawSmallText(g, "" + topScores[i], 120, 40 + i * 15, 0, BitmapFont.greenCapsImage);
                }
            }
        };
        saveCommand = new Command("Save Score", Command.SCREEN, 1);
        submitCommand = new Command("Submit Score", Command.SCREEN, 2);
        globalCommand = new Command("Global Scores", Command.SCREEN, 3);
        exitCommand = new Command("Exit", Command.EXIT, 4);
        mainMenu.addCommand(saveCommand);
        mainMenu.addCommand(submitCommand);
        mainMenu.addCommand(globalCommand);
        mainMenu.addCommand(exitCommand);
        mainMenu.setCommandListener(this);

        okCommand = new Command("OK", Command.OK, 1);
        backCommand = new Command("Back", Command.BACK, 1);
        // The box takes at most 9 characters, and 9 digits always fit in an int (999999999 <
        // 2^31-1), so parseInt at OK does not overflow.
        scoreBox = new TextBox("Your score:", "", 9, TextField.NUMERIC);
        scoreBox.addCommand(okCommand);
        scoreBox.addCommand(backCommand);
        scoreBox.setCommandListener(this);

        prepareMenu();
        display.setCurrent(mainMenu);
    }

    //Readies the menu to show the top scores as they are now.
    void prepareMenu() {
        mainMenu.repaint();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    //This method handles the menu and the score box.
    public void commandAction(Command c, Displayable d) {
        if (c == saveCommand || c == submitCommand) {
            // The flag is only read when OK is pressed, so it remembers which menu command opened
            // the box.
            submitOnline = (c == submitCommand);
            // This clears the score typed last time.
            scoreBox.setString("");
            display.setCurrent(scoreBox);
        } else if (c == okCommand) {
            // An empty box stays shown, and no form is made.
            if (scoreBox.getString().length() == 0) return;
            display.setCurrent(new ScoreSubmitForm(submitOnline, Integer.parseInt(scoreBox.getString()), this));
        } else if (c == backCommand) {
            prepareMenu();
            display.setCurrent(mainMenu);
        } else if (c == globalCommand) {
            final GlobalScoreForm globalScoreForm = new GlobalScoreForm(this);
            display.setCurrent(globalScoreForm);
            //fetch once the form is shown, so that an error alert comes over it
            display.callSerially(new Runnable() {
                public void run() {
                    globalScoreForm.fetchScores();
                }
            });
        } else if (c == exitCommand) {
            // notifyDestroyed does not call destroyApp itself, so it is called here first.
            destroyApp(true);
            notifyDestroyed();
        }
    }
}
