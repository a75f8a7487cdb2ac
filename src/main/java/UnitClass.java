/**
 * A hero class: percent scales applied to the base stats.
 */
public final class UnitClass {
    public int healthScale, powerScale;

    UnitClass(int healthScale, int powerScale) {
        this.healthScale = healthScale;
        this.powerScale = powerScale;
    }
}
