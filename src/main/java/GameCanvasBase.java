/*
 * Runs a game loop on its own thread that calls onTick once a period while the canvas is shown,
 * and leaves drawing to paintScreen through paint. showNotify starts that thread and hideNotify
 * ends it by clearing the shared loop field, which the thread checks each pass. Key presses set
 * bits in one 64-bit mask that stays set until clearInput, which every state change also calls.
 * Alongside this it reads the text resource on first use, draws with one of two small fonts, fills
 * translucent rectangles from a cached image, and keeps byte records in one record store, packed
 * through shared buffer and position pairs.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game loop, input, texts, fonts and saved records under the game's canvas.
 */
public abstract class GameCanvasBase extends Canvas implements Runnable {
    /**
     * setFont takes an index into this array: 0 is plain, 1 bold; any other number throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final Font[] FONTS = {
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL)
    };
    private static final String RECORD_STORE = "game";

    /**
     * readBoolean and readString read from readBuffer at readPos and move it on; a caller sets
     * both before reading, and nothing checks the bounds.
     */
    protected MIDlet midlet;
    protected byte[] readBuffer;
    protected int readPos;
    /**
     * writeBuffer must hold everything written from writePos, or the write throws
     * ArrayIndexOutOfBoundsException.
     */
    protected byte[] writeBuffer;
    protected int writePos;

    /**
     * Volatile so that the loop thread sees hideNotify clear it, or showNotify replace it, and
     * ends at its next check.
     */
    private volatile Thread loop;
    /**
     * Makes the start state change happen on the first showNotify only, not on each return from
     * hiding.
     */
    private boolean started = false;
    private int framePeriod = 100;
    private int lastFrameTime = 0;
    /**
     * Bit n is set when key code n is pressed; codes must stay within 0 to 63, as a long shift
     * uses only the low six bits of its count.
     */
    private long keyStates = 0;
    private Font currentFont = FONTS[0];
    private String[] texts;
    private Image gradient;
    private int gradientArgb;

    public GameCanvasBase(MIDlet midlet) {
        this.midlet = midlet;
        // Set here so that getWidth and getHeight report the whole screen from the start.
        setFullScreenMode(true);
    }

    public abstract void onTick();

    public abstract void paintScreen(Graphics g);

    protected void paint(Graphics g) {
        paintScreen(g);
    }

