import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the app's placeholder PNGs into src/main/res/drawable/ and src/main/res/mipmap/: one plain
 * shape in one colour each. An image that stands alone on a button or tab carries one short word,
 * in DejaVu Sans Condensed Bold, in a colour that contrasts with its shape (checked here).
 * Backgrounds and images shown beside a text keep no word and are drawn as the hard-edged shapes
 * they always were. A file whose pixels already match is left as it is.
 *
 * Run from the project root: java tools/PlaceholderArt.java
 */
public class PlaceholderArt {

    enum Form { CIRCLE, SQUARE, PILL }

    /** The word is cut out of the shape: the lock images are colour-filtered on the Dashboard. */
    static final int CUT_OUT = -1;
    /** What a cut-out word shows through on the Overview: AppCompat's light button grey. */
    static final int BUTTON_GREY = 0xD6D7D7;

    record Art(String dir, String name, int width, int height, int colour, Form form, String word, int wordColour) {
        static Art plain(String dir, String name, int size, int colour, Form form) {
            return new Art(dir, name, size, size, colour, form, null, 0);
        }
    }

    static final String D = "drawable", M = "mipmap";

    static final List<Art> ARTS = List.of(
            // backgrounds behind text
            Art.plain(D, "adjustment_bg", 16, 0xCE93D8, Form.SQUARE),
            Art.plain(D, "arrived_time_bg", 16, 0xA5D6A7, Form.SQUARE),
            Art.plain(D, "arrived_time_selected_bg", 16, 0x66BB6A, Form.SQUARE),
            Art.plain(D, "date_button_selected_start", 16, 0xE3F2FD, Form.SQUARE),
            Art.plain(D, "edit_track_end_button_style", 16, 0xFFEBEE, Form.SQUARE),
            Art.plain(D, "edit_track_start_button_style", 16, 0xE8F5E9, Form.SQUARE),
            Art.plain(D, "exit_time_bg", 16, 0xEF9A9A, Form.SQUARE),
            Art.plain(D, "exit_time_selected_bg", 16, 0xEF5350, Form.SQUARE),
            Art.plain(D, "pending_shift_bg", 16, 0xFFF59D, Form.SQUARE),
            Art.plain(D, "total_adjustment_background", 16, 0xE1BEE7, Form.SQUARE),
            Art.plain(D, "total_pending_background", 16, 0xFFE082, Form.SQUARE),
            Art.plain(D, "track_row_style", 16, 0xFAFAFA, Form.SQUARE),
            // notification and app icons, and marks beside a text
            Art.plain(D, "ic_cancel", 24, 0xE53935, Form.CIRCLE),
            Art.plain(D, "ic_confirm", 24, 0x2E7D32, Form.CIRCLE),
            Art.plain(D, "ic_left_arrow", 24, 0x424242, Form.CIRCLE),
            Art.plain(D, "ic_right_arrow", 24, 0x757575, Form.CIRCLE),
            Art.plain(D, "ic_warning", 48, 0xF9A825, Form.CIRCLE),
            Art.plain(D, "ic_work", 48, 0x1565C0, Form.CIRCLE),
            Art.plain(D, "ic_work_small", 24, 0x1565C0, Form.SQUARE),
            Art.plain(M, "ic_add_adjustment", 48, 0x8E24AA, Form.CIRCLE),
            Art.plain(M, "ic_add_shift", 48, 0x43A047, Form.CIRCLE),
            Art.plain(M, "ic_delete_shift", 48, 0xC62828, Form.CIRCLE),
            Art.plain(M, "ic_edit_shift", 48, 0x1E88E5, Form.CIRCLE),
            // buttons: the image is the button's face, shown at its own size; a pill of width 0 is
            // as wide as its word
            new Art(D, "ic_edit_black", 0, 24, 0x212121, Form.PILL, "Edit", 0xFFFFFF),
            new Art(D, "ic_edit_disabled", 0, 24, 0xBDBDBD, Form.PILL, "Edit", 0x424242),
            new Art(D, "ic_delete", 0, 24, 0xC62828, Form.PILL, "Delete", 0xFFFFFF),
            new Art(D, "ic_close", 0, 24, 0x616161, Form.PILL, "Close", 0xFFFFFF),
            new Art(D, "ic_close_disabled", 0, 24, 0xBDBDBD, Form.PILL, "Close", 0x424242),
            new Art(D, "ic_check_black_24dp", 0, 24, 0x212121, Form.PILL, "OK", 0xFFFFFF),
            new Art(D, "ic_sync", 0, 24, 0x1565C0, Form.PILL, "Sync", 0xFFFFFF),
            new Art(D, "ic_export", 0, 24, 0x2E7D32, Form.PILL, "Export", 0xFFFFFF),
            // the pay period's state, locked or open (a tap offers to lock it); 32 px wide, so the
            // three header columns beside it on the Overview keep room for their texts
            new Art(D, "ic_lock_24dp", 32, 24, 0xB71C1C, Form.SQUARE, "Lock", CUT_OUT),
            new Art(D, "ic_unlock_24dp", 32, 24, 0x1B5E20, Form.SQUARE, "Open", CUT_OUT),
            // the Dashboard's 48dp start/stop button
            new Art(D, "ic_play_arrow_white_24dp", 48, 48, 0x2E7D32, Form.CIRCLE, "Start", 0xFFFFFF),
            new Art(D, "ic_pause_white_24dp", 48, 48, 0xFFB300, Form.SQUARE, "Stop", 0x212121),
            // shown in a 24dp box (tabs, floating add button): 48 px, the word as large as fits
            new Art(D, "ic_add", 48, 48, 0x2E7D32, Form.CIRCLE, "Add", 0xFFFFFF),
            new Art(D, "ic_dashboard", 48, 48, 0x1565C0, Form.SQUARE, "Day", 0xFFFFFF),
            new Art(D, "ic_date_range_black_24dp", 48, 48, 0x212121, Form.SQUARE, "Month", 0xFFFFFF),
            new Art(D, "ic_notification", 48, 48, 0xF9A825, Form.SQUARE, "Inbox", 0x212121),
            new Art(D, "ic_employees", 48, 48, 0x6D4C41, Form.SQUARE, "Team", 0xFFFFFF),
            new Art(D, "ic_overview", 48, 48, 0x00695C, Form.SQUARE, "Total", 0xFFFFFF));

