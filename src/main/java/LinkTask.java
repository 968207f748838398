/**
 * Ends the program from the offer screen when an update of the game is required.
 */
public class LinkTask extends CanvasTask {
    public LinkTask(OfferGameCanvas canvas) {
        super(canvas);
    }

    public void run() {
        // notifyDestroyed ends the program without calling destroyApp.
        canvas.midlet.notifyDestroyed();
    }
}
