/**
 * Drives one map character: init picks a sprite size and frame table from kind plus a starting
 * facing, and update advances it on each call while it is activated. Facings 0..3 walk diagonally
 * with a fixed velocity, while 4..7 stand still and turn toward the player's tile on every update.
 * Motion only happens when animate's per-frame countdown expires, and that countdown only drops
 * when touched is true. Each move clamps to the map and saves the position whenever it lands on
 * the staggered 16-pixel grid. When the cell ahead is a map border or blocked in tile layer 3, the
 * Npc reverses and rewinds to that saved position; cellX/cellY, recomputed at grid points, feed
 * both the facing choice and isAdjacentTo.
 */
public final class Npc {
	public int posY = 0;
	public int posX = 0;
	/** 类型 */
	public int kind = 0;

	// 是否激活
	boolean activated = false;

	int velX = 0;
	int velY = 0;
	int moveStep = 4;
	int turnStep = 2;
	/** 面朝方向 */
	int facing = 5;
	// 宽度
	public int frameWidth = 0;
	// 高度
	public int frameHeight = 0;
	// 地图X位置
	public int cellX = 0;
	// 地图Y位置
	public int cellY = 0;
	// 运动停顿的时间计数器
	int frameTimer = -9999;
	int frameIndex = 0;
	int loopCount = 0;
	/** 帧集合 */
	private int[][][] frames;
	/**
	 * Last position that fell exactly on a grid point in move; tryMove rewinds posX/posY to it
	 * when the step ahead is refused.
	 */
	int[] savedPos = { 0, 0 };
	boolean hasFrames = false;

	/**
	 * goal 1..4 gives walking facing 0..3, goal 5..8 gives standing facing 4..7, and goal 0 maps
	 * to standing facing 5. Kinds with no case here, such as 4, get no frame table and keep
	 * hasFrames false.
	 */
	public final void init(int kind, int x, int y, int goal) {
		int targetDirectionMoved = goal - 1;
		if (targetDirectionMoved == -1) {
			targetDirectionMoved = 5;
		}
		this.kind = kind;
		activated = true;
		posX = x;
		posY = y;
		switch (kind) {
		case 0:
			frameWidth = 22;
			frameHeight = 21;
			frames = buildFrames(0, frameWidth, frameHeight);
			hasFrames = true;
			break;
		case 1:
			frameWidth = 21;
			frameHeight = 22;
			frames = buildFrames(1, frameWidth, frameHeight);
			hasFrames = true;
			break;
		case 2:
			frameWidth = 29;
			frameHeight = 34;
			frames = buildFrames(2, frameWidth, frameHeight);
			hasFrames = true;
			break;
		// Kinds 3 and 6 reuse the type-2 sheet layout with their own frame size.
		case 3:
			frameWidth = 19;
			frameHeight = 26;
			frames = buildFrames(2, frameWidth, frameHeight);
			hasFrames = true;
			break;
		// Layout -1 puts every frame at sheet origin 0,0, so the drawn image never changes between
		// frames.
		case 5:
			frameWidth = 59;
			frameHeight = 45;
			frames = buildFrames(-1, frameWidth, frameHeight);
			hasFrames = true;
			break;
		case 6:
			frameWidth = 16;
			frameHeight = 28;
			frames = buildFrames(2, frameWidth, frameHeight);
			hasFrames = true;
			break;
		}
		// setDirection acts only on a change and facing starts at 5, so a target of 5 on a new Npc
		// keeps the zero velocity from the field defaults.
		setDirection(targetDirectionMoved);
	}

