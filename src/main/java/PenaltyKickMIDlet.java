/*
 * Creates the game canvas on the first startApp and shows it on every call, so a resumed game gets
 * the same canvas with its state.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The penalty-kick game: shows its canvas.
 */
public class PenaltyKickMIDlet extends MIDlet {
    private OfferGameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new OfferGameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
