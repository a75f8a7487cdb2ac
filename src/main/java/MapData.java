/**
 * A loaded map: tile bits per row and column (1 wall, 4 blocking item, 8 hero), the hero's start,
 * and the sprites: the map's static ones first, then 100 slots from dynamicStart.
 */
public final class MapData {
    public int width, height;
    public int[][] tiles;
    public int spawnX, spawnY, spawnTile;
    public Sprite[] sprites;
    public int dynamicStart;
}
