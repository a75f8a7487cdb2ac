/**
 * Trigonometry in 16.16 fixed point: 65536 is 1.0.
 */
public final class MathUtil {

    /**
     * Rounds half up by flooring value + 0.5: sin(30) gives 0.5 * 65536 = 32768.
     */
    public static final int sin(int deg) {
        return (int) Math.floor(Math.sin(Math.toRadians(deg)) * 65536 + 0.5);
    }

    public static final int cos(int deg) {
        return sin(deg + 90);
    }
}
