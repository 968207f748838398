import javax.microedition.lcdui.Font;

/**
 * A font of the game in one colour. No glyph images exist, so it is the phone's font of that style.
 */
public class BitmapFont {
    Font font;
    int color;

    private BitmapFont(Font font, int color) {
        this.font = font;
        this.color = color;
    }

    /** style: the Font.STYLE_ bits; color: 0xRRGGBB. */
    public static BitmapFont create(int style, int color) {
        // Always small and proportional: only the style varies, and TextRenderer sets color when
        // it draws.
        return new BitmapFont(Font.getFont(Font.FACE_PROPORTIONAL, style, Font.SIZE_SMALL), color);
    }

    public int getHeight() {
        return font.getHeight();
    }

    public int measure(String text) {
        return font.stringWidth(text);
    }
}
