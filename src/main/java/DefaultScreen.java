/*
 * Runs a scripted playback scene. On entry it shows a loading screen while game data is built in
 * four steps, one per update, and then loadMap restores hero, sprite and script state from a
 * bundled compressed resource. After loading, each update advances game.tick, applies timed values
 * from the events table to the hero, and feeds timed inputs from the actions table into the game
 * through keyCodeMap. A transition starts 200 ticks before endTime, or on key 13 or 21, and
 * advanceScene then either switches to a LevelScene or reloads the resource so playback restarts.
 * mapLoaded selects the loading or playback path in both drawScene and updateScene, and canExit
 * drops the tables that loadMap allocates.
 */
import java.io.InputStream;

public final class DefaultScreen extends Scene {
	
	/**
	 * True from onEnter until the fourth loading step has run; while true, drawing and updating
	 * follow the loading path instead of playback.
	 */
	private boolean mapLoaded;
	
	/**
	 * Counts how often the end-of-playback point is reached. It is reset by onEnter and the last
	 * loading step but not by loadMap, so after a reload the count keeps rising and the later
	 * transitions pass 2 instead of 1.
	 */
	private int phaseTimer;
	
	/**
	 * Translates the second value of each actions pair, an index from 0 to 18, into the code
	 * passed to triggerEvent.
	 */
	private static int[] keyCodeMap;
	
	protected final boolean isReady() {
		return true;
	}
	
	/**
	 * Puts the game on map 2 and inactive, and arms the loading sequence by setting mapLoaded and
	 * zeroing phaseTimer. Any exception from starting the music is ignored, so entry always
	 * returns true.
	 */
	protected final boolean onEnter() {
		
		CMainApp.app.gameData.screenWidth = Canvas2.getWidth();
		CMainApp.app.gameData.screenHeight = Canvas2.getHeight();
		
		CMainApp.app.gameData.hudVisible = true;
		CMainApp.app.gameData.itemsVisible = true;
		CMainApp.app.gameData.enemiesVisible = true;
		CMainApp.app.gameData.mapVisible = true;
		
		CMainApp.app.gameData.hero.classIndex = 0;
		CMainApp.app.gameData.placeOnMap(2);
		CMainApp.app.gameData.active = false;
		mapLoaded = true;
		phaseTimer = 0;
		
		try {
			if(CMainApp.app.soundEnabled) {
				CMainApp.app.bgmPlayer.start();
			}
		}
		catch(Exception e) {
		}
		return true;
	}
	
	protected final boolean drawScene() {
		int scrW = Canvas2.getWidth();
		int scrH = Canvas2.getHeight();
		
		if(mapLoaded) {
			// loading screen: gradient background, message and progress bar
			Canvas2.fillRect(0, 0, scrW, scrH / 3, 0, 0x401400, 0);
			Canvas2.fillRect(0, scrH / 3, scrW, scrH / 2 - scrH / 3, 4, 0x401400, 0x903000);
			Canvas2.fillRect(0, scrH / 2, scrW, scrH * 2 / 3 - scrH / 2, 4, 0x903000, 0x401400);
			Canvas2.fillRect(0, scrH * 2 / 3, scrW, scrH - scrH * 2 / 3, 0, 0x401400, 0);
			
			short[] loadingMsg = CMainApp.app.loadingText;
			// textX is a third of the free width, and the bar below reuses it as its margin. For
			// example, a 240-pixel screen with 120-pixel text gives textX 40 and barW 160.
			int textX = (scrW - TextLoader.textWidth(loadingMsg)) / 3;
			int textY = (scrH - Canvas2.getFontHeight() - 30) / 2;
			Canvas2.drawText(loadingMsg, 0, -1, textX, textY, null, 0xFFFFFF, false, true);
			
			int barY = textY + Canvas2.getFontHeight() + 10;
			int barW = scrW - textX * 2;
			Canvas2.fillRect(textX, barY, barW, 20, 0, 0xFFFFFF, 0);
			// The fill grows with frameCount over the three build steps. With barW 160 and
			// frameCount 1, the inner width is 156*1/3 = 52, and at frameCount 3 it is the full
			// 156.
			Canvas2.fillRect(textX + 2, barY + 2, (barW - 4) * frameCount / 3, 16, 4, 0xFFFF00, 0xFF0000);
		}
		else {
			CMainApp.app.gameData.drawAll();
		}
		
		return true;
	}
	
