import java.util.TimerTask;

/**
 * A task that the canvas schedules, holding the canvas. By itself it does nothing more: its
 * caller has already made every change that its job needs.
 */
public class CanvasTask extends TimerTask {
    protected final OfferGameCanvas canvas;

    public CanvasTask(OfferGameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Does nothing; only LinkTask, NextTask and ScoreTask override it.
     */
    public void run() {
    }
}
