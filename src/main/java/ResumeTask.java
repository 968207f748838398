/**
 * Keeps the canvas for a timer; its inherited run does nothing.
 */
public class ResumeTask extends CanvasTask {
    public ResumeTask(OfferGameCanvas canvas) {
        super(canvas);
    }
}
