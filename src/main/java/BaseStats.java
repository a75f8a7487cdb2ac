/**
 * The hero's stats before its class scales them.
 */
public final class BaseStats {
    public int health, power;

    BaseStats(int health, int power) {
        this.health = health;
        this.power = power;
    }
}
