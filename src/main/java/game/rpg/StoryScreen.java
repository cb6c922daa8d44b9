/*
 * Runs a story screen that steps through a table of rows, one line of dialogue per row, and shows
 * each line two wrapped lines at a time with a typewriter reveal, a sliding portrait, an options
 * panel and a slide-in pause menu. Each row holds five ints: a type, a scene id, a face id, an
 * index into the chapter's text list, and either the next row or an option-row index. update is
 * called once per frame. It keeps music playing, loads the row named by pendingRow through
 * loadRow, runs any scene transition, and otherwise renders and hands input to handleInput. The
 * byte it returns is the screen code for the caller: 1 stays here, and 2, 9 and 11 leave.
 */
package game.rpg;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StoryScreen {

    /**
     * Height of the dialogue box at the bottom of the screen; text, portrait, label and
     * transitions are all placed relative to screenHeight minus this value.
     */
    int           boxHeight;
    /**
     * Text lines of the loaded chapter, indexed by element 3 of a row.
     */
    Vector        dialogTexts;
    int           optionRow;
    boolean       optionsVisible;
    Image         sceneImage;
    Image         nextArrow;
    Image         sceneBuffer;
    Image         faceImage;
    boolean       volumeOpen;
    boolean       lineDone;
    boolean       faceHidden;
    String[]      menuItems;
    /**
     * Pixels the menu moves per frame: positive slides it in from the right, negative slides it
     * out, and 0 means it is at rest.
     */
    int           slideSpeed;
    /**
     * Row index waiting to be loaded on the next update; 0 means nothing is pending, so row 0 can
     * never be queued this way.
     */
    int           pendingRow;
    int           optionsHeight;
    byte          transitionType;
    int           optionsWidth;
    /**
     * Characters of the line at lastShownLine revealed so far, minus one.
     */
    byte          charIndex;       // per-line typewriter position
    int[][]       chapterTable;
    Game          game;
    boolean       menuOpen;
    int           menuHeight;
    int           menuWidth;
    int           menuX;
    int           pendingScene;
    /**
     * The index (0 or 1) of the last shown line in the two-line window that starts at lineStart.
     */
    byte          lastShownLine;
    boolean       transitionActive;
    byte          menuCursor;
    Vector        lines;
    /**
     * Index in lines of the first of the two lines shown in the dialogue box; it advances in steps
     * of 2.
     */
    byte          lineStart;
    String        currentText = "";
    String[]      optionItems;
    boolean       confirmPending;
    /**
     * Row being shown after loadRow. Before that, loadRow compares it with currentRow to decide
     * whether the scene or face changed.
     */
    int[]         row;             // current chapter row
    int[]         currentRow;
    /**
     * Portrait slide-in counter: 0 when the portrait is at rest, otherwise an odd count from 1
     * upward that handleInput raises by 2 per frame until it passes 15.
     */
    int           faceSlide;

    // ── Constructor ──────────────────────────────────────────────────────────

    public StoryScreen(Game game) {
        this.optionsVisible  = false;
        this.volumeOpen      = false;
        this.menuOpen        = false;
        this.menuItems       = new String[]{"继续", "设置", "存档", "退出"};
        this.faceHidden      = false;
        this.confirmPending  = false;
        this.pendingScene    = -1;
        this.faceSlide       = 0;
        this.game            = game;
        boxHeight = 56;
        // Width is a fixed sample string plus the left and right paddings (indices 2 and 3), while
        // height uses the top and bottom paddings (0 and 1); prepareOptions and render size their
        // panels the same way.
        this.menuWidth  = GameData.font.stringWidth("状态") + GameData.paddings[2] + GameData.paddings[3];
        this.menuHeight = menuItems.length * GameData.fontHeight + GameData.paddings[0] + GameData.paddings[1];
        // Starting at screenWidth keeps the menu off screen, so a slide-in begins from the right
        // edge.
        this.menuX      = GameData.screenWidth;

        try {
            nextArrow   = Image.createImage("/res/button.png");
            // Off-screen copy of the scene that GraphicsUtil.drawTransition reveals during a scene
            // change.
            sceneBuffer = Image.createImage(GameData.screenWidth, 160);
        } catch (Exception ignored) {}

        // Must be set before prepareOptions reads optionRows.
        Constants.optionRows = Constants.emptyOptionRows;

        boolean startNewGame = false;
        // A pending game transition decides the start. With 5, chapter storyStart is loaded, play
        // begins at row 1 and the record is marked as in the story. With 4, the game is forced
        // back to chapter 0 at scene storyStart. Any other value resumes from the saved chapter
        // and story row.
        switch (this.game.transitionType) {
            // Case 3 only clears the flag and falls through to the resume path below.
            case 3:
                this.game.transitionType = 0;
                break;
            case 5:
                loadChapter(this.game.storyStart);
                this.game.playerData.inStory = true;
                startNewGame = true;
                this.game.transitionType = 0;
                break;
            case 4:
                this.game.playerData.chapter = 0;
                this.game.playerData.scene = this.game.storyStart;
                this.game.transitionType = 0;
                break;
        }

        // A new game starts from row 0 as the comparison base and queues row 1, so the first
        // update loads row 1 and its scene and face differ from row 0's.
        if (startNewGame) {
            row = Constants.storyRows[0];
            pendingRow = 1;
        } else {
            loadChapter(this.game.playerData.chapter);
            row = Constants.storyRows[0];
            // Chapter 0 has no text list, so play is restored from the saved scene id; changeScene
            // may queue row 5 or 14 from it.
            if (this.game.playerData.chapter == 0) {
                changeScene(this.game.playerData.scene, true);
            } else {
                pendingRow = this.game.playerData.storyRow;
            }
        }
    }

    // ── Resource loaders ─────────────────────────────────────────────────────

    private void loadScene(int sceneId) {
        // Scene 0 means no background, so drawBackground shows only black. A failed load keeps the
        // previous image.
        if (sceneId == 0) {
            sceneImage = null;
            return;
        }
        try {
            sceneImage = Image.createImage("/res/scene" + sceneId + ".png");
        } catch (Exception ignored) {}
    }

    /**
     * Face ids are 1-based: id 1 loads face0.png, and 0 removes the portrait.
     */
    private void loadFace(int faceId) {
        if (faceId == 0) {
            faceImage = null;
            return;
        }
        try {
            faceImage = Image.createImage("/res/face" + (faceId - 1) + ".png");
            Image.createImage("/res/charact" + faceId + ".png");
        } catch (Exception ignored) {}
    }

    // ── Options panel setup ───────────────────────────────────────────────────

    private void prepareOptions() {
        // For option rows, element 4 of the row is an index into Constants.optionRows, not a
        // next-row index.
        optionRow = row[4];
        // Option count is the row length divided by intsPerOption. A row of 10 with intsPerOption 5
        // gives 2 options.
        int optionCount = Constants.optionRows[optionRow].length / Constants.intsPerOption;
        optionItems = new String[optionCount];
        for (int i = 0; i < optionCount; i++) {
            optionItems[i] = Game.nullString();
        }
        optionsVisible = true;
        menuCursor = 0;
        optionsWidth = 0;
        // The panel width is the widest option string plus horizontal padding, so the panel fits
        // its longest entry.
        for (int i = 0; i < optionCount; ++i) {
            if (optionsWidth < GameData.font.stringWidth(optionItems[i])) {
                optionsWidth = GameData.font.stringWidth(optionItems[i]);
            }
        }
        optionsWidth += GameData.paddings[2] + GameData.paddings[3];
        optionsHeight = optionCount * GameData.fontHeight + GameData.paddings[0] + GameData.paddings[1];
    }

    // ── Row loading ───────────────────────────────────────────────────────────

    private void loadRow() {
        // row still holds the previous row here, so the scene and face are reloaded only when they
        // differ from it.
        if (row[1] != currentRow[1]) {
            changeScene(currentRow[1], false);
        }
        if (row[2] != currentRow[2]) {
            loadFace(currentRow[2]);
            if (currentRow[2] != 0) {
                // A new non-empty face starts the slide-in at 1; while faceSlide is nonzero, text
                // input and text drawing are held back.
                faceSlide = 1;
            }
        }
        if (game.playerData.chapter > 0) {
            currentText = (String) dialogTexts.elementAt(currentRow[3]);
            currentText = GraphicsUtil.replaceAll(currentText, "%char%", game.playerData.playerName);
        } else {
            currentText = Game.nullString();
        }
        // ASCII commas become full-width commas, and the line is wrapped 14 pixels narrower than
        // the box to leave room for the 14-pixel next arrow drawn at the right margin.
        currentText = GraphicsUtil.replaceAll(currentText, ",", "，");
        if (game.transitionType == 2) {
            game.transitionType = 0;
        }
        lines = GraphicsUtil.wrapText(currentText, GameData.font,
                GameData.screenWidth - GameData.margins[2] - GameData.margins[3] - 14, " ,:");
        // Resets the reveal state so that the new text starts from its first character in a fresh
        // two-line window.
        charIndex = 0;
        lastShownLine = 0;
        lineStart = 0;
        lineDone = false;
        // Storing the row index in storyRow lets a save resume at this row. Clearing pendingRow
        // stops update from loading the row again.
        game.playerData.storyRow = pendingRow;
        row = Constants.storyRows[game.playerData.storyRow];
        pendingRow = 0;
    }

    // ── Menu toggle ───────────────────────────────────────────────────────────

    public final void toggleMenu(boolean forceOpen) {
        // Forced opening puts the menu straight at its resting x with no animation.
        if (forceOpen) {
            menuOpen = true;
            game.setTexts("确认", "返回");
            menuX = GameData.screenWidth - 2 - menuWidth;
            slideSpeed = 0;
            menuCursor = 0;
            return;
        }
        // When the menu is already open, a call starts the slide-out only if the menu is at rest;
        // a call during a slide does nothing.
        if (menuOpen) {
            if (slideSpeed == 0) {
                slideSpeed = -10;
            }
            return;
        }
        menuOpen = true;
        game.setTexts("确认", "返回");
        menuCursor = 0;
        slideSpeed = 10;
    }

    // ── Transition ────────────────────────────────────────────────────────────

    private void randomizeTransition() {
        // Picks one of six transition styles (0 to 5) and paints the current background, which the
        // transition draws over.
        transitionType = (byte) (Math.abs(new Random(System.currentTimeMillis()).nextInt()) % 6);
        drawBackground();
    }

    private void changeScene(int sceneId, boolean doTransition) {
        // A new transition starts only when no fade is running and no transition is in progress,
        // so repeated calls do not restart one.
        if (game.fadeState == 0 && transitionActive == false) {
            transitionActive = true;
            randomizeTransition();
        }
        // In chapter 0 with a transition, scene 1 queues row 5 and scene 2 queues row 14; other
        // scenes queue nothing.
        if (game.playerData.chapter == 0 && doTransition) {
            switch (sceneId) {
                case 1: pendingRow = 5; break;
                case 2: pendingRow = 14; break;
            }
        }
        loadScene(sceneId);
        // The buffer is redrawn after loadScene so that the transition reveals the new scene
        // rather than the old one.
        if (transitionActive) {
            renderBuffer();
        }
        // Recorded so the constructor can restore this scene when the saved chapter is 0.
        game.playerData.scene = sceneId;
    }

    // ── Release ───────────────────────────────────────────────────────────────

    public final void release() {
        sceneBuffer = null;
        nextArrow   = null;
        faceImage   = null;
        sceneImage  = null;
        System.gc();
    }

    // ── Input handling ────────────────────────────────────────────────────────

    private byte handleInput() {
        // While a message is shown, every other input is blocked, and the method returns before
        // the menu or text keys are read.
        if (game.hasMessage) {
            // With the quit item selected, the message is the save-before-quit question: the first
            // key group saves and returns 2, and the other key returns 2 without saving.
            if (menuOpen && menuCursor == menuItems.length - 1) {
                // Confirm-quit dialog
                if (game.consumeKey(131072, true) ||
                    game.consumeKey(4096,   true) ||
                    game.consumeKey(32,     true)) {
                    game.playerData.save();
                    game.hasMessage = false;
                    game.setTexts("", "");
                    return 2;
                } else if (game.consumeKey(262144, true)) {
                    game.hasMessage = false;
                    game.setTexts("", "");
                    return 2;
                }
            } else if (game.consumeKey(131072, true) ||
                       game.consumeKey(4096,   true) ||
                       game.consumeKey(32,     true)) {
                // OK pressed — dismiss the message
                if (menuOpen && !confirmPending) {
                    game.setTexts("确认", "返回");
                } else {
                    game.setTexts("", "");
                }
                game.hasMessage = false;
            }
            return 1;
        }

        // With the menu closed, this key opens it with a slide-in.
        if (!menuOpen && game.consumeKey(131072, true)) {
            toggleMenu(false);
        }

        // Tick face-slide animation
        if (faceSlide > 0) {
            faceSlide += 2;
            if (faceSlide >= 15) {
                faceSlide = 0;
            }
        }

        if (menuOpen) {
            // Volume sub-menu
            if (volumeOpen) {
                if (game.consumeKey(262144, true)) {
                    volumeOpen = false;
                } else if (game.consumeKey(2048, true) ||
                           game.consumeKey(16,   true) ||
                           game.consumeKey(8192, true) ||
                           game.consumeKey(64,   true)) {
                    // Toggling soundOn starts or stops music track 1, and update keeps that
                    // track playing while it is true.
                    game.playerData.soundOn = !game.playerData.soundOn;
                    if (game.playerData.soundOn) {
                        game.midiPlayer.play((byte) 1);   // turn music on
                    } else {
                        game.midiPlayer.stopAll();           // stop music
                    }
                }
            }

            // This check runs even when the volume panel is open, so the same confirm key also
            // closes that panel.
            if (game.consumeKey(131072, true) ||
                game.consumeKey(4096,   true) ||
                game.consumeKey(32,     true)) {
                // Select menu item
                if (game.hasMessage) {
                    game.hasMessage = false;
                    if (confirmPending) {
                        game.setTexts("", "");
                    } else {
                        game.setTexts("确认", "返回");
                    }
                } else if (volumeOpen) {
                    volumeOpen = false;
                } else {
                    // Item 0 slides the menu closed, item 1 opens the volume panel, item 2 saves
                    // and reports it, and item 3 asks the quit question that the message branch
                    // above answers.
                    switch (menuCursor) {
                        case 0:
                            toggleMenu(false);
                            return 1;
                        case 2: // save
                            game.playerData.save();
                            game.message = "存档完毕";
                            game.hasMessage = true;
                            game.setTexts("确认", "");
                            break;
                        case 3: // quit
                            game.hasMessage = true;
                            game.message = "退出前是否存档?";
                            game.setTexts("是", "否");
                            break;
                        case 1: // settings
                            volumeOpen = true;
                            break;
                    }
                }
            } else if (game.consumeKey(16384, true) || game.consumeKey(256, true)) {
                // Cursor down
                menuCursor = (byte) (++menuCursor % menuItems.length);
                if (menuCursor != 1) {
                    volumeOpen = false;
                }
            } else if (game.consumeKey(1024, true) || game.consumeKey(4, true)) {
                // Cursor up
                menuCursor = (byte) ((menuItems.length + menuCursor - 1) % menuItems.length);
                if (menuCursor != 1) {
                    volumeOpen = false;
                }
            } else if (game.consumeKey(262144, true)) {
                // Close menu
                toggleMenu(false);
            }
        } else {
            // Scroll text
            if (faceSlide == 0) {
                if (game.consumeKey(262144, true) ||
                    game.consumeKey(4096,   true) ||
                    game.consumeKey(32,     true) ||
                    game.consumeKey(16384,  true) ||
                    game.consumeKey(256,    true)) {
                    // When the window is fully shown, a key pages forward or finishes the row.
                    // With 5 lines, lineStart 0 and lastShownLine 1, 0+1+1 = 2 < 5 pages to
                    // lineStart 2. At lineStart 4 with lastShownLine 0, 4+0+1 = 5 is not less than
                    // 5, so the row's type decides what happens next.
                    if (lineDone) {
                        lineDone = false;
                        if (lineStart + lastShownLine + 1 < lines.size()) {
                            lineStart += 2;
                            lastShownLine = 0;
                            charIndex = 0;
                        } else if (row[0] == 1) {
                            pendingRow = row[4];
                            System.out.println("nextDialog" + pendingRow);
                            // A next row of 0 ends the chapter. Chapters 2 and 4 go on to the hire
                            // screen (9); the others leave the story, pick the strip set and return 11.
                            // Other values stay on this screen.
                            if (pendingRow == 0) {
                                if (game.playerData.chapter == 1) {
                                    game.playerData.inStory = false;
                                    game.buildStrips(0);
                                    game.setTexts("", "");
                                    return 11;
                                } else if (game.playerData.chapter == 2) {
                                    return 9;
                                } else if (game.playerData.chapter == 3) {
                                    game.playerData.inStory = false;
                                    game.buildStrips(1);
                                    return 11;
                                } else if (game.playerData.chapter == 4) {
                                    return 9;
                                } else if (game.playerData.chapter == 5) {
                                    game.playerData.inStory = false;
                                    game.buildStrips(2);
                                    return 11;
                                } else if (game.playerData.chapter == 6) {
                                    game.playerData.inStory = false;
                                    game.stripType = 6;
                                    game.buildStrips(6);
                                    return 11;
                                }
                            }
                        } else if (row[0] == 5) {
                            pendingRow = row[4];
                            changeScene(1, true);
                        } else if (row[0] == 2) {
                            // Type 2 redisplays the options panel for the finished line.
                            prepareOptions();
                            lineDone = true;
                        }
                    } else {
                        // A key during the reveal shows the rest of the window at once: up to two
                        // lines, capped at the last line. With 3 lines and lineStart 2, 3-2-1 = 0
                        // shows one line.
                        lastShownLine = 1;
                        if (lastShownLine > lines.size() - lineStart - 1) {
                            lastShownLine = (byte) (lines.size() - lineStart - 1);
                        }
                        charIndex = 0;
                        lineDone = true;
                        if (lastShownLine == lines.size() - 1 - lineStart && row[0] == 2) {
                            prepareOptions();
                        }
                    }
                }
            }
        }
        return 1;
    }

    // ── Chapter loading ───────────────────────────────────────────────────────

    private void loadChapter(int chapter) {
        // The chapter selects its files. Chapter 0 uses the built-in table and leaves
        // dialogTexts as it was.
        game.playerData.chapter = chapter;
        // Chapter 0 swaps in the built-in row table and leaves dialogTexts as it was.
        if (chapter == 0) {
            Constants.storyRows = Constants.chapterZeroRows;
            return;
        }
        try {
            DataInputStream dis = new DataInputStream(
                    getClass().getResourceAsStream("/res/txt" + chapter + ".config"));
            // The text file holds a short count followed by that many UTF strings; the vector is
            // reused if it already exists.
            short textCount = dis.readShort();
            if (dialogTexts == null) {
                dialogTexts = new Vector();
            } else {
                dialogTexts.removeAllElements();
            }
            for (int i = 0; i < textCount; ++i) {
                dialogTexts.addElement(dis.readUTF());
            }
            dis.close();
            dis = new DataInputStream(
                    getClass().getResourceAsStream("/res/" + chapter + ".chap"));
            // The row file holds a short row count followed by five ints per row, in row order.
            short rowCount = dis.readShort();
            chapterTable = new int[rowCount][5];
            for (int i = 0; i < rowCount; ++i) {
                for (int j = 0; j < 5; ++j) {
                    chapterTable[i][j] = dis.readInt();
                }
            }
            dis.close();
            // storyRows is replaced only after both files have been read; an IOException skips
            // this step and leaves the previous table in place.
            Constants.storyRows = chapterTable;
        } catch (IOException ignored) {}
    }

    // ── Drawing ───────────────────────────────────────────────────────────────

    private void drawBackground() {
        game.graphics.setColor(0);
        game.graphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
        if (sceneImage != null) {
            // Anchor 20 is TOP|LEFT. The scene sits 32 pixels down, and the frames are drawn only
            // when a scene exists.
            game.graphics.drawImage(sceneImage, 0, 32, 20);
            game.drawDialogFrame();
            game.drawInfoFrame();
        }
    }

    /**
     * Clears the buffer to black and draws the scene at its top-left, so drawTransition has the
     * new scene to reveal.
     */
    private void renderBuffer() {
        Graphics g = sceneBuffer.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, sceneBuffer.getWidth(), sceneBuffer.getHeight());
        if (sceneImage != null) {
            g.drawImage(sceneImage, 0, 0, 20);
        }
        if (pendingScene != -1) {
            pendingScene = -1;
        }
    }

    private void render() {
        drawBackground();

        if (!faceHidden && faceImage != null) {
            int faceX;
            if (faceSlide == 0) {
                // A faceSides value of -1 puts the portrait on the left, 4 pixels in, and any
                // other value puts it on the right. While sliding, the portrait starts 56 pixels
                // off that edge and moves 4 pixels per count: at faceSlide 1 the left-side x is
                // -52, at 13 it is -4.
                faceX = Constants.faceSides[row[2]] == -1
                        ? 4
                        : GameData.screenWidth - 4 - faceImage.getWidth();
            } else {
                faceX = Constants.faceSides[row[2]] == -1
                        ? -56 + 4 * faceSlide
                        : GameData.screenWidth + 56 - 4 * faceSlide - faceImage.getWidth();
            }
            game.graphics.drawImage(faceImage, faceX,
                    GameData.screenHeight - boxHeight - faceImage.getHeight() - 4
                    - GameData.fontHeight - GameData.paddings[0] - GameData.paddings[1], 20);

            // The name label is drawn only once the portrait has stopped. Its width comes from a
            // fixed sample string, it sits on the portrait's side just above the dialogue box, and
            // the face id minus one indexes characterNames.
            if (faceSlide == 0) {
                int labelW = GameData.font.stringWidth("纳尼亚王") + GameData.paddings[2] + GameData.paddings[3];
                int labelH = GameData.fontHeight + GameData.paddings[0] + GameData.paddings[1];
                int labelX = (faceX == 4) ? 0 : GameData.screenWidth - labelW;
                int labelY = GameData.screenHeight - boxHeight - 2 - GameData.fontHeight - GameData.paddings[0] - GameData.paddings[1];
                game.fillPanel(game.graphics, labelX, labelY, labelW, labelH, 0);
                game.graphics.setColor(0xFFFFFF);
                game.graphics.drawString(GameData.characterNames[row[2] - 1],
                        labelX + labelW / 2, labelY + GameData.paddings[0], 17);
            }
        }

        game.drawDialogFrame();
        game.drawInfoFrame();

        // With the portrait hidden, the stats panel replaces the dialogue text and all overlays.
        if (faceHidden) {
            game.drawStatsPanel();
            return;
        }

        // No text, options or menu are drawn during the slide-in.
        if (faceSlide != 0) {
            return;
        }

        game.graphics.setColor(0xFFFFFF);

        // Render text lines
        for (int i = 0; i < lastShownLine + 1; ++i) {
            String lineText = (String) lines.elementAt(lineStart + i);
            // The line being revealed is cut to charIndex+1 characters. When that passes the line
            // length, substring throws, the exception is swallowed, and the whole line is drawn.
            if (!lineDone && i == lastShownLine) {
                try {
                    lineText = lineText.substring(0, charIndex + 1);
                } catch (Exception ignored) {}
            }
            game.graphics.drawString(lineText,
                    GameData.margins[2],
                    GameData.screenHeight - boxHeight + GameData.margins[0] + i * GameData.fontHeight,
                    20);
        }

        // Typewriter scroll
        if (!lineDone && faceSlide == 0) {
            // One more character is revealed each frame.
            if (game.frameCount % 1 == 0) {
                ++charIndex;
            }
            if (charIndex >= ((String) lines.elementAt(lineStart + lastShownLine)).length()) {
                // When a line is complete, the reveal moves to the second window line if there is
                // one; otherwise the window is marked done, and a type-2 row on its last line
                // opens the options panel.
                if (lastShownLine != 1 && lastShownLine != lines.size() - 1 - lineStart) {
                    ++lastShownLine;
                    charIndex = 0;
                } else {
                    lineDone = true;
                    if (lastShownLine == lines.size() - 1 - lineStart && row[0] == 2) {
                        prepareOptions();
                    }
                }
            }
        }

        // Options panel
        if (optionsVisible && !menuOpen) {
            // The panel is shifted 25 pixels away from the portrait's side so that the two do not
            // overlap.
            int offset = Constants.faceSides[row[2]] == -1 ? 25 : -25;
            int panelX = (GameData.screenWidth - optionsWidth) / 2 + offset;
            int panelY = (GameData.screenHeight - boxHeight - optionsHeight) / 2;
            game.fillPanel(game.graphics, panelX, panelY, optionsWidth, optionsHeight,
                           GameData.colors[0]);
            game.graphics.setColor(0xFFFFFF);
            for (int i = 0; i < optionItems.length; ++i) {
                game.graphics.drawString(optionItems[i],
                        GameData.screenWidth / 2 + offset,
                        panelY + GameData.paddings[0] + GameData.fontHeight * i,
                        17);
            }
            // (frameCount/3)%2*2 moves the hand cursor 0 or 2 pixels left, switching every 3
            // frames to make it bob.
            game.graphics.drawImage(game.handImage,
                    panelX - game.handImage.getWidth()
                        - (int) (game.frameCount / 3L) % 2 * 2,
                    panelY + GameData.paddings[0] + GameData.fontHeight * menuCursor,
                    20);
        } else if (lineDone && !menuOpen) {
            game.setTexts("菜单", "继续");
            // The button image holds two 14-pixel frames, and frameCount/6 % 2 picks between them
            // every 6 frames to animate the next arrow.
            GraphicsUtil.drawClippedImage(game.graphics, nextArrow,
                    14 * (int) (game.frameCount / 2L / 3L % 2L),
                    0,
                    GameData.screenWidth - GameData.margins[3] - 14,
                    GameData.screenHeight - GameData.margins[1] - 22,
                    14, 22);
        }

        // Slide-in menu overlay
        if (menuOpen) {
            if (slideSpeed == 0) {
                menuX = GameData.screenWidth - 2 - menuWidth;
            } else {
                // A positive speed moves the menu left until it passes its resting x, where it is
                // clamped and stopped. A negative speed moves it right until it is past the screen
                // edge, where the menu closes and the soft keys clear.
                menuX -= slideSpeed;
                if (menuX < GameData.screenWidth - 2 - menuWidth) {
                    menuX = GameData.screenWidth - 2 - menuWidth - 1;
                    slideSpeed = 0;
                } else if (menuX > GameData.screenWidth) {
                    slideSpeed = 0;
                    menuCursor = 0;
                    menuOpen = false;
                    game.setTexts("", "");
                }
            }

            game.fillPanel(game.graphics, menuX, 6, menuWidth, menuHeight,
                           GameData.colors[0]);
            game.graphics.setColor(0xFFFFFF);
            for (int i = 0; i < menuItems.length; ++i) {
                GraphicsUtil.drawOutlinedString(game.graphics, 0xFFFFFF, 0, menuItems[i],
                        menuX + menuWidth / 2,
                        6 + GameData.paddings[0] + GameData.fontHeight * i,
                        17);
            }
            // The hand cursor is drawn only when the menu is at rest, 12 pixels above the selected
            // item's text top.
            if (slideSpeed == 0 && menuOpen == true) {
                game.graphics.drawImage(game.handImage,
                        menuX - game.handImage.getWidth()
                            - (int) (game.frameCount / 3L) % 2 * 2,
                        6 + GameData.paddings[0] + GameData.fontHeight * menuCursor - 12,
                        20);
            }
            if (volumeOpen) {
                int volW = GameData.font.stringWidth("声音设置: < 关 > ")
                        + GameData.paddings[2] + GameData.paddings[3];
                int volH = GameData.fontHeight + GameData.paddings[0] + GameData.paddings[1];
                int volX = (GameData.screenWidth - volW) >> 1;
                int volY = (GameData.screenHeight - volH) >> 1;
                game.fillPanel(game.graphics, volX, volY, volW, volH,
                               GameData.colors[0]);
                game.graphics.setColor(0);
                // Subtraction binds tighter than >>, so the y is (screenHeight - fontHeight)/2,
                // which centres the text in the volume panel.
                game.graphics.drawString("声音设置: < "
                        + (game.playerData.soundOn ? "开" : "关") + " > ",
                        GameData.screenWidth >> 1,
                        GameData.screenHeight - GameData.fontHeight >> 1,
                        17);
            }
            return;
        }
    }

    // ── Update ────────────────────────────────────────────────────────────────

    public final byte update() {
        // Music track 1 is restarted whenever sound is on and it has stopped.
        if (game.playerData.soundOn && !game.midiPlayer.isPlaying((byte) 1)) {
            game.midiPlayer.play((byte) 1);
        }

        // A queued row is loaded before any drawing, so this frame already shows its text and
        // scene.
        if (pendingRow != 0) {
            currentRow = Constants.storyRows[pendingRow];
            loadRow();
        }

        if (transitionActive) {
            // While drawTransition reports that it is still running, the frame shows only the
            // transition and input is not read.
            transitionActive = GraphicsUtil.drawTransition(
                    game.graphics, sceneBuffer,
                    0, 0, GameData.screenWidth,
                    GameData.screenHeight - boxHeight,
                    transitionType);
            return 1;
        }

        if (game.fadeState == 0) {
            render();
            return handleInput();
        }

        // During a fade, the background is repainted with a fresh random transition style each
        // frame and input is skipped.
        randomizeTransition();
        return 1;
    }
}
