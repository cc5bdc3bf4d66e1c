/*
 * Runs the game end to end in MicroEmulator's headless phone. A daemon thread boots the phone
 * once, and each test then writes its own score table into record 1 of the "_HAPPYHOURS" record
 * store and restarts the MIDlet, so that startApp parses that table. The tests press keys by
 * calling commandAction directly and poll the display until the expected screen appears. The
 * static midlet field always points at the latest started instance. Tests that need the network
 * point the JVM's HTTP proxy at a loopback port, where a score server runs as a child process or
 * where nothing listens.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

//Runs the game in MicroEmulator's headless mode and works it as a player does.
public class HappyHoursTest {

    //The table that the first start writes.
    static final String DEFAULT_TABLE = "A@0/B*0~C^0(D)0!E#0%&$+";

    /**
     * Replaced by waitForStart on every restart, so helpers read it afresh each time.
     */
    static HAPPYHOURS_N60 midlet;
    static Process server;
    /**
     * Written by proxyTo(true); a test reads the log of the server that it started itself.
     */
    static File serverLog;

    @BeforeClass
    public static void startPhone() throws Exception {
        // Headless.main keeps running the emulator, so it gets its own daemon thread; that lets
        // JUnit carry on and lets the JVM exit without it.
        Thread phone = new Thread(() -> Headless.main(new String[]{"--appclassloader", "system", "HAPPYHOURS_N60"}));
        phone.setDaemon(true);
        phone.start();
        // With null as the old instance, any started HAPPYHOURS_N60 counts.
        waitForStart(null);
    }

    //Waits until a HAPPYHOURS_N60 other than the old one shows its menu.
    static void waitForStart(Object old) throws Exception {
        // This tries 200 times at 50 ms, about 10 s, before failing.
        for (int i = 0; i < 200; i++) {
            Object current = MIDletBridge.getCurrentMIDlet();
            // Just after a restart the old instance can still be current, so it is excluded by
            // identity.
            if (current instanceof HAPPYHOURS_N60 && current != old) {
                HAPPYHOURS_N60 started = (HAPPYHOURS_N60) current;
                // startApp makes the menu current as its last step, after reading the table, so a
                // shown menu means the fields are filled.
                if (started.mainMenu != null && started.display.getCurrent() == started.mainMenu) {
                    midlet = started;
                    return;
                }
            }
            Thread.sleep(50);
        }
        fail("the game did not start");
    }

    //Starts the game anew in the same phone, as the launcher's Start does.
    static void restart() throws Exception {
        // This is taken before initMIDlet, so that waitForStart can tell the new instance from
        // this one.
        Object old = MIDletBridge.getCurrentMIDlet();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitForStart(old);
    }

    /**
     * The table is written as one writeUTF string into record 1, the form that savedData reads
     * back. Opening with createIfNecessary set to false assumes that an earlier start has made the
     * store.
     */
    static void restartWith(String scoreData) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeUTF(scoreData);
        RecordStore store = RecordStore.openRecordStore("_HAPPYHOURS", false);
        // setRecord replaces record 1 in place, so the record ID stays 1.
        store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
        restart();
    }

    //The phone shows a new screen a moment after setCurrent(): waits for
    //the expected screen (or a screen of the expected class), returns the one shown.
    static Object shown(Object expected) throws Exception {
        // The first pause gives setCurrent time to take effect. The loop then waits up to about 5
        // s and returns whatever screen is shown, so a timeout surfaces as a failed assert or cast
        // instead of a hang.
        Thread.sleep(100);
        for (int i = 0; i < 100; i++) {
            Object current = midlet.display.getCurrent();
            // && binds tighter than ||. The check passes for the same object, or when expected is
            // a Class and current is an instance of it.
            if (current == expected || expected instanceof Class && ((Class<?>) expected).isInstance(current)) {
                break;
            }
            Thread.sleep(50);
        }
        return midlet.display.getCurrent();
    }

    static String savedData() throws Exception {
        RecordStore store = RecordStore.openRecordStore("_HAPPYHOURS", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data)).readUTF();
    }

    //Menu command, score typed in the score box, OK: returns the form shown.
    static ScoreSubmitForm openForm(boolean online, String score) throws Exception {
        // The menu command clears the score box, so the score must be set after it and before OK.
        midlet.commandAction(online ? midlet.submitCommand : midlet.saveCommand, midlet.mainMenu);
        midlet.scoreBox.setString(score);
        midlet.commandAction(midlet.okCommand, midlet.scoreBox);
        // The form is created inside commandAction, so the wait is for its class.
        return (ScoreSubmitForm) shown(ScoreSubmitForm.class);
    }

    static void fillAndOk(ScoreSubmitForm form, String name, String email, String country) {
        form.nameField.setString(name);
        form.emailField.setString(email);
        form.countryField.setString(country);
        form.commandAction(form.okCommand, form);
    }

    @Test
    public void firstStartCreatesTheDefaultTable() throws Exception {
        // Without a store, the restart must write the default table: names A to E with score 0,
        // and an empty player name, email and country between the last separators.
        RecordStore.deleteRecordStore("_HAPPYHOURS");
        restart();
        assertEquals(DEFAULT_TABLE, savedData());
        assertArrayEquals(new String[]{"A", "B", "C", "D", "E"}, midlet.topNames);
        assertArrayEquals(new int[5], midlet.topScores);
        assertEquals("", midlet.playerName + midlet.playerEmail + midlet.playerCountry);
    }

    @Test
    public void saveScorePutsItInOrderInTheTableAndTheStore() throws Exception {
        // Ann Lee is both first in the table and the saved player, so the form is expected to
        // start with her name. The score 80 lands between 90 and 70, and the table keeps five
        // rows.
        restartWith("Ann Lee@90/Bob*70~C^0(D)0!E#0%Ann Lee&ann@x.org$Kenya+");
        ScoreSubmitForm form = openForm(false, "80");
        assertEquals("Ann Lee", form.nameField.getString());
        fillAndOk(form, "Cy", "cy@x.org", "Peru");
        assertSame(midlet.mainMenu, shown(midlet.mainMenu));
        assertArrayEquals(new String[]{"Ann Lee", "Cy", "Bob", "D", "E"}, midlet.topNames);
        assertArrayEquals(new int[]{90, 80, 70, 0, 0}, midlet.topScores);
        // The last three fields now hold the new player's name, email and country.
        assertEquals("Ann Lee@90/Cy*80~Bob^70(D)0!E#0%Cy&cy@x.org$Peru+", savedData());
    }

    @Test
    public void emptyInputsStayAndCancelsReturnWithoutSaving() throws Exception {
        // An empty score makes OK return early, so the box stays shown. Back repaints and returns
        // to the menu. On the form, an empty name keeps the form open, and Cancel leaves the
        // record and the table unchanged.
        restartWith(DEFAULT_TABLE);
        midlet.commandAction(midlet.saveCommand, midlet.mainMenu);
        midlet.commandAction(midlet.okCommand, midlet.scoreBox);
        assertSame(midlet.scoreBox, shown(midlet.scoreBox));
        midlet.commandAction(midlet.backCommand, midlet.scoreBox);
        assertSame(midlet.mainMenu, shown(midlet.mainMenu));

        ScoreSubmitForm form = openForm(false, "50");
        fillAndOk(form, "", "e@x.org", "Chad");
        assertSame(form, shown(form));
        form.commandAction(form.cancelCommand, form);
        assertSame(midlet.mainMenu, shown(midlet.mainMenu));
        assertEquals(DEFAULT_TABLE, savedData());
        assertArrayEquals(new int[5], midlet.topScores);
    }

    @Test
    public void savedScoresLastAfterExitAndNewStart() throws Exception {
        restartWith(DEFAULT_TABLE);
        fillAndOk(openForm(false, "42"), "Dee Ray", "dee@x.org", "Fiji");
        HAPPYHOURS_N60 before = midlet;
        // Exit calls notifyDestroyed, so the current MIDlet changes. The next start reads the
        // table back from the record store alone.
        before.commandAction(before.exitCommand, before.mainMenu);
        assertNotSame(before, MIDletBridge.getCurrentMIDlet());
        restart();
        assertArrayEquals(new String[]{"Dee Ray", "B", "C", "D", "E"}, midlet.topNames);
        assertArrayEquals(new int[]{42, 0, 0, 0, 0}, midlet.topScores);
        // The new form fills in all three fields from the last saved player.
        ScoreSubmitForm form = openForm(false, "1");
        assertEquals("Dee Ray", form.nameField.getString());
        assertEquals("dee@x.org", form.emailField.getString());
        assertEquals("Fiji", form.countryField.getString());
    }

    @Test
    public void menuPaintsTitleAndTable() throws Exception {
        // Rows are drawn at y = 40 + 15·i, so the first two rows are checked at 42 and 57, 2 px
        // into each glyph. With 6 px digits from x=120, 12345 still has a glyph at 120+4·6. Bob's
        // single digit 7 leaves 120+6+2 on the background.
        restartWith("Ann@12345/Bob*7~C^0(D)0!E#0%&$+");
        Image screen = Image.createImage(176, 208);
        // paint is protected in an anonymous class, so it is called through reflection onto an
        // off-screen image. This avoids waiting on the emulator's repaint.
        Method paint = midlet.mainMenu.getClass().getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(midlet.mainMenu, screen.getGraphics());
        //the placeholder fonts draw each glyph as a solid cell: 11.png white, greencaps.png green
        assertEquals(0xFFFFFF, pixel(screen, 60, 12));
        assertEquals(0x00C800, pixel(screen, 22, 42));
        assertEquals(0x00C800, pixel(screen, 120 + 4 * 6 + 2, 42));
        assertEquals(0x000000, pixel(screen, 120 + 1 * 6 + 2, 57));
        assertEquals(0x00C800, pixel(screen, 120 + 2, 57));

        //a font with a red row at y=8: mod 8 takes the letters from it, after a digit too
        Image font = Image.createImage(160, 16);
        Graphics red = font.getGraphics();
        red.setColor(0xFF0000);
        red.fillRect(0, 8, 160, 8);
        Image text = Image.createImage(60, 8);
        BitmapFont.drawText(text.getGraphics(), "1A.+-?!", 0, 0, 0, 8, font);
        assertEquals(0xFF0000, pixel(text, 3, 0));
    }

    /**
     * getRGB gives ARGB; the mask drops the alpha, so expectations are plain RGB.
     */
    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    //Points the phone's HTTP proxy at a free loopback port, with the score
    //server stand-in started there or nothing listening.
    static void proxyTo(boolean serverRuns) throws Exception {
        int port;
        // Port 0 picks a free port; the socket is closed and only its number is kept.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // These properties hold for the whole JVM, so HTTP requests made through java.net in it go
        // to this loopback port. With no server there, a connection is refused at once.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
        if (!serverRuns) return;
        serverLog = File.createTempFile("scoreserver", ".log");
        // The server is started as a separate java process from its source file. Its output goes
        // to serverLog, where the first line is its startup message, so the first submission is on
        // the second line.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java", "" + port)
                .redirectErrorStream(true).redirectOutput(serverLog).start();
        // This retries every 50 ms, about 20 s in all, while the source compiles, and rethrows the
        // last connection error after that.
        for (int i = 0; ; i++) {
            try (Socket up = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                if (i == 400) throw e;
                Thread.sleep(50);
            }
        }
    }

    @After
    public void stopServer() {
        if (server != null) server.destroy();
        // Nulling it keeps the next test from destroying the same process again.
        server = null;
    }

    static String text(Form form) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            // Every item is assumed to be a StringItem. The '|' marks item boundaries in the
            // expected strings.
            text.append(((StringItem) form.get(i)).getText()).append('|');
        }
        return text.toString();
    }

    @Test
    public void submitScoreSendsItAndSavesItLocally() throws Exception {
        proxyTo(true);
        restartWith(DEFAULT_TABLE);
        fillAndOk(openForm(true, "64"), "Ann Lee", "ann@x.org", "South Africa");
        assertSame(midlet.mainMenu, shown(midlet.mainMenu));
        // The log shows the name arrive with its space as "_" and the country with its space kept.
        // The local table keeps the name as typed.
        assertEquals("submitted: Ann_Lee 64 ann@x.org South Africa", Files.readAllLines(serverLog.toPath()).get(1));
        assertEquals("Ann Lee", midlet.topNames[0]);
        assertEquals("Ann Lee@64/B*0~C^0(D)0!E#0%Ann Lee&ann@x.org$South Africa+", savedData());
    }

    @Test
    public void globalScoresListsTheServersTopTen() throws Exception {
        // Each test starts a fresh server process, so its list holds only the two scores sent
        // here.
        proxyTo(true);
        restartWith(DEFAULT_TABLE);
        fillAndOk(openForm(true, "64"), "Ann Lee", "", "");
        shown(midlet.mainMenu);
        fillAndOk(openForm(true, "90"), "Bo", "", "");
        shown(midlet.mainMenu);
        midlet.commandAction(midlet.globalCommand, midlet.mainMenu);
        GlobalScoreForm scorecard = (GlobalScoreForm) shown(GlobalScoreForm.class);
        // The fetch runs through callSerially after the form is shown, so the test waits for the
        // heading plus ten rows.
        for (int i = 0; i < 100 && scorecard.size() < 11; i++) {
            Thread.sleep(50);
        }
        String noPlayer = "No player played|";
        // Rows come highest first. The eight rows beyond the server's two entries read "No player
        // played".
        assertEquals("Top 10 scores\n|1. Bo - 90\n|2. Ann_Lee - 64\n|" + noPlayer + noPlayer + noPlayer + noPlayer
                + noPlayer + noPlayer + noPlayer + noPlayer, text(scorecard));
        // backCommand is private, hence reflection.
        Field back = GlobalScoreForm.class.getDeclaredField("backCommand");
        back.setAccessible(true);
        scorecard.commandAction((Command) back.get(scorecard), scorecard);
        assertSame(midlet.mainMenu, shown(midlet.mainMenu));
    }

    @Test
    public void unreachableServerFailsTheSubmissionButSavesAndAlertsOnGlobalScores() throws Exception {
        // With nothing listening, the submission fails, yet the expected record shows that the
        // score is still saved locally.
        proxyTo(false);
        restartWith(DEFAULT_TABLE);
        ScoreSubmitForm form = openForm(true, "33");
        fillAndOk(form, "Cy", "", "");
        assertSame(form, shown(form));
        assertEquals("Connection Failed\n|", text(form));
        assertEquals("Cy@33/B*0~C^0(D)0!E#0%Cy&$+", savedData());

        form.commandAction(form.cancelCommand, form);
        shown(midlet.mainMenu);
        //on the phone's event thread, where the keys deliver commands
        midlet.display.callSerially(() -> midlet.commandAction(midlet.globalCommand, midlet.mainMenu));
        Alert alert = (Alert) shown(Alert.class);
        assertEquals("Couldn't retrieve data from the server.", alert.getString());
        // After the alert, the phone returns to the menu.
        assertSame(midlet.mainMenu, shown(midlet.mainMenu));
    }
}
