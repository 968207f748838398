/**
 * Holds the canvas for scheduling; CanvasTask's run does nothing.
 */
public class RestartTask extends CanvasTask {
    public RestartTask(OfferGameCanvas canvas) {
        super(canvas);
    }
}