	/**
	 * Returns frames[facing][step] = {source x, source y, ticks to hold}, and every entry here
	 * holds for 2 ticks. Layout 2 and the identical default give facings 0..3 a four-step walk
	 * through columns 0, w, 0, 2w, and facings 4..7 a single standing cell; both groups use sheet
	 * rows 0..3 in facing order. Layout 1 alternates two columns, with four steps for walking
	 * facings and two for standing ones. Layouts 0 and -1 give two steps to every facing.
	 */
	private static int[][][] buildFrames(int charType, int frameWidth,
			int frameHeight) {
		int[][][] frames;
		switch (charType) {
		case 0:
			frames = new int[][][] {
					{ { 0, 0, 2 }, { frameWidth, 0, 2 } },
					{ { 0, 0, 2 }, { frameWidth, 0, 2 } },
					{ { 0, 0, 2 }, { frameWidth, 0, 2 } },
					{ { 0, 0, 2 }, { frameWidth, 0, 2 } },
					{ { 0, 0, 2 }, { frameWidth, 0, 2 } },
					{ { 0, 0, 2 }, { frameWidth, 0, 2 } },
					{ { 0, 0, 2 }, { frameWidth, 0, 2 } },
					{ { 0, 0, 2 }, { frameWidth, 0, 2 } } };
			break;
		case -1:
			frames = new int[][][] {
					{ { 0, 0, 2 }, { 0, 0, 2 } },
					{ { 0, 0, 2 }, { 0, 0, 2 } },
					{ { 0, 0, 2 }, { 0, 0, 2 } },
					{ { 0, 0, 2 }, { 0, 0, 2 } },
					{ { 0, 0, 2 }, { 0, 0, 2 } },
					{ { 0, 0, 2 }, { 0, 0, 2 } },
					{ { 0, 0, 2 }, { 0, 0, 2 } },
					{ { 0, 0, 2 }, { 0, 0, 2 } } };
			break;
		case 1:
			frames = new int[][][] {
					{ { 0, 0, 2 }, { frameWidth, 0, 2 }, { 0, 0, 2 },
							{ frameWidth, 0, 2 } },
					{ { 0, 0, 2 }, { frameWidth, 0, 2 }, { 0, 0, 2 },
							{ frameWidth, 0, 2 } },
					{ { 0, 0, 2 }, { frameWidth, 0, 2 }, { 0, 0, 2 },
							{ frameWidth, 0, 2 } },
					{ { 0, 0, 2 }, { frameWidth, 0, 2 }, { 0, 0, 2 },
							{ frameWidth, 0, 2 } },
					{ { 0, 0, 2 }, { frameWidth, 0, 2 } },
					{ { 0, 0, 2 }, { frameWidth, 0, 2 } },
					{ { 0, 0, 2 }, { frameWidth, 0, 2 } },
					{ { 0, 0, 2 }, { frameWidth, 0, 2 } } };
			break;
		case 2:
			frames = new int[][][] {
					{ { 0, 0, 2 }, { frameWidth, 0, 2 }, { 0, 0, 2 },
							{ frameWidth * 2, 0, 2 } },
					{ { 0, frameHeight, 2 }, { frameWidth, frameHeight, 2 },
							{ 0, frameHeight, 2 }, { frameWidth * 2, frameHeight, 2 } },
					{ { 0, frameHeight * 2, 2 }, { frameWidth, frameHeight * 2, 2 },
							{ 0, frameHeight * 2, 2 },
							{ frameWidth * 2, frameHeight * 2, 2 } },
					{ { 0, frameHeight * 3, 2 }, { frameWidth, frameHeight * 3, 2 },
							{ 0, frameHeight * 3, 2 },
							{ frameWidth * 2, frameHeight * 3, 2 } },
					{ { 0, 0, 2 } }, { { 0, frameHeight, 2 } },
					{ { 0, frameHeight * 2, 2 } }, { { 0, frameHeight * 3, 2 } } };
			break;
		default:
			frames = new int[][][] {
					{ { 0, 0, 2 }, { frameWidth, 0, 2 }, { 0, 0, 2 },
							{ frameWidth * 2, 0, 2 } },
					{ { 0, frameHeight, 2 }, { frameWidth, frameHeight, 2 },
							{ 0, frameHeight, 2 }, { frameWidth * 2, frameHeight, 2 } },
					{ { 0, frameHeight * 2, 2 }, { frameWidth, frameHeight * 2, 2 },
							{ 0, frameHeight * 2, 2 },
							{ frameWidth * 2, frameHeight * 2, 2 } },
					{ { 0, frameHeight * 3, 2 }, { frameWidth, frameHeight * 3, 2 },
							{ 0, frameHeight * 3, 2 },
							{ frameWidth * 2, frameHeight * 3, 2 } },
					{ { 0, 0, 2 } }, { { 0, frameHeight, 2 } },
					{ { 0, frameHeight * 2, 2 } }, { { 0, frameHeight * 3, 2 } } };
			break;
		}
		return frames;
	}

	/**
	 * Facings 0..3 move 4 px on x and 2 px on y per move: 0 right-up, 1 left-down, 2 left-up, 3
	 * right-down, with y growing downward as drawn. Facings 4..7 zero the velocity. Nothing is
	 * recomputed if the facing is unchanged.
	 */
	private void setDirection(int targetDirection) {
		if (facing != targetDirection) {
			facing = targetDirection;
			switch (facing) {
			case 0:
				velX = moveStep;
				velY = -turnStep;
				break;
			case 1:
				velX = -moveStep;
				velY = turnStep;
				break;
			case 2:
				velX = -moveStep;
				velY = -turnStep;
				break;
			case 3:
				velX = moveStep;
				velY = turnStep;
				break;
			case 4:
			case 5:
			case 6:
			case 7:
				velY = 0;
				velX = 0;
				break;
			}
		}
	}

	public final void stop() {
		activated = false;
	}

