/*
 * Draws strings with glyphs cut from font strip images. loadImages sets the shared spacing metrics
 * and loads the strips. drawText and drawSmallText then walk the upper-cased string, clip the
 * Graphics to one glyph cell and draw the whole strip shifted left so only that glyph shows
 * through. drawText looks up widths and strip positions in the two parallel tables and can center
 * text using measureText, while drawSmallText uses fixed six-pixel cells. The metrics are zero
 * until loadImages has run, so it has to be called before any drawing or measuring.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    /**
     * Pixels a character without a glyph advances the pen in drawText and adds to the width in
     * measureText; loadImages sets it to 6.
     */
    static int spaceWidth;

    /**
     * Clip height of each glyph cell in drawText; 7 after loadImages.
     */
    static int lineHeight;

    /**
     * Extra pixels added after every character in drawText and between characters in measureText.
     */
    static int letterSpacing;

    public static Image pinkHelpImage;

    public static Image fontImage;

    public static Image greenCapsImage;

    ///////////////////////////////////////////////////////////////////
    //
    //	Width of letters (ABC..YZ), then the remaining glyphs
    //
    ///////////////////////////////////////////////////////////////////
    static final int[] charWidths = new int[]{
        6, 6, 6, 6, 6, 6, 6, 6, 5, 3,
        5, 5, 7, 5, 6, 6, 6, 6, 6, 5,
        6, 6, 7, 7, 7, 7, 5,
        1,
        5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5
    };

    ///////////////////////////////////////////////////////////////////
    //
    //	Offset of characters (in the font image)
    //
    ///////////////////////////////////////////////////////////////////
    static final int[] charOffsets = new int[]{
        0, 6, 12, 18, 24, 30, 36, 42, 48, 53,
        56, 61, 66, 73, 78, 84, 90, 96, 102, 108,
        113, 119, 125, 132, 139, 146, 0, 5, 6, 11, 16, 21, 26, 31, 36, 41, 84, 78, 46, 51, 56, 61, 66
    };

    ///////////////////////////////////////////////////////////////////
    //
    //
    //	Loads the font images from the jar file.
    //
    //
    ///////////////////////////////////////////////////////////////////
    static void loadImages() {
        // The metrics are set here and not at declaration, so drawText and measureText see zero
        // widths until this has run.
        spaceWidth = 6;
        lineHeight = 7;
        letterSpacing = 1;

        try {
            // If one image fails to load, those before it stay assigned and the rest stay null,
            // because the catch only prints a message.
            fontImage = Image.createImage("/text/11.png");
            greenCapsImage = Image.createImage("/text/greencaps.png");
            pinkHelpImage = Image.createImage("/text/pinkHelp.png");
            Image.createImage("/text/yellowHelp.png");
        } catch (Exception e) {
            System.out.println("Exception while loading font images...");
        }
    }

    ///////////////////////////////////////////////////////////////////
    //
    //
    //	drawText() :
    //
    //		Draws text onto the specified Graphics instance
    //
    //		Parameters :
    //
    //			g      : Graphics instance
    //			s      : String
    //			X      : X-Location on graphics
    //			Y      : Y-Location on graphics
    //			anchor : TOP | LEFT centers the text at X; also passed to drawImage
    //			mod    : vertical offset of the letter glyphs in img
    //			img    : font image
    //
    ///////////////////////////////////////////////////////////////////
    static void drawText(Graphics g, String s, int X, int Y, int anchor, int mod, Image img) {

        int dx, dy;
        int dw;

        // Only the exact TOP | LEFT combination centers the text: X moves left by half the
        // measured width. For example, "CAB" measures 6+6+6 plus 2*1 spacing = 20, so X drops by
        // 10. Any other anchor leaves X as given.
        if ((anchor == (Graphics.TOP | Graphics.LEFT))) {
            X -= measureText(s) / 2;
        }

        dx = X;
        dy = Y;
        dw = spaceWidth;

        int dh = lineHeight;

        int sw;
        char letter;

        // Upper-casing lets lower-case input reuse the capital glyphs, since only A to Z have
        // table entries.
        String str = s.toUpperCase();


        for (int i = 0; i < str.length(); i++) {

            // A letter's distance from 'A' is its row in both tables. For example, 'C' gives 2,
            // with width 6 and offset 12, so the strip is drawn 12 pixels left of dx and the 6x7
            // clip shows only that glyph.
            if (((letter = str.charAt(i)) >= 'A') && (letter <= 'Z')) {

                sw = letter - 'A';
                g.setClip(dx, dy, charWidths[sw], dh);
                // Subtracting mod raises the strip, so the caller chooses which horizontal band of
                // img appears inside the same clip.
                g.drawImage(img, dx - charOffsets[sw], dy - mod, anchor);
                dx += charWidths[sw];
            } else if ((letter > '/') && (letter < ':')) {//numbers
                sw = letter - '0' + 26;
                g.setClip(dx, dy, charWidths[sw], dh);
                g.drawImage(img, dx - charOffsets[sw], dy - 8, anchor);
                dx += charWidths[sw];
            } else if (letter == '%') {
                sw = 36;
                g.setClip(dx, dy, charWidths[sw], dh);
                g.drawImage(img, dx - charOffsets[sw], dy - mod, anchor);
                dx += charWidths[sw];
            } else if (letter == '.') {
                sw = 38;
                g.setClip(dx, dy, charWidths[sw], dh);
                g.drawImage(img, dx - charOffsets[sw], dy - mod, anchor);
                dx += charWidths[sw];
            } else if (letter == '+') {
                sw = 39;
                g.setClip(dx, dy, charWidths[sw], dh);
                g.drawImage(img, dx - charOffsets[sw], dy - mod, anchor);
                dx += charWidths[sw];
            } else if (letter == '-') {
                sw = 40;
                g.setClip(dx, dy, charWidths[sw], dh);
                g.drawImage(img, dx - charOffsets[sw], dy - mod, anchor);
                dx += charWidths[sw];
            } else if (letter == '?') {
                sw = 41;
                g.setClip(dx, dy, charWidths[sw], dh);
                g.drawImage(img, dx - charOffsets[sw], dy - mod, anchor);
                dx += charWidths[sw];

            } else if (letter == '!') {
                sw = 42;
                g.setClip(dx, dy, charWidths[sw], dh);
                g.drawImage(img, dx - charOffsets[sw], dy - mod, anchor);

                dx += charWidths[sw];

            } else {
                dx += dw;
            }

            // Spacing is added after every character, including the last, so dx ends one
            // letterSpacing past the text.
            dx += letterSpacing;
        }
        // Resetting the clip to the fixed 176x208 area keeps later drawing on this Graphics from
        // being confined to the last glyph cell.
        g.setClip(0, 0, 176, 208);
    }

    ///////////////////////////////////////////////////////////////////
    //
    //
    //
    //	CALCULATE TEXT WIDTH
    //
    //
    //
    ///////////////////////////////////////////////////////////////////
    private static int measureText(String s) {
        // Centering in drawText depends on this matching its advances: letters add their table
        // width, and every other character, digits and symbols included, adds spaceWidth.
        int textWidth = 0;

        String str = s.toUpperCase();
        int sw;

        //Calculate text length with all letters upper-case
        for (int i = 0; i < str.length(); i++) {

            if (((str.charAt(i)) >= 'A') && ((str.charAt(i)) <= 'Z')) {
                sw = str.charAt(i) - 'A';
                textWidth += charWidths[sw];
            } else {
                textWidth += spaceWidth;
            }
        }

        // add spacing between letters for correct total width
        textWidth = textWidth + ((str.length() - 1) * letterSpacing);

        // With n characters there are n-1 gaps, so an empty string yields -letterSpacing.
        return textWidth;
    }



    ///////////////////////////////////////////////////////////////////
    //
    //
    //
    //	SMALL FONT DRAWING HERE
    //
    //
    //
    ///////////////////////////////////////////////////////////////////
    static void drawSmallText(Graphics g, String s, int x, int y, int anchor, Image img) {

        char letter;

        String str = s.toUpperCase();

        //TOP | LEFT centers the text at x
        if (anchor == (Graphics.TOP | Graphics.LEFT)) {
            // Centering assumes a 6-pixel cell for every character, whatever its real advance. For
            // example, "HI!" at x=40 starts at 40 - 3*6/2 = 31.
            x -= str.length() * 6 / 2;
        }

        for (int i = 0; i < str.length(); i++) {

            // Digits sit in the band 5 pixels down, each 6 pixels wide starting with '0' at offset
            // 0, so '3' is drawn 18 pixels left of x.
            if (((letter = str.charAt(i)) < ':') && (letter > '/')) {           /// < ":" AND > "/"   letter is number

                g.setClip(x, y, 6, 5);
                // The anchor argument only decides centering; drawImage always receives 0, which
                // MIDP treats as TOP | LEFT.
                g.drawImage(img, x - ((letter - 48) * 6), y - 5, 0);
                x += 6;
            } else if ((letter > '@') && (letter < '[')) { // > "@" AND < "["   letter is capital letter

                g.setClip(x, y, 6, 5);
                g.drawImage(img, x - ((letter - 65) * 6), y, 0);   //65 = character code of 'A'
                x += 6;
            } else {
                // Punctuation comes from the band 10 pixels down, at individually placed offsets;
                // '.' and '\'' advance only 2 pixels and the rest advance 6.
                switch (letter) {
                    case '.':
                        g.setClip(x, y, 6, 5);
                        g.drawImage(img, x - 0, y - 10, 0);
                        x += 2;
                        break;
                    case ',':
                        g.setClip(x, y, 6, 5);
                        g.drawImage(img, x - 6, y - 10, 0);
                        x += 6;
                        break;
                    case '\'':
                        g.setClip(x, y, 6, 5);
                        g.drawImage(img, x - 36, y - 10, 0);
                        x += 2;
                        break;
                    case '!':
                        g.setClip(x, y, 6, 5);
                        g.drawImage(img, x - 18, y - 10, 0);
                        x += 6;
                        break;
                    case '(':
                        g.setClip(x, y, 6, 5);
                        g.drawImage(img, x - 53, y - 10, 0);
                        x += 6;
                        break;
                    case ')':
                        g.setClip(x, y, 6, 5);
                        g.drawImage(img, x - 58, y - 10, 0);
                        x += 6;
                        break;
                    case ':':
                        g.setClip(x, y, 6, 5);
                        g.drawImage(img, x - 66, y - 10, 0);
                        x += 6;
                        break;
                    case ';':
                        g.setClip(x, y, 6, 5);
                        g.drawImage(img, x - 72, y - 10, 0);
                        x += 6;
                        break;
                    case '@':
                        g.setClip(x, y, 6, 5);
                        g.drawImage(img, x - 24, y - 10, 0);
                        x += 6;
                        break;
                    case '{':
                        // The braces share offset 149 with an 8-pixel-wide clip, '{' from the
                        // punctuation band and '}' from the digit band, yet each still advances
                        // only 6.
                        g.setClip(x, y, 8, 5);
                        g.drawImage(img, x - 149, y - 10, 0);
                        x += 6;
                        break;
                    case '|':
                        g.setClip(x, y, 6, 5);
                        g.drawImage(img, x - 144, y - 10, 0);
                        x += 6;
                        break;
                    case '}':
                        g.setClip(x, y, 8, 5);
                        g.drawImage(img, x - 149, y - 5, 0);
                        x += 6;
                        break;
                    case '_':
                        g.setClip(x, y, 6, 5);
                        g.drawImage(img, x - 42, y - 10, 0);
                        x += 6;
                        break;
                    case '#':
                        g.setClip(x, y, 6, 5);
                        g.drawImage(img, x - 96, y - 10, 0);
                        x += 6;
                        break;
                    case '$':
                        g.setClip(x, y, 6, 5);
                        g.drawImage(img, x - 132, y - 10, 0);
                        x += 6;
                        break;
                    case '*':
                        g.setClip(x, y, 6, 5);
                        g.drawImage(img, x - 90, y - 10, 0);
                        x += 6;
                        break;
                    case '=':
                        g.setClip(x, y, 6, 5);
                        g.drawImage(img, x - 114, y - 10, 0);
                        x += 6;
                        break;
                    case '%':
                        g.setClip(x, y, 6, 5);
                        g.drawImage(img, x - 84, y - 10, 0);
                        x += 6;
                        break;
                    case '&':
                        g.setClip(x, y, 6, 5);
                        g.drawImage(img, x - 138, y - 10, 0);
                        x += 6;
                        break;
                    case '+':
                        g.setClip(x, y, 6, 5);
                        g.drawImage(img, x - 102, y - 10, 0);
                        x += 6;
                        break;
                    case '-':
                        g.setClip(x, y, 6, 5);
                        g.drawImage(img, x - 42, y - 10, 0);
                        x += 6;
                        break;
                    case '/':
                        g.setClip(x, y, 6, 5);
                        g.drawImage(img, x - 78, y - 10, 0);
                        x += 6;
                        break;
                    case '<':
                        g.setClip(x, y, 6, 5);
                        g.drawImage(img, x - 108, y - 10, 0);
                        x += 6;
                        break;
                    case '>':
                        g.setClip(x, y, 6, 5);
                        g.drawImage(img, x - 120, y - 10, 0);
                        x += 6;
                        break;
                    case '?':
                        g.setClip(x, y, 6, 5);
                        g.drawImage(img, x - 12, y - 10, 0);
                        x += 6;
                        break;
                    // Unlisted characters such as a space draw nothing and advance 5.
                    default:
                        x += 5;
                        break;
                }
            }
        }
        g.setClip(0, 0, 176, 208);
    }
}
// END OF CLASS
