/*
 * Runs the game on one full-screen canvas: run loops at about 20 frames per second, updates the
 * active scene and stores the scene id it returns. A request other than 1 starts a block fade, and
 * switchScene swaps scenes while the screen is closed; buildStrips starts a strip wipe that
 * switches when it ends. Scenes and the panel, number and frame helpers draw into one off-screen
 * buffer, which paint centres with the soft-key labels on top. Key events become bits in keyBits
 * that scenes read through consumeKey, and openShop and restoreDisplay swap to the shop canvas and
 * back.
 */
package game.rpg;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas and main loop. Scenes draw into a 176x208 off-screen buffer, which paint centres on
 * a 240-wide screen: offsetX = (240-176)>>1 = 32, offsetY = 30.
 */
public final class Game extends Canvas implements Runnable {
    Thread thread;
    /**
     * Loop condition of run; within this class only switchScene with target 5 clears it.
     */
    boolean running;
    
    /**
     * Bit mask of keys in the layout of keyCodeToMask: keyPressed sets bits, keyReleased clears
     * them, consumeKey tests and may clear them, and resetKeys zeroes the whole mask.
     */
    public int  keyBits = 0;
    
    /**
     * Graphics of buffer, shared by every scene and helper that draws a frame; the block fade and
     * the message box also draw through it.
     */
    Graphics graphics;
    Image buffer;
    
    Image background;
    Image frameTile1;
    Image frameTile2;
    Image infoFrame;
    Image numberImage;
    Image handImage;
    Image dialogFrame;
    Image bgTile;
    Image saveIcon;
    
    /**
     * Heights of the horizontal strips for the wipe, summing to at least screenHeight; rebuilt by
     * every buildStrips call.
     */
    int[] stripHeights;
    /**
     * Stores the argument of the last buildStrips call; nothing in this class reads it.
     */
    int stripType;
    /**
     * Positive while the strip wipe runs: run lowers it each frame, and paint draws the wipe
     * instead of the buffer while it is above 0.
     */
    int loadProgress;
    Random random;
    
    /**
     * Frame counter of the block fade, static and so shared by all instances; animateTransition
     * advances, rewinds and resets it.
     */
    static int fadeStep = 0;
    
    /**
     * Id of the running scene: run picks which scene to update from it, and switchScene reads it
     * to choose the teardown before overwriting it.
     */
    byte sceneId;
    /**
     * Id returned by the running scene each frame; 1 means stay, any other value asks run to start
     * a change.
     */
    byte nextScene;
    /**
     * Target held during a fade: set from nextScene when closing starts and set to 1 once
     * switchScene has run, so the swap happens only once per fade.
     */
    byte pendingState;
    
    MainMenu titleScreen;
    StoryScreen storyScreen;
    BattleScene battleScene;
    TownScreen townScreen;
    ArmingMenu armingMenu;
    /**
     * Shared by scenes 4, 9, 12 and 13, so only one of them can exist at a time; their teardown
     * calls update once more before the reference is dropped.
     */
    Scene currentScene;
    SaveData playerData;
    SmsCanvas shop;
   
    MidiPlayer midiPlayer;
    
    public long lastKeyTime;
    long frameCount;
    
    /**
     * Five flags cleared on entering scene 8; nothing else in this class reads or writes them.
     */
    boolean[] keyStates = new boolean[5];
    
    /**
     * Offer id recorded by openShop; restoreDisplay grants its reward only when this is 0.
     */
    int shopOffer = 0;

    /**
     * While set, run draws message in a centred box on top of the scene output on every frame with
     * no fade running.
     */
    boolean hasMessage = false;
    String message = "";
    /**
     * 0 idle, 1 closing, 2 opening: run sets 1 when a change is requested, and animateTransition
     * moves it to 2 and then back to 0.
     */
    byte fadeState;
    /**
     * Passed to TrainScene when scene 12 is built, so it must be set before that switch.
     */
    public byte trainType;
    byte transitionType;
    Displayable previousDisplayable;
    calvobexMID midlet;
    public String leftText = "";
    public String rightText = "";
    int[] partySlots = new int[3];
    int[] partyIndices = new int[3];
    /**
     * Set by openShop and cleared at the start of every restoreDisplay call, even when that call
     * leaves the shop shown.
     */
    boolean paused;
    
    public int storyStart;
    public int lastKeyCode;
    
    int offsetX = 0;
    int offsetY = 0;
    
