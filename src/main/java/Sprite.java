import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A sprite, and the font that draws text. The art is a blank placeholder: each frame is a flat
 * box of a size and colour, read from a pack entry laid out as
 * frameCount:u8, stepsPerAnimation:u8, msPerStep:u8 (tens of ms), then per frame
 * x:s16 y:s16 w:u8 h:u8 r:u8 g:u8 b:u8 (the box relative to the anchor; little-endian).
 * Animation a shows frame a % frameCount; text is drawn with the lcdui Font.
 */
public final class Sprite {
    /** Text colours by palette: 1 greyed, 3 highlighted, 4 titles; the rest white. */
    private static final int[] TEXT_COLORS = {0xffffff, 0x808080, 0xffffff, 0xffe040, 0x60c0ff, 0xffffff};

    int frameCount;
    int steps = 1;
    int stepMs = 100;
    private int[] boxes;
    private int[] colors;
    private int palette;
    private int tint = -1;

    void load(byte[] data, int offset) {
        // Every byte is masked with 0xFF to read it unsigned.
        frameCount = data[offset] & 0xFF;
        // A zero byte still gives one step and 10 ms per step; a byte of 12 gives 120 ms.
        steps = Math.max(1, data[offset + 1] & 0xFF);
        stepMs = Math.max(1, data[offset + 2] & 0xFF) * 10;
        boxes = new int[frameCount << 2];
        colors = new int[frameCount];
        int p = offset + 3;
        // Each frame record is 9 bytes: 2 + 2 for x, y, then w, h, r, g and b.
        for (int f = 0; f < frameCount; f++, p += 9) {
            // The cast to short makes the offset signed: 0xFFF6 becomes -10.
            boxes[f << 2] = (short) GameCanvas.u16(data, p);
            boxes[(f << 2) + 1] = (short) GameCanvas.u16(data, p + 2);
            boxes[(f << 2) + 2] = data[p + 4] & 0xFF;
            boxes[(f << 2) + 3] = data[p + 5] & 0xFF;
            colors[f] = (data[p + 6] & 0xFF) << 16 | (data[p + 7] & 0xFF) << 8 | data[p + 8] & 0xFF;
        }
    }

    /** Draws frame f with its anchor at x, y; flags bit 0 mirrors it. */
    void draw(Graphics g, int f, int x, int y, int flags) {
        if (frameCount == 0) {
            return;
        }
        // Frame numbers wrap around the frame count.
        int b = (f % frameCount) << 2;
        // A zero-width frame draws nothing.
        if (boxes[b + 2] == 0) {
            return;
        }
        // Mirroring reflects the box about the anchor: x 5, w 10 becomes left -15.
        int left = (flags & 1) != 0 ? -boxes[b] - boxes[b + 2] : boxes[b];
        g.setColor(tint != -1 ? tint : colors[b >> 2]);
        g.fillRect(x + left, y + boxes[b + 1], boxes[b + 2], boxes[b + 3]);
    }

    void draw(Graphics g, int f, int x, int y, int flags, int palette, int mode) {
        draw(g, f, x, y, flags);
    }

    /** Body, hit and sense boxes are the frame's box: [x, y, w, h], mirrored with flags bit 0. */
    void getBox(int anim, int f, int kind, int[] rect, int flags) {
        // The box comes from frame anim % frameCount; the frame argument does not pick it.
        int b = (anim % frameCount) << 2;
        rect[0] = (flags & 1) != 0 ? -boxes[b] - boxes[b + 2] : boxes[b];
        rect[1] = boxes[b + 1];
        rect[2] = boxes[b + 2];
        rect[3] = boxes[b + 3];
    }

    void drawText(Graphics g, String text, int x, int y, int anchor) {
        if (text == null) {
            return;
        }
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.setColor(TEXT_COLORS[palette % TEXT_COLORS.length]);
        // anchor 3 centres on both axes, as lcdui has no vertical centre for text
        if ((anchor & 3) == 3) {
            // Raising the text by half the font height centres it vertically.
            g.drawString(text, x, y - g.getFont().getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
        } else {
            g.drawString(text, x, y, anchor);
        }
    }

    /** Breaks text into lines no wider than width: [0] is the line count, then the line ends. */
    int[] computeSizes(String text, int width) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        // At most one line per character, plus the count in [0] and one spare.
        int[] ends = new int[text.length() + 2];
        int count = 0;
        int start = 0;
        while (start < text.length()) {
            int end = start;
            int lastSpace = -1;
            while (end < text.length() && text.charAt(end) != '\n'
                    && font.substringWidth(text, start, end + 1 - start) <= width) {
                if (text.charAt(end) == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            // A line cut mid-text ends at its last space; a space at the very start is not used,
            // as that would leave an empty line.
            if (end < text.length() && text.charAt(end) != '\n' && lastSpace > start) {
                end = lastSpace;
            } else if (end == start) {
                end++;
            }
            ends[++count] = end;
            // The space or newline that ended a line is skipped, not carried into the next.
            start = end < text.length() && (text.charAt(end) == ' ' || text.charAt(end) == '\n') ? end + 1 : end;
        }
        ends[0] = count;
        return ends;
    }

    /** A font's frames are its colours. */
    void setFrame(int f) {
        palette = f;
    }

    void setPalette(int p) {
        palette = p;
    }

    /** Palettes are numbered; the arguments choose the variant. */
    int createPalette(int base, int variant, int shift, boolean text, boolean cache) {
        return base + variant;
    }

    void remapColors(int p, int from, int to, int mask) {
        palette = p;
    }

    void buildCache() {
    }

    void setMode(int mode) {
    }

    /** A colour index tints every frame; -1 keeps the frames' own colours. */
    void setColor(int c) {
        // Zero or less clears the tint; others take a text colour, wrapping at six.
        tint = c <= 0 ? -1 : TEXT_COLORS[c % TEXT_COLORS.length];
    }

    void release() {
        boxes = null;
        colors = null;
        frameCount = 0;
    }
}
