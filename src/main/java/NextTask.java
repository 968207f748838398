/**
 * Ends the program once its exit is confirmed.
 */
public class NextTask extends CanvasTask {
    public NextTask(OfferGameCanvas canvas) {
        super(canvas);
    }

    public void run() {
        // Ends the program as LinkTask does; destroyApp is not called.
        canvas.midlet.notifyDestroyed();
    }
}