    public Game(calvobexMID midlet) {
        this.loadProgress = 0;
        this.running = true;
        // Seeded from the clock; in this class it only feeds the strip heights in buildStrips.
        this.random = new Random(System.currentTimeMillis());
       
        super.setFullScreenMode(true);
        
        this.shop = new SmsCanvas(this, "YX PACK,30,10036,17", "558899");
        
        this.midlet = midlet;
        
        // Screen size is set before the offsets and the buffer, which are computed from it.
        GameData.screenWidth = 176;
        GameData.screenHeight = 208;
        
        // paint translates by these offsets, so drawing on the translated Graphics must subtract
        // them to reach the physical screen edge.
        offsetX = (240-GameData.screenWidth)>>1;
        offsetY = 30;
        
        // Off-screen image of exactly the game size; paint copies it whole or slices it into
        // strips during the wipe.
        buffer = Image.createImage(GameData.screenWidth, GameData.screenHeight);
        graphics = buffer.getGraphics();
        
        // All images load in one try. A failure skips every later load and leaves those fields
        // null.
        try {
            background = Image.createImage("/res/sbg.png");
            frameTile1 = Image.createImage("/res/frame1.png");
            frameTile2 = Image.createImage("/res/frame2.png");
            handImage = Image.createImage("/res/hand.png");
            bgTile = Image.createImage("/res/imgbg.png");
            numberImage = Image.createImage("/res/nums.png");
            infoFrame = Image.createImage("/res/infoFrame.png");
            dialogFrame = Image.createImage("/res/dialogFrame.png");
            
            Image.createImage("/res/backok.png");
            saveIcon = Image.createImage("/res/s.png");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        this.playerData = new SaveData(this);
        this.midiPlayer = new MidiPlayer(this);
        
        // sceneId is still 0 here, so no teardown runs and the title screen is created fresh.
        this.switchScene((byte) 2);
        
        graphics.setFont(GameData.font);
    }

    
    /**
     * Called by paint after its translate, so coordinates here are in buffer space. A label is
     * skipped only when it is the same object as the literal "", which is what setTexts receives
     * from animateTransition.
     */
    private void drawTopTexts(Graphics graphics) {
        
        if (this.leftText != "") {
            // 2-offsetX cancels paint's translation, putting the text 2 px from the physical left
            // edge. Anchor 20 is TOP|LEFT; 24 at 176-2+32 = 206 is TOP|RIGHT, 2 px from the right
            // edge of 240.
            GraphicsUtil.drawOutlinedString(graphics, 12504061, 408057, this.leftText, 2-offsetX, 2-offsetY, 20);
        }
        
        if (this.rightText != "") {
            GraphicsUtil.drawOutlinedString(graphics, 12504061, 408057, this.rightText, GameData.screenWidth-2+offsetX, 2-offsetY, 24);
        }
        
    }
    
    /**
     * Labels stay until replaced; animateTransition blanks both on every frame it draws.
     */
    public final void setTexts(String left, String right) {
        this.leftText = left;
        this.rightText = right;
    }
    
    /**
     * Starts the strip wipe: loadProgress = screenWidth makes paint slide buffer strips apart, and
     * run counts it down to 0. Music is stopped first.
     */
    public final void buildStrips(int i) {
        this.midiPlayer.stopAll();
        this.loadProgress = GameData.screenWidth;
        this.stripType = i;
        int[] scratch = new int[GameData.screenHeight / 2];

        int y = 0;
        int count = 0;
        // Heights are 1..20 and the loop stops once their sum reaches screenHeight, so the last
        // strip may run past the bottom.
        while (y < GameData.screenHeight) {
            // Example: a random value of 37 gives 37 % 20 + 1 = 18 px for this strip.
            scratch[count] = Math.abs(this.random.nextInt()) % 20 + 1;
            y += scratch[count];
            count++;
        }
        
        // Copied into an array of exact length so paint can walk stripHeights.length strips.
        this.stripHeights = new int[count];
        
        for (int i2 = 0; i2 < count; i2++) {
            this.stripHeights[i2] = scratch[i2];
        }
    }
    
    /**
     * Tears down the current scene first, then builds or reuses the target. sceneId is updated
     * only after both steps, so the teardown always sees the old id.
     */
    private void switchScene(byte state) {
        // Teardown step: each case releases the scene matching the old id before the target is
        // built.
        switch (this.sceneId) {
            case 2:
                // The title screen is released but kept, so a later switch to 2 calls
                // changeScreen((byte) 5) on it instead of building a new MainMenu.
                this.titleScreen.leaveScreen(true, -1);
                break;
        
            case 3:
                this.storyScreen.release();
                this.storyScreen = null;
                break;
        
            case 4:
                this.currentScene.update();
                this.currentScene = null;
                break;
        
            case 8:
                this.battleScene.dispose();
                this.battleScene = null;
                break;
                
            case 9:
                this.currentScene.update();
                this.currentScene = null;
                break;

            case 10:
                this.armingMenu.release();
                this.armingMenu = null;
                break;
            
            case 11:
                this.townScreen.releaseImages();
                // The town screen survives trips to scenes 12 and 13. Only its images are
                // released, and coming back to 11 reloads them instead of building a new
                // TownScreen.
                if (state != 12 && state != 13) {
                    this.townScreen = null;
                }
                break;
                
            case 12:
                this.currentScene.update();
                this.currentScene = null;
                break;

            case 13:
                this.currentScene.update();
                this.currentScene = null;
                break;
        }
        
        // Build step: a scene is constructed only when its reference is null, so one kept through
        // teardown is reused.
        switch (state) {
            case 2:
                if (this.titleScreen == null) {
                    this.titleScreen = new MainMenu(this);
                } else {
                    this.titleScreen.changeScreen((byte) 5);
                }
                break;
                
            case 3:
                if (this.storyScreen == null) {
                    this.storyScreen = new StoryScreen(this);
                }
                break;
                
            case 4:
                if (this.currentScene == null) {
                }
                break;
            
            case 5:
                // Clearing running ends the loop in run, which then calls midlet.exit().
                this.running = false;
                break;
                
            case 8:
                if (this.battleScene == null) {
                    this.battleScene = new BattleScene(this);
                }

                // Key states are cleared on entering the battle, so keys held during the change do
                // not act there.
                for (int i2 = 0; i2 < this.keyStates.length; i2++) {
                    this.keyStates[i2] = false;
                }
                break;
                
            case 9:
                // Within this class currentScene is set only while scene 4, 9, 12 or 13 runs and
                // their teardown clears it, so a new screen is built on each entry here.
                if (this.currentScene == null) {
                    this.currentScene = new RecruitScreen(this);
                }
                break;
            
            case 10:
                if (this.armingMenu == null) {
                    this.armingMenu = new ArmingMenu(this);
                }
                break;
            
            case 11:
                if (this.townScreen == null) {
                    this.townScreen = new TownScreen(this);
                } else {
                    this.townScreen.loadImages();
                }
                break;
                
            case 12:
                if (this.currentScene == null) {
                    // trainType is read only here, at construction; changing it later does not
                    // affect a running TrainScene.
                    this.currentScene = new TrainScene(this, this.trainType);
                }
                break;
                
            case 13:
                if (this.currentScene == null) {
                    this.currentScene = new PeaceScene(this);
                }
                break;
                
            default:
                break;
        }
        
        this.sceneId = state;
        // nextScene 1 means no change requested; run only starts a transition for other values.
        this.nextScene = 1;
    }
    
    public final void restoreDisplay() {
        this.paused = false;
        // Choices 1 and 3 give the offer-0 reward: +500 money and +2 to column 7 of each unit.
        // units needs at least GameData.heroNames.length rows. Choice 2 returns without reward; any
        // other choice keeps the shop shown.
        if (this.shop.choice == 3 || this.shop.choice == 1) {
            if (this.shopOffer == 0) {
                this.playerData.money += 500;
                for (int i2 = 0; i2 < GameData.heroNames.length; i2++) {
                    // Example: with three hero names, units[0][7], units[1][7] and units[2][7]
                    // each rise by 2.
                    this.playerData.units[i2][7] += 2;
                }
            }
            this.shop.stopAnimation();
            // If the saved displayable is this canvas, showing it again brings a showNotify, which
            // clears midlet.paused so run resumes frames.
            Display.getDisplay(this.midlet).setCurrent(this.previousDisplayable);
        } else if (this.shop.choice == 2) {
            this.shop.stopAnimation();
            Display.getDisplay(this.midlet).setCurrent(this.previousDisplayable);
        }
    }
    
    /**
     * Returns true only when every bit of j is set. With flag set those bits are cleared, so one
     * press is handled once.
     */
    public final boolean consumeKey(int j, boolean flag) {
        // Example: with bits 12 and 13 set, j = 1<<12 returns true and with flag leaves only bit
        // 13. A j of 0 always returns true.
        if ((this.keyBits & j) == j)
        {
            if (flag)
            {
                this.keyBits &= ~j;
            }
            return true;
        } else
        {
            return false;
        }
    }
    
    /**
     * col is the top y. Each tile is clipped to the space left. Example: rw 40 with 16-px tiles
     * draws 16, 16 and 8 px wide.
     */
    public final void tileBackground(Graphics g, int x, int col, int rw, int rh) {
        // Tiles start at every multiple of the tile size up to and including rw and rh, so when rw
        // is an exact multiple the last column is passed a width of 0.
        int tw = bgTile.getWidth();
        int th = bgTile.getHeight();
        int cols = 0;
        
        while (cols <= rw) {
            int rows = 0;
            while (rows <= rh) {
                GraphicsUtil.drawClippedImage(
                        g, 
                        this.bgTile, 
                        0, 
                        0, 
                        x + cols, 
                        col + rows, 
                        (tw > rw - cols)?(rw - cols) : tw, 
                        (th > rh - rows)?(rh - rows):th
                );
                rows += th;
            }
            cols += tw;
        }
    }

    // Digits 0-9 map to bits 0-9, game actions to bits 10-14, * and # to 15 and 16, soft keys and clear to 17-19.
    private int keyCodeToMask(int keyCode) {
        int action;
        int gameAction;

        switch (keyCode) {
            case -6:
                action = 1 << 17;
                break;

            case -7:
                action = 1 << 18;
                break;

            case -8:
                action = 1 << 19;
                break;
            
            // 35 and 42 are the character codes of # and *, and 48 to 57 are the digits, so digit
            // n sets bit n: key 7 (55) gives 1<<7 = 128.
            case 35:
               action = 1<<16;
               break;
                
            case 42:
                action = 1<<15;
                break;
                
            case 48:
                action = 1<<0;
                break;

            case 49:
                action = 1<<1;
                break;

            case 50:
                action = 1<<2;
                break;

            case 51:
                action = 1<<3;
                break;

            case 52:
                action = 1<<4;
                break;

            case 53:
                action = 1<<5;
                break;

            case 54:
                action = 1<<6;
                break;

            case 55:
                action = 1<<7;
                break;

            case 56:
                action = 1<<8;
                break;

            case 57:
                action = 1<<9;
                break;

            default:
                action = 0;
                break;
        }

        int gameCode;
        if (action == 0) {
            // Only checked when the code is not a digit, *, # or soft key, so digit keys that also
            // map to directions report as digits. Canvas UP, LEFT, FIRE, RIGHT, DOWN give bits 10,
            // 11, 12, 13, 14.
            switch (super.getGameAction(keyCode)) {
                case 1:
                    gameCode = 1 << 10;
                    break;

                case 2:
                    gameCode = 1 << 11;
                    break;

                case 5:
                    gameCode = 1 << 13;
                    break;

                case 6:
                    gameCode = 1 << 14;
                    break;

                case 8:
                    gameCode = 1 << 12;
                    break;

                default:
                    gameCode = 0;
                    break;
            }
            gameAction = gameCode;
        } else {
            gameAction = action;
        }
        // A key code that matches nothing yields 0; keyPressed then ORs in nothing but still
        // records 0 as lastKeyCode.
        return gameAction;
    }

    
    /**
     * Keys are cleared so nothing stays held while hidden. The battle is not paused when the hide
     * comes from openShop, which sets paused first.
     */
    public final void hideNotify() {
        // midlet.paused makes run skip every frame step until showNotify clears it.
        midlet.paused = true;
        this.resetKeys();
        this.midiPlayer.stopAll();
        if (this.sceneId == 3) {
            // In scene 3 the story screen gets toggleMenu(true) instead of a battle pause.
            this.storyScreen.toggleMenu(true);
        } else if (this.sceneId == 8 && this.battleScene != null && !this.paused) {
            this.battleScene.setPaused(true);
        }
    }
    
    /**
     * Debounce: the same key mask is accepted at most once per frame. A different key is always
     * accepted. lastKeyTime counts frames, not milliseconds.
     */
    public final void keyPressed(int keyCode) {
        int mask = keyCodeToMask(keyCode);
        
        // Example: mask 4096 accepted at frame 100; a second 4096 in frame 100 is dropped, while
        // one in frame 101 or a different mask in frame 100 is taken.
        if (frameCount - this.lastKeyTime >= 1L || mask != this.lastKeyCode) {
            this.keyBits |= mask;
            this.lastKeyCode = mask;
            this.lastKeyTime = frameCount;
        }
    }
    
    public final void keyReleased(int keyCode) {
        // Clears only this key's bits, so other held keys stay set; a release after consumeKey has
        // already cleared the bits changes nothing.
        this.keyBits &= ~this.keyCodeToMask(keyCode);
    }
    
    public static String nullString() {
        return null;
    }

    
    /**
     * Clears the whole 240x320 screen, then draws the game buffer at the translated origin.
     */
    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // background is drawn untranslated at the physical top-left; after the translate the
        // buffer lands at 32, 30.
        g.drawImage(background, 0, 0, 0);
        
        g.translate(offsetX, offsetY);
        
        if (this.loadProgress > 0) {
            g.setColor(0);
            g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);

            // Above 10 the strips slide apart; for the last 10 of the countdown only the loading
            // text shows on black. Example at loadProgress 100: strip 0 is drawn at x = 100-4-176
            // = -80 and strip 1 at 176-100+4 = 80.
            if (this.loadProgress - 10 > 0) {
                int y = 0;
                for (int r = 0; r < this.stripHeights.length; r++) {
                    // Even strips slide left and odd strips slide right as loadProgress falls. At
                    // loadProgress 176 they sit 4 px off their resting place.
                    GraphicsUtil.drawClippedImage(g, this.buffer,
                            0,
                            y,
                            (r % 2 == 0) ? (this.loadProgress - 4 - GameData.screenWidth) : (GameData.screenWidth - this.loadProgress + 4),
                            y,
                            GameData.screenWidth,
                            this.stripHeights[r]
                    );
                    y += this.stripHeights[r];
                }
            } else {
                g.setColor(16777215);
                g.drawString("正在加载......", GameData.screenWidth / 2, GameData.screenHeight / 2, 17);
            }
        } else {

            // With no wipe the buffer is copied 1:1 at the translated origin; anchor 20 is
            // TOP|LEFT.
            g.drawImage(this.buffer, 0, 0, 20);
        }
        