	protected final boolean updateScene() {
		
		frameCount++;
		
		if(mapLoaded) {
			// Each build step runs on its own update, so the loading screen can redraw between
			// steps. Step 4 must come last because loadMap reads game.map, its tiles and its
			// sprites.
			switch(frameCount) {
			
				case 1:
					CMainApp.app.gameData.loadAssets();
					break;
				
				case 2:
					CMainApp.app.gameData.buildLayers();
					break;
				
				case 3:
					CMainApp.app.gameData.buildSprites();
					break;
				
				case 4:
					CMainApp.app.gameData.finishSetup();
					// mapData is no longer referenced here once finishSetup has run; loadMap then
					// overwrites the hero and sprite state.
					CMainApp.app.gameData.mapData = null;
					phaseTimer = 0;
					loadMap();
					CMainApp.app.gameData.ready = true;
					mapLoaded = false;
					break;
			}
		}
		else {
			
			// advance the elapsed timer; start the transition 200 ticks before the end
			GameData game = CMainApp.app.gameData;
			game.tick++;
			// This is an equality test, so the transition fires only on the one tick that equals
			// endTime - 200.
			if(game.tick == game.endTime - 200) {
				phaseTimer++;
				if(phaseTimer == 1) {
					startTransition(2, 4, 1, true);
				}
				else {
					startTransition(2, 4, 2, false);
				}
			}
			
			// process timed update entries (table of [time, value] pairs)
			if(game.eventIndex < game.eventCount && game.events[game.eventIndex << 1] < game.tick) {
				// Skips at most one entry per tick whose time has already passed. With events
				// [5,3, 5,7], the entry (5,3) applies at tick 5, and at tick 6 the entry (5,7) is
				// skipped, so only the first of two entries with the same time takes effect.
				game.eventIndex++;
			}
			if(game.eventIndex < game.eventCount) {
				if(game.events[game.eventIndex << 1] == game.tick) {
					// Keeps the upper bits of width and replaces its low 6 bits with the entry
					// value. For example, width 71 (64+7) with value 5 becomes 69.
					game.hero.width &= -64;
					game.hero.width |= game.events[(game.eventIndex << 1) + 1];
					game.eventIndex++;
				}
			}
			
			game.updateWorld();
			
			// process timed input entries (table of [time, keyCode] pairs)
			if(game.actionIndex < game.actionCount) {
				// Only one action per tick is consumed, and only on an exact time match. Action
				// times must therefore be distinct and increasing, because an entry whose time has
				// already passed is never matched and holds back every entry after it.
				if(game.actions[game.actionIndex << 1] == game.tick) {
					game.triggerEvent(0, keyCodeMap[game.actions[(game.actionIndex << 1) + 1]]);
					game.actionIndex++;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * For event 0, keys 13 and 21 start the same transition as the first end-of-playback point;
	 * all other input is ignored.
	 */
	protected final boolean handleKey(int event, int keyCode) {
		
		if(event == 0) {
			
			switch(keyCode) {
			
				case 13:
				case 21:
					startTransition(2, 4, 1, true);
					break;
			}
		}
		
		return true;
	}
	
	/**
	 * Drops the three tables that loadMap allocates, so they must be rebuilt by loadMap before
	 * playback runs again.
	 */
	protected final boolean canExit() {
		GameData game = CMainApp.app.gameData;
		game.events = null;
		game.actions = null;
		game.table = null;
		return true;
	}
	
	/**
	 * Case 1 replaces the current scene with a new LevelScene and returns false. Case 2 reloads
	 * the playback data and starts another transition in place.
	 */
	protected final boolean advanceScene() {
		switch(pendingAction) {
		
			case 1:
				CMainApp.scene.tryExit();
				CMainApp.scene = new LevelScene();
				CMainApp.scene.reset();
				return false;
			
			case 2:
				// Reloading resets tick and the indices, so playback starts over.
				loadMap();
				startTransition(1, 4, 0, true);
				break;
			
			default:
				return true;
		}
		return true;
	}
	
	/*
		Restores the player and sprite state and the timed event/input tables
		from the bundled piantou.zip resource.
	 */
	private void loadMap() {
		// All multi-byte fields are little-endian. Records are read in a fixed order: the header,
		// the hero, one record per map sprite, the dynamic sprites, and then the event, action and
		// 512-entry tables.
		GameData game = CMainApp.app.gameData;
		game.events = null;
		game.actions = null;
		game.table = null;
		
		Sprite[] sprites = game.map.sprites;
		
		// read and decompress the piantou.zip resource
		int offset;
		// The compressed resource must fit in the 10240-byte buffer. It is read until the stream
		// ends or the buffer is full.
		byte[] fileBuffer;
		int bytesRead = 0;
		(fileBuffer = new byte[10240])[0] = 0;
		InputStream is = getClass().getResourceAsStream("piantou.zip");
		try {
			int n;
			// read may return fewer bytes than asked, so the loop accumulates them. When the
			// buffer is full, the requested length is 0, read returns 0, and the loop stops.
			while((n = is.read(fileBuffer, bytesRead, fileBuffer.length - bytesRead)) > 0) {
				bytesRead += n;
			}
			is.close();
		} catch(Exception e) {}
		byte[] b = Decompressor.decompress(fileBuffer, bytesRead, (byte[])null);

		// The first 4 bytes of the decompressed data are skipped. Little-endian example: bytes
		// 0x10 0x27 0x00 0x00 give 0x2710 = 10000.
		offset = 0 + 4;
		game.timeLimit = (0xFF & (int) b[offset++]) |
				((0xFF & (int) b[offset++]) << 8) |
				((0xFF & (int) b[offset++]) << 16) |
				((0xFF & (int) b[offset++]) << 24);
		game.timeLeft = game.timeLimit;
		// The hero covers a 2x2 block of 16-pixel tiles. Flag 8 is cleared at the old position
		// before the new one is read. For example, posX 40 gives column (40-8)/16 = 2, and the
		// block covers columns 2 and 3.
		int col = (game.hero.posX - 8) / 16;
		int row = (game.hero.posY - 8) / 16;
		game.map.tiles[row][col] &= -9;
		game.map.tiles[row + 1][col] &= -9;
		game.map.tiles[row + 1][col + 1] &= -9;
		game.map.tiles[row][col + 1] &= -9;
		game.hero.posX = (0xFF & (int) b[offset++]) |
				((0xFF & (int) b[offset++]) << 8) |
				((0xFF & (int) b[offset++]) << 16) |
				((0xFF & (int) b[offset++]) << 24);
		game.hero.posY = (0xFF & (int) b[offset++]) |
				((0xFF & (int) b[offset++]) << 8) |
				((0xFF & (int) b[offset++]) << 16) |
				((0xFF & (int) b[offset++]) << 24);
		game.hero.tile = (short)((0xFF & (int) b[offset++]) |
				((0xFF & (int) b[offset++]) << 8));
		game.hero.width = 0;
		// The hero record has a fixed size. Together with these skips, the sprite counts always
		// start at byte 136 of the decompressed data.
		offset += 38;
		game.hero.health = (0xFF & (int) b[offset++]) |
				((0xFF & (int) b[offset++]) << 8) |
				((0xFF & (int) b[offset++]) << 16) |
				((0xFF & (int) b[offset++]) << 24);
		offset += 2;
		game.hero.equipBonusCache = (0xFF & (int) b[offset++]) |
				((0xFF & (int) b[offset++]) << 8);
		// All 16 skill bytes are consumed whatever the array length, and only the indices that
		// exist in skillLevels are filled.
		for(int i6 = 0; i6 < 16; i6++) {
			if(i6 < game.hero.skillLevels.length) game.hero.skillLevels[i6] = b[offset];
			offset++;
		}
		game.hero.selected = b[offset++];
		offset += 3;
		offset += 44;
		game.hero.classIndex = b[offset++];
		offset += 7;
		game.hero.unitType = game;
		if(game.hero.level != 0) {
			game.hero.frameSet = sprites[0];
		}
		// Flag 8 is set on the 2x2 block at the new position, mirroring the clear made before posX
		// and posY were read.
		col = (game.hero.posX - 8) / 16;
		row = (game.hero.posY - 8) / 16;
		game.map.tiles[row][col] |= 8;
		game.map.tiles[row + 1][col] |= 8;
		game.map.tiles[row + 1][col + 1] |= 8;
		game.map.tiles[row][col + 1] |= 8;
		game.spriteCount = (short)((0xFF & (int) b[offset++]) | ((0xFF & (int) b[offset++]) << 8));
		game.dynamicCount = (short)((0xFF & (int) b[offset++]) | ((0xFF & (int) b[offset++]) << 8));
		for(int i8 = 0; i8 < game.spriteCount; i8++) {
			Sprite sprite;
			if((sprite = game.map.sprites[i8]).kind == 4 && game.itemInfos[sprite.typeIndex].blocks) {
				// Flag 4 is cleared under blocking kind-4 items while posX/posY still hold the
				// old coordinates. The actor records below overwrite those coordinates, and the
				// loop after them sets the flag at the new ones.
				int tileCol = (sprite.posX - 8) / 16;
				int tileRow = (sprite.posY - 8) / 16;
				game.map.tiles[tileRow][tileCol] &= -5;
				game.map.tiles[tileRow + 1][tileCol] &= -5;
				game.map.tiles[tileRow + 1][tileCol + 1] &= -5;
				game.map.tiles[tileRow][tileCol + 1] &= -5;
			}
		}
		// Each map-sprite record is 92 bytes: 40 skipped, three ints, 16 skipped, then 24 bytes of
		// short fields and 4 bytes of padding.
		for(int i8 = 0; i8 < game.spriteCount; i8++) {
			Sprite sprite = game.map.sprites[i8];
			offset += 40;
			sprite.hp = (0xFF & (int) b[offset]) |
				((0xFF & (int) b[offset + 1]) << 8) |
				((0xFF & (int) b[offset + 2]) << 16) |
				((0xFF & (int) b[offset + 3]) << 24);
			offset += 4;
			sprite.maxHp = (0xFF & (int) b[offset]) |
				((0xFF & (int) b[offset + 1]) << 8) |
				((0xFF & (int) b[offset + 2]) << 16) |
				((0xFF & (int) b[offset + 3]) << 24);
			offset += 4;
			sprite.attack = (0xFF & (int) b[offset]) |
				((0xFF & (int) b[offset + 1]) << 8) |
				((0xFF & (int) b[offset + 2]) << 16) |
				((0xFF & (int) b[offset + 3]) << 24);
			offset += 4;
			offset += 16;
			sprite.flags = (0xFF & (int) b[offset++]) | ((0xFF & (int) b[offset++]) << 8);
			sprite.speed = (short)((0xFF & (int) b[offset++]) | ((0xFF & (int) b[offset++]) << 8));
			sprite.facing = (byte)(0xFF & (int) b[offset++]);
			sprite.visible = b[offset++] != 0;
			sprite.state = (0xFF & (int) b[offset++]);
			offset++;
			sprite.value = (0xFF & (int) b[offset++]) | ((0xFF & (int) b[offset++]) << 8);
			sprite.level = 0xFF & (int) b[offset++];
			sprite.group = 0xFF & (int) b[offset++];
			sprite.cost = (0xFF & (int) b[offset++]) | ((0xFF & (int) b[offset++]) << 8);
			sprite.spawnTile = (short)((0xFF & (int) b[offset++]) | ((0xFF & (int) b[offset++]) << 8));
			sprite.posX = (short)((0xFF & (int) b[offset++]) | ((0xFF & (int) b[offset++]) << 8));
			sprite.posY = (short)((0xFF & (int) b[offset++]) | ((0xFF & (int) b[offset++]) << 8));
			offset += 4;
		}
		for(int i8 = 0; i8 < game.spriteCount; i8++) {
			Sprite sprite;
			if((sprite = game.map.sprites[i8]).kind == 4 && game.itemInfos[sprite.typeIndex].blocks) {
				int tileCol = (sprite.posX - 8) / 16;
				int tileRow = (sprite.posY - 8) / 16;
				game.map.tiles[tileRow][tileCol] |= 4;
				game.map.tiles[tileRow + 1][tileCol] |= 4;
				game.map.tiles[tileRow + 1][tileCol + 1] |= 4;
				game.map.tiles[tileRow][tileCol + 1] |= 4;
			}
		}
		int base;
		// Resets all 100 extra slots first, so slots beyond dynamicCount stay inactive (kind -1).
		for(int i9 = base = game.map.dynamicStart; i9 < base + 100; i9++) {
			sprites[i9].kind = -1;
		}
		// Each dynamic record is also 92 bytes whatever its kind: a 2-byte kind and then 90 bytes.
		// Kinds 5 and 7 read fields within those 90 bytes; any other kind only skips them.
		for(int i9 = 0; i9 < game.dynamicCount; i9++) {
			Sprite sprite;
			(sprite = game.map.sprites[base + i9]).kind = (short)((0xFF & (int) b[offset++]) | ((0xFF & (int) b[offset++]) << 8));
			if(sprite.kind == 5) {
				offset += 6;
				sprite.frameA = (short)((0xFF & (int) b[offset++]) | ((0xFF & (int) b[offset++]) << 8));
				sprite.frameB = (short)((0xFF & (int) b[offset++]) | ((0xFF & (int) b[offset++]) << 8));
				offset += 4;
				sprite.clipX = (short)((0xFF & (int) b[offset++]) | ((0xFF & (int) b[offset++]) << 8));
				sprite.clipY = (short)((0xFF & (int) b[offset++]) | ((0xFF & (int) b[offset++]) << 8));
				sprite.clipW = (short)((0xFF & (int) b[offset++]) | ((0xFF & (int) b[offset++]) << 8));
				sprite.clipH = (short)((0xFF & (int) b[offset++]) | ((0xFF & (int) b[offset++]) << 8));
				offset += 44;
				sprite.flags = (0xFF & (int) b[offset++]) | ((0xFF & (int) b[offset++]) << 8);
				offset += 12;
				sprite.spawnTile = (short)((0xFF & (int) b[offset++]) | ((0xFF & (int) b[offset++]) << 8));
				sprite.posX = (short)((0xFF & (int) b[offset++]) | ((0xFF & (int) b[offset++]) << 8));
				sprite.posY = (short)((0xFF & (int) b[offset++]) | ((0xFF & (int) b[offset++]) << 8));
				offset += 4;
			}
			else if(sprite.kind == 7) {
				offset += 2;
				sprite.fromX = (short)((0xFF & (int) b[offset++]) | ((0xFF & (int) b[offset++]) << 8));
				sprite.fromY = (short)((0xFF & (int) b[offset++]) | ((0xFF & (int) b[offset++]) << 8));
				sprite.frameA = (short)((0xFF & (int) b[offset++]) | ((0xFF & (int) b[offset++]) << 8));
				sprite.frameB = (short)((0xFF & (int) b[offset++]) | ((0xFF & (int) b[offset++]) << 8));
				offset += 56;
				sprite.flags = (0xFF & (int) b[offset++]) | ((0xFF & (int) b[offset++]) << 8);
				offset += 22;
			}
			else {
				// Only kinds 5 and 7 stay active. Any other stored kind is marked -1, so it counts
				// like an unused slot.
				sprites[i9 + base].kind = -1;
				offset += 90;
			}
		}
		// endTime is the last tick of playback; updateScene starts the closing transition 200
		// ticks before it.
		game.endTime = (short)((0xFF & (int) b[offset++]) | ((0xFF & (int) b[offset++]) << 8));
		game.eventCount = (short)((0xFF & (int) b[offset++]) | ((0xFF & (int) b[offset++]) << 8));
		game.actionCount = (short)((0xFF & (int) b[offset++]) | ((0xFF & (int) b[offset++]) << 8));
		offset++;
		offset++;
		// Each table holds eventCount or actionCount pairs of [time, value], one 16-bit value per
		// slot, in time order.
		game.events = new int[game.eventCount << 1];
		for(int i9 = 0; i9 < game.eventCount << 1; i9++) {
			game.events[i9] = (0xFF & (int) b[offset++]) | ((0xFF & (int) b[offset++]) << 8);
		}
		game.actions = new int[game.actionCount << 1];
		for(int i9 = 0; i9 < game.actionCount << 1; i9++) {
			game.actions[i9] = (0xFF & (int) b[offset++]) | ((0xFF & (int) b[offset++]) << 8);
		}
		game.table = new int[512];
		for(int i9 = 0; i9 < 512; i9++) {
			game.table[i9] = (0xFF & (int) b[offset++]) | ((0xFF & (int) b[offset++]) << 8);
		}
		// Zeroing the tick and both indices restarts playback from the start of both tables.
		game.tick = 0;
		game.counter = 0;
		game.actionIndex = 0;
		game.eventIndex = 0;
	}
	
	static {
		// Indices 6 to 17 map to codes 1 to 12; the other entries are listed one by one.
		keyCodeMap = new int[19];
		keyCodeMap[0] = 0;
		keyCodeMap[1] = 21;
		keyCodeMap[2] = 14;
		keyCodeMap[3] = 15;
		keyCodeMap[4] = 16;
		keyCodeMap[5] = 17;
		keyCodeMap[6] = 1;
		keyCodeMap[7] = 2;
		keyCodeMap[8] = 3;
		keyCodeMap[9] = 4;
		keyCodeMap[10] = 5;
		keyCodeMap[11] = 6;
		keyCodeMap[12] = 7;
		keyCodeMap[13] = 8;
		keyCodeMap[14] = 9;
		keyCodeMap[15] = 10;
		keyCodeMap[16] = 11;
		keyCodeMap[17] = 12;
		keyCodeMap[18] = 20;
	}
}
