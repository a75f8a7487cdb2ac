/**
 * One sprite record of the world. kind 1 enemy, 4 item (of type typeIndex), 5 effect that ages from
 * frameA to frameB, 7 marker at fromX, fromY; -1 an empty slot. Positions are pixels: a sprite
 * covers the 2x2 tiles from column (posX - 8) / 16.
 */
public final class Sprite {
    public short kind;
    public int typeIndex;
    public short posX, posY;
    public int hp, maxHp, attack;
    public int flags;
    public short speed;
    public byte facing;
    public boolean visible;
    public int state, value, level, group, cost;
    public short spawnTile;
    public short clipX, clipY, clipW, clipH;
    public short fromX, fromY;
    public short frameA, frameB;
}
