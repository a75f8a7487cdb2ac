final class MapActor {

    int posX, posY;
    short tile, width;
    boolean visible, moving, dead, attacking;
    byte direction;
    int timer, hp, maxHp, attackPower, level;
    Sprite frameSet;
    byte animFrame, animDelay, animState, stepCount, moveStep;

    GameData unitType;
    byte classIndex;

    int exp, gold, keys, deaths, steps;
    byte[] skillEquipped = new byte[5], skillLevels = new byte[5];
    int equipBonus; 
    int equipBonusCache;
    int maxHealth, health, maxPower;
    boolean changed; 
    byte selected;
    
    /**
     * Moves the actor to the map's spawn point and resets its per-map state. Bit 8 of tiles
     * marks the 2x2 tile block the actor covers. It is cleared at the old position and set at the
     * new one, and each tile is bounds-checked. A null map only zeroes the position.
     */
    public final void placeOnMap(MapData pMap) {
		if (pMap == null) {
			posX = 0;
			posY = 0;
			tile = 0;
		} else {
			// Gives the tile of a position; posX 40 gives column 2. Division truncates toward
			// zero, so any posX from -7 to 23 gives column 0.
			int x = (posX - 8) / 16;
			int y = (posY - 8) / 16;
			if (x >= 0 && x < pMap.width && y >= 0 && y < pMap.height)
				pMap.tiles[y][x] &= 0xfffffff7;
			if (x + 1 >= 0 && x + 1 < pMap.width && y >= 0 && y < pMap.height)
				pMap.tiles[y][x + 1] &= 0xfffffff7;
			if (x >= 0 && x < pMap.width && y + 1 >= 0 && y + 1 < pMap.height)
				pMap.tiles[y + 1][x] &= 0xfffffff7;
			if (x + 1 >= 0 && x + 1 < pMap.width && y + 1 >= 0 && y + 1 < pMap.height)
				pMap.tiles[y + 1][x + 1] &= 0xfffffff7;
			posX = pMap.spawnX;
			posY = pMap.spawnY;
			tile = (short) pMap.spawnTile;
			x = (posX - 8) / 16;
			y = (posY - 8) / 16;
			if (x >= 0 && x < pMap.width && y >= 0 && y < pMap.height)
				pMap.tiles[y][x] |= 8;
			if (x + 1 >= 0 && x + 1 < pMap.width && y >= 0 && y < pMap.height)
				pMap.tiles[y][x + 1] |= 8;
			if (x >= 0 && x < pMap.width && y + 1 >= 0 && y + 1 < pMap.height)
				pMap.tiles[y + 1][x] |= 8;
			if (x + 1 >= 0 && x + 1 < pMap.width && y + 1 >= 0 && y + 1 < pMap.height)
				pMap.tiles[y + 1][x + 1] |= 8;
		}
		width = 0;
		timer = 0;
		visible = false;
		moving = false;
		dead = false;
		attacking = false;
		level = 0;
		animState = 0;
		animFrame = 0;
		stepCount = 0;
		animDelay = 0;

		// skillEquipped has 5 slots, so itemCount must not exceed 5. classIndex must index
		// data.classes.
		if (unitType != null) {
			GameData data = unitType;
			UnitClass class_ = data.classes[classIndex];
			// Scales are percentages. Base health 50 with healthScale 120 gives 50*100*120/100 =
			// 6000, and power 40 with powerScale 150 gives 60.
			maxHealth = data.baseStats.health * 100 * class_.healthScale / 100;
			health = maxHealth;
			maxPower = data.baseStats.power * class_.powerScale / 100;
			equipBonus = 0;
			changed = false;
			for (int i2 = 0; i2 < data.itemCount; i2++)
				if (skillEquipped[i2] == 1)
					equipBonus += data.itemInfos[i2].bonus;
			equipBonusCache = equipBonus;
		}
		selected = 0;
	}
}