    protected void showNotify() {
        if (!started) {
            started = true;
            handleStateChange(0);
        }
        // A new thread starts only when none is recorded, so a repeated showNotify does not start
        // a second loop.
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    protected void hideNotify() {
        // The old thread is not stopped at once: it finishes its tick and sleep, then sees the
        // field changed and leaves.
        loop = null;
        handleStateChange(1);
    }

    /** 0: the game starts, 1: the canvas is hidden. */
    public void handleStateChange(int stateChangeCode) {
        clearInput();
    }

    public void run() {
        // The thread compares itself with the field, so an older thread ends even after a newer
        // one has replaced it.
        Thread thisLoop = Thread.currentThread();
        long last = System.currentTimeMillis();
        while (loop == thisLoop) {
            long start = System.currentTimeMillis();
            // The time from the start of the last tick to this one, sleep included; the first tick
            // measures from just before the loop, so it is near 0.
            lastFrameTime = (int) (start - last);
            last = start;
            onTick();
            // Period 100 and a 30 ms tick give a 70 ms sleep; a 120 ms tick gives -20, and the
            // sleep of 1 ms still lets other threads run.
            long wait = framePeriod - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    /** The time between frames, in milliseconds. */
    public void setFrameRate(int period) {
        framePeriod = period;
    }

    /** The time the last frame took, in milliseconds. */
    public int getFrameTime() {
        return lastFrameTime;
    }

    public void updateFrame() {
        // serviceRepaints blocks until the pending paint is done, so the frame is drawn before the
        // caller goes on.
        repaint();
        serviceRepaints();
    }

    /** Layer flags ask a phone for hardware layers: this canvas draws every layer itself in paint. */
    public void setLayerFlags(int flags) {
    }

    public int getScreenWidth() {
        return getWidth();
    }

    public int getScreenHeight() {
        return getHeight();
    }

    public int getDisplayLimit() {
        return getWidth();
    }

    protected void keyPressed(int keyCode) {
        int action = 0;
        try {
            // getGameAction throws for a code that is no key; action then stays 0, which matches
            // none of the five below.
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        // The five game actions set bits at their MIDP values (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE
        // 8).
        if (action == UP || action == LEFT || action == RIGHT || action == DOWN || action == FIRE) {
            setKey(action);
        }
        // The raw code sets a further bit, so one key can set two, for example a digit that the
        // phone also maps to a game action.
        switch (keyCode) {
            case -6:
            case 113:
                setKey(27);
                break;
            case -7:
            case 112:
                setKey(29);
                break;
            case KEY_NUM2:
                setKey(30);
                break;
            case KEY_NUM8:
                setKey(31);
                break;
            case KEY_NUM4:
                setKey(32);
                break;
            case KEY_NUM6:
                setKey(33);
                break;
            case KEY_NUM5:
                setKey(34);
                break;
            case -5:
                setKey(21);
                break;
            case -8:
                setKey(15);
                break;
            case KEY_STAR:
                setKey(20);
                break;
            case KEY_POUND:
                setKey(22);
                break;
            default:
                break;
        }
    }

    private void setKey(int code) {
        // Bits are only ever set here; they do not clear on release, only in clearInput.
        keyStates |= 1L << code;
    }

    /** Whether the key of that code was pressed since the last clearInput(). */
    public boolean isKeyDown(byte code) {
        return (keyStates & (1L << code)) != 0;
    }

    public void clearInput() {
        keyStates = 0;
    }

    /** A text of the text resource: line id of /texts.txt. */
    public String getText(int id) {
        // The file is read once; if reading fails, texts becomes an empty array, so each later id
        // gives "" with no retry.
        if (texts == null) {
            Vector lines = new Vector();
            try {
                lines = readLines("/texts.txt");
            } catch (Exception e) {
                System.out.println("texts: " + e);
            }
            texts = new String[lines.size()];
            lines.copyInto(texts);
        }
        // id must not be negative; an id at or past the last line gives "".
        return id < texts.length ? texts[id] : "";
    }

    /** The lines of a UTF-8 text resource. */
    static Vector readLines(String name) throws java.io.IOException {
        InputStream in = GameCanvasBase.class.getResourceAsStream(name);
        if (in == null) {
            throw new java.io.IOException("no resource " + name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int read;
        while ((read = in.read()) != -1) {
            out.write(read);
        }
        in.close();
        // The whole stream is decoded before splitting, so no multibyte character is cut at a line
        // end.
        String all = new String(out.toByteArray(), "UTF-8");
        Vector lines = new Vector();
        int start = 0;
        int end;
        // Splits on '\n' alone, so a '\r' stays at the end of its line; "a\nb\n" gives "a", "b"
        // and "".
        while ((end = all.indexOf('\n', start)) >= 0) {
            lines.addElement(all.substring(start, end));
            start = end + 1;
        }
        lines.addElement(all.substring(start));
        return lines;
    }

    public void setFont(int font) {
        currentFont = FONTS[font];
    }

    public void drawText(Graphics g, String text, int x, int y, int anchor) {
        // The font is set on every draw, as other code may change the Graphics font in between.
        g.setFont(currentFont);
        g.drawString(text, x, y, anchor);
    }

    public int charWidth(char c) {
        return currentFont.charWidth(c);
    }

    public int getLineHeight() {
        return currentFont.getHeight();
    }

    /** Fills the rectangle with the current colour at that alpha (0 to 255). */
    public void fillGradient(Graphics g, int x, int y, int width, int height, int alpha) {
        // Alpha goes into the top byte, so it must be 0 to 255; alpha 128 with colour 0x336699
        // gives 0x80336699.
        int argb = (alpha << 24) | (g.getColor() & 0xffffff);
        // The image is rebuilt only when the colour or size changes, and otherwise reused.
        if (gradient == null || gradientArgb != argb || gradient.getWidth() != width || gradient.getHeight() != height) {
            int[] pixels = new int[width * height];
            for (int index = 0; index < pixels.length; index++) {
                pixels[index] = argb;
            }
            // true keeps the alpha of each pixel, so the fill is translucent.
            gradient = Image.createRGBImage(pixels, width, height, true);
            gradientArgb = argb;
        }
        g.drawImage(gradient, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Record id of the game's record store, or null where it holds none. */
    public byte[] readRecord(int id) {
        try {
            // The store is created if absent, and opened and closed on every call.
            RecordStore rs = RecordStore.openRecordStore(RECORD_STORE, true);
            byte[] data = null;
            // RMS ids start at 1: id 0 or a deleted record throws and the catch returns null; a
            // record with no data also gives null.
            if (id < rs.getNextRecordID()) {
                data = rs.getRecord(id);
            }
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            System.out.println("readRecord " + id + ": " + e);
            return null;
        }
    }

    public void writeRecord(int id, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(RECORD_STORE, true);
            // Adds empty records until the id exists; a new store written at id 3 gets records 1,
            // 2 and 3, then 3 is set.
            while (rs.getNextRecordID() <= id) {
                rs.addRecord(null, 0, 0);
            }
            rs.setRecord(id, data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println("writeRecord " + id + ": " + e);
        }
    }

    public boolean readBoolean() {
        return readBuffer[readPos++] != 0;
    }

    public void writeBoolean(boolean value) {
        writeBuffer[writePos++] = (byte) (value ? 1 : 0);
    }

    /** A string as its length in two bytes and its UTF-8 bytes. */
    public String readString() {
        // The length is an unsigned big-endian short: bytes 0x01 0x02 give 258.
        int length = ((readBuffer[readPos] & 0xff) << 8) | (readBuffer[readPos + 1] & 0xff);
        readPos += 2;
        String value;
        try {
            value = new String(readBuffer, readPos, length, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            value = new String(readBuffer, readPos, length);
        }
        readPos += length;
        return value;
    }

    public void writeString(String value) {
        byte[] bytes;
        try {
            bytes = value.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            bytes = value.getBytes();
        }
        // The byte length, not the character count, is written high byte first; more than 65535
        // bytes would lose its high bits.
        writeBuffer[writePos++] = (byte) (bytes.length >> 8);
        writeBuffer[writePos++] = (byte) bytes.length;
        System.arraycopy(bytes, 0, writeBuffer, writePos, bytes.length);
        writePos += bytes.length;
    }
}
