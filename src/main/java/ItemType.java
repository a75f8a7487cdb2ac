/**
 * A type of map item: the bonus it gives when equipped, and whether it blocks the way.
 */
public final class ItemType {
    public int bonus;
    public boolean blocks;

    ItemType(int bonus, boolean blocks) {
        this.bonus = bonus;
        this.blocks = blocks;
    }
}
