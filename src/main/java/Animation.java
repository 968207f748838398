import javax.microedition.lcdui.Graphics;

/**
 * One animation of a frame set, stepped on by the time that passes.
 */
public class Animation {
    private FrameSet frameSet;
    private int animation;
    private int step;
    private int time;
    /**
     * loop counts the remaining times through: 2 plays the animation three times in all, 0 once
     * more only, and -1 never ends it.
     */
    private int loop = -1;
    private int transform;
    private int x;
    private int y;

    public void setFrameSet(FrameSet frameSet) {
        this.frameSet = frameSet;
    }

    /** Picks animation n of the frame set and starts it from its first step. */
    public void setFrame(int n) {
        animation = n;
        step = 0;
        time = 0;
    }

    public int getFrame() {
        return animation;
    }

    public int getCurrentStep() {
        return step;
    }

    /** How many more times the animation runs after this time through; -1, as it starts, for ever. */
    public void setLoop(int loop) {
        this.loop = loop;
    }

    /** Moves the animation on by ms; false once it has ended. */
    public boolean advance(int ms) {
        // steps holds frame and duration pairs, so step n shows the frame at 2n for the
        // milliseconds at 2n+1.
        int[] steps = frameSet.animations[animation];
        time += ms;
        // A loop, not an if, because one long ms can pass several steps; with loop at -1, every
        // step must last more than 0 ms or this never ends.
        while (time >= steps[step * 2 + 1]) {
            time -= steps[step * 2 + 1];
            // Example: three pairs give length 6; step 2 is the last, since 2*2+2 is not below 6.
            if (step * 2 + 2 < steps.length) {
                step++;
            } else if (loop != 0) {
                if (loop > 0) {
                    loop--;
                }
                step = 0;
            } else {
                // An ended animation rests on its last step, with no time left over.
                time = 0;
                return false;
            }
        }
        return true;
    }

    public void setTransform(int transform) {
        this.transform = transform;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void paint(Graphics g) {
        frameSet.drawSprite(g, frameSet.animations[animation][step * 2], x, y, transform);
    }
}
