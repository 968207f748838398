import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Images, sprite sets and frame sets by id. Id n names /n.png (n in hex) and its data /n.txt:
 * for a sprite set a line "x y width height" a sprite; for a frame set the lines
 * "f frame sprite dx dy" and "a animation frame ms frame ms ...". A line that starts with # is a comment.
 */
public class ResourceLoader {
    public static String getResourceName(int id) {
        // Lower-case hex with no padding: id 26 gives /1a.png.
        return "/" + Integer.toHexString(id) + ".png";
    }

    public static Image getImage(int id) {
        try {
            return Image.createImage(getResourceName(id));
        } catch (Exception e) {
            System.out.println("image " + Integer.toHexString(id) + ": " + e);
            // null instead of an exception: callers must handle a missing image.
            return null;
        }
    }

    public static Image readImage(InputStream in) throws java.io.IOException {
        return Image.createImage(in);
    }

    /** The sprites that /id.txt cuts from the image of that name. */
    public static SpriteData[] loadSpriteData(int id, String imageName) {
        try {
            Image image = Image.createImage(imageName);
            Vector lines = readLines(id);
            SpriteData[] sprites = new SpriteData[lines.size()];
            for (int index = 0; index < sprites.length; index++) {
                int[] values = (int[]) lines.elementAt(index);
                // Every line needs four numbers; a shorter one ends the load, and the set then has
                // no sprites at all.
                sprites[index] = new SpriteData(image, values[0], values[1], values[2], values[3]);
            }
            return sprites;
        } catch (Exception e) {
            System.out.println("sprites " + Integer.toHexString(id) + ": " + e);
            return new SpriteData[0];
        }
    }

    public static SpriteData[] loadSpriteSet(int id) {
        return loadSpriteData(id, getResourceName(id));
    }

    public static FrameSet createFrameSet(int id) {
        Vector frames = new Vector();
        Vector animations = new Vector();
        try {
            Vector lines = readLines(id);
            for (int index = 0; index < lines.size(); index++) {
                int[] values = (int[]) lines.elementAt(index);
                // Any line that does not start with f is filed as an animation.
                Vector target = values[0] == 'f' ? frames : animations;
                // The letter and the index are dropped: "f 3 0 5 -2" stores {0, 5, -2} as frame 3.
                int[] entry = new int[values.length - 2];
                System.arraycopy(values, 2, entry, 0, entry.length);
                // Indices may come in any order; gaps stay null, and a later line with the same
                // index replaces the earlier.
                if (target.size() <= values[1]) {
                    target.setSize(values[1] + 1);
                }
                target.setElementAt(entry, values[1]);
            }
        } catch (Exception e) {
            // A missing or unreadable file gives an empty set; a bad line keeps what the lines
            // before it stored.
            System.out.println("frames " + Integer.toHexString(id) + ": " + e);
        }
        int[][] frameArray = new int[frames.size()][];
        frames.copyInto(frameArray);
        int[][] animationArray = new int[animations.size()][];
        animations.copyInto(animationArray);
        return new FrameSet(frameArray, animationArray);
    }

    /** The lines of /id.txt, each as its numbers; a leading letter stands as its character code. */
    private static Vector readLines(int id) throws java.io.IOException {
        Vector lines = GameCanvasBase.readLines("/" + Integer.toHexString(id) + ".txt");
        Vector rows = new Vector();
        for (int line = 0; line < lines.size(); line++) {
            String text = (String) lines.elementAt(line);
            Vector numbers = new Vector();
            int tokenStart = -1;
            // A comment line starts past its end, so it gives no numbers and no row.
            for (int index = text.startsWith("#") ? text.length() + 1 : 0; index <= text.length(); index++) {
                // A space after the last character closes the final token.
                char c = index < text.length() ? text.charAt(index) : ' ';
                // Anything up to a space, tabs and \r included, separates tokens.
                if (c > ' ' && tokenStart < 0) {
                    tokenStart = index;
                } else if (c <= ' ' && tokenStart >= 0) {
                    String token = text.substring(tokenStart, index);
                    char first = token.charAt(0);
                    // A token starting with a lower-case letter becomes that letter's code, so f
                    // is 102; any other token must parse as an int or the whole file fails.
                    numbers.addElement(new Integer(first >= 'a' && first <= 'z' ? first : Integer.parseInt(token)));
                    tokenStart = -1;
                }
            }
            if (numbers.size() > 0) {
                int[] values = new int[numbers.size()];
                for (int index = 0; index < values.length; index++) {
                    values[index] = ((Integer) numbers.elementAt(index)).intValue();
                }
                rows.addElement(values);
            }
        }
        return rows;
    }
}
