import javax.microedition.lcdui.Graphics;

/**
 * The tile layers of a level: tiles are 15 pixels square. A layer's data is
 * width:u8 height:u8 and then width*height tile bytes, row by row; 255 is no tile.
 * The tiles are blank placeholders, flat boxes coloured by their index.
 */
public final class TileMap {
    static final int TILE = 15;
    private static final int[] COLORS = {0x203048, 0x3c5a78, 0x5a4632, 0x6e6e6e, 0x2f5f2f, 0x7a3030};
    private static byte[][] layers = new byte[2][];
    private static int[] layerX = new int[2];
    private static int[] layerY = new int[2];

    static void load(int layer, byte[] data) {
        layers[layer] = data;
        layerX[layer] = 0;
        layerY[layer] = 0;
    }

    static int getLayerWidth(int layer) {
        // A layer that is not loaded has size 0.
        return layers[layer] == null ? 0 : layers[layer][0] & 0xFF;
    }

    static int getLayerHeight(int layer) {
        return layers[layer] == null ? 0 : layers[layer][1] & 0xFF;
    }

    static int getTileAt(int layer, int tx, int ty) {
        // No bounds check: tx and ty must lie inside the layer.
        return layers[layer][2 + ty * getLayerWidth(layer) + tx] & 0xFF;
    }

    /** Places the view's top-left corner, kept inside the layer. */
    static void setLayerPosition(int layer, int x, int y) {
        // 20 tiles are 300 pixels; a 240 wide screen can scroll 60. A layer smaller than the
        // screen gives a negative limit, and 0 wins.
        int maxX = getLayerWidth(layer) * TILE - GameCanvas.screenWidth;
        int maxY = getLayerHeight(layer) * TILE - GameCanvas.screenHeight;
        layerX[layer] = Math.max(0, Math.min(x, maxX));
        layerY[layer] = Math.max(0, Math.min(y, maxY));
    }

    static int getLayerX(int layer) {
        return layerX[layer];
    }

    static int getLayerY(int layer) {
        return layerY[layer];
    }

    static void draw(Graphics g, int x, int y, int layer) {
        g.setColor(0);
        // Everything from y down is cleared first, even when the layer is not loaded.
        g.fillRect(x, y, GameCanvas.screenWidth, GameCanvas.screenHeight - y);
        if (layers[layer] == null) {
            return;
        }
        int first = layerX[layer] / TILE;
        int top = layerY[layer] / TILE;
        // One screen of tiles plus two covers the part tiles at both edges.
        for (int ty = top; ty < getLayerHeight(layer) && ty <= top + GameCanvas.screenHeight / TILE + 1; ty++) {
            for (int tx = first; tx < getLayerWidth(layer) && tx <= first + GameCanvas.screenWidth / TILE + 1; tx++) {
                int tile = getTileAt(layer, tx, ty);
                int sy = ty * TILE - layerY[layer];
                // Tiles above y are cut off at y, their height shortened to match.
                if (tile != 255 && sy + TILE > y) {
                    g.setColor(COLORS[tile % COLORS.length]);
                    g.fillRect(x + tx * TILE - layerX[layer], Math.max(y, sy), TILE, sy + TILE - Math.max(y, sy));
                }
            }
        }
    }
}
