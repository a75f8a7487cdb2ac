/**
 * A profile: one save slot, or the game in play (CMainApp.player).
 */
public final class ItemInfo {
    public boolean used;
    public byte difficulty;
    public int battleCount, winCount, killCount, progress, score, money;
    /** Mission states: 0 locked, 1 open, 2 done. */
    public byte[] itemStates = new byte[7];
    public byte[] unitsOwned = new byte[5];
    public byte[] upgradesOwned = new byte[5];
}
