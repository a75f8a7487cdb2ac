/**
 * A unit or an upgrade sold in the hub. Upgrades use only iconId and price.
 */
public final class ShopItem {
    public int iconId, price;
    public int hitPoints, range, fireInterval, moveSpeed, attackPower;

    ShopItem(int iconId, int price, int hitPoints, int range, int fireInterval, int moveSpeed, int attackPower) {
        this.iconId = iconId;
        this.price = price;
        this.hitPoints = hitPoints;
        this.range = range;
        this.fireInterval = fireInterval;
        this.moveSpeed = moveSpeed;
        this.attackPower = attackPower;
    }
}
