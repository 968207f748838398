/**
 * Keeps the canvas for a timer; run, from CanvasTask, does nothing.
 */
public class ExitTask extends CanvasTask {
    public ExitTask(OfferGameCanvas canvas) {
        super(canvas);
    }
}
