/**
 * Holds the canvas for scheduling; run, from CanvasTask, does nothing.
 */
public class RoundTask extends CanvasTask {
    public RoundTask(OfferGameCanvas canvas) {
        super(canvas);
    }
}
