import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's sounds: 0 the title sound, 1 a shot's result.
 */
public class SoundPlayer {
    private static final String[] SOUNDS = { "/sound0.wav", "/sound1.wav" };

    private final GameCanvasBase canvas;
    private final Player[] players = new Player[SOUNDS.length];
    /** the sound playing, or -1 */
    byte current = -1;

    public SoundPlayer(GameCanvasBase canvas) {
        this.canvas = canvas;
    }

    /** Loads the sounds; a phone without sound leaves them out. */
    public void start() {
        for (int index = 0; index < SOUNDS.length; index++) {
            try {
                // One player per sound, prefetched here so that play does not wait on loading.
                players[index] = Manager.createPlayer(canvas.getClass().getResourceAsStream(SOUNDS[index]), "audio/x-wav");
                players[index].prefetch();
            } catch (Exception e) {
                // A failing sound leaves its slot null, and play passes over it.
                System.out.println("sound " + index + ": " + e);
            }
        }
    }

    /** Plays a sound while the sound is on. */
    public void play(byte id) {
        // With sound off a sound already playing keeps on, since stop is not reached.
        if (!OfferGameCanvas.soundOn) {
            return;
        }
        // Only one sound plays at a time: the previous one is stopped first.
        stop();
        current = id;
        try {
            if (players[id] != null) {
                // Rewinds, so a sound played again starts from its beginning.
                players[id].setMediaTime(0);
                players[id].start();
            }
        } catch (Exception e) {
            System.out.println("play " + id + ": " + e);
        }
    }

    public void stop() {
        if (current >= 0 && players[current] != null) {
            try {
                players[current].stop();
            } catch (Exception e) {
            }
        }
        current = -1;
    }
}
