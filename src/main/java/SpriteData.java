/*
 * Holds a source rectangle of an image, which FrameSet.drawSprite hands to drawRegion as the
 * region it draws.
 */
import javax.microedition.lcdui.Image;

/**
 * One sprite: a rectangle of an image.
 */
public class SpriteData {
    Image image;
    int x;
    int y;
    int width;
    int height;

    public SpriteData(Image image, int x, int y, int width, int height) {
        this.image = image;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
