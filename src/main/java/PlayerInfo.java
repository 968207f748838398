/*
 * Draws and edits a form of three fields whose values live in static strings, so they outlast any
 * one instance. paint sets up the form on the canvas's first drawing of it and draws labels, boxes
 * and the values with a cursor in the field in focus. update reads canvas.keyCode and the canvas's
 * key bits, appending a printable character to the field in focus or deleting, moving focus, or
 * moving the canvas on to screen 12 or back to screen 1.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The player details form (screen 11): name, email and phone, sent with the score.
 */
public class PlayerInfo {
    /**
     * setField refuses a value longer than this, so a 31st character typed does nothing.
     */
    private static final int MAX_LENGTH = 30;
    /** the label of each field in the text resource */
    private static final int[] LABELS = { 0x14, 0x15, 0x16 };

    static String playerName = "";
    static String playerEmail = "";
    static String playerPhone = "";

    private final OfferGameCanvas canvas;
    /**
     * Index 0 to 2 into both the values and LABELS.
     */
    int focus = 0;

    public PlayerInfo(OfferGameCanvas canvas) {
        this.canvas = canvas;
    }

    public void paint(Graphics g) {
        if (!canvas.drawnOnce) {
            canvas.persistSettings((byte) 1);
            focus = 0;
        }
        canvas.paintBackdrop(g);
        String[] values = { playerName, playerEmail, playerPhone };
        for (int index = 0; index < values.length; index++) {
            // Rows sit 50 pixels apart from y 140 (140, 190, 240), each box 18 pixels below its
            // label.
            int y = 140 + index * 50;
            g.setColor(0x000000);
            canvas.drawSmallText(g, canvas.getText(LABELS[index]), 20, y, 20, 1);
            g.setColor(0xffffff);
            g.fillRect(20, y + 18, 200, 20);
            g.setColor(index == focus ? 0xff0000 : 0x000000);
            g.drawRect(20, y + 18, 200, 20);
            g.setColor(0x000000);
            canvas.drawSmallText(g, values[index] + (index == focus ? "_" : ""), 24, y + 21, 20, 1);
        }
    }

    /** Types the key pressed into the field in focus, or moves between fields, goes on or back. */
    public void update() {
        int key = canvas.keyCode;
        // Printable codes 32 to 126 are checked first, so a typed character wins over any key bit
        // set at the same time.
        if (key >= 32 && key < 127) {
            setField(getField() + (char) key);
        } else if (canvas.isKeyDown((byte) 15)) {
            String value = getField();
            if (value.length() > 0) {
                setField(value.substring(0, value.length() - 1));
            }
        } else if (canvas.isKeyDown((byte) Canvas.UP)) {
            focus = Math.max(focus - 1, 0);
        } else if (canvas.isKeyDown((byte) Canvas.DOWN)) {
            // Focus stays within 0 and 2 at both ends.
            focus = Math.min(focus + 1, LABELS.length - 1);
        } else if (canvas.isKeyDown((byte) 27)) {
            // Email and phone are handed to the canvas here; the name stays only in playerName.
            canvas.email = playerEmail;
            canvas.phoneNumber = playerPhone;
            canvas.softKeyLeft = canvas.termsAccepted ? 2 : -1;
            canvas.screenState = 12;
        } else if (canvas.isKeyDown((byte) 29)) {
            canvas.screenState = 1;
        }
    }

    private String getField() {
        return focus == 0 ? playerName : focus == 1 ? playerEmail : playerPhone;
    }

    private void setField(String value) {
        if (value.length() > MAX_LENGTH) {
            return;
        }
        if (focus == 0) {
            playerName = value;
        } else if (focus == 1) {
            playerEmail = value;
        } else {
            playerPhone = value;
        }
    }
}
