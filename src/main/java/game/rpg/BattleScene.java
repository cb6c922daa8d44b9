/*
 * Runs one turn-based battle on an isometric tile grid: it loads the battle art, builds three
 * player actors from the party data and three enemies from BattleData, and then, once per frame,
 * update() draws the scene and feeds input to handleInput(), whose return code tells the caller
 * whether to stay in battle or leave. A phase number, written only by setPhase, drives both input
 * and drawing: 10 free cursor, 11 move range shown, 12 walking a path, 13 attack range shown, 14
 * set when an attack starts, 7 which puts the target into action 2, 8 defeat and 9 victory. During
 * the player turn the cursor and pop-up menus choose actions. During the enemy turn
 * updateUnitMovement plays each enemy through the same phases and moves the cursor itself.
 * markReachable and findPath share reachableGrid: the flood fill writes remaining move points into
 * it and the path search walks back down those values.
 */
package game.rpg;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class BattleScene {
   
   /**
    * The unit whose turn is being played; player selection, the enemy picker in startPlayerTurn
    * and all move and attack code act on it.
    */
   Actor activeUnit;
   int animX;
   byte animationFrame;
   int animY;
   Image attackMask;
   Image attributeIcon;
   Image background;
   /**
    * Indexed [row][col] like tileMap. In move phases it holds the move points left on arrival from
    * markReachable, with 0 meaning unreachable; in attack phases it holds 1 on every tile within
    * attackRange except the unit's own.
    */
   byte[][] reachableGrid;
   Actor[] enemies;
   Vector resultLines;
   int cameraX;
   int cameraY;
   int experienceGain;
   Image[] faceImages;
   Image cursorImage;
   Image effectImage;
   boolean enemyTurn;
   int goldReward;
   int hpChange;
   int lastActionKind;
   /**
    * Players first, then enemies, when built; render reorders this array in place by screen y
    * every frame, so afterwards its order is only a drawing order.
    */
   Actor[] allUnits;
   Image[][] characterFrames;
   Image[][] magicFrames;
   Image moveMask;
   Image[] mapTiles;
   /**
    * The action code of the last chosen menu entry; handleInput resets the soft-key texts while it
    * is neither 0 nor 1.
    */
   byte actionType;
   /**
    * Cursor targets issued before any input, each {row, col} as passed to cursor.setTarget;
    * scriptIndex counts the entries already issued.
    */
   int[][] scriptedMoves;
   /**
    * Grid position {col, row} of the active unit before its last move, used to snap it back when
    * the move is undone.
    */
   int originalPosition[];
   /**
    * Nonzero while the hp change floats above targetUnit; handleInput counts it up each tick and
    * resolves the hit when it reaches 12.
    */
   byte popupTimer;
   int menuIndex;
   /**
    * Each element is a byte[] {index into menuLabels, action code}; the action code selects the
    * branch of the switch in handleInput.
    */
   Vector menuItems;
   String[] menuLabels;
   int menuWidth;
   boolean menuOpen;
   boolean paused;
   MapUnit cursor;
   /**
    * Frames during which update skips handleInput; when it counts down to 0 the message is
    * cleared, so 20 keeps a turn-change message up for 20 frames.
    */
   byte pauseTimer;
   int mapCols;
   int mapRows;
   int[][] tileMap;
   /**
    * Destination {col, row} of the current move; phase 12 ends when the active unit's grid
    * position matches it.
    */
   int moveTarget[];
   int phase;
   /**
    * Victory-screen progress in frames: every 6 reveal one more result line, so two lines are
    * fully shown at 12.
    */
   int revealProgress;
   /**
    * Set on reaching victory so the town counters in phase 9 change once, then cleared.
    */
   boolean durabilityPending;
   boolean soundMenuOpen;
   /**
    * 1-based position in movePath; entry pathIndex - 1 is the step last handed to the active unit.
    */
   int pathIndex;
   int scriptIndex;
   /**
    * Steps from findPath as short {row, col}, beginning with the unit's own tile and ending at
    * moveTarget.
    */
   Vector movePath;
   Actor[] playerUnits;
   Actor targetUnit;
   Game game;
   Random random;
   /**
    * Height of the map viewport; camera clamping and menu placement use it instead of the full
    * screen height.
    */
   int viewHeight;

   
   public BattleScene(Game mainCanvas) {
      this.viewHeight = GameData.screenHeight - 56;
      this.originalPosition = new int[2];
      this.moveTarget = new int[2];
      this.enemyTurn = false;
      this.soundMenuOpen = false;
      this.paused = false;
      this.resultLines = new Vector();
      // Default scripted cursor target; createUnits replaces it for strip type 0.
      this.scriptedMoves = new int[][]{{9, 4}};
      this.scriptIndex = 0;
      // menuItems refer to these labels by their index, 0 to 9.
      this.menuLabels = new String[]{"\u653b\u51fb", "\u9b54\u6cd5", "\u79fb\u52a8", "\u53d6\u6d88", "\u5f85\u673a", "\u64a4\u6d88", "\u7ed3\u675f\u5f53\u524d\u56de\u5408", "\u7cfb\u7edf\u8bbe\u7f6e", "\u5267\u60c5\u4fdd\u5b58", "\u8fd4\u56de\u4e3b\u83dc\u5355"};
      this.menuItems = new Vector();
      this.menuOpen = false;
      this.pauseTimer = 0;
      this.faceImages = new Image[4];
      this.random = new Random();
      this.lastActionKind = 0;
      this.durabilityPending = true;
      this.actionType = 0;
      // game must be set before the loaders below, since loadImages and createUnits read
      // game.playerData and initMap reads game.stripType.
      this.game = mainCanvas;
      this.loadImages();
      this.createUnits();
      this.initMap();
      this.cursor = new MapUnit(this, 6, 6);
      // The battle opens in the free-cursor phase, which also sets the soft-key texts.
      this.setPhase((byte)10);
   }
   
   public final void centerCamera(int x, int y) {
      // Puts pixel point (x, y) at the view's centre, 30 being the tile width. Only values below
      // -1000 are reset to 0; ordinary negative values stay, because tile x = col*15 - row*15 can
      // be negative. The right-edge clamp runs last and wins: with 10 columns and a 240-pixel
      // screen, cameraX is at most 300 - 240 = 60.
      this.cameraX = x - (GameData.screenWidth - 30) / 2;
      if (this.cameraX < -1000) {
         this.cameraX = 0;
      }

      if (this.cameraX + GameData.screenWidth > this.mapCols * 30) {
         this.cameraX = this.mapCols * 30 - GameData.screenWidth;
      }

      // Same centring vertically with tile height 16 and viewHeight in place of the screen height;
      // the bottom clamp is mapRows*16 - viewHeight.
      this.cameraY = y - (this.viewHeight - 16) / 2;
      if (this.cameraY < -1000) {
         this.cameraY = 0;
      }

      if (this.cameraY + this.viewHeight > this.mapRows * 16) {
         this.cameraY = this.mapRows * 16 - this.viewHeight;
      }

   }
   
   private void startPlayerTurn() {
      // Whatever the turn, the unit that just acted loses its action and the cursor jumps onto it.
      if(this.activeUnit != null) {
         this.activeUnit.canAct = false;
         this.cursor.pixelX = this.activeUnit.x;
         this.cursor.pixelY = this.activeUnit.y;
         this.cursor.gridX = this.activeUnit.gridX;
         this.cursor.gridY = this.activeUnit.gridY;
      }

      // In the enemy turn the first living enemy that can still act becomes activeUnit;
      // updateUnitMovement then drives it from phase 10.
      if(this.enemyTurn) {
         boolean noEnemyLeft = true;

         for(int i = 0; i < this.enemies.length; ++i) {
            if(this.enemies[i].hp > 0 && this.enemies[i].canAct) {
               this.activeUnit = this.enemies[i];
               noEnemyLeft = false;
               break;
            }
         }

         // No enemy left to act: every unit may act again, the player turn starts with cursor and
         // camera on the first living player unit, and a message stays up for 20 frames through
         // pauseTimer.
         if(noEnemyLeft) {
            this.resetAllUnits();
            this.enemyTurn = false;

            for(int i = 0; i < this.playerUnits.length; ++i) {
               if(this.playerUnits[i].hp > 0) {
                  this.cursor.gridX = this.playerUnits[i].gridX;
                  this.cursor.gridY = this.playerUnits[i].gridY;
                  this.cursor.pixelX = this.playerUnits[i].x;
                  this.cursor.pixelY = this.playerUnits[i].y;
                  this.centerCamera(this.cursor.pixelX, this.cursor.pixelY);
                  break;
               }
            }

            this.game.hasMessage = true;
            this.pauseTimer = 20;
            this.game.message = "\u8f6c\u5165\u5df1\u65b9\u884c\u52a8\u56de\u5408";
         }

         // Both branches return to phase 10, which also resets menuIndex.
         this.setPhase((byte)10);
      } else {
         this.setPhase((byte)10);
      }

   }
   
   public final void setPhase(byte newPhase) {
      this.menuIndex = 0;
      this.phase = newPhase;
      // Entering phase 9 appends the two victory lines to resultLines; goldReward becomes 100 for
      // strip types 0 to 2 and otherwise keeps its current value.
      if(this.phase == 9) {
         if(this.game.stripType == 0 || this.game.stripType == 1 || this.game.stripType == 2) {
            this.goldReward = 100;
         }
         
         this.resultLines.addElement("\u6218\u6597\u80dc\u5229!!!");
         this.resultLines.addElement("\u83b7\u5f97" + this.goldReward + "\u91d1\u94b1");
         this.game.setTexts("确定", "");
      } else if(this.phase == 7) {
         // Phase 7 needs targetUnit to be set, since it starts action 2 on it.
         this.targetUnit.setAction((byte)2);
      } else if(this.phase == 13) {
         // The remaining phases only change the soft-key texts.
         this.game.setTexts("确定", "取消");
      } else if(this.phase == 11) {
         this.game.setTexts("移动", "取消");
      } else {
         this.game.setTexts("菜单", "");
      }

   }
   
   private boolean allPlayersActed() {
      // hp is not checked here, so a dead unit counts by its canAct flag alone.
      for(int i = 0; i < this.playerUnits.length; ++i) {
         if(this.playerUnits[i].canAct) {
            return false;
         }
      }

      return true;
   }
   
   private boolean allEnemiesDead() {
      for(int i = 0; i < this.enemies.length; ++i) {
         if(this.enemies[i].hp > 0) {
            return false;
         }
      }

      return true;
   }
   
   /**
    * Returns the living unit on a tile, players searched before enemies, or null; dead units are
    * ignored.
    */
   private Actor unitAt(int col, int row) {
      int i;
      for(i = 0; i < this.playerUnits.length; ++i) {
         if(this.playerUnits[i].hp > 0 && this.playerUnits[i].gridX == col && this.playerUnits[i].gridY == row) {
            return this.playerUnits[i];
         }
      }

      for(i = 0; i < this.enemies.length; ++i) {
         if(this.enemies[i].hp > 0 && this.enemies[i].gridX == col && this.enemies[i].gridY == row) {
            return this.enemies[i];
         }
      }

      return null;
   }
   
   private boolean isTileBlocked(int col, int row) {
      // The active unit's own tile never counts as blocked, so it may end a move where it started;
      // any other tile is blocked by a living unit of either side.
      if(this.activeUnit.gridX == col && this.activeUnit.gridY == row) {
         return false;
      } else {
         int i;
         for(i = 0; i < this.playerUnits.length; ++i) {
            if(this.playerUnits[i].hp > 0 && this.playerUnits[i].gridX == col && this.playerUnits[i].gridY == row) {
               return true;
            }
         }

         for(i = 0; i < this.enemies.length; ++i) {
            if(this.enemies[i].hp > 0 && this.enemies[i].gridX == col && this.enemies[i].gridY == row) {
               return true;
            }
         }

         return false;
      }
   }
   
   private void clearReachableGrid() {
      // Needed before each markReachable call, because the fill only raises values and stale
      // points would keep old tiles reachable.
      for(int col = 0; col < this.mapCols; ++col) {
         for(int row = 0; row < this.mapRows; ++row) {
            this.reachableGrid[row][col] = 0;
         }
      }

   }
   
   public final void dispose() {
      this.releaseImages();
   }

   
   /**
    * Return codes: 1 stays in battle, 2 leaves after the exit prompt or defeat, and 3 (a story
    * chapter set in storyStart) or 11 (the town map) follows victory.
    */
   private byte handleInput() {
      // While paused only the key group 131072, 4096 or 32 does anything, and it unpauses; no unit
      // or cursor updates run.
      if(this.paused) {
         if(this.game.consumeKey(131072, true) || this.game.consumeKey(4096, true) || this.game.consumeKey(32, true)) {
            this.setPaused(false);
         }

         return 1;
      }

      // With no pause or menu, an actionType other than 0 or 1 restores the default soft-key texts
      // each tick.
      if(!this.paused && !this.menuOpen && this.actionType != 1 && this.actionType != 0) {
         this.game.setTexts("菜单", "");
      }

      // A message blocks all other input. The exit prompt comes from the last entry of the
      // five-entry system menu, so menuIndex at the last index marks it: the first key group saves
      // playerData and leaves with 2, 262144 leaves with 2 without saving. Any other message is
      // dismissed by the first key group.
      if(this.game.hasMessage) {
         if(this.menuIndex == this.menuItems.size() - 1) {
            if(this.game.consumeKey(131072, true) || this.game.consumeKey(4096, true) || this.game.consumeKey(32, true)) {
               this.game.playerData.save();
               this.game.hasMessage = false;
               this.game.setTexts("", "");
               return 2;
            }

            if(this.game.consumeKey(262144, true)) {
               this.game.hasMessage = false;
               this.game.setTexts("", "");
               return 2;
            }
         } else if(this.game.consumeKey(131072, true) || this.game.consumeKey(4096, true) || this.game.consumeKey(32, true)) {
            this.game.hasMessage = false;
            this.game.setTexts("", "");
         }

         return 1;
      }

      // With the menu open, keys move the highlight or run the chosen entry, and nothing else
      // updates this tick.
      if(this.menuOpen) {
         this.game.setTexts("选择", "返回");
         // The sound box takes 262144 to close it and any of 2048, 16, 8192 or 64 to flip soundOn,
         // starting track 1 or stopping all playback.
         if(this.soundMenuOpen) {
            if(this.game.consumeKey(262144, true)) {
               this.soundMenuOpen = false;
               this.game.setTexts("", "");
            } else if(!this.game.consumeKey(2048, true) && !this.game.consumeKey(16, true) && !this.game.consumeKey(8192, true) && !this.game.consumeKey(64, true)) {
               ;
            } else {
               this.game.playerData.soundOn = !this.game.playerData.soundOn;
               if(this.game.playerData.soundOn) {
                  this.game.midiPlayer.play((byte)1);
               } else {
                  this.game.midiPlayer.stopAll();
               }
            }
         }

         if(!this.game.consumeKey(131072, true) && !this.game.consumeKey(4096, true) && !this.game.consumeKey(32, true)) {
            if(!this.game.consumeKey(16384, true) && !this.game.consumeKey(256, true)) {
               if(!this.game.consumeKey(1024, true) && !this.game.consumeKey(4, true)) {
                  // 262144 closes the menu. A menu whose last entry has action 8 is the one built
                  // after a move, so closing it undoes the move: unit and cursor return to
                  // originalPosition with pixels x = col*15 - row*15, y = row*8 + col*8. Example:
                  // col 5, row 9 gives x -60, y 112.
                  if(this.game.consumeKey(262144, true)) {
                     if(((byte[])this.menuItems.elementAt(this.menuItems.size() - 1))[1] == 8) {
                        this.setPhase((byte)10);
                        this.cursor.gridX = this.activeUnit.gridX = this.originalPosition[0];
                        this.cursor.gridY = this.activeUnit.gridY = this.originalPosition[1];
                        this.cursor.pixelX = this.activeUnit.x = this.originalPosition[0] * 30 / 2 - this.originalPosition[1] * 30 / 2;
                        this.cursor.pixelY = this.activeUnit.y = this.originalPosition[1] * 16 / 2 + this.originalPosition[0] * 16 / 2;
                        this.centerCamera(this.activeUnit.x, this.activeUnit.y);
                     } else {
                        this.setPhase((byte)10);
                     }

                     this.menuOpen = false;
                  }
               } else {
                  // Adding size before subtracting keeps the operand non-negative, so index 0 of a
                  // four-entry menu wraps to 3.
                  this.menuIndex = (byte)((this.menuItems.size() + this.menuIndex - 1) % this.menuItems.size());
               }
            } else {
               // Forward step wraps from the last entry back to 0.
               this.menuIndex = (byte)(++this.menuIndex % this.menuItems.size());
            }
         } else if(this.game.hasMessage) {
            this.game.hasMessage = false;
         } else if(this.soundMenuOpen) {
            this.soundMenuOpen = false;
            this.game.setTexts("", "");
         } else {
            // menu entries are {label index, action}
            this.actionType = ((byte[])this.menuItems.elementAt(this.menuIndex))[1];
            switch(this.actionType) {
            // Action 0 fills the move range from movePoints into reachableGrid and enters phase
            // 11, where drawMap overlays moveMask.
            case 0:
               this.clearReachableGrid();
               this.markReachable(this.reachableGrid, this.activeUnit.gridY, this.activeUnit.gridX, this.activeUnit.movePoints, -1);
               this.game.setTexts("移动", "取消");
               this.setPhase((byte)11);
               break;
            // Action 1 points the cursor at the first living enemy within attackRange by Manhattan
            // distance and marks tiles at distance 1 to attackRange: four neighbours for range 1,
            // up to twelve for range 2. With no enemy in range the unit just loses its action.
            case 1: {
               boolean enemyInRange = false;

               for(int i = 0; i < this.enemies.length; ++i) {
                  if(this.enemies[i].hp > 0 && Math.abs(this.activeUnit.gridX - this.enemies[i].gridX) + Math.abs(this.activeUnit.gridY - this.enemies[i].gridY) <= this.activeUnit.attackRange) {
                     enemyInRange = true;
                     this.cursor.setTarget(this.enemies[i].gridY, this.enemies[i].gridX);
                     break;
                  }
               }

               if(enemyInRange) {
                  this.clearReachableGrid();

                  for(int col = 0; col < this.mapCols; ++col) {
                     for(int row = 0; row < this.mapRows; ++row) {
                        if(Math.abs(this.activeUnit.gridX - col) + Math.abs(this.activeUnit.gridY - row) <= this.activeUnit.attackRange && Math.abs(this.activeUnit.gridX - col) + Math.abs(this.activeUnit.gridY - row) != 0) {
                           this.reachableGrid[row][col] = 1;
                        }
                     }
                  }

                  this.setPhase((byte)13);
               } else {
                  this.activeUnit.canAct = false;
                  this.setPhase((byte)10);
               }
               break;
            }
            // Action 2 ends the unit's action; while some player unit can still act it plays
            // action 5 with the menu already closed.
            case 2:
               this.activeUnit.canAct = false;
               this.startPlayerTurn();
               this.menuOpen = false;
               if(!this.allPlayersActed()) {
                  this.activeUnit.setAction((byte)5);
                  return 1;
               }
               // all units have acted: the enemy turn starts as in case 4
            case 4:
               // Action 4 starts the enemy turn. startPlayerTurn picks the first living enemy that
               // can act by the flags as they stand, then resetAllUnits lets every unit act in the
               // new turn; the message holds input for 20 frames.
               this.enemyTurn = true;
               this.game.hasMessage = true;
               this.pauseTimer = 20;
               this.game.message = "转入敌人行动回合";
               this.startPlayerTurn();
               this.resetAllUnits();
               this.setPhase((byte)10);
               break;
            // Action 3 only closes the menu below.
            case 3:
               break;
            // Action 5 opens the exit prompt handled at the top of this method; the menu stays
            // open behind it.
            case 5:
               this.game.hasMessage = true;
               this.game.message = "退出前是否存档(只保存剧情进度不保存战斗进度)";
               this.game.setTexts("是", "否");
               return 1;
            // Action 6 opens the sound box over the still-open menu.
            case 6:
               this.soundMenuOpen = true;
               this.game.setTexts("确定", "");
               return 1;
            // Action 7 saves at once and reports it in a message; the menu stays open.
            case 7:
               this.game.playerData.save();
               this.game.message = "存档完毕";
               this.game.hasMessage = true;
               this.game.setTexts("确定", "");
               return 1;
            case 8:
               // The post-move menu is opened while the phase is still 12, so this check passes
               // there and the unit goes back to where it started.
               if(this.phase == 12) {
                  this.setPhase((byte)10);
                  this.activeUnit.gridX = this.cursor.gridX = this.originalPosition[0];
                  this.activeUnit.gridY = this.cursor.gridY = this.originalPosition[1];
                  this.activeUnit.x = this.cursor.pixelX = this.originalPosition[0] * 30 / 2 - this.originalPosition[1] * 30 / 2;
                  this.activeUnit.y = this.cursor.pixelY = this.originalPosition[1] * 16 / 2 + this.originalPosition[0] * 16 / 2;
                  this.centerCamera(this.activeUnit.x, this.activeUnit.y);
               }
               break;
            default:
               return 1;
            }

            // Cases that break close the menu; cases that return leave menuOpen as they set it.
            this.menuOpen = false;
         }

         return 1;
      }

      // Hit resolution after the floating number's span. A dead target plays action 4; victory is
      // checked first and enters phase 9 with track 4 and durabilityPending set, then defeat
      // enters phase 8 with track 5. A surviving target returns to action 0.
      if(this.popupTimer > 0) {
         ++this.popupTimer;
         if(this.popupTimer == 12) {
            this.popupTimer = 0;
            if(this.targetUnit.hp <= 0) {
               this.targetUnit.setAction((byte)4);
               boolean allEnemiesDown = true;

               for(int i = 0; i < this.enemies.length; ++i) {
                  if(this.enemies[i].hp > 0) {
                     allEnemiesDown = false;
                     break;
                  }
               }

               if(allEnemiesDown) {
                  this.setPhase((byte)9);
                  this.durabilityPending = true;
                  this.game.midiPlayer.play((byte)4);
                  return 1;
               }

               boolean allPlayersDown = true;

               for(int i = 0; i < this.playerUnits.length; ++i) {
                  if(this.playerUnits[i].hp > 0) {
                     allPlayersDown = false;
                     break;
                  }
               }

               if(allPlayersDown) {
                  this.setPhase((byte)8);
                  this.game.midiPlayer.play((byte)5);
                  return 1;
               }
            } else {
               this.targetUnit.setAction((byte)0);
            }

            // Then the next actor is picked, and when every player unit has acted while enemies
            // live, the enemy turn starts just as action 4 starts it.
            this.startPlayerTurn();
            if(this.allPlayersActed() && !this.allEnemiesDead()) {
               this.enemyTurn = true;
               this.game.hasMessage = true;
               this.pauseTimer = 20;
               this.game.message = "转入敌人行动回合";
               this.startPlayerTurn();
               this.resetAllUnits();
               this.setPhase((byte)10);
               this.menuOpen = false;
            }
         }
      }

      // Scripted cursor targets are issued one at a time, each only after the cursor has no
      // pending target (nextX and nextY both -1).
      if(this.scriptIndex < this.scriptedMoves.length && this.cursor.nextX == -1 && this.cursor.nextY == -1) {
         this.cursor.setTarget(this.scriptedMoves[this.scriptIndex][0], this.scriptedMoves[this.scriptIndex][1]);
         ++this.scriptIndex;
      }

      this.cursor.commitMove();

      // Only living units are updated; dead ones stay as they are and render skips them.
      for(int i = 0; i < this.playerUnits.length; ++i) {
         if(this.playerUnits[i].hp > 0) {
            this.playerUnits[i].update();
         }
      }

      for(int i = 0; i < this.enemies.length; ++i) {
         if(this.enemies[i].hp > 0) {
            this.enemies[i].update();
         }
      }

      // In the enemy turn updateUnitMovement plays the active enemy; player keys are ignored
      // except the first key group in phase 8, which leaves with 2.
      if(this.enemyTurn) {
         this.updateUnitMovement();
         if(this.phase == 8) {
            if(this.game.consumeKey(131072, true) || this.game.consumeKey(4096, true) || this.game.consumeKey(32, true)) {
               return 2;
            }
         }
      } else if(this.game.consumeKey(262144, true)) {
         // 262144 in phase 11 or 13 cancels the range view: back to phase 10 with cursor and
         // camera on the active unit and its menu reopened; in any other phase it does nothing.
         if(this.phase != 11) {
            if(this.phase != 13) {
               return 1;
            }

            if(((byte[])this.menuItems.elementAt(this.menuItems.size() - 1))[1] == 8) {
               ;
            }
         }

         this.setPhase((byte)10);
         this.cursor.gridX = this.activeUnit.gridX;
         this.cursor.gridY = this.activeUnit.gridY;
         this.cursor.pixelX = this.activeUnit.x;
         this.cursor.pixelY = this.activeUnit.y;
         this.centerCamera(this.activeUnit.x, this.activeUnit.y);
         this.menuOpen = true;
      } else {
         switch(this.phase) {
         case 9:
            if(!this.game.consumeKey(131072, true) && !this.game.consumeKey(4096, true) && !this.game.consumeKey(32, true)) {
               break;
            }

            // durabilityPending makes this run once per victory, although the result phase takes
            // two confirm presses. towns[..][3] counts down only while [4] is nonzero. At 0, [4]
            // is cleared and townsShown rises, capped at spots.length.
            if(this.durabilityPending) {
               if(this.game.playerData.towns[this.game.playerData.attackedTown][3] > 0 && this.game.playerData.towns[this.game.playerData.attackedTown][4] != 0) {
                  this.game.playerData.towns[this.game.playerData.attackedTown][3]--;
               }

               if(this.game.playerData.towns[this.game.playerData.attackedTown][3] == 0) {
                  this.game.playerData.towns[this.game.playerData.attackedTown][4] = 0;
                  if(this.game.playerData.townsShown < GameData.spots.length) {
                     this.game.playerData.townsShown++;
                  }
               }

               this.durabilityPending = false;
            }

            // Rewards apply only once every line is shown, so on the second confirm. Gold rises by
            // 100 and the money by goldReward, 100 on strip types 0 to 2. Strip types 0, 1
            // and 2 go on to story chapter 2, 4 or 6 (scene 3); strip type 6 returns 11, the town
            // map.
            if(this.revealProgress >= this.resultLines.size() * 6) {
               // Wins rise once per victory here. The chapter counter gains experienceGain and
               // levels storyRow at most once, reloading maxHp, attack and defense from
               // GraphicsUtil for the new level. Example: chapter 90, gain 30, threshold 100 gives
               // chapter 20 and storyRow plus 1.
               this.game.playerData.wins++;
               this.game.playerData.gold += 100;
               this.game.playerData.chapter += this.experienceGain;
               if(this.game.playerData.chapter >= GraphicsUtil.expForLevel(this.game.playerData.storyRow)) {
                  this.game.playerData.chapter -= GraphicsUtil.expForLevel(this.game.playerData.storyRow);
                  this.game.playerData.storyRow++;
                  this.game.playerData.maxHp = GraphicsUtil.hpForLevel(this.game.playerData.storyRow);
                  this.game.playerData.attack = GraphicsUtil.attackForLevel(this.game.playerData.storyRow);
                  this.game.playerData.defense = GraphicsUtil.defenseForLevel(this.game.playerData.storyRow);
               }

               this.game.playerData.money += this.goldReward;
               // Column 7 of each of the three party members' unit rows gains 2.
               this.game.playerData.units[this.game.partyIndices[0]][7] += 2;
               this.game.playerData.units[this.game.partyIndices[1]][7] += 2;
               this.game.playerData.units[this.game.partyIndices[2]][7] += 2;
               if(this.game.stripType == 0) {
                  this.game.storyStart = 2;
                  this.game.transitionType = 5;
                  return 3;
               }

               if(this.game.stripType == 1) {
                  this.game.storyStart = 4;
                  this.game.transitionType = 5;
                  return 3;
               }

               if(this.game.stripType == 2) {
                  this.game.storyStart = 6;
                  this.game.transitionType = 5;
                  return 3;
               }
               return 11;
            }

            // first confirm press reveals all result lines at once
            this.revealProgress = this.resultLines.size() * 6;
            break;
         case 10:
         case 11:
         case 13:
            // Phases 10, 11 and 13 share cursor control: the four key pairs step the cursor with
            // direction codes 2, 3, 0 and 1, and the first key group acts only while the cursor is
            // at rest.
            if(!this.game.consumeKey(1024, true) && !this.game.consumeKey(4, true)) {
               if(!this.game.consumeKey(16384, true) && !this.game.consumeKey(256, true)) {
                  if(!this.game.consumeKey(2048, true) && !this.game.consumeKey(16, true)) {
                     if(!this.game.consumeKey(8192, true) && !this.game.consumeKey(64, true)) {
                        if(!this.game.consumeKey(131072, true) && !this.game.consumeKey(4096, true) && !this.game.consumeKey(32, true) || this.cursor.nextX != -1 || this.cursor.nextY != -1) {
                           // 262144 is only peeked here (false); in a range view it puts the
                           // cursor back on the unit and reopens its menu.
                           if(this.game.consumeKey(262144, false) && (this.phase == 11 || this.phase == 13)) {
                              this.cursor.gridX = this.activeUnit.gridX;
                              this.cursor.gridY = this.activeUnit.gridY;
                              this.cursor.pixelX = this.activeUnit.x;
                              this.cursor.pixelY = this.activeUnit.y;
                              this.menuOpen = true;
                              this.menuIndex = 0;
                           }
                        } else if(this.phase == 10) {
                           boolean noUnitSelected = true;

                           for(int i = 0; i < this.playerUnits.length; ++i) {
                              if(this.cursor.gridX == this.playerUnits[i].gridX && this.cursor.gridY == this.playerUnits[i].gridY && this.playerUnits[i].canAct) {
                                 this.activeUnit = this.playerUnits[i];
                                 this.menuItems.removeAllElements();
                                 // unitType 2 gets label 1 for its action-1 entry, every other
                                 // type label 0; either entry appears only with a living enemy in
                                 // attackRange.
                                 if(this.activeUnit.unitType == 2) {
                                    for(int j = 0; j < this.playerUnits.length; ++j) {
                                       if(this.enemies[j].hp > 0 && Math.abs(this.activeUnit.gridX - this.enemies[j].gridX) + Math.abs(this.activeUnit.gridY - this.enemies[j].gridY) <= this.activeUnit.attackRange) {
                                       	this.menuItems.addElement(new byte[]{1, 1});
                                          break;
                                       }
                                    }
                                 } else {
                                    for(int j = 0; j < this.enemies.length; ++j) {
                                       if(this.enemies[j].hp > 0 && Math.abs(this.activeUnit.gridX - this.enemies[j].gridX) + Math.abs(this.activeUnit.gridY - this.enemies[j].gridY) <= this.activeUnit.attackRange) {
                                       	this.menuItems.addElement(new byte[]{0, 1});
                                          break;
                                       }
                                    }
                                 }

                                 // Then move range (action 0), action 2 and the plain close
                                 // (action 3); menuWidth fits a two-character label plus side
                                 // paddings.
                                 this.menuItems.addElement(new byte[]{2, 0});
                                 this.menuItems.addElement(new byte[]{4, 2});
                                 this.menuItems.addElement(new byte[]{3, 3});
                                 this.menuWidth = GameData.font.stringWidth("两字") + GameData.paddings[2] + GameData.paddings[3];
                                 this.menuOpen = true;
                                 this.menuIndex = 0;
                                 noUnitSelected = false;
                                 break;
                              }
                           }

                           // System menu: start the enemy turn (4), close (3), sound box (6), save
                           // (7) and the exit prompt (5), which must stay last for the message
                           // check at the top.
                           if(noUnitSelected) {
                           	this.menuItems.removeAllElements();
                           	this.menuItems.addElement(new byte[]{6, 4});
                           	this.menuItems.addElement(new byte[]{3, 3});
                           	this.menuItems.addElement(new byte[]{7, 6});
                           	this.menuItems.addElement(new byte[]{8, 7});
                           	this.menuItems.addElement(new byte[]{9, 5});
                              this.menuWidth = GameData.font.stringWidth("这有六个字宽") + GameData.paddings[2] + GameData.paddings[3];
                              this.menuOpen = true;
                              this.menuIndex = 0;
                           }
                        } else if(this.phase == 11) {
                           // A move target must be marked in reachableGrid and free of other
                           // living units; the path is built from those marks before phase 12
                           // starts.
                           if(this.reachableGrid[this.cursor.gridY][this.cursor.gridX] > 0 && !this.isTileBlocked(this.cursor.gridX, this.cursor.gridY)) {
                              this.originalPosition[0] = this.activeUnit.gridX;
                              this.originalPosition[1] = this.activeUnit.gridY;
                              this.moveTarget[0] = this.cursor.gridX;
                              this.moveTarget[1] = this.cursor.gridY;
                              // findPath takes rows before columns, hence the swapped order of
                              // these {col, row} arrays.
                              this.movePath = this.findPath(this.originalPosition[1], this.originalPosition[0], this.moveTarget[1], this.moveTarget[0]);
                              this.pathIndex = 0;
                              this.setPhase((byte)12);
                           }
                        } else if(this.phase == 13) {
                           // The target must be a living enemy under the cursor on a marked tile.
                           // The attack starts only when unitType exceeds 2 or the random test
                           // passes; otherwise nothing changes and another press tries again.
                           for(int i = 0; i < this.enemies.length; ++i) {
                              if(this.enemies[i].hp > 0 && this.cursor.gridX == this.enemies[i].gridX && this.cursor.gridY == this.enemies[i].gridY && this.reachableGrid[this.enemies[i].gridY][this.enemies[i].gridX] > 0) {
                                 this.targetUnit = this.enemies[i];
                                 if(this.activeUnit.unitType > 2 || this.game.random.nextInt() % 4 < 2) {
                                    this.activeUnit.setAction((byte)1);
                                    this.setPhase((byte)14);
                                 }
                                 break;
                              }
                           }

                           // The unit turns toward targetUnit, x checked before y: larger gridX
                           // gives direction 3, smaller 2, then larger gridY 1 and smaller 0.
                           if(this.targetUnit == null) {
                              // No unit has been targeted yet in this battle: the facing stays.
                           } else if(this.targetUnit.gridX > this.activeUnit.gridX) {
                              this.activeUnit.setDirection((byte)3);
                           } else if(this.targetUnit.gridX < this.activeUnit.gridX) {
                              this.activeUnit.setDirection((byte)2);
                           } else if(this.targetUnit.gridY > this.activeUnit.gridY) {
                              this.activeUnit.setDirection((byte)1);
                           } else if(this.targetUnit.gridY < this.activeUnit.gridY) {
                              this.activeUnit.setDirection((byte)0);
                           }
                        }
                     } else {
                        this.cursor.step((byte)1);
                     }
                  } else {
                     this.cursor.step((byte)0);
                  }
               } else {
                  this.cursor.step((byte)3);
               }
            } else {
               this.cursor.step((byte)2);
            }
            break;
         case 12:
            // On reaching moveTarget the post-move menu is rebuilt: an action-1 entry if an enemy
            // is in range, then action 2 and the undo entry (action 8), which must stay last for
            // the cancel check.
            if(this.activeUnit.gridX == this.moveTarget[0] && this.activeUnit.gridY == this.moveTarget[1]) {
               if(this.activeUnit.unitType == 2) {
                  boolean enemyInRange = false;

                  for(int i = 0; i < this.playerUnits.length; ++i) {
                     if(this.enemies[i].hp > 0 && Math.abs(this.activeUnit.gridX - this.enemies[i].gridX) + Math.abs(this.activeUnit.gridY - this.enemies[i].gridY) <= this.activeUnit.attackRange) {
                        enemyInRange = true;
                        break;
                     }
                  }

                  if(enemyInRange) {
                     this.menuItems.removeAllElements();
                     this.menuItems.addElement(new byte[]{1, 1});
                  } else {
                     this.menuItems.removeAllElements();
                  }

                  this.menuItems.addElement(new byte[]{4, 2});
                  this.menuItems.addElement(new byte[]{5, 8});
                  this.menuWidth = GameData.font.stringWidth("两字") + GameData.paddings[2] + GameData.paddings[3];
                  this.menuOpen = true;
                  this.menuIndex = 0;
               } else {
                  boolean enemyInRange = false;

                  for(int i = 0; i < this.enemies.length; ++i) {
                     if(this.enemies[i].hp > 0 && Math.abs(this.activeUnit.gridX - this.enemies[i].gridX) + Math.abs(this.activeUnit.gridY - this.enemies[i].gridY) <= this.activeUnit.attackRange) {
                        enemyInRange = true;
                        break;
                     }
                  }

                  if(enemyInRange) {
                     this.menuItems.removeAllElements();
                     this.menuItems.addElement(new byte[]{0, 1});
                  } else {
                     this.menuItems.removeAllElements();
                  }

                  this.menuItems.addElement(new byte[]{4, 2});
                  this.menuItems.addElement(new byte[]{5, 8});
                  this.menuWidth = GameData.font.stringWidth("两字") + GameData.paddings[2] + GameData.paddings[3];
                  this.menuOpen = true;
                  this.menuIndex = 0;
               }
            } else if(this.activeUnit.targetX == -1 && this.activeUnit.targetY == -1) {
               ++this.pathIndex;
               if(this.pathIndex > this.movePath.size()) {
                  this.pathIndex = this.movePath.size();
               }

               short[] step = (short[])this.movePath.elementAt(this.pathIndex - 1);
               this.activeUnit.setTarget(step[0], step[1]);
            }
            break;
         default:
            break;
         }
      }

      return 1;
   }

   
   private void drawMap() {
      // Tiles are laid out isometrically and value v draws mapTiles[v - 1]. A column or row is
      // skipped only when its far edge, (col+1)*30 or (row+1)*16, lies left of or above the
      // camera; nothing is culled at the right or bottom.
      for(int col = 0; col < this.mapCols; ++col) {
         if((col + 1) * 30 - this.cameraX >= 0) {
            for(int row = 0; row < this.mapRows; ++row) {
               if((row + 1) * 16 - this.cameraY >= 0) {
                  // Anchor 20 is TOP|LEFT, so the tile's top-left corner sits on the projected
                  // point.
                  this.game.graphics.drawImage(this.mapTiles[this.tileMap[row][col] - 1], col * 30 / 2 - this.cameraX - row * 30 / 2, row * 16 / 2 - this.cameraY + col * 16 / 2, 20);
                  // Phase 11 overlays moveMask and phase 13 overlays attackMask on every marked
                  // tile.
                  if(this.phase == 11) {
                     if(this.reachableGrid[row][col] > 0) {
                        this.game.graphics.drawImage(this.moveMask, col * 30 / 2 - this.cameraX - row * 30 / 2, row * 16 / 2 - this.cameraY + col * 16 / 2, 20);
                     }
                  } else if(this.phase == 13 && this.reachableGrid[row][col] > 0) {
                     this.game.graphics.drawImage(this.attackMask, col * 30 / 2 - this.cameraX - row * 30 / 2, row * 16 / 2 - this.cameraY + col * 16 / 2, 20);
                  }
               }
            }
         }
      }

   }
   
   private void updateUnitMovement() {
      switch(this.phase) {
      // Enemy phase 10: the cursor first travels to the enemy; once both rest on one tile, the
      // move range is filled and phase 11 begins with the cursor sent to the chosen destination.
      case 10:
         if(this.cursor.nextX == -1 && this.cursor.nextY == -1) {
            if(this.cursor.gridX == this.activeUnit.gridX && this.cursor.gridY == this.activeUnit.gridY) {
               this.clearReachableGrid();
               this.markReachable(this.reachableGrid, this.activeUnit.gridY, this.activeUnit.gridX, this.activeUnit.movePoints, -1);
               this.setPhase((byte)11);
               // pick the free reachable tile closest to a living player unit
               int bestDistance = 100;
               int bestRow = 0;
               int bestCol = 0;

               // bestDistance starts at 100 and drops to 0 once a tile within attackRange of a
               // player is found, which ends the outer loops; with no candidate the cursor goes to
               // row 0, column 0. Ties keep the earlier tile in row order.
               for(int row = 0; row < this.reachableGrid.length && bestDistance != 0; ++row) {
                  for(int col = 0; col < this.reachableGrid[0].length && bestDistance != 0; ++col) {
                     for(int i = 0; i < this.playerUnits.length; ++i) {
                        if(this.reachableGrid[row][col] > 0 && this.playerUnits[i].hp > 0 && !this.isTileBlocked(col, row) && Math.abs(this.playerUnits[i].gridY - row) + Math.abs(this.playerUnits[i].gridX - col) < bestDistance) {
                           bestDistance = Math.abs(this.playerUnits[i].gridY - row) + Math.abs(this.playerUnits[i].gridX - col);
                           bestRow = row;
                           bestCol = col;
                           if(bestDistance <= this.activeUnit.attackRange) {
                              bestDistance = 0;
                              break;
                           }
                        }
                     }
                  }
               }

               this.cursor.setTarget(bestRow, bestCol);
            } else {
               this.cursor.setTarget(this.activeUnit.gridY, this.activeUnit.gridX);
            }
            return;
         }
         break;
      case 11:
         // Enemy phase 11: when the cursor arrives, the path to its tile is built and the walk
         // starts, as the player's confirm in phase 11 does.
         if(this.cursor.nextX == -1 && this.cursor.nextY == -1) {
            this.originalPosition[0] = this.activeUnit.gridX;
            this.originalPosition[1] = this.activeUnit.gridY;
            this.moveTarget[0] = this.cursor.gridX;
            this.moveTarget[1] = this.cursor.gridY;
            this.movePath = this.findPath(this.originalPosition[1], this.originalPosition[0], this.moveTarget[1], this.moveTarget[0]);
            this.pathIndex = 0;
            this.setPhase((byte)12);
            return;
         }
         break;
      case 12:
         // Enemy phase 12 arrival: with a living player in range, the cursor goes to the first
         // such player and the attack tiles are marked for phase 13; otherwise the enemy's action
         // ends and startPlayerTurn picks the next enemy.
         if(this.activeUnit.gridX == this.moveTarget[0] && this.activeUnit.gridY == this.moveTarget[1]) {
            boolean playerInRange = false;

            for(int i = 0; i < this.playerUnits.length; ++i) {
               if(this.playerUnits[i].hp > 0 && Math.abs(this.activeUnit.gridX - this.playerUnits[i].gridX) + Math.abs(this.activeUnit.gridY - this.playerUnits[i].gridY) <= this.activeUnit.attackRange) {
                  playerInRange = true;
                  this.cursor.setTarget(this.playerUnits[i].gridY, this.playerUnits[i].gridX);
                  break;
               }
            }

            if(playerInRange) {
               this.clearReachableGrid();

               for(int col = 0; col < this.mapCols; ++col) {
                  for(int row = 0; row < this.mapRows; ++row) {
                     if(Math.abs(this.activeUnit.gridX - col) + Math.abs(this.activeUnit.gridY - row) <= this.activeUnit.attackRange && Math.abs(this.activeUnit.gridX - col) + Math.abs(this.activeUnit.gridY - row) != 0) {
                        this.reachableGrid[row][col] = 1;
                     }
                  }
               }

               this.setPhase((byte)13);
            } else {
               this.activeUnit.canAct = false;
               this.startPlayerTurn();
               this.setPhase((byte)10);
            }
            return;
         }

         // Path stepping works as in the player's phase 12, one entry each time the unit is idle.
         if(this.activeUnit.targetX == -1 && this.activeUnit.targetY == -1) {
            ++this.pathIndex;
            if(this.pathIndex > this.movePath.size()) {
               this.pathIndex = this.movePath.size();
            }

            short[] step = (short[])this.movePath.elementAt(this.pathIndex - 1);
            this.activeUnit.setTarget(step[0], step[1]);
         }
         return;
      case 13:
         // Enemy phase 13: when the cursor reaches a living player on a marked tile, the attack
         // starts at once in phase 14, with lastActionKind copied from the attacker's unitType.
         if(this.cursor.nextX == -1 && this.cursor.nextY == -1) {
            for(int i = 0; i < this.playerUnits.length; ++i) {
               if(this.playerUnits[i].hp > 0 && this.cursor.gridX == this.playerUnits[i].gridX && this.cursor.gridY == this.playerUnits[i].gridY && this.reachableGrid[this.playerUnits[i].gridY][this.playerUnits[i].gridX] > 0) {
                  this.targetUnit = this.playerUnits[i];
                  this.lastActionKind = this.activeUnit.unitType;
                  this.activeUnit.setAction((byte)1);
                  this.activeUnit.canAct = false;
                  this.setPhase((byte)14);
                  break;
               }
            }

            // The enemy faces its target, x checked before y, with the same direction codes as the
            // player's attack.
            if(this.targetUnit.gridX > this.activeUnit.gridX) {
               this.activeUnit.setDirection((byte)3);
            } else if(this.targetUnit.gridX < this.activeUnit.gridX) {
               this.activeUnit.setDirection((byte)2);
            } else if(this.targetUnit.gridY > this.activeUnit.gridY) {
               this.activeUnit.setDirection((byte)1);
            } else if(this.targetUnit.gridY < this.activeUnit.gridY) {
               this.activeUnit.setDirection((byte)0);
            }
         }
         break;
      default:
         break;
      }
   }
   
   /**
    * Strip type 0 scripts its own opening cursor move. allUnits lists players first, then enemies.
    */
   private void createUnits() {
      if(this.game.stripType == 0) {
         this.scriptedMoves = new int[][]{{3, 2}};
      }
      {
         // Each player actor takes columns 1, 2, 4, 5 and 8 of its member's row in
         // playerData.units, then the number pairs 5,9 or 6,9 or 4,9, and its partySlots entry.
         this.playerUnits = new Actor[3];
         this.playerUnits[0] = new Actor(this, this.game.playerData.units[this.game.partyIndices[0]][1], GameData.heroNames[this.game.partyIndices[0]], this.game.playerData.units[this.game.partyIndices[0]][2], this.game.playerData.units[this.game.partyIndices[0]][4], this.game.playerData.units[this.game.partyIndices[0]][5], this.game.playerData.units[this.game.partyIndices[0]][8], 5, 9, this.game.partySlots[0]);
         this.playerUnits[1] = new Actor(this, this.game.playerData.units[this.game.partyIndices[1]][1], GameData.heroNames[this.game.partyIndices[1]], this.game.playerData.units[this.game.partyIndices[1]][2], this.game.playerData.units[this.game.partyIndices[1]][4], this.game.playerData.units[this.game.partyIndices[1]][5], this.game.playerData.units[this.game.partyIndices[1]][8], 6, 9, this.game.partySlots[1]);
         this.playerUnits[2] = new Actor(this, this.game.playerData.units[this.game.partyIndices[2]][1], GameData.heroNames[this.game.partyIndices[2]], this.game.playerData.units[this.game.partyIndices[2]][2], this.game.playerData.units[this.game.partyIndices[2]][4], this.game.playerData.units[this.game.partyIndices[2]][5], this.game.playerData.units[this.game.partyIndices[2]][8], 4, 9, this.game.partySlots[2]);

         for(int i = 0; i < this.playerUnits.length; ++i) {
            this.playerUnits[i].setDirection((byte)0);
         }
      }

      this.enemies = new Actor[3];

      for(int i = 0; i < this.enemies.length; ++i) {
         // Math.abs of nextInt() % 3 is 0 to 2, so enemyType is 3, 4 or 5, matching the rows 3 to
         // 5 that loadImages fills from the enm0 to enm2 sheets.
         int enemyType = Math.abs(this.random.nextInt() % 3) + 3;
         // The first three stat columns grow with playerData.townsShown by 10, 3 and 2 per step.
         // Example: townsShown 2 adds 20, 6 and 4.
         this.enemies[i] = new Actor(this, enemyType, new StringBuffer().append("敌人").append(i + 1).toString(), BattleData.enemyStats[this.game.stripType][i][1] + this.game.playerData.townsShown * 10, BattleData.enemyStats[this.game.stripType][i][2] + this.game.playerData.townsShown * 3, BattleData.enemyStats[this.game.stripType][i][3] + this.game.playerData.townsShown * 2, BattleData.enemyStats[this.game.stripType][i][5], BattleData.enemyStats[this.game.stripType][i][6], BattleData.enemyStats[this.game.stripType][i][7], 0);
         // Enemies start facing direction 1, players direction 0.
         this.enemies[i].setDirection((byte)1);
      }

      // allUnits holds the same Actor objects, so hp and position changes show through both
      // arrays.
      this.allUnits = new Actor[this.playerUnits.length + this.enemies.length];
      int index = 0;

      for(int i = 0; i < this.playerUnits.length; ++i) {
         this.allUnits[index] = this.playerUnits[i];
         ++index;
      }

      for(int i = 0; i < this.playerUnits.length; ++i) {
         this.allUnits[index] = this.enemies[i];
         ++index;
      }

   }
   
   private void initMap() {
      // The map is taken by stripType as [row][col]; the first row's length sets mapCols, and
      // reachableGrid gets the same shape.
      this.tileMap = BattleData.maps[this.game.stripType];
      this.mapRows = this.tileMap.length;
      this.mapCols = this.tileMap[0].length;
      this.reachableGrid = new byte[this.mapRows][this.mapCols];
   }
   
   private void loadImages() {
      // One try covers every load, so the first failing createImage stops the rest, prints the
      // stack trace and leaves the later images null.
      try {
         this.mapTiles = new Image[7];

         int i;
         for(i = 0; i < this.mapTiles.length; ++i) {
            this.mapTiles[i] = Image.createImage(new StringBuffer().append("/res/map_").append(i).append(".png").toString());
         }

         this.cursorImage = Image.createImage("/res/cursor.png");
         this.attackMask = Image.createImage("/res/mask1.png");
         this.moveMask = Image.createImage("/res/mask2.png");
         this.attributeIcon = Image.createImage("/res/shuxin.png");
         // Face files are named by column 0 of each party member's unit row; slot 3 holds the
         // enemy faces drawn as 26x17 clips.
         this.faceImages[0] = Image.createImage(new StringBuffer().append("/res/face").append(this.game.playerData.units[this.game.partyIndices[0]][0]).append(".png").toString());
         this.faceImages[1] = Image.createImage(new StringBuffer().append("/res/face").append(this.game.playerData.units[this.game.partyIndices[1]][0]).append(".png").toString());
         this.faceImages[2] = Image.createImage(new StringBuffer().append("/res/face").append(this.game.playerData.units[this.game.partyIndices[2]][0]).append(".png").toString());
         this.faceImages[3] = Image.createImage("/res/lansquenet.png");
         this.background = Image.createImage("/res/battleBG.png");
         // Six rows of 16 frames: rows 3 to 5 take the enemy sheets, and each party member fills
         // the row given by column 1 of its unit row.
         this.characterFrames = new Image[6][16];

         for(i = 0; i < this.characterFrames[0].length; ++i) {
            this.characterFrames[3][i] = Image.createImage(new StringBuffer().append("/res/enm0_").append(i).append(".png").toString());
            this.characterFrames[4][i] = Image.createImage(new StringBuffer().append("/res/enm1_").append(i).append(".png").toString());
            this.characterFrames[5][i] = Image.createImage(new StringBuffer().append("/res/enm2_").append(i).append(".png").toString());
            this.characterFrames[this.game.playerData.units[this.game.partyIndices[0]][1]][i] = Image.createImage(new StringBuffer().append("/res/player").append(this.game.playerData.units[this.game.partyIndices[0]][1]).append("_").append(i).append(".png").toString());
            this.characterFrames[this.game.playerData.units[this.game.partyIndices[1]][1]][i] = Image.createImage(new StringBuffer().append("/res/player").append(this.game.playerData.units[this.game.partyIndices[1]][1]).append("_").append(i).append(".png").toString());
            this.characterFrames[this.game.playerData.units[this.game.partyIndices[2]][1]][i] = Image.createImage(new StringBuffer().append("/res/player").append(this.game.playerData.units[this.game.partyIndices[2]][1]).append("_").append(i).append(".png").toString());
         }

         this.magicFrames = new Image[1][7];

         for(i = 0; i < this.magicFrames[0].length; ++i) {
            this.magicFrames[0][i] = Image.createImage(new StringBuffer().append("/res/magic0_").append(i).append(".png").toString());
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
   
   // Movement cost of a tile; positions off the map cost 100.
   private int getMoveCost(int row, int col) {
      int cost;
      if(row >= 0 && col >= 0 && row < this.mapRows && col < this.mapCols) {
         // Codes are grouped by cost 1, 2, 3 or 8, and any code not listed costs 1. markReachable
         // relies on the off-map cost of 100 to stop at the map edges while its points stay below
         // 100.
         switch(this.tileMap[row][col]) {
         case 0:
         case 1:
         case 3:
         case 4:
         case 5:
         case 7:
         case 11:
         case 16:
         case 17:
         case 18:
         case 21:
         case 22:
         case 26:
         case 27:
         case 28:
         case 29:
            cost = 1;
            break;
         case 2:
         case 25:
         case 31:
         case 32:
            cost = 2;
            break;
         case 6:
         case 30:
            cost = 3;
            break;
         case 8:
         case 9:
         case 10:
         case 12:
         case 13:
         case 14:
         case 15:
         case 19:
         case 20:
         case 23:
         case 24:
         case 33:
         case 34:
            cost = 8;
            break;
         default:
            cost = 1;
         }
      } else {
         cost = 100;
      }

      return cost;
   }
   
   private void render() {
      // Anchor 0 places the background's top-left corner at the origin.
      this.game.graphics.drawImage(this.background, 0, 0, 0);
      this.drawMap();
      // The cursor is hidden while a unit walks (12) and during the attack phases 14 and 7.
      if(this.phase != 14 && this.phase != 12 && this.phase != 7) {
         this.cursor.draw();
      }

      // units lower on screen are drawn last
      for(int i = 0; i < this.allUnits.length; ++i) {
         // Each outer pass moves the smallest remaining y to position i, so actors are drawn in
         // ascending y.
         for(int j = i; j < this.allUnits.length; ++j) {
            if(this.allUnits[i].y > this.allUnits[j].y) {
               Actor swap = this.allUnits[i];
               this.allUnits[i] = this.allUnits[j];
               this.allUnits[j] = swap;
            }
         }
      }

      for(int i = 0; i < this.allUnits.length; ++i) {
         if(this.allUnits[i].hp > 0) {
            this.allUnits[i].draw();
         }
      }

      // animationFrame 1 to 12 steps through three 37x25 frames of effectImage, four ticks each:
      // 1-4 use source x 0, 5-8 x 37, 9-12 x 74; reaching 13 stops the effect.
      if(this.animationFrame > 0) {
         GraphicsUtil.drawClippedImage(this.game.graphics, this.effectImage, (this.animationFrame - 1) / 4 * 37, 0, this.animX, this.animY, 37, 25);
         ++this.animationFrame;
         if(this.animationFrame == 13) {
            this.animationFrame = 0;
         }
      }

      switch(this.phase) {
      case 8:
         this.game.graphics.setColor(0);
         this.game.graphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
         this.game.graphics.setColor(16777215);
         this.game.graphics.drawString("游 戏 失 败", GameData.screenWidth / 2, GameData.screenHeight / 2, 17);
         break;
      case 9: {
         int panelWidth = GameData.screenWidth - 20;
         int panelHeight = GameData.paddings[0] + GameData.paddings[1] + this.resultLines.size() * (GameData.fontHeight + 4);
         // The shift binds after the subtraction, so the panel sits a quarter of the spare height
         // down: screen 320 and panel 60 give y 65.
         int panelY = GameData.screenHeight - panelHeight >> 2;
         this.game.fillPanel(this.game.graphics, GameData.screenWidth - panelWidth >> 1, panelY, panelWidth, panelHeight, 16777215);
         // Counting up here, capped at six frames per line, makes the result lines appear one by
         // one without input.
         ++this.revealProgress;
         if(this.revealProgress > this.resultLines.size() * 6) {
            this.revealProgress = this.resultLines.size() * 6;
         }

         this.game.graphics.setColor(0);

         for(int i = 0; i < this.revealProgress / 6; ++i) {
            this.game.graphics.drawString((String)this.resultLines.elementAt(i), GameData.screenWidth >> 1, panelY + GameData.paddings[0] + 2 + i * (GameData.fontHeight + 4), 17);
         }
         break;
      }
      default:
         break;
      }

      if(this.popupTimer > 0) {
         int colorIndex = 0;
         String text;
         // hpChange 0 shows "0" in palette colour 0, gains show "+n" in colour 2 and losses "-n"
         // in colour 1; the text rises one pixel each tick as popupTimer grows.
         if(this.hpChange == 0) {
            text = "0";
         } else if(this.hpChange > 0) {
            text = new StringBuffer().append("+").append(this.hpChange).toString();
            colorIndex = 2;
         } else {
            text = new StringBuffer().append("-").append(Math.abs(this.hpChange)).toString();
            colorIndex = 1;
         }

         GraphicsUtil.drawOutlinedString(this.game.graphics, 16777215, GameData.palette[colorIndex][0], text, this.targetUnit.x + 6 - this.cameraX, this.targetUnit.y - 4 - this.popupTimer - this.cameraY, 20);
      }

      this.game.drawDialogFrame();
      if(this.menuOpen) {
         int menuHeight = this.menuItems.size() * GameData.fontHeight + GameData.paddings[0] + GameData.paddings[1];
         int menuX;
         // The menu goes right of the cursor tile; if that overflows the screen it moves to the
         // left side, and if the hand image would then leave the screen it is pinned at the hand's
         // width.
         if((menuX = this.cursor.pixelX + 30 - this.cameraX) + this.menuWidth > GameData.screenWidth && (menuX = this.cursor.pixelX - 30 - this.menuWidth - this.cameraX) - this.game.handImage.getWidth() < 0) {
            menuX = this.game.handImage.getWidth();
         }

         int menuY;
         // Vertically the menu starts at the cursor; if it would pass viewHeight it ends at the
         // tile's bottom instead, and if that puts it above y 5 it is pinned at 5.
         if((menuY = this.cursor.pixelY - this.cameraY) + menuHeight > this.viewHeight && (menuY = this.cursor.pixelY + 16 - menuHeight - 1 - this.cameraY) < 5) {
            menuY = 5;
         }

         this.game.fillPanel(this.game.graphics, menuX, menuY, this.menuWidth, menuHeight, 0);
         this.game.graphics.setColor(16777215);

         for(int i = 0; i < this.menuItems.size(); ++i) {
            this.game.graphics.drawString(this.menuLabels[((byte[])this.menuItems.elementAt(i))[0]], menuX + this.menuWidth / 2, menuY + GameData.paddings[0] + i * GameData.fontHeight, 17);
         }

         if(this.soundMenuOpen) {
            int boxWidth = GameData.font.stringWidth("声音设置: < 关 > ") + GameData.paddings[2] + GameData.paddings[3];
            int boxHeight = GameData.fontHeight + GameData.paddings[0] + GameData.paddings[1];
            this.game.fillPanel(this.game.graphics, GameData.screenWidth - boxWidth >> 1, GameData.screenHeight - boxHeight >> 1, boxWidth, boxHeight, 0);
            this.game.graphics.setColor(16777215);
            this.game.graphics.drawString(new StringBuffer().append("声音设置: < ").append(this.game.playerData.soundOn ? "开" : "关").append(" > ").toString(), GameData.screenWidth >> 1, GameData.screenHeight - GameData.fontHeight >> 1, 17);
         } else {
            // The hand points at menuIndex and shifts 2 pixels every third frame, since
            // (frameCount/3) % 2 * 2 alternates between 0 and 2; anchor 36 is BOTTOM|LEFT.
            this.game.graphics.drawImage(this.game.handImage, menuX - this.game.handImage.getWidth() - (int)(this.game.frameCount / 3L) % 2 * 2, menuY + GameData.paddings[0] + this.menuIndex * GameData.fontHeight - (GameData.fontHeight - this.game.handImage.getHeight()) / 2 + 6, 36);
         }
      }

      this.drawUnitInfo();
   }
   
   private void drawUnitInfo() {
      int faceIndex;
      // Phases 10 and 11 describe the tile under the cursor; 13, 14 and 7 compare the active unit
      // with another; every other phase shows the active unit alone.
      if(this.phase != 10 && this.phase != 11) {
         if(this.phase == 13 || this.phase == 14 || this.phase == 7) {
            // attributeIcon is centred between two stat columns: the active unit's hp, maxHp,
            // attack and defense to the left, the other unit's to the right.
            this.game.graphics.drawImage(this.attributeIcon, GameData.screenWidth / 2, GameData.screenHeight - this.game.dialogFrame.getHeight() + GameData.paddings[0] - 1, 17);
            int statX = GameData.screenWidth / 2 - 22;
            int statY = GameData.screenHeight - this.game.dialogFrame.getHeight() + GameData.paddings[0] + 2;
            this.game.drawNumber(statX - 40, statY, this.activeUnit.hp, 2);
            this.game.drawDigit(statX - 24, statY, 10);
            this.game.drawNumber(statX - 16, statY, this.activeUnit.maxHp, 2);
            statY += 12;
            this.game.drawNumber(statX - 16, statY, this.activeUnit.attack, 2);
            statY += 12;
            this.game.drawNumber(statX - 16, statY, this.activeUnit.defense, 2);
            // In phase 13 the other unit is whatever stands under the cursor, hidden when the tile
            // is empty or the unit's unitType falls on the side given by the threshold 5 and
            // enemyTurn; other phases show targetUnit.
            boolean showOther = true;
            Actor other = this.targetUnit;
            if(this.phase == 13) {
               if((other = this.unitAt(this.cursor.gridX, this.cursor.gridY)) == null) {
                  showOther = false;
               } else if(this.enemyTurn && other.unitType >= 5) {
                  showOther = false;
               } else if(!this.enemyTurn && other.unitType < 5) {
                  showOther = false;
               }
            }

            if(showOther) {
               statX = GameData.screenWidth / 2 + 22;
               statY = GameData.screenHeight - this.game.dialogFrame.getHeight() + GameData.paddings[0] + 2;
               this.game.drawNumber(statX, statY, other.hp, 2);
               this.game.drawDigit(statX + 16, statY, 10);
               this.game.drawNumber(statX + 24, statY, other.maxHp, 2);
               statY += 12;
               this.game.drawNumber(statX, statY, other.attack, 2);
               statY += 12;
               this.game.drawNumber(statX, statY, other.defense, 2);
            }
             return;
         }

         if(this.activeUnit.unitType < 3) {
            faceIndex = this.activeUnit.faceIndex;
            if(this.faceImages[faceIndex] != null) {
               this.game.graphics.drawImage(this.faceImages[this.activeUnit.faceIndex], 10, GameData.screenHeight - this.game.dialogFrame.getHeight() + GameData.paddings[0], 20);
            }
         } else {
            // Faces for unitType 3 and up come from faceImages[3]: a 26x17 clip at source y 0
            // below type 5 and y 17 otherwise.
            GraphicsUtil.drawClippedImage(this.game.graphics, this.faceImages[3], 0, this.activeUnit.unitType < 5 ? 0 : 17, 10, GameData.screenHeight - this.game.dialogFrame.getHeight() + GameData.paddings[0] + 2, 26, 17);
         }

         this.game.graphics.setColor(16777215);
         this.game.graphics.drawString(this.activeUnit.name, GameData.paddings[2], GameData.screenHeight - GameData.paddings[1] + 2, 36);
         this.game.graphics.drawImage(this.attributeIcon, GameData.paddings[2] + GameData.font.stringWidth("四个字符") + 4, GameData.screenHeight - this.game.dialogFrame.getHeight() + GameData.paddings[0] - 1, 20);
         int statX = GameData.paddings[2] + GameData.font.stringWidth("四个字符") + 43;
         int statY = GameData.screenHeight - this.game.dialogFrame.getHeight() + GameData.paddings[0] + 2;
         this.game.drawNumber(statX, statY, this.activeUnit.hp, 2);
         this.game.drawDigit(statX + 16, statY, 10);
         this.game.drawNumber(statX + 24, statY, this.activeUnit.maxHp, 2);
         statY += 12;
         this.game.drawNumber(statX, statY, this.activeUnit.attack, 2);
         statY += 12;
         this.game.drawNumber(statX, statY, this.activeUnit.defense, 2);
         return;
      }

      Actor unit = this.unitAt(this.cursor.gridX, this.cursor.gridY);
      if(unit == null) {
         this.game.graphics.setColor(16777215);
         // On an empty tile the movement cost from getMoveCost is shown instead of a unit.
         this.game.graphics.drawString(new StringBuffer().append("消耗行动力 ").append(this.getMoveCost(this.cursor.gridY, this.cursor.gridX)).toString(), 40, GameData.screenHeight - 28 - GameData.fontHeight / 2, 20);
      } else {
         if(unit.unitType < 3) {
            faceIndex = unit.faceIndex;
            if(this.faceImages[faceIndex] != null) {
               this.game.graphics.drawImage(this.faceImages[faceIndex], 10, GameData.screenHeight - this.game.dialogFrame.getHeight() + GameData.paddings[0], 20);
            }
         } else {
            GraphicsUtil.drawClippedImage(this.game.graphics, this.faceImages[3], 0, unit.unitType < 5 ? 0 : 17, 10, GameData.screenHeight - this.game.dialogFrame.getHeight() + GameData.paddings[0] + 2, 26, 17);
         }

         this.game.graphics.setColor(16777215);
         this.game.graphics.drawString(unit.name, GameData.paddings[2], GameData.screenHeight - GameData.paddings[1] + 1, 36);
         this.game.graphics.drawImage(this.attributeIcon, GameData.paddings[2] + GameData.font.stringWidth("四个字符") + 4, GameData.screenHeight - this.game.dialogFrame.getHeight() + GameData.paddings[0] - 1, 20);
         int statX = GameData.paddings[2] + GameData.font.stringWidth("四个字符") + 43;
         int statY = GameData.screenHeight - this.game.dialogFrame.getHeight() + GameData.paddings[0] + 2;
         this.game.drawNumber(statX, statY, unit.hp, 2);
         this.game.drawDigit(statX + 16, statY, 10);
         this.game.drawNumber(statX + 24, statY, unit.maxHp, 2);
         statY += 12;
         this.game.drawNumber(statX, statY, unit.attack, 2);
         statY += 12;
         this.game.drawNumber(statX, statY, unit.defense, 2);
      }
   }

   
   public final void setPaused(boolean isPaused) {
      this.paused = isPaused;
   }
   
   public final byte update() {
      // soundOn is the switch the sound menu toggles. The loop track restarts whenever
      // it has stopped, except during pause, defeat and victory.
      if(this.game.playerData.soundOn && this.phase != 8 && !this.paused && this.phase != 9 && !this.game.midiPlayer.isPlaying((byte)7)) {
         this.game.midiPlayer.play((byte)7);
      }

      // Pause and defeat screens replace the whole frame; every other state is drawn by render.
      if(this.paused) {
         this.game.graphics.setColor(0);
         this.game.graphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
         this.game.graphics.setColor(16777215);
         this.game.graphics.drawString("暂停中,按确认键继续", GameData.screenWidth >> 1, GameData.screenHeight >> 1, 17);
      } else if(this.phase == 8) {
         this.game.graphics.setColor(0);
         this.game.graphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
         this.game.graphics.setColor(16777215);
         this.game.graphics.drawString("游 戏 失 败", GameData.screenWidth / 2, GameData.screenHeight / 2, 17);
      } else {
         this.render();
      }

      // Input waits while game.fadeState is positive or pauseTimer runs; the pre-decrement clears
      // the message on the frame the timer reaches 0.
      if(this.game.fadeState > 0) {
         return 1;
      } else if(this.pauseTimer > 0) {
         if(--this.pauseTimer == 0) {
            this.game.hasMessage = false;
         }
         return 1;
      } else {
         byte key = this.handleInput();
         return key;
      }
   }

   
   // Flood fill of remaining move points; fromDir keeps the fill from stepping straight back.
   private void markReachable(byte[][] grid, int row, int col, int points, int fromDir) {
      // A tile is rewritten only when more points arrive than it holds, which stops revisits and
      // leaves tiles reached with exactly 0 points unmarked. Example with 3 points on cost-1
      // ground: the start holds 3, its neighbours 2, then 1, and tiles three steps away stay 0.
      if(points > grid[row][col]) {
         grid[row][col] = (byte)points;
         int remaining;
         // fromDir is the side just come from: going left passes 3, right 2, up 1, down 0, and
         // each test skips the way back.
         if(fromDir != 2 && (remaining = points - this.getMoveCost(row, col - 1)) >= 0) {
            this.markReachable(grid, row, col - 1, remaining, 3);
         }

         if(fromDir != 3 && (remaining = points - this.getMoveCost(row, col + 1)) >= 0) {
            this.markReachable(grid, row, col + 1, remaining, 2);
         }

         if(fromDir != 0 && (remaining = points - this.getMoveCost(row - 1, col)) >= 0) {
            this.markReachable(grid, row - 1, col, remaining, 1);
         }

         if(fromDir != 1 && (remaining = points - this.getMoveCost(row + 1, col)) >= 0) {
            this.markReachable(grid, row + 1, col, remaining, 0);
         }

      }
   }
   
   // Walks back from the target towards the neighbour with the most remaining move points.
   private Vector findPath(int fromRow, int fromCol, int row, int col) {
      short[] step = new short[]{(short)row, (short)col};
      // Reaching the start ends the recursion with a one-entry path; each return appends its own
      // tile, so the result runs from start to target.
      if(fromRow == row && fromCol == col) {
         Vector path;
         (path = new Vector()).addElement(step);
         return path;
      } else {
         byte left = 0;
         byte right = 0;
         byte up = 0;
         byte down = 0;
         if(col > 0) {
            left = this.reachableGrid[row][col - 1];
         }

         if(col < this.mapCols - 1) {
            right = this.reachableGrid[row][col + 1];
         }

         if(row > 0) {
            up = this.reachableGrid[row - 1][col];
         }

         if(row < this.mapRows - 1) {
            down = this.reachableGrid[row + 1][col];
         }

         int max;
         Vector path = null;
         // Off-map neighbours count as 0, and ties go left, right, up, then down. Example: start
         // (9,5) holds 3, (9,4) 2, (9,3) 1; from (9,3) the right neighbour's 2 wins, then (9,5)'s
         // 3, giving [(9,5), (9,4), (9,3)].
         if((max = Math.max(Math.max(left, right), Math.max(up, down))) == left) {
            path = this.findPath(fromRow, fromCol, row, col - 1);
         } else if(max == right) {
            path = this.findPath(fromRow, fromCol, row, col + 1);
         } else if(max == up) {
            path = this.findPath(fromRow, fromCol, row - 1, col);
         } else if(max == down) {
            path = this.findPath(fromRow, fromCol, row + 1, col);
         }

         path.addElement(step);
         return path;
      }
   }
   
   private void resetAllUnits() {
      int i;
      // Every unit, dead ones included, gets canAct and action 0 back for the new turn.
      for(i = 0; i < this.enemies.length; ++i) {
         this.enemies[i].canAct = true;
         this.enemies[i].setAction((byte)0);
      }

      for(i = 0; i < this.playerUnits.length; ++i) {
         this.playerUnits[i].canAct = true;
         this.playerUnits[i].setAction((byte)0);
      }

   }

   private void releaseImages() {
      // Drops the image references, clears each frame row, and then asks the VM to collect with
      // System.gc.
      this.effectImage = null;
      this.attributeIcon = null;
      this.moveMask = null;
      this.attackMask = null;
      this.cursorImage = null;

      int i;
      if(this.characterFrames != null) {
         for(i = 0; i < this.characterFrames.length; ++i) {
            this.characterFrames[i] = null;
         }
      }

      if(this.magicFrames != null) {
         for(i = 0; i < this.magicFrames.length; ++i) {
            this.magicFrames[i] = null;
         }
      }

      if(this.faceImages != null) {
         for(i = 0; i < this.faceImages.length; ++i) {
            this.faceImages[i] = null;
         }
      }

      System.gc();
   }
}
