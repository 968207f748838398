import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Frames, each a sprite drawn at an offset, and the animations that step through them.
 */
public class FrameSet {
    /** frame: sprite, x offset, y offset; null where the set has no such frame */
    int[][] frames;
    /** animation: frame, milliseconds, frame, milliseconds... */
    int[][] animations;
    private SpriteData[] sprites;

    public FrameSet(int[][] frames, int[][] animations) {
        this.frames = frames;
        this.animations = animations;
    }

    public void setSprites(SpriteData[] sprites) {
        this.sprites = sprites;
    }

    /** The number of animations. */
    public int getSpriteCount() {
        return animations.length;
    }

    /** Draws a frame at x, y; Sprite.TRANS_MIRROR mirrors it about x. */
    public void drawSprite(Graphics g, int frame, int x, int y, int transform) {
        // frames must hold an entry for every frame an animation names, even if null.
        int[] parts = frames[frame];
        // A gap in the frame numbers of the data file leaves a null frame, drawn as nothing.
        if (parts == null) {
            return;
        }
        // setSprites must come first; parts[0] indexes that array.
        SpriteData sprite = sprites[parts[0]];
        // Mirrored, the offset and the width count leftwards. Example: x 100, offset 10, width 30
        // starts at 60 mirrored, at 110 plain.
        int left = transform == Sprite.TRANS_MIRROR ? x - parts[1] - sprite.width : x + parts[1];
        g.drawRegion(sprite.image, sprite.x, sprite.y, sprite.width, sprite.height, transform, left, y + parts[2], Graphics.TOP | Graphics.LEFT);
    }
}
