/*
 * Models one battle unit on an isometric grid. update() runs once per tick to advance the
 * animation chosen by setAction, land one hit during action 2, end action 1 by moving the scene to
 * phase 7, and step the drawn position toward a tile set by setTarget; draw() paints the current
 * frame offset by the scene camera. Images, camera, cursor, the active unit and the player unit
 * list all come from the shared BattleScene.
 */
package game.rpg;

/**
 * A battle unit on the isometric grid; gridX/gridY is its logical tile and x/y its drawn
 * position, which steps toward a target.
 */
public final class Actor {

	public Actor(BattleScene scene, int actorKind, String actorName, int startHp,
			int attackValue, int defenseValue, int move, int startTileX,
			int startTileY, int unitIndex) {
		// The arguments below overwrite these defaults, except attackRange, counter, frames and target.
		movePoints = 6;
		attackRange = 1;
		hp = 100;
		maxHp = 100;
		counter = 0;
		frame = 0;
		extraFrame = 0;
		x = 0;
		y = 0;
		targetX = -1;
		targetY = -1;
		canAct = true;
		faceIndex = 0;
		state = scene;
		unitType = actorKind;
		name = actorName;
		hp = startHp;
		maxHp = startHp;
		attack = attackValue;
		defense = defenseValue;
		movePoints = move;
		gridX = startTileX;
		gridY = startTileY;
		// faceIndex holds the unit index; update() uses it to hide state.playerUnits[faceIndex].
		faceIndex = unitIndex;
		// isometric screen position of the tile
		x = gridX * 30 / 2 - gridY * 30 / 2;
		// Each tile step moves 15 px across and 8 px down: tile (2, 1) gives x = 30 - 15 = 15 and
		// y = 8 + 16 = 24.
		y = gridY * 16 / 2 + gridX * 16 / 2;
		// Kinds 1, 2, 4 and 5 get attackRange 2; all others keep 1.
		if (unitType == 1 || unitType == 2 || unitType == 5 || unitType == 4)
			attackRange = 2;
	}

	/**
	 * Column changes take priority over row changes, so a diagonal target sets facing by X; if the
	 * target equals the current tile, facing is left as it was.
	 */
	private void updateFacing() {
		if (targetX < gridX)
			facing = 2;
		else if (targetX > gridX)
			facing = 3;
		else if (targetY < gridY)
			facing = 0;
		else if (targetY > gridY)
			facing = 1;
	}

	/**
	 * Clamps hp into 0..maxHp, then records the unclamped amount for the scene's hp popup; with 5
	 * hp left, a change of -9 leaves hp at 0 but hpChange at -9.
	 */
	private void changeHp(int amount) {
		hp += amount;
		if (hp <= 0)
			hp = 0;
		else if (hp > maxHp)
			hp = maxHp;
		state.popupTimer = 1;
		state.hpChange = amount;
	}

	/**
	 * Takes the row first and the column second, the reverse of the field order.
	 */
	public final void setTarget(int y, int x) {
		targetX = x;
		targetY = y;
	}

	/**
	 * Only frameIndex is reset, not frame, so the old image shows until the next update(); counter
	 * is reset only for action 2, where it times the hit.
	 */
	public final void setAction(byte newAction) {
		action = newAction;
		frameIndex = 0;
		if (action == 2)
			counter = 0;
	}