    static final String FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSansCondensed-Bold.ttf";

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        File res = new File(args.length > 0 ? args[0] : "src/main/res");
        if (!new File(res, D).isDirectory()) {
            throw new IllegalStateException(res + "/drawable not found: run from the project root");
        }
        Font font = Font.createFont(Font.TRUETYPE_FONT, new File(FONT));
        for (Art art : ARTS) {
            BufferedImage image = art.word == null ? plain(art) : worded(art, font);
            File out = new File(new File(res, art.dir), art.name + ".png");
            if (out.isFile() && samePixels(ImageIO.read(out), image)) {
                System.out.println("kept    " + out);
            } else {
                ImageIO.write(image, "png", out);
                System.out.println("written " + out);
            }
        }
    }

    /** The hard-edged shape: a pixel is in a circle when its centre is within size/2 - 0.5. */
    static BufferedImage plain(Art art) {
        int size = art.width;
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                double d = Math.hypot(x - size / 2.0 + .5, y - size / 2.0 + .5);
                boolean inside = art.form == Form.SQUARE || d <= size / 2.0 - .5;
                image.setRGB(x, y, (inside ? 0xFF000000 : 0) | art.colour);
            }
        }
        return image;
    }

    static BufferedImage worded(Art art, Font font) {
        int against = art.wordColour == CUT_OUT ? BUTTON_GREY : art.wordColour;
        double contrast = contrast(art.colour, against);
        if (contrast < 4.5) {
            throw new IllegalStateException(String.format("%s: contrast %.1f is below 4.5", art.name, contrast));
        }
        int h = art.height;
        FontRenderContext frc = new FontRenderContext(null, true, true);
        double capRatio = font.deriveFont(100f).createGlyphVector(frc, "H").getVisualBounds().getHeight() / 100;
        // The capitals take at most 42% of a pill's height and 40% of a square's or circle's.
        float size = (float) (h * (art.form == Form.PILL ? 0.42 : 0.40) / capRatio);
        GlyphVector glyphs = font.deriveFont(size).createGlyphVector(frc, art.word);
        Rectangle2D bounds = glyphs.getVisualBounds();
        // A pill of width 0 is the word plus its rounded ends.
        int w = art.width > 0 ? art.width : (int) Math.ceil(bounds.getWidth() + h * 0.7);
        // Room across for the word: a circle keeps 9% of its width on each side, a pill
        // a fifth of its height at each end, a square 1 px. A word too wide is set smaller.
        double room = switch (art.form) {
            case CIRCLE -> w * 0.82;
            case PILL -> w - h * 0.4;
            case SQUARE -> w - 2;
        };
        while (bounds.getWidth() > room && size > 6) {
            size -= 0.25f;
            glyphs = font.deriveFont(size).createGlyphVector(frc, art.word);
            bounds = glyphs.getVisualBounds();
        }

        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g.setColor(new Color(art.colour));
        Shape shape = switch (art.form) {
            case CIRCLE -> new Ellipse2D.Double(0, 0, w, h);
            case SQUARE -> new RoundRectangle2D.Double(0, 0, w, h, w / 6.0, h / 6.0);
            case PILL -> new RoundRectangle2D.Double(0, 0, w, h, h, h);
        };
        g.fill(shape);
        // Centred across on the word's outline and down on the capitals, so descenders hang below.
        double x = (w - bounds.getWidth()) / 2 - bounds.getX();
        double y = (h + capRatio * size) / 2;
        Shape text = AffineTransform.getTranslateInstance(x, y).createTransformedShape(glyphs.getOutline());
        if (art.wordColour == CUT_OUT) {
            g.setComposite(AlphaComposite.Clear);
        } else {
            g.setColor(new Color(art.wordColour));
        }
        g.fill(text);
        g.dispose();
        return image;
    }

    /** The WCAG contrast ratio of two sRGB colours (1 to 21). */
    static double contrast(int a, int b) {
        double la = luminance(a), lb = luminance(b);
        return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
    }

    static double luminance(int rgb) {
        double[] c = new double[3];
        for (int i = 0; i < 3; i++) {
            double v = ((rgb >> (16 - 8 * i)) & 0xFF) / 255.0;
            c[i] = v <= 0.03928 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
        }
        return 0.2126 * c[0] + 0.7152 * c[1] + 0.0722 * c[2];
    }

    static boolean samePixels(BufferedImage a, BufferedImage b) {
        if (a == null || a.getWidth() != b.getWidth() || a.getHeight() != b.getHeight()) return false;
        for (int y = 0; y < a.getHeight(); y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                if (a.getRGB(x, y) != b.getRGB(x, y)) return false;
            }
        }
        return true;
    }
}