	/** 移动 */
	private void move() {
		// x is clamped to 0..mapWidth*16 and y to 8..mapHeight*16 before the grid check.
		if (velX > 0)
			posX = Math.min(Game.mapWidth * 16, posX + velX);
		else
			posX = Math.max(0, posX + velX);

		if (velY > 0)
			posY = Math.min(Game.mapHeight * 16, posY + velY);
		else
			posY = Math.max(8, posY + velY);

		int grid = 8;
		if (posX == 0)
			grid = 16;

		// A grid point has x on a multiple of 16 and y, minus 8 in odd columns, on a multiple of
		// grid. For example, x=48 (column 3) with y=40 gives 32, which matches, so the position is
		// saved and the cells are recomputed.
		if (posX % 16 < 1
				&& (posY - (posX / 16 % 2) * 8) % grid < 1) {
			savedPos[0] = posX;
			savedPos[1] = posY;
			updateCell();
		}
		// 检测地形是否可行动
		tryMove();
	}

	/** 更新Npc位置 */
	private void updateCell() {
		// Rounds to the nearest cell, with odd columns shifted down 8 px. For example, posX=40
		// gives 2 remainder 8, so cellX=3; posY=60 then becomes 52, which is 3 remainder 4, so
		// cellY=3.
		int cellX = 0;
		int cellY = 0;
		cellX = posX / 16;
		if (posX % 16 > 7)
			cellX++;

		cellY = (posY - (cellX % 2) * 8) / 16;
		if ((posY - (cellX % 2) * 8) % 16 > 7)
			cellY++;

		this.cellX = cellX;
		this.cellY = cellY;
	}

	/** 计算玩家相对Npc的方向 */
	private int directionTo(Player2 ml) {
		// Returns a standing facing minus 4. Diagonal offsets are tested first, then a shared row
		// or column split by this column's parity, and the same cell falls through to 3. An Npc at
		// (4,5) with the player at (2,3) gets 0.
		if (cellX > ml.tileX && cellY > ml.tileY) {
			return 0;
		}
		if (cellX > ml.tileX && cellY < ml.tileY) {
			return 2;
		}
		if (cellX < ml.tileX && cellY > ml.tileY) {
			return 3;
		}
		if (cellX < ml.tileX && cellY < ml.tileY) {
			return 1;
		}
		if (cellX % 2 == 0) {
			if (cellX > ml.tileX && cellY == ml.tileY) {
				return 2;
			}
			if (cellX < ml.tileX && cellY == ml.tileY) {
				return 1;
			}
			if (cellX == ml.tileX && cellY > ml.tileY) {
				return 0;
			}
			if (cellX == ml.tileX && cellY < ml.tileY) {
				return 1;
			}
		} else {
			if (cellX > ml.tileX && cellY == ml.tileY) {
				return 0;
			}
			if (cellX < ml.tileX && cellY == ml.tileY) {
				return 3;
			}
			if (cellX == ml.tileX && cellY > ml.tileY) {
				return 0;
			}
			if (cellX == ml.tileX && cellY < ml.tileY) {
				return 1;
			}
		}
		return 3;
	}

	/**
	 * Each expiry of the countdown moves once and advances one frame. The method returns 1 when
	 * the cycle wraps, a value update ignores.
	 */
	private int animate(Player2 ml, boolean touched) {
		int loopEnded = 0;
		try {
			if (!activated) {
				return 0;
			}
			// A facing change can shorten the cycle (type-2 walking has 4 steps, standing has 1),
			// so the index is wrapped before it is used.
			if (frameIndex >= frames[facing].length) {
				frameIndex = 0;
			}
			// frameTimer starts at -9999, so the first call loads the current frame's hold time.
			if (frameTimer < 0) {
				frameTimer = frames[facing][frameIndex][2];
			}

			if (touched) {
				frameTimer--;
			}
			// 检测是否为停留状态
			if (frameTimer <= 0) {
				move();
				if (++frameIndex == frames[facing].length) {
					frameIndex = 0;
					loopEnded = 1;
					loopCount++;
				} else if (frames[facing][frameIndex][2] == -1) {
					frameIndex = 0;
					loopEnded = 1;
					loopCount++;
				}
				frameTimer = frames[facing][frameIndex][2];
			}

			// The sprite is placed 3 px left of posX with its bottom edge 8 px below posY, in
			// camera space.
			TextUtil.drawSprite(Game.npcImages[kind], posX - Game.cameraX
					- 3, (posY + 16) - frameHeight
					- Game.cameraY - 8, 
					frames[facing][frameIndex][0], frames[facing][frameIndex][1],
					frameWidth, frameHeight);
		} catch (Exception e) {
			// Any failure while stepping or drawing is swallowed; the log shows the error count
			// and whether this kind's image is missing.
			TextUtil.printLine("e=" + TextUtil.errorCount);
			if (Game.npcImages[kind] == null) {
				TextUtil.printLine("Games.npcImage[" + kind + "]=null");
			}
		}
		return loopEnded;
	}