	public final void update() {
		// Because the index is raised before it is read, a fresh action first shows step 1; step 0
		// is reached only after a wrap through -1.
		if (frameIndex < frameTable[unitType][action].length - 1) {
			frameIndex++;
			frame = frameTable[unitType][action][frameIndex];
			// For kinds 2 and 5, steps from 5 on pick the effect frame from moveTable: step 5
			// gives 0 and step 11 gives 2. The 16-step action 1 reaches index 10, the last entry.
			if ((unitType == 2 || unitType == 5) && frameIndex >= 5)
				extraFrame = moveTable[0][frameIndex - 5];
		} else {
			// -1 marks that the last step was passed; the next call raises it to 0, so every
			// action except 1 loops until it is changed.
			frameIndex = -1;
		}
		// The end of action 1 switches to action 5, moves the scene to phase 7 and hides the
		// player unit at index faceIndex.
		if (action == 1 && frameIndex == -1) {
			setAction((byte) 5);
			// setAction does not set frame, so the first image of action 5 is assigned here by
			// hand.
			frame = frameTable[unitType][5][0];
			state.setPhase((byte) 7);
			state.playerUnits[faceIndex].canAct = false;
		} else if (action == 2) {
			counter++;
			// counter equals 8 only once per action 2, so damage lands once: the active unit's
			// attack minus this actor's defense, at least 1. Attack 12 against defense 9 costs
			// 3 hp; attack 5 costs 1.
			if (counter == 8)
				changeHp(-Math.max(state.activeUnit.attack - defense, 1));
		}
		if (targetX != -1) {
			// Each tick moves one fixed step of 15 px across and 8 px vertically, with the sign
			// taken from the target column for x and the target row for y, and 0 when they match.
			x += (targetX <= gridX ? targetX != gridX ? -1 : 0 : 1) * 15;
			y += (targetY <= gridY ? targetY != gridY ? -1 : 0 : 1) * 8;
			updateFacing();
			// Once the drawn offsets reach the spans in this test, the actor snaps to the target
			// tile's exact pixel position and the target is cleared, which ends the move.
			if (Math.abs(x - gridX * 30 / 2 - gridY * 30 / 2) >= Math.abs((targetX - gridX)
					* 30 / 2 - gridY * 30 / 2)
					&& Math.abs(y - gridY * 16 / 2 + gridX * 16 / 2) >= Math.abs((targetY - gridY)
							* 16 / 2 + gridX * 16 / 2)) {
				gridX = targetX;
				gridY = targetY;
				x = gridX * 30 / 2 - gridY * 30 / 2;
				y = gridY * 16 / 2 + gridX * 16 / 2;
				targetX = -1;
				targetY = -1;
			}
		}
	}

