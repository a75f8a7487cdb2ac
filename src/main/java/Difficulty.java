/**
 * One figure of the new-game wheel: the percent rates for shop prices and mission rewards.
 */
public final class Difficulty {
    public int shopPriceRate, itemPriceRate;

    Difficulty(int shopPriceRate, int itemPriceRate) {
        this.shopPriceRate = shopPriceRate;
        this.itemPriceRate = itemPriceRate;
    }
}
