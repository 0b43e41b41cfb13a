/** One tile layer of a TileMap: kind 0 normal, 2/3 as Stage.loadDependencies tests them; cells row-major, 0 empty, n = tile n-1. */
public class TileLayer {
    public int kind;
    /**
     * columns*rows entries of the owning TileMap; cell (column, row) is at row*columns+column.
     */
    public short[] cells;
}