	public final void draw() {
		if(canAct){
			// While canAct is set, only actions 0 to 3 draw anything; actions 4 and 5 draw nothing
			// in this branch.
			switch (action) {
			case 0: // '\0'
			case 3: // '\003'
				// Facings 0 and 2 use frame, 1 and 3 use frame + 8; 2 and 3 are mirrored. Frames
				// reach 7, so each unitType needs 16 images.
				if (facing == 0) {
					// Anchor 33 is BOTTOM | HCENTER, so (x, y) is the bottom centre;
					// SpriteDrawer.drawSprite puts its sprite at the same point, keeping mirrored
					// and plain frames aligned.
					state.game.graphics.drawImage(
							state.characterFrames[unitType][frame], x + 15
									- state.cameraX, y + 8 + 13
									- state.cameraY, 33);
				} else if (facing == 1) {
					state.game.graphics.drawImage(
							state.characterFrames[unitType][frame + 8], x + 15
									- state.cameraX, y + 8 + 13
									- state.cameraY, 33);
				} else if (facing == 2) {
					GraphicsFactory.createView(state.game.graphics).drawSprite(
							state.characterFrames[unitType][frame], x + 15
									- state.cameraX, y + 8 + 13
									- state.cameraY, 2);
				} else if (facing == 3) {
					GraphicsFactory.createView(state.game.graphics).drawSprite(
							state.characterFrames[unitType][frame + 8], x + 15
									- state.cameraX, y + 8 + 13
									- state.cameraY, 2);
				}
				if (action == 1 && unitType == 2)
					if (extraFrame < 4)
						state.game.graphics.drawImage(
								state.magicFrames[0][extraFrame], x + 15
										- state.cameraX, y + 8 + 13
										- state.cameraY - 38, 33);
					else
						state.game.graphics.drawImage(
								state.magicFrames[0][extraFrame],
								state.cursor.pixelX + 15 - state.cameraX,
								(state.cursor.pixelY + 8 + 13) - state.cameraY,
								33);
				break;

			case 1: // '\001'
				if (facing == 0) {
					state.game.graphics.drawImage(
							state.characterFrames[unitType][frame], x + 15
									- state.cameraX, y + 8 + 13
									- state.cameraY, 33);
				} else if (facing == 1) {
					state.game.graphics.drawImage(
							state.characterFrames[unitType][frame + 8], x + 15
									- state.cameraX, y + 8 + 13
									- state.cameraY, 33);
				} else if (facing == 2) {
					GraphicsFactory.createView(state.game.graphics).drawSprite(
							state.characterFrames[unitType][frame], x + 15
									- state.cameraX, y + 8 + 13
									- state.cameraY, 2);
				} else if (facing == 3) {
					GraphicsFactory.createView(state.game.graphics).drawSprite(
							state.characterFrames[unitType][frame + 8], x + 15
									- state.cameraX, y + 8 + 13
									- state.cameraY, 2);
				}
				// Kind 2 during action 1 also draws an effect: frames below 4 sit 38 px above the
				// actor, and later ones at the cursor position.
				if (unitType == 2)
					if (extraFrame < 4)
						state.game.graphics.drawImage(
								state.magicFrames[0][extraFrame], x + 15
										- state.cameraX, y + 8 + 13
										- state.cameraY - 38, 33);
					else
						state.game.graphics.drawImage(
								state.magicFrames[0][extraFrame],
								state.cursor.pixelX + 15 - state.cameraX,
								(state.cursor.pixelY + 8 + 13) - state.cameraY,
								33);
				break;

			case 2: // '\002'
				if (facing == 0) {
					state.game.graphics.drawImage(
							state.characterFrames[unitType][frame], x + 15
									- state.cameraX, y + 8 + 13
									- state.cameraY, 33);
				} else if (facing == 1) {
					state.game.graphics.drawImage(
							state.characterFrames[unitType][frame + 8], x + 15
									- state.cameraX, y + 8 + 13
									- state.cameraY, 33);
				} else if (facing == 2) {
					GraphicsFactory.createView(state.game.graphics).drawSprite(
							state.characterFrames[unitType][frame], x + 15
									- state.cameraX, y + 8 + 13
									- state.cameraY, 2);
				} else if (facing == 3) {
					GraphicsFactory.createView(state.game.graphics).drawSprite(
							state.characterFrames[unitType][frame + 8], x + 15
									- state.cameraX, y + 8 + 13
									- state.cameraY, 2);
				}
				break;

			}

		}else{
			// A unit that can no longer act still draws its body, plus the icon during action 5
			// and an effect during action 1 when the scene's last action kind is 5.
			if (facing == 0) {
				state.game.graphics.drawImage(
						state.characterFrames[unitType][frame], x + 15
								- state.cameraX, y + 8 + 13
								- state.cameraY, 33);
			} else if (facing == 1) {
				state.game.graphics.drawImage(
						state.characterFrames[unitType][frame + 8], x + 15
								- state.cameraX, y + 8 + 13
								- state.cameraY, 33);
			} else if (facing == 2) {
				GraphicsFactory.createView(state.game.graphics).drawSprite(
						state.characterFrames[unitType][frame], x + 15
								- state.cameraX, y + 8 + 13
								- state.cameraY, 2);
			} else if (facing == 3) {
				GraphicsFactory.createView(state.game.graphics).drawSprite(
						state.characterFrames[unitType][frame + 8], x + 15
								- state.cameraX, y + 8 + 13
								- state.cameraY, 2);
			}
			// (frameCount % 6) / 3 is 0 for three frames and 1 for three, so the icon bobs by 1
			// px; frameCount 4 gives 4 / 3 = 1.
			if (action == 5)
				state.game.graphics.drawImage(
						state.game.saveIcon,
						x + 15 - state.cameraX,
						y + 8 + 13 - state.cameraY - 38
								- (int) (state.game.frameCount % 6L) / 3, 33);
			if (action == 1 && state.lastActionKind == 5)
				if (extraFrame < 4)
					state.game.graphics
							.drawImage(state.magicFrames[0][extraFrame], x + 15
									- state.cameraX, y + 8 + 13
									- state.cameraY - 38, 33);
				else
					state.game.graphics
							.drawImage(state.magicFrames[0][extraFrame],
									state.cursor.pixelX + 15 - state.cameraX,
									(state.cursor.pixelY + 8 + 13)
											- state.cameraY, 33);
		}
	}

