import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A stage's map "/m<id>.bin" (written by tools/DataGen.java): tile layers drawn through a viewport. */
public class TileMap {
    /** Tileset images shared by the stages, keyed by path; Stage drops it when going back to the title. */
    public static Hashtable cache;

    public int columns;
    public int rows;
    public int tileWidth;
    public int tileHeight;
    public int layerCount;
    public TileLayer[] layers;
    /** Set by Stage: every tile layer below the first entity layer is empty or kind 2/3, so all layers are drawn in one pass. */
    public boolean singlePass;
    /** Set by Stage when the camera jumps; drawing is not buffered, so every frame is a full redraw anyway. */
    public boolean stepDone;
    private String tilesetPath;
    private Image tileset;
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight;

    /**
     * Reads columns, rows, tile width and height, the tileset path, the layer count, then each
     * layer's kind and cells.
     */
    public static TileMap load(int id, int viewWidth, int viewHeight) throws IOException {
        String path = "/m" + id + ".bin";
        TileMap map = new TileMap();
        InputStream input = map.getClass().getResourceAsStream(path);
        if (input == null) {
            throw new IOException("no map " + path);
        }
        DataInputStream stream = new DataInputStream(input);
        try {
            map.columns = stream.readShort();
            map.rows = stream.readShort();
            map.tileWidth = stream.readShort();
            map.tileHeight = stream.readShort();
            map.tilesetPath = stream.readUTF();
            // The layer count is a signed byte, so at most 127 layers.
            map.layerCount = stream.readByte();
            map.layers = new TileLayer[map.layerCount];
            for (int i = 0; i < map.layerCount; ++i) {
                int kind = stream.readByte();
                // A negative kind marks an absent layer: it has no cells in the file and its slot
                // stays null, which drawLayer skips.
                if (kind < 0) {
                    continue;
                }
                TileLayer layer = new TileLayer();
                layer.kind = kind;
                layer.cells = new short[map.columns * map.rows];
                for (int c = 0; c < layer.cells.length; ++c) {
                    layer.cells[c] = stream.readShort();
                }
                map.layers[i] = layer;
            }
        } finally {
            stream.close();
        }
        map.viewWidth = viewWidth;
        map.viewHeight = viewHeight;
        return map;
    }

    public void setViewport(int x, int y) {
        viewX = x;
        viewY = y;
    }

    public void drawLayers(Graphics g, int from, int to) {
        for (int i = from; i <= to; ++i) {
            drawLayer(g, i);
        }
    }

    /** Draws the cells of one layer that lie in the viewport, at (column*tileWidth-viewX, row*tileHeight-viewY). */
    public void drawLayer(Graphics g, int index) {
        if (layers == null || index < 0 || index >= layers.length || layers[index] == null) {
            return;
        }
        // The tileset is fetched lazily and shared through the static cache; if it cannot be
        // loaded nothing is drawn, and the next draw tries again.
        if (tileset == null) {
            if (cache == null) {
                cache = new Hashtable();
            }
            tileset = (Image) cache.get(tilesetPath);
            if (tileset == null) {
                tileset = GameUtils.createImageSafe(tilesetPath);
                if (tileset == null) {
                    return;
                }
                cache.put(tilesetPath, tileset);
            }
        }
        // Integer division drops partial tiles at the right and bottom: a 100-pixel-wide tileset
        // with 16-pixel tiles has 6 per row.
        int perRow = tileset.getWidth() / tileWidth;
        int tileCount = perRow * (tileset.getHeight() / tileHeight);
        short[] cells = layers[index].cells;
        // Only cells under the viewport are visited: viewX 20, width 240, tile width 16 gives
        // columns 1 to 16; the clamps keep indices inside the map.
        int firstColumn = Math.max(0, viewX / tileWidth);
        int lastColumn = Math.min(columns - 1, (viewX + viewWidth - 1) / tileWidth);
        int firstRow = Math.max(0, viewY / tileHeight);
        int lastRow = Math.min(rows - 1, (viewY + viewHeight - 1) / tileHeight);
        for (int row = firstRow; row <= lastRow; ++row) {
            for (int column = firstColumn; column <= lastColumn; ++column) {
                // A cell value n draws tile n-1; 0 and values past the tileset's tile count draw
                // nothing.
                int tile = cells[row * columns + column] - 1;
                if (tile >= 0 && tile < tileCount) {
                    // Tile 7 with 6 per row is taken from tileset column 1, row 1.
                    g.drawRegion(tileset, tile % perRow * tileWidth, tile / perRow * tileHeight, tileWidth, tileHeight, 0,
                            column * tileWidth - viewX, row * tileHeight - viewY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /** Called every tick, also during cut-scenes: the tiles are not animated, so there is nothing to step. */
    public void update() {
    }

    /** Called when a stage is entered again after the menus: the tileset is fetched again on the next draw. */
    public void clearCache() {
        // Only this map's reference is dropped; the next draw takes the image from the static
        // cache if it is still there.
        tileset = null;
    }

    /**
     * After release drawLayer returns at once, since layers is null.
     */
    public void release() {
        layers = null;
        tileset = null;
    }
}
