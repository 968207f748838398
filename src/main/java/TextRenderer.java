import javax.microedition.lcdui.Graphics;

/**
 * Draws a text in a bitmap font across a given width.
 */
public class TextRenderer {
    private BitmapFont font;
    private String text = "";
    private int width;

    /**
     * The canvas is not kept.
     */
    public TextRenderer(GameCanvasBase canvas) {
    }

    public void setText(BitmapFont font, String text, int width) {
        this.font = font;
        this.text = text;
        this.width = width;
    }

    /** Draws the text from x, y; Graphics.HCENTER centres it in its width. */
    public void draw(Graphics g, int x, int y, int anchor) {
        g.setFont(font.font);
        g.setColor(font.color);
        // Only an anchor of exactly HCENTER centres; HCENTER with other bits draws from the left.
        if (anchor == Graphics.HCENTER) {
            // Centres on the middle of the width. Example: x 20, width 200 centres on 120.
            g.drawString(text, x + (width >> 1), y, Graphics.HCENTER | Graphics.TOP);
        } else {
            g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
        }
    }
}