	public final void setDirection(byte newFacing) {
		facing = newFacing;
	}

	/**
	 * Indexed [unitType][action][step]; entries are image indices 0 to 7.
	 */
	static final byte frameTable[][][] = {
			{
					{
							0, 0, 0, 1, 1, 1, 0, 0, 0, 2, 2, 2
					}, {
						3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 6, 6, 6, 6
					}, {
						7, 7, 7, 7, 7, 7, 7, 7
					}, {
						1, 1, 1, 2, 2, 2
					}, {
						0
					}, {
						1
					}
			}, {
					{
							0, 0, 0, 1, 1, 1, 0, 0, 0, 2, 2, 2
					}, {
						3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 6, 6, 6, 6
					}, {
						7, 7, 7, 7, 7, 7, 7, 7
					}, {
						1, 1, 1, 2, 2, 2
					}, {
						0
					}, {
						0
					}
			}, {
					{
							0, 0, 0, 1, 1, 1, 0, 0, 0, 2, 2, 2
					}, {
						0, 3, 4, 5, 6, 4, 5, 6, 4, 5, 6, 4, 5, 0, 0, 0
					}, {
						7, 7, 7, 7, 7, 7, 7, 7
					}, {
						1, 1, 1, 2, 2, 2
					}, {
						0
					}, {
						0
					}
			}, {
					{
							0, 0, 0, 1, 1, 1, 0, 0, 0, 2, 2, 2
					}, {
						3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 6, 6, 6, 6
					}, {
						7, 7, 7, 7, 7, 7, 7, 7
					}, {
						1, 1, 1, 2, 2, 2
					}, {
						0
					}, {
						0
					}
			}, {
					{
							0, 0, 0, 1, 1, 1, 0, 0, 0, 2, 2, 2
					}, {
						3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 6, 6, 6, 6
					}, {
						7, 7, 7, 7, 7, 7, 7, 7
					}, {
						1, 1, 1, 2, 2, 2
					}, {
						0
					}, {
						0
					}
			}, {
					{
							0, 0, 0, 1, 1, 1, 0, 0, 0, 2, 2, 2
					}, {
						0, 3, 4, 5, 6, 4, 5, 6, 4, 5, 6, 4, 5, 0, 0, 0
					}, {
						7, 7, 7, 7, 7, 7, 7, 7
					}, {
						1, 1, 1, 2, 2, 2
					}, {
						0
					}, {
						0
					}
			}
	};

	/**
	 * One row of 11 effect-frame indices into state.magicFrames[0], read by update() for kinds 2
	 * and 5; values below 4 are drawn over the actor and values 4 to 6 at the cursor.
	 */
	static final int moveTable[][] = {

			{
					0, 1, 0, 1, 0, 1, 2, 3, 4, 5, 6
			}
	};

	static {
		int[][] frameSizes = {
				{ 45, 35, 3, 1 }, { 31, 33, 2, 6 }, { 38, 29, 3, 5 },
				{ 33, 31, 0, 6 }, { 33, 31, 0, 6 }, { 33, 31, 10, 6 },
				{ 33, 31, 10, 6 }, { 31, 33, 5, 6 }
		};
	}

	int unitType;

	String name;

	int hp;

	int maxHp;

	int attack;

	int defense;

	int gridX;

	int gridY;

	int targetX;

	int targetY;

	byte facing;

	byte frameIndex;

	/**
	 * Image index 0 to 7 taken from frameTable; draw() adds 8 for facings 1 and 3.
	 */
	int frame;

	int extraFrame;

	int x;

	int y;

	int movePoints;

	BattleScene state;

	byte action;

	int faceIndex;

	boolean canAct;

	int counter;

	int attackRange;
}