	/**
	 * Redraws the current frame without advancing or moving, cut to its top frameHeight-16 rows.
	 */
	public final void drawFrame() {
		if (activated) {
			TextUtil.drawSprite(Game.npcImages[kind], posX - Game.cameraX
					- 3, (posY + 16) - frameHeight
					- Game.cameraY - 8, 
					frames[facing][frameIndex][0], frames[facing][frameIndex][1],
					frameWidth, frameHeight - 16);
		}
	}

	public final void update(Player2 ml, boolean touched) {
		if (!activated) {
			return;
		}
		// Standing facings re-aim at the player's tile before each animation step, and with zero
		// velocity they do not travel.
		switch (facing) {
		case 0:
		case 1:
		case 2:
		case 3:
			animate(ml, touched);
			return;
		case 4:
		case 5:
		case 6:
		case 7:
			setDirection(directionTo(ml) + 4);
			animate(ml, touched);
			break;
		}
	}

	/**
	 * Swaps 0 with 1 and 2 with 3, which flips both velocity signs; standing facings are left as
	 * they are.
	 */
	private void turnBack() {
		switch (facing) {
		case 0:
			setDirection(1);
			break;
		case 1:
			setDirection(0);
			break;
		case 2:
			setDirection(3);
			break;
		case 3:
			setDirection(2);
			break;
		}
	}

	/** 判定玩家是否与Npc相邻 */
	public final boolean isAdjacentTo(Player2 ml) {
		// Kinds built without frames never count as adjacent.
		if (!activated || !hasFrames) {
			return false;
		}
		// The cells checked are this one, the one above, the one below and the four side
		// neighbours. The side neighbours' rows depend on column parity, since odd columns sit 8
		// px lower: at even cellX=4, cellY=5 they are rows 4 and 5 of columns 3 and 5.
		int[][] cells = new int[7][2];
		cells[0][0] = cellX;
		cells[0][1] = cellY - 1;
		cells[1][0] = cellX;
		cells[1][1] = cellY + 1;
		cells[2][0] = cellX - 1;
		cells[3][0] = cellX - 1;
		cells[4][0] = cellX + 1;
		cells[5][0] = cellX + 1;
		if (cellX % 2 == 0) {
			cells[2][1] = cellY - 1;
			cells[3][1] = cellY;
			cells[4][1] = cellY - 1;
			cells[5][1] = cellY;
		} else {
			cells[2][1] = cellY;
			cells[3][1] = cellY + 1;
			cells[4][1] = cellY;
			cells[5][1] = cellY + 1;
		}
		cells[6][0] = cellX;
		cells[6][1] = cellY;
		// computeTile runs before tileX/tileY are compared.
		ml.computeTile();
		for (int i = 0; i < cells.length; i++) {
			if (cells[i][0] == ml.tileX
					&& ml.tileY == cells[i][1]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Looks two velocity steps ahead to find the next cell; for example, posX=52 with velX=4 gives
	 * 52/16=3, and (52+8)%16=12>7, so col=4. A look-ahead cell in column 0 or mapWidth, in row 0
	 * or mapHeight, or blocked by isBlocked reverses the facing and rewinds to savedPos. Standing
	 * facings 4..7 get only the border checks.
	 */
	private void tryMove() {
		int col = posX / 16;
		if ((posX + velX * 2) % 16 > 7)
			col++;
		int row = (posY - (col % 2) * 8 + velY * 2) / 16;
		if ((posY - (col % 2) * 8) % 16 > 7) {
			row++;
		}
		if (col == 0 || row == 0) {
			turnBack();
			restorePos();
			return;
		}
		if (col == Game.mapWidth || row == Game.mapHeight) {
			turnBack();
			restorePos();
			return;
		}
		switch (facing) {
		case 0:
			if (isBlocked(col, row)) {
				turnBack();
				restorePos();
				return;
			}
			break;
		case 1:
			if (isBlocked(col, row)) {
				turnBack();
				restorePos();
				return;
			}
			break;
		case 2:
			if (isBlocked(col, row)) {
				turnBack();
				restorePos();
				return;
			}
			break;
		case 3:
			if (isBlocked(col, row)) {
				turnBack();
				restorePos();
			}
			break;
		}
	}

	private void restorePos() {
		posX = savedPos[0];
		posY = savedPos[1];
	}

	/**
	 * Indexes layer 3 of Game.tileLayers as [x][y]; any positive value blocks, and zero or
	 * negative values are passable.
	 */
	private static boolean isBlocked(int xIndex, int yIndex) {
		if (Game.tileLayers[3][xIndex][yIndex] > 0) {
			return true;
		}
		return false;
	}
}
