/**
 * Holds the canvas for scheduling; its inherited run does nothing.
 */
public class DelayTask extends CanvasTask {
    public DelayTask(OfferGameCanvas canvas) {
        super(canvas);
    }
}