        // Labels are drawn last so they stay above both the wipe and the buffer.
        drawTopTexts(g);
    }
    
    public final void drawDialogFrame() {
        // Anchor 36 is BOTTOM|LEFT, so the frame sits on the buffer's bottom edge.
        graphics.drawImage(this.dialogFrame, 0, GameData.screenHeight, 36);
    }
    
    // Style 0 wipes vertical stripes, style 1 a grid of blocks; fadeState 1 closes the screen, 2 opens it again.
    private void animateTransition(byte state) {        
        int localPhase = 0;
        int width = GameData.screenWidth;
        
        graphics.setColor(0);
        graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        this.setTexts("", "");
        int i3;
        // Each call draws one frame of black into the buffer over the scene's output, so closing
        // covers more each frame and opening leaves less.
        if (this.fadeState == 1) {
            switch (state) {
                case 0:
                case 1:
                    if (state == 0) {
                        for (i3 = 0; i3 < 8; i3++) {
                            // Stripe i3 lags stripe 0 by i3 frames and grows 2 px per frame.
                            // Example at fadeStep 5: stripe 0 is 10 px, stripe 2 is 6 px, stripe 6
                            // clamps to 0.
                            localPhase = (this.fadeStep - i3) * 2;
                            if (localPhase < 0) {
                                localPhase = 0;
                            }

                            // Capped at the stripe width 176/8 = 22; since 22*8 equals 176, the
                            // extra 2 px of overlap is added only for widths not divisible by 8.
                            if (localPhase > width / 8 && (localPhase = width / 8) * 8 < width) {
                                localPhase += 2;
                            }

                            graphics.fillRect(i3 * width / 8, 0, localPhase, GameData.screenHeight);
                        }
                        // Closing ends once (fadeStep-8)*16 > 176, first at fadeStep 20, when even
                        // stripe 7 is (20-7)*2 = 26, capped at its full 22.
                        if ((this.fadeStep - 8) * 2 * 8 > width)
                        {
                            // Opening counts fadeStep down from width/16 = 11, so stripe 0 starts
                            // at (11+0)*2 = 22 px, already full, and there is no jump from the
                            // closed frame.
                            this.fadeStep = width / 16;
                            this.fadeState = 2;
                            // Target 5 quits the game, so the loading text is only drawn for real
                            // scene changes.
                            if (this.pendingState != 5)
                            {
                                graphics.setColor(16777215);
                                graphics.drawString("正在加载......", GameData.screenWidth / 2, GameData.screenHeight / 2, 17);
                            }
                        }
                        
                    } else{
                        graphics.setColor(0);
                        
                        // Eleven columns 176/11 = 16 px wide; each is cut into 16-px cells down
                        // the buffer, and each cell fills as a square of side localPhase from its
                        // top-left.
                        for (int col = 0; col < 11; col++) {
                            localPhase = (this.fadeStep - col) * 2;
                            if (localPhase < 0) {
                                localPhase = 0;
                            }

                            // Capped at the cell width 16; since 16*11 equals 176, no extra
                            // overlap is added at this size.
                            if (localPhase > width / 11 && (localPhase = width / 11) * 11 < width) {
                                localPhase += 2;
                            }

                            // x here is the cell's top y, stepping 0, 16, ... 208. At 208 the
                            // height is 208 - x = 0 once localPhase is positive, so the last step
                            // draws nothing.
                            for (int x = 0; x <= GameData.screenHeight; x += width / 11) {
                                int w = x + localPhase > GameData.screenHeight ? GameData.screenHeight - x : localPhase;
                                graphics.fillRect(col * width / 11, x, localPhase, w);
                            }
                        }
                        
                        // Style 1 finishes closing once (fadeStep-11)*22 > 208, at fadeStep 21.
                        // The open phase restarts from 0 and uses the same bound.
                        if ((this.fadeStep - 11) * 2 * 11 > GameData.screenHeight)
                        {
                            this.fadeStep = 0;
                            this.fadeState = 2;
                            if (this.pendingState != 5)
                            {
                                graphics.setColor(16777215);
                                graphics.drawString("正在加载......", GameData.screenWidth / 2, GameData.screenHeight / 2, 17);
                            }
                        }
                    }
                    
                    this.fadeStep++;
                    return;
                
                default:
                    this.fadeStep++;
                    return;
            }

        } else if (this.fadeState == 2) {
            switch (state) {
                case 0:
                case 1:
                    if (state == 0) {
                        for (i3 = 0; i3 < 8; i3++) {
                            // Opening counts down: stripe i3 is (fadeStep+i3)*2 wide and anchored
                            // at its right edge, so stripes shrink rightward. Example at fadeStep
                            // 3: stripe 0 is 6 px wide at x = 22-6 = 16.
                            localPhase = (this.fadeStep + i3) * 2;
                            if (localPhase < 0) {
                                localPhase = 0;
                            }

                            if (localPhase > width / 8 && (localPhase = width / 8) * 8 < width)
                            {
                                localPhase += 2;
                            }
                            graphics.fillRect((i3 + 1) * width / 8 - localPhase, 0, localPhase, GameData.screenHeight);
                        }

                        // At fadeStep -9 every (fadeStep+i)*2 for i up to 7 is negative and clamps
                        // to 0, so all stripes are gone.
                        if (this.fadeStep + 8 < 0)
                        {
                            this.fadeStep = 0;
                            this.fadeState = 0;
                        }
                        
                        this.fadeStep--;
                        return;

                    } else {
                        graphics.setColor(0);
                        // fadeStep restarts at 0, so each cell stays black except a top-left
                        // square of side localPhase that grows 2 px per frame: the first rect
                        // covers the cell right of the square, the second the band below it.
                        for (int col = 0; col < 11; col++) {
                            localPhase = (this.fadeStep - col) * 2;
                            if (localPhase < 0)
                            {
                                localPhase = 0;
                            }

                            if (localPhase > width / 11 && (localPhase = width / 11) * 11 < width)
                            {
                                localPhase += 2;
                            }
                            
                            for (int x = 0; x <= GameData.screenHeight; x += width / 11)
                            {
                                int w = x + localPhase > GameData.screenHeight ? GameData.screenHeight - x : localPhase;
                                graphics.fillRect(col * width / 11 + localPhase, x, width / 11 - localPhase, width / 11);
                                graphics.fillRect(col * width / 11, x + w, width / 11, width / 11 - w);
                            }
                        }

                        // Ends at fadeStep 21 as in the close phase; fadeState 0 then lets run
                        // start the next change.
                        if ((this.fadeStep - 11) * 2 * 11 > GameData.screenHeight)
                        {
                            this.fadeStep = 0;
                            this.fadeState = 0;
                        }
                        
                        this.fadeStep++;
                        return;
                        
                    }
                    
                default:
                    return;
            }
        }

    }
    
    private void drawFrameBorder(Graphics g, int x, int y, int w, int h) {

        for (int i2 = 0; i2 < 4; i2++) {
            g.setColor(13206785);
            // Four nested 1-px rectangles make a 4-px border. Corners come from the four 16x16
            // quarters of frameTile1.
            g.drawRect(x + i2, y + i2, (w - i2 * 2) - 1, (h - i2 * 2) - 1);
        }

        // Corner pieces are drawn over the border; a w or h below 32 makes opposite pieces
        // overlap.
        GraphicsUtil.drawClippedImage(g, this.frameTile1, 0, 0, x, y, 16, 16);
        GraphicsUtil.drawClippedImage(g, this.frameTile1, 16, 0, (x + w) - 16, y, 16, 16);
        GraphicsUtil.drawClippedImage(g, this.frameTile1, 0, 16, x, (y + h) - 16, 16, 16);
        GraphicsUtil.drawClippedImage(g, this.frameTile1, 16, 16, (x + w) - 16, (y + h) - 16, 16, 16);
    }
    
    /**
     * Example: w 100 fills 97 px from x+1, and the border around it spans x to x+99.
     */
    public final void fillPanel(Graphics g, int x, int y, int w, int h, int color) {

        g.setColor(color);
        // The fill is inset so the border drawn next covers its edges.
        g.fillRect(x + 1, y + 1, w - 3, h - 3);
        drawFrameBorder(g, x, y, w, h);

    }
    
    public final void fillInnerPanel(Graphics g, int x, int y, int w, int h) {
        // Same inset and border as fillPanel, but the interior is tiled from bgTile instead of a
        // flat colour.
        tileBackground(g, x + 1, y + 1, w - 3, h - 3);
        drawFrameBorder(g, x, y, w, h);
    }


    
    /**
     * Same inset as fillPanel, with the wood frame drawn over the fill's edges.
     */
    public final void drawWoodPanel(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x + 1, y + 1, w - 3, h - 3);
        drawWoodFrame(g, x, y, w, h);
    }

    /**
     * Layers are drawn in order and later ones overwrite earlier ones: a top line, the thick bars
     * (2 px top, 3 px sides and bottom), the thin inner lines, then the corner pieces.
     */
    private void drawWoodFrame(Graphics g, int x, int y, int w, int h) {

        g.setColor(2566202);
        g.drawLine(x + 1, y + 1, (x + w) - 3, y + 1);
        g.setColor(5390848);
        g.fillRect(x + 1, y + 2, w - 2, 2);
        g.fillRect(x + 2, (y + h) - 3, w - 4, 3);
        g.fillRect(x, y + 2, 3, h - 4);
        g.fillRect((x + w) - 3, y + 2, 3, h - 4);
        g.setColor(13542400);
        g.drawLine(x + 1, y + 2, x + w - 1, y + 2);
        g.drawLine(x + 1, (y + h) - 2, (x + w) - 2, (y + h) - 2);
        g.drawLine(x + 1, y + 1, x + 1, (y + h) - 2);
        g.drawLine((x + w) - 2, y + 1, (x + w) - 2, (y + h) - 3);

        // frameTile2 is treated as four 16x14 corner pieces.
        GraphicsUtil.drawClippedImage(g, this.frameTile2,  0,  0, x, y, 16, 14);
        GraphicsUtil.drawClippedImage(g, this.frameTile2,  16,  0, (x + w) - 16, y, 16, 14);
        GraphicsUtil.drawClippedImage(g, this.frameTile2,  0,  14, x, (y + h) - 14, 16, 14);
        GraphicsUtil.drawClippedImage(g, this.frameTile2,  16,  14, (x + w) - 16, (y + h) - 14, 16, 14);
    }

    
    private void drawMessageBox(String text, int boxWidth) {
        // paddings holds top, bottom, left, right in that order. The box height fits the wrapped
        // line count. Lines break at the characters ",!. ".
        int width = (boxWidth - GameData.paddings[2] - GameData.paddings[3]);
        // Example with the 132-px box that run passes and paddings 4, 4, 6, 6: text width 132-12 =
        // 120, three wrapped lines at fontHeight 14 give 42 px, so the box is 50 px high at x =
        // (176-132)>>1 = 22.
        int height = (GameData.fontHeight * GraphicsUtil.wrapText(text, GameData.font, width, ",!. ").size());
        int fullHeight = (height + GameData.paddings[0]) + GameData.paddings[1];
        // The box is centred in the buffer both ways.
        fillPanel(this.graphics, (GameData.screenWidth - boxWidth) >> 1, (GameData.screenHeight - fullHeight) >> 1, boxWidth, fullHeight, GameData.colors[0]);
        // Anchor 17 is TOP|HCENTER, so each wrapped line is centred on the buffer and the first
        // starts paddings[0] below the box top.
        GraphicsUtil.drawWrappedString(this.graphics, text, GameData.screenWidth / 2, ((GameData.screenHeight - fullHeight) / 2) + GameData.paddings[0], width, 17, 0);
    }
    
    
    /**
     * Right-aligned in digits cells of 8 px. Example: 47 with 3 digits draws 4 at x+8 and 7 at
     * x+16, leaving x empty. 0 draws a single 0, and extra digits spill left of x.
     */
    public final void drawNumber(int x, int y, int num, int digits) {
        int i = digits - 1;
        int value = num;
        while (true) {
            // Digits go from the lowest up, each 8 px left of the last; the loop stops after the
            // leading digit, so no zeros are padded in front.
            drawDigit(x + i * 8, y, value % 10);
            if (value / 10 <= 0)
            {
                return;
            }
            value /= 10;
            i --;
        }
    }

    public final void drawDigit(int x, int y, int digit) {
        // Glyphs are 8x8 side by side, and the index picks the column. Index 10, used in
        // drawStatsPanel, is the glyph after 9.
        GraphicsUtil.drawClippedImage(this.graphics, this.numberImage, 8 * digit, 0, x, y, 8, 8);
    }
    
    
    /**
     * Fixed layout for the 176-px buffer: a 90-px tiled panel split by bars into a name box at the
     * left, level, hp, attack and defense at the right, and experience and money below, all read
     * from playerData.
     */
    public final void drawStatsPanel() {
        fillInnerPanel(this.graphics, 0, 0, GameData.screenWidth, 90);
        
        graphics.setColor(5390848);
        graphics.fillRect(53, 2, 3, 61);
        graphics.fillRect(3, 61, 170, 3);
        graphics.setColor(13542400);
        graphics.drawLine(54, 2, 54, 61);
        graphics.drawLine(2, 62, 173, 62);
        graphics.setColor(0);
        graphics.drawLine(3, 45, 52, 45);
        graphics.setColor(16777215);
        graphics.fillRect(3, 46, 50, 15);
        graphics.setColor(0);
        // Anchor 17 centres the name on x 28, the middle of the white box from 3 to 53.
        graphics.drawString(this.playerData.playerName, 28, 54 - GameData.fontHeight / 2, 17);
        GraphicsUtil.drawOutlinedString(graphics, 16777215, 0, "等级", 59, 6, 20);
        GraphicsUtil.drawOutlinedString(graphics, 15747072, 0, new StringBuffer().append("").append(this.playerData.level).toString(), 91, 7, 20);
        GraphicsUtil.drawOutlinedString(graphics, 14336322, 0, "体力", 59, 25, 20);
        GraphicsUtil.drawOutlinedString(graphics, 14336322, 0, "攻", 59, 43, 20);
        GraphicsUtil.drawOutlinedString(graphics, 14336322, 0, "防", 111, 43, 20);
        GraphicsUtil.drawOutlinedString(graphics, 14336322, 0, "经验值", 10, 69, 20);
        GraphicsUtil.drawOutlinedString(graphics, 14336322, 0, "金钱", 95, 69, 20);
        drawNumber(91, 26, this.playerData.maxHp, 3);
        // Drawn between maxHp and gold, which share this row.
        drawDigit(115, 26, 10);
        drawNumber(123, 26, this.playerData.gold, 3);
        drawNumber(79, 46, this.playerData.attack, 3);
        drawNumber(130, 46, this.playerData.defense, 3);
        drawNumber(50, 72, playerData.experience, 5);
        drawNumber(132, 72, this.playerData.money, 5);
    }
    
    public final void drawInfoFrame() {
        this.graphics.drawImage(this.infoFrame, 0, 0, 0);
    }
    
    /**
     * Only presses are generated here, with no matching release, so the bits stay set until
     * consumeKey with flag or resetKeys clears them.
     */
    public final void pointerPressed(int x, int y) {
        // Touches in the top corners of the physical 240-wide screen act as soft keys -6 and -7.
        if (x > 0 && y > 0 && x < 40 && y < 20) {
            keyPressed(-6);
        }
        
        if (x > 200 && y > 0 && x < 240 && y < 20) {
            keyPressed(-7);
        }
    }
  
    public final void resetKeys() {
        // Also clears the debounce so the next press is always accepted.
        this.keyBits = 0;
        this.lastKeyCode = 0;
        this.lastKeyTime = 0;
    }

    
    public final void run() {
        // lastTime marks the end of the previous frame's sleep, so the 50 ms budget covers update,
        // drawing and repaint.
        long lastTime = System.currentTimeMillis();
        
        while (this.running) {
            try {
                if (midlet.paused) {
                    continue;
                }

                // frameCount is the clock used by keyPressed's debounce.
                this.frameCount ++;

                // While the wipe runs, scenes are not updated and no fade is handled; the buffer
                // keeps its last frame, which paint slices into strips.
                if (loadProgress > 0) {

                    // The wipe speeds up as it runs: step 2 at the start (loadProgress 176),
                    // reaching the cap of 10 once 48 px have been wiped (176-128 = 48, 48/6+2 =
                    // 10).
                    int step = ((GameData.screenWidth - this.loadProgress) / 6) + 2;
                    if (step > 10) {
                        step = 10;
                    }

                    this.loadProgress -= step;

                    if (this.loadProgress <= 0)
                    {
                        this.loadProgress = 0;
                        // When the wipe ends, whatever nextScene holds is entered. switchScene
                        // then resets nextScene to 1.
                        this.switchScene(this.nextScene);
                        this.nextScene = 1;
                        // continue skips repaint and the frame sleep for this frame.
                        continue;
                    }
                } else {
                
                    // The scene is swapped only once the screen is fully closed (fadeState 2), so
                    // the swap is never visible. pendingState 1 marks that the swap is done.
                    if (this.fadeState == 2 && this.pendingState != 1) {
                        this.switchScene(this.pendingState);
                        this.pendingState = 1;
                    } else if (fadeState == 0 && nextScene != 1) {
                        this.pendingState = this.nextScene;
                        this.fadeState = 1;
                    }
                    
                    try {
                        // Each branch stores the scene's return value in nextScene; a null scene
                        // leaves the previous value in place.
                        if (this.sceneId == 2) {
                            // While a change to the title screen is pending, its update is
                            // skipped.
                            if (this.titleScreen != null && this.pendingState != 2)
                            {
                                this.nextScene = this.titleScreen.update();
                            }
                        } else if (this.sceneId == 10) {
                            if (this.armingMenu != null)
                            {
                                this.nextScene = this.armingMenu.render();
                            }
                        } else if (this.sceneId == 11) {
                            if (this.townScreen != null)
                            {
                                this.nextScene = this.townScreen.updateAndDraw();
                            }
                        } else if (this.sceneId == 3) {
                            if (this.storyScreen != null)
                            {
                                this.nextScene = this.storyScreen.update();
                            }
                        } else if (this.sceneId == 4 || this.sceneId == 9 || this.sceneId == 12 || this.sceneId == 13) {
                            if (this.currentScene != null)
                            {
                                this.nextScene = this.currentScene.nextState();
                            }
                        } else if (this.sceneId == 8) {
                            if (this.battleScene != null)
                            {
                                this.nextScene = this.battleScene.update();
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // The message box is only drawn when no transition is running.
                    if (this.hasMessage && this.fadeState == 0)
                    {
                        drawMessageBox(this.message, GameData.screenWidth * 3 / 4);
                    }
                    if (fadeState > 0) {
                        // run always uses the block style.
                        animateTransition((byte) 1);
                    }
                }

                // serviceRepaints waits for the pending paint to finish, so the next frame does
                // not draw into buffer while it is being copied.
                repaint();
                serviceRepaints();
                long now = System.currentTimeMillis();
                try {
                    // Pads each frame to 50 ms, about 20 frames per second. Slow frames only
                    // yield.
                    if (now - lastTime < 50L)
                    {
                        // Example: a frame that took 20 ms sleeps the remaining 30 ms.
                        Thread.sleep(50L - (now - lastTime));
                    } else
                    {
                        Thread.yield();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                lastTime = System.currentTimeMillis();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        
        midlet.exit();
    }
    
    public final void openShop(int offer) {
        // paused is set before the display switch so hideNotify does not pause the battle scene.
        this.paused = true;
        Display display = Display.getDisplay(midlet);
        // Saved for restoreDisplay to switch back to. Offer 0 is the one that gets the reward
        // there.
        this.previousDisplayable = display.getCurrent();
        this.shopOffer = offer;
        // The shop is reset to phase 0 and its animation started before it becomes the current
        // display.
        this.shop.setPhase((byte) 0);
        this.shop.startAnimation();
        display.setCurrent(this.shop);
    }
    
    public final void showNotify() {
        // Lets run resume its frame steps; keys were already cleared in hideNotify, so nothing
        // held before the hide carries over.
        midlet.paused = false;
    }
    
    public final void startThread() {
        // The constructor does not start the loop; run begins only through this call.
        thread = new Thread(this);
        thread.start();
    }
    
    public final void stopThread() {
        // Only drops the reference. The loop in run keeps going until running is cleared by
        // entering scene 5.
        thread = null;
    }
}
