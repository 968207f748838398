/**
 * Opens the player details, to send the score, after the game is over.
 */
public class ScoreTask extends CanvasTask {
    public ScoreTask(OfferGameCanvas canvas) {
        super(canvas);
    }

    public void run() {
        // 11 is the screen that PlayerInfo paints, as its class comment names it.
        canvas.screenState = 11;
    }
}
