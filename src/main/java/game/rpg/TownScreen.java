/*
 * Runs the town map as a state machine: each frame updateAndDraw draws the layers for the current
 * state, then handleInput reads keys, changes state and returns a screen code (1 to stay). In
 * state 0 a hand cursor moves over the town spots, and hitTestCity sets selectedCityIdx and
 * onCity, which the menu, info, training and attack paths all read. From the city menu the player
 * claims a free town, trains a mercenary, keeps order, views info, or confirms an attack and marks
 * three heroes. The save menu and the ending scroll are separate states. Money, months, towns and
 * units live in game.playerData and are changed here in place, while game also carries the hero
 * marks, party arrays and dialog flags shared with other screens.
 */
package game.rpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Town map screen run as a state machine on the byte state; each updateAndDraw call draws once and
 * then handles input. towns[i][4] is the owner code: 0 unclaimed, 1 the player, 2 and up another
 * group.
 */
public final class TownScreen {

    /** Menu labels for city garrison actions */
    public static final String[] trainMenu = new String[] { "训练", "治安", "查看" };
    /**
     * Used as menuItems when the town's owner code is 2 or higher; in handleInput entry 0 records
     * attackedTown and opens the attack confirm, and entry 1 opens the info view.
     */
    public static final String[] cityActions = new String[] { "攻击", "查看" };
    /**
     * Used as menuItems for an unclaimed town (owner code 0); entry 0 claims it and entry 1 opens
     * the info view. drawCityInfo compares menuItems by reference only with trainMenu and
     * cityActions, so this menu shows no hint text.
     */
    public static final String[] occupyMenu = new String[] { "占领", "查看" };

    /** Hints for the actions of a player-owned town */
    public static final String[] garrisonActions = new String[] { "训练中心", "执行治安", "查看信息" };

    /** Column x-positions for training panel stats */
    public static final int[] statColumnX = new int[] { 16, 72, 104, 136 };

    /** Column slots (x / 16) for the training tables */
    public static final byte[][] columnSlots = new byte[][] {
        new byte[] { 1, 5, 7, 9 },   // character stats layout
        new byte[] { 1, 4, 7 },       // cost layout
    };

    /** Column headers of the training type table */
    public static final String[] trainColumnLabels = new String[] { "训练", "战绩", "金钱" };

    /** Battle merit cost for training each attribute */
    public static final byte[] trainStrategyCost = new byte[] { 4, 4, 3 };

    /** Gold cost for training each attribute */
    public static final short[] trainGoldCost = new short[] { 1000, 1000, 800 };

    /** Prompt labels for training sub-panels */
    public static final String[] trainPrompts = new String[] {
        "让谁参加训练?", "训练什么?", "确认训练内容"
    };

    /** Stat column headers for character info */
    public static final String[] statNames = new String[] { "姓名", "攻击", "防御", "命中" };

    /** Public order labels */
    public static final String[] moraleLabels = new String[] {
        "非常好", "不错", "普通", "有点乱", "无法居住"
    };

    /** Info menu items */
    public static final String[] infoMenuItems = new String[] {
        "想知道什么?", "城镇", "查看谁的信息?", "佣兵信息", "佣兵团信息"
    };

    /** City info page titles */
    public static final String[] cityInfoTitles = new String[] { "城镇信息", "佣兵信息", "财政信息" };

    /** City info field labels */
    public static final String[] cityInfoLabels = new String[] { "镇名", "佣兵团", "治安", "佣金" };

    /** Character info column headers */
    public static final String[] charInfoLabels = new String[] { "姓名", "职业", "战绩" };

    /** Group info labels */
    public static final String[] groupInfoLabels = new String[] { "团名", "占领城镇", "月收入", "资产" };

    /** City stat labels */
    public static final String[] cityStatLabels = new String[] { "镇名", "佣兵团", "防御度", "佣金" };

    /* ── Offscreen images ── */
    Image sceneImage;        // current background layer
    /**
     * Drawn over the map at y 32 in states 2, 3 and 4.
     */
    Image commandImage;      // command panel overlay
    /**
     * Drawn in state 0 with anchor 40 (BOTTOM | RIGHT), so the cursor point is the image's
     * bottom-right corner.
     */
    Image handImage;         // cursor hand (normal)
    Image handImageAlt;      // cursor hand (alternate)
    /**
     * Drawn centred (anchor 3) on each shown spot.
     */
    Image houseImage;        // city marker
    /**
     * The three selection images are loaded only by loadSelectImages and dropped by
     * releaseOverlayImages.
     */
    Image selectCharImage;   // select character backdrop
    Image headImage;         // small head icon
    Image cursorImage;       // select highlight
    /**
     * Five portraits loaded from face0 to face4. The training panel indexes this array with
     * panelCursor[0], which wraps within 0–4.
     */
    private Image[] faceImages = new Image[5]; // per-character portraits

    /* ── Map & menu state ── */
    int moveStep;            // cursor step size
    /**
     * The cursor point is compared against each spot by hitTestCity after every move.
     */
    int cursorX;             // hand cursor X position
    int cursorY;             // hand cursor Y position
    /**
     * Indexes townNames and towns. The constructor points it at the last town, and hitTestCity
     * sets it to the first spot the cursor overlaps.
     */
    int selectedCityIdx;     // index of hovered/selected city
    /**
     * Gates both the entry into state 1 and the confirm handling inside it, and picks which hint
     * drawCityInfo shows in state 0.
     */
    boolean onCity;          // true if cursor is overlapping a city
    /**
     * drawCityMenu reassigns this each frame in state 1 from the town's owner code. Drawing runs
     * before input in updateAndDraw, so handleInput wraps menuIndex against the menu of the
     * current town.
     */
    String[] menuItems;      // current menu items
    /**
     * Four entries, matching the wrap of saveMenuIndex over 0–3.
     */
    String[] saveMenuItems;
    /**
     * Filled only when training fails. drawMessage clears the entries and the reference on the
     * first frame after messageShown turns false.
     */
    String[] messageLines;
    /**
     * Still read after leaving state 1: drawCityInfo uses it to pick the garrisonActions hint in
     * states 3 and 4.
     */
    int menuIndex;           // selected menu entry
    /**
     * Kept within 0–3 by the state 6 handler; three marks set troopsChosen.
     */
    int selectedCount;       // character count for selection (0-3)
    /**
     * While true, handleInput only waits for a confirm key and returns 1.
     */
    boolean messageShown;    // modal message active
    /**
     * Gates the confirm that starts the battle and switches the left soft label to confirm.
     */
    boolean troopsChosen;    // all 3 troops selected

    /* ── Training panel state ── */
    byte state;              // FSM: 0=idle, 1=city menu, 2=training panel,
                             // 3=public order, 4=unit info, 5=attack confirm, 6=select, 7=ending, 100=save
    byte subPanel;           // current sub-panel within state 2 (0-2)
    /**
     * Only value 0 is handled and drawn; nothing in this class changes it.
     */
    byte confirmPanel;       // sub-panel of the public order dialog
    /**
     * Also indexes infoMenuItems for the status-bar prompt, so it must stay within 0–4.
     */
    byte selectedUnit;       // info view (0=menu, 1=town info, 2=mercenary list, 3=mercenary detail, 4=group info)
    /**
     * Copied into game.trainType just before code 12 is returned.
     */
    byte trainType;          // training type being paid for
    int pendingIndex;        // mercenary chosen for training
    /**
     * Read by the dialog branch of handleInput: 1 means the saved notice, any other value means
     * the save-before-leaving prompt.
     */
    int saveMenuIndex;       // save menu item index

    /**
     * Rows wrap over 0–4, 0–2 and 0–1. Values are kept when stepping back from the confirm panel,
     * so the chosen mercenary and training type survive.
     */
    int[] panelCursor;       // cursor row for each of 3 sub-panels [0=chars, 1=costs, 2=confirm]
    /**
     * Only slot 0 (menu rows 0–2) and slot 2 (mercenary rows 0–4) are moved. Slot 2 is shared by
     * the mercenary list and the detail view, so paging in the detail view also moves the list
     * highlight.
     */
    int[] subCursor;         // cursor row for info sub-panels [0-3]
    /**
     * Only slot 0 is used: 0 is the upper choice, 1 the lower.
     */
    int[] trainChoice;       // yes/no choice of the public order dialog

    /* ── Character selection state ── */
    int colorIndex;          // character cursor position (0-4)
    /**
     * Set while a mercenary's detail view is open. It stops drawCityInfo from drawing the garrison
     * hint under that view.
     */
    boolean hideStat;        // true while a mercenary's details are shown

    /* ── Map text display ── */
    String[] infoValues = { "", "", "", "", "", "", "", "" }; // owner names by town owner index
    /**
     * drawEnding raises it by fontHeight every 20 frames while text remains.
     */
    int textScrollY;         // ending text scroll offset
    String endingText;       // ending narrative
    /**
     * Set by drawEnding once the scroll has passed the text. It lets handleInput leave on the next
     * frame count divisible by 20.
     */
    boolean endingShown;     // ending message done

    public Game game;

    /** Menu position and dimensions for city actions */
    int[] menuPos;

    /**
     * playerData must already be set on g, because its playerName is read into infoValues here;
     * loadImages also runs here, so the map images are ready for the first frame.
     */
    public TownScreen(Game g) {
        moveStep = 4;
        int[] buttonArea = new int[] { 4, 128, 40, 40 };
        // City menu panel x, y and width. drawCursor places the alternate hand 4 pixels left of x,
        // at one fontHeight per row.
        menuPos = new int[] { 68, 60, 40 };
        menuItems = new String[0];
        // Order matters: handleInput state 100 maps indexes 0–3 to return, save, leave and shop.
        saveMenuItems = new String[] { "返回游戏", "保存游戏", "回到菜单", "商  店" };
        messageLines = null;
        selectedCityIdx = 0;
        panelCursor = new int[] { 0, 0, 0 };
        trainChoice = new int[] { 0, 0, 0 };
        subCursor = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };
        colorIndex = 0;
        selectedCount = 0;
        troopsChosen = false;
        textScrollY = 0;
        endingShown = false;
        // drawEnding wraps this into lines six glyph-widths wide and scrolls them through a
        // one-line window.
        endingText = "战后一度混乱的局面终于平息了，众多佣兵团混战也告一段落。"
            + "被你统一后的大陆上再也没有佣兵团混战的局面出现了，"
            + "取而代之的是由你的佣兵团为前身建立的军队。"
            + "现在由你开创的新纪元开始了。";

        this.game = g;
        loadImages();
        state = 0;
        // Overwritten as soon as the cursor first hits a town.
        selectedCityIdx = GameData.townNames.length - 1;
        // The cursor starts on spot 0, but onCity stays false until a move runs hitTestCity, so a
        // confirm press before the first move does nothing.
        this.cursorX = GameData.spots[0][0];
        this.cursorY = GameData.spots[0][1];
        menuIndex = 0;
        // infoValues slots follow the owner codes in towns[i][4]: 0 nobody, 1 the player, 2–7
        // guildNames[0]–[5], so guildNames needs at least six entries.
        infoValues[0] = "没有";
        infoValues[1] = g.playerData.playerName;
        for (int i = 2; i < 8; i++) {
            infoValues[i] = GameData.guildNames[i - 2];
        }
    }

    /** Test whether hand cursor overlaps a city */
    private void hitTestCity() {
        for (int i = 0; i < game.playerData.townsShown; i++) {
            // The box is strict on every side: a town at (50, 80) is hit for x 39–61 and y 69–91.
            // Only the first playerData.townsShown spots are tested, the same ones drawMap draws.
            boolean hit = (this.cursorX > GameData.spots[i][0] - 12)
                && (this.cursorX < GameData.spots[i][0] + 12)
                && (this.cursorY > GameData.spots[i][1] - 12)
                && (this.cursorY < GameData.spots[i][1] + 12);
            // Returns at the first hit, so the lower index wins where boxes overlap. With townsShown 0
            // the loop never runs and onCity keeps its last value.
            if (hit) {
                this.selectedCityIdx = i;
                onCity = true;
                return;
            }
            onCity = false;
        }
    }

    /** Check if all cities have been conquered (for ending) */
    private boolean allCitiesConquered() {
        // Owner code 1 is the player.
        for (int i = 0; i < GameData.spots.length; i++) {
            // The loop runs over spots.length, so towns needs at least that many rows. Every spot
            // must be owned, including any beyond townsShown that hitTestCity never tests.
            if (game.playerData.towns[i][4] != 1) {
                return false;
            }
        }
        return true;
    }

    /** Release all overlay images */
    public final void releaseImages() {
        // Dropping these references lets the garbage collector reclaim the map set before
        // loadSelectImages creates the selection set. Drawing map layers after this would pass
        // null images.
        this.sceneImage = null;
        this.handImage = null;
        this.handImageAlt = null;
        this.houseImage = null;
        this.commandImage = null;
        for (int i = 0; i < this.faceImages.length; i++) {
            this.faceImages[i] = null;
        }
        releaseOverlayImages();
        // This is only a request to the VM. It comes after the references are cleared, so the
        // freed images are eligible.
        System.gc();
    }

    /** Release temporary overlay images */
    private void releaseOverlayImages() {
        // Called from loadImages, so returning to the map also lets go of the selection images.
        this.selectCharImage = null;
        this.headImage = null;
        this.cursorImage = null;
    }

    /**
     * Handle all D-pad and softkey input across all states.
     * Returns next screen code or 1 if staying.
     */
    private byte handleInput() {
        // Handle modal messages
        if (this.messageShown) {
            // A message box takes every key this frame. Only one of the three confirm codes closes
            // it, and no state handler runs until it is gone.
            if (game.consumeKey(131072, true) || game.consumeKey(4096, true) || game.consumeKey(32, true)) {
                this.messageShown = false;
                this.messageLines = null;
            }
            return 1;
        }

        // Handle message dialog
        if (game.hasMessage) {
            // The dialog that state 100 raised is identified by saveMenuIndex, not by the message
            // text.
            if (this.saveMenuIndex == 1) {
                if (game.consumeKey(131072, true) || game.consumeKey(4096, true) || game.consumeKey(32, true)) {
                    // The save runs only when the saved notice is dismissed, after the notice is
                    // already shown. The soft labels go back to the save menu's, and state stays
                    // 100.
                    game.playerData.save();
                    game.hasMessage = false;
                    game.setTexts("选择", "返回");
                    return 1;
                }
            } else {
                // Exit prompt, first choice: save, clear the dialog and soft labels, and return
                // code 2.
                if (game.consumeKey(131072, true) || game.consumeKey(4096, true) || game.consumeKey(32, true)) {
                    game.playerData.save();
                    game.hasMessage = false;
                    game.setTexts("", "");
                    return 2;
                }
                // Exit prompt, other choice: same exit with code 2 but without calling save.
                if (game.consumeKey(262144, true)) {
                    game.hasMessage = false;
                    game.setTexts("", "");
                    return 2;
                }
            }
        }

        switch (this.state) {
            // ── State 0: map cursor navigation ──
            case 0:
                if (game.consumeKey(1024, false) || game.consumeKey(4, false)) {
                    // cursorY stays between 20 and GameData.screenHeight, cursorX between 7 and
                    // GameData.screenWidth - 7 (169 when screenWidth is 176). Each press moves
                    // moveStep pixels.
                    this.cursorY = Math.max(20, this.cursorY - this.moveStep);
                    // Each move re-tests the hit boxes, so onCity and selectedCityIdx follow the
                    // cursor. A frame with no move keeps the last result.
                    hitTestCity();
                }
                if (game.consumeKey(16384, false) || game.consumeKey(256, false)) {
                    this.cursorY = Math.min(GameData.screenHeight, this.cursorY + this.moveStep);
                    hitTestCity();
                }
                if (game.consumeKey(2048, false) || game.consumeKey(16, false)) {
                    this.cursorX = Math.max(7, this.cursorX - this.moveStep);
                    hitTestCity();
                }
                if (game.consumeKey(8192, false) || game.consumeKey(64, false)) {
                    this.cursorX = Math.min(GameData.screenWidth - 7, this.cursorX + this.moveStep);
                    hitTestCity();
                }
                // A confirm press away from a town is consumed and ignored. menuIndex is reset so
                // each menu opens on its first entry.
                if (game.consumeKey(131072, true) || game.consumeKey(4096, true) || game.consumeKey(32, true)) {
                    if (this.onCity) {
                        this.menuIndex = 0;
                        this.state = 1;
                    }
                }
                // Opens the save menu. saveMenuIndex keeps its last value, so the menu reopens on
                // the previously chosen row.
                if (game.consumeKey(262144, true)) {
                    game.setTexts("选择", "返回");
                    this.state = 100;
                }
                break;

            // ── State 1: city action menu ──
            case 1:
                if (game.consumeKey(1024, true) || game.consumeKey(4, true)) {
                    // Wraps upward: with three items, index 0 becomes (3) − 1 = 2.
                    this.menuIndex = (this.menuIndex > 0 ? this.menuIndex : this.menuItems.length) - 1;
                }
                if (game.consumeKey(16384, true) || game.consumeKey(256, true)) {
                    // Wraps downward: the last index goes back to 0.
                    this.menuIndex = (this.menuIndex < this.menuItems.length - 1) ? this.menuIndex + 1 : 0;
                }
                if (game.consumeKey(131072, true) || game.consumeKey(4096, true) || game.consumeKey(32, true)) {
                    // The cursor does not move in state 1, so onCity still reflects the town that
                    // opened the menu.
                    if (this.onCity) {
                        // Owner code 0 is tested first, then 1; every other code falls to the
                        // attack branch.
                        if (game.playerData.towns[this.selectedCityIdx][4] == 0) {
                            // Unclaimed town: occupy / view
                            switch (this.menuIndex) {
                                case 0: // occupy
                                    // The town is marked first, so taking the last free town,
                                    // whichever it is, plays the ending. The ending branch does
                                    // not advance storyRow.
                                    game.playerData.towns[this.selectedCityIdx][4] = 1;
                                    if (allCitiesConquered()) {
                                        this.state = 7;
                                    } else {
                                        this.state = 0;
                                        game.playerData.storyRow++;
                                    }
                                    break;
                                case 1: // view
                                    this.state = 4;
                                    break;
                            }
                        } else if (game.playerData.towns[this.selectedCityIdx][4] == 1) {
                            // Player-owned: train / maintain / view
                            switch (this.menuIndex) {
                                case 0:
                                    this.state = 2;
                                    break;
                                case 1:
                                    this.state = 3;
                                    break;
                                case 2:
                                    this.state = 4;
                                    break;
                            }
                        } else {
                            // Enemy city: attack / view
                            switch (this.menuIndex) {
                                case 0:
                                    // Attack city
                                    game.playerData.attackedTown = this.selectedCityIdx;
                                    this.state = 5;
                                    break;
                                case 1:
                                    this.state = 4;
                                    break;
                            }
                        }
                    }
                }
                if (game.consumeKey(262144, true)) {
                    this.state = 0;
                }
                break;

            // ── State 2: training panel (3 sub-panels) ──
            case 2:
                switch (this.subPanel) {
                    // 2a. Character selection for training
                    case 0:
                        if (game.consumeKey(1024, true) || game.consumeKey(4, true)) {
                            // Five rows wrap 0–4, matching the five heroes drawn and the five
                            // portraits.
                            panelCursor[this.subPanel] = panelCursor[this.subPanel] > 0 ? panelCursor[this.subPanel] - 1 : 4;
                        }
                        if (game.consumeKey(16384, true) || game.consumeKey(256, true)) {
                            panelCursor[this.subPanel] = panelCursor[this.subPanel] < 4 ? panelCursor[this.subPanel] + 1 : 0;
                        }
                        if (game.consumeKey(131072, true) || game.consumeKey(4096, true) || game.consumeKey(32, true)) {
                            this.subPanel = 1;
                            // Leaving for the type list keeps panelCursor[0]; payment later reads
                            // panelCursor[0] directly.
                            this.pendingIndex = panelCursor[0];
                        }
                        if (game.consumeKey(262144, true)) {
                            this.state = 0;
                            // Backing out to the map resets all three sub-panel cursors. subPanel
                            // is already 0 here, so the next visit opens on the mercenary list.
                            for (int i = 0; i < 3; i++) {
                                panelCursor[i] = 0;
                            }
                        }
                        break;

                    // 2b. Training type selection
                    case 1:
                        if (game.consumeKey(1024, true) || game.consumeKey(4, true)) {
                            // Three rows wrap 0–2, one for each entry in the cost tables.
                            panelCursor[this.subPanel] = panelCursor[this.subPanel] > 0 ? panelCursor[this.subPanel] - 1 : 2;
                        }
                        if (game.consumeKey(16384, true) || game.consumeKey(256, true)) {
                            panelCursor[this.subPanel] = panelCursor[this.subPanel] < 2 ? panelCursor[this.subPanel] + 1 : 0;
                        }
                        if (game.consumeKey(131072, true) || game.consumeKey(4096, true) || game.consumeKey(32, true)) {
                            this.subPanel = 2;
                        }
                        if (game.consumeKey(262144, true)) {
                            // Returns to the mercenary list with panelCursor[0] unchanged.
                            this.subPanel = 0;
                        }
                        break;

                    // 2c. Training confirmation
                    case 2:
                        if (game.consumeKey(1024, true) || game.consumeKey(4, true)) {
                            // Two rows: 0 confirms, 1 declines.
                            panelCursor[this.subPanel] = panelCursor[this.subPanel] > 0 ? panelCursor[this.subPanel] - 1 : 1;
                        }
                        if (game.consumeKey(16384, true) || game.consumeKey(256, true)) {
                            panelCursor[this.subPanel] = panelCursor[this.subPanel] < 1 ? panelCursor[this.subPanel] + 1 : 0;
                        }
                        if (game.consumeKey(131072, true) || game.consumeKey(4096, true) || game.consumeKey(32, true)) {
                            if (panelCursor[2] == 0) {
                                // The cost tables are indexed by this, so it must stay within 0–2,
                                // which the type list's wrap ensures.
                                this.trainType = (byte) panelCursor[1];
                                // Gold is checked before merit, so when both are short only the
                                // gold message shows. Example: money 1500 with type 2 leaves 700
                                // gold and takes 3 from units[i][7].
                                if (game.playerData.money >= trainGoldCost[this.trainType]) {
                                    // Column 7 of units holds the merit that trainStrategyCost is
                                    // charged against. The same column is shown as the merit value
                                    // on the training panel and in the mercenary list.
                                    if (game.playerData.units[panelCursor[0]][7] >= trainStrategyCost[this.trainType]) {
                                        // Set before the return, because the screen reached by
                                        // code 12 reads the chosen type from game.
                                        this.game.trainType = this.trainType;
                                        game.playerData.money -= trainGoldCost[this.trainType];
                                        game.playerData.units[panelCursor[0]][7] -= trainStrategyCost[this.trainType];
                                        // When training returns to this screen it opens on the
                                        // type list, not the mercenary list.
                                        this.subPanel = 1;
                                        // Each training advances months by one, which the status bar
                                        // shows as one month passing.
                                        game.playerData.months++;
                                        return (byte) 12;
                                    }
                                    this.messageLines = new String[1];
                                    this.messageLines[0] = GameData.heroNames[panelCursor[0]] + "战绩不够";
                                } else {
                                    this.messageLines = new String[1];
                                    this.messageLines[0] = "金钱不够";
                                }
                                this.messageShown = true;
                                // On either shortage the box appears over the type list, so the
                                // player can pick another type once it is closed.
                                this.subPanel = 1;
                            } else {
                                // Declining goes back to the type list without charging anything.
                                this.subPanel = 1;
                            }
                        }
                        if (game.consumeKey(262144, true)) {
                            this.subPanel = 1;
                        }
                        break;
                }
                break;

            // ── State 3: city maintenance (public order) ──
            case 3:
                switch (this.confirmPanel) {
                    case 0:
                        if (game.consumeKey(1024, true) || game.consumeKey(4, true)) {
                            // Toggles between 0 and 1; each wrap has only two values.
                            this.trainChoice[this.confirmPanel] = this.trainChoice[this.confirmPanel] > 0 ? this.trainChoice[this.confirmPanel] - 1 : 1;
                        }
                        if (game.consumeKey(16384, true) || game.consumeKey(256, true)) {
                            this.trainChoice[this.confirmPanel] = this.trainChoice[this.confirmPanel] < 1 ? this.trainChoice[this.confirmPanel] + 1 : 0;
                        }
                        if (game.consumeKey(131072, true) || game.consumeKey(4096, true) || game.consumeKey(32, true)) {
                            // Choice 0 (drawn as the upper 是) resets state to 0 and returns 13, so
                            // the map is shown when control comes back. Choice 1 just returns to
                            // the map.
                            switch (this.trainChoice[this.confirmPanel]) {
                                case 0:
                                    this.state = 0;
                                    return (byte) 13;
                                case 1:
                                    this.state = 0;
                                    break;
                            }
                        }
                        break;
                }
                break;

            // ── State 4: unit information panels (4 sub-views) ──
            case 4:
                switch (this.selectedUnit) {
                    // 0: City info menu
                    case 0:
                        if (game.consumeKey(1024, true) || game.consumeKey(4, true)) {
                            // Three rows, matching the three cityInfoTitles drawn by
                            // drawInfoPanel.
                            this.subCursor[this.selectedUnit] = this.subCursor[this.selectedUnit] > 0 ? this.subCursor[this.selectedUnit] - 1 : 2;
                        }
                        if (game.consumeKey(16384, true) || game.consumeKey(256, true)) {
                            this.subCursor[this.selectedUnit] = this.subCursor[this.selectedUnit] < 2 ? this.subCursor[this.selectedUnit] + 1 : 0;
                        }
                        if (game.consumeKey(131072, true) || game.consumeKey(4096, true) || game.consumeKey(32, true)) {
                            // Only player-owned towns have sub-views. For other towns confirm does
                            // nothing here; drawInfoPanel shows a single stats page and the back
                            // key leaves.
                            if (game.playerData.towns[this.selectedCityIdx][4] == 1) {
                                switch (this.subCursor[this.selectedUnit]) {
                                    // Rows map to selectedUnit 1, 2 and 4. Value 3, the detail
                                    // view, is reached only from the mercenary list.
                                    case 0: // city info
                                        this.selectedUnit = 1;
                                        break;
                                    case 1: // character info
                                        this.selectedUnit = 2;
                                        break;
                                    case 2: // group info
                                        this.selectedUnit = 4;
                                        break;
                                }
                            }
                        }
                        if (game.consumeKey(262144, true)) {
                            this.state = 0;
                            // Clears the menu and list cursors, so the next visit starts at the
                            // top.
                            for (int i = 0; i < 3; i++) {
                                this.subCursor[i] = 0;
                            }
                        }
                        break;

                    // 1: City info page
                    case 1:
                        // Any of these three codes goes back to the info menu.
                        if (game.consumeKey(4096, true) || game.consumeKey(32, true) || game.consumeKey(262144, true)) {
                            this.selectedUnit = 0;
                        }
                        break;

                    // 2: Character info list
                    case 2:
                        if (game.consumeKey(1024, true) || game.consumeKey(4, true)) {
                            // Five rows wrap 0–4, one per hero drawn in the list.
                            this.subCursor[this.selectedUnit] = this.subCursor[this.selectedUnit] > 0 ? this.subCursor[this.selectedUnit] - 1 : 4;
                        }
                        if (game.consumeKey(16384, true) || game.consumeKey(256, true)) {
                            this.subCursor[this.selectedUnit] = this.subCursor[this.selectedUnit] < 4 ? this.subCursor[this.selectedUnit] + 1 : 0;
                        }
                        if (game.consumeKey(131072, true) || game.consumeKey(4096, true) || game.consumeKey(32, true)) {
                            // Opens the detail view for the row under subCursor[2]. hideStat
                            // removes the garrison hint while it is open.
                            this.selectedUnit = 3;
                            this.hideStat = true;
                        }
                        if (game.consumeKey(262144, true)) {
                            this.selectedUnit = 0;
                        }
                        break;

                    // 3: Character detail
                    case 3:
                        if (game.consumeKey(2048, true) || game.consumeKey(16, true)) {
                            // Uses the codes that move cursorX on the map to page through the five
                            // mercenaries, wrapping 0 → 4 and 4 → 0.
                            this.subCursor[2] = this.subCursor[2] > 0 ? this.subCursor[2] - 1 : 4;
                        }
                        if (game.consumeKey(8192, true) || game.consumeKey(64, true)) {
                            this.subCursor[2] = this.subCursor[2] < 4 ? this.subCursor[2] + 1 : 0;
                        }
                        if (game.consumeKey(262144, true)) {
                            // Back to the list with the row now on whichever mercenary was last
                            // viewed.
                            this.selectedUnit = 2;
                            this.hideStat = false;
                        }
                        break;

                    // 4: Group info
                    case 4:
                        if (game.consumeKey(4096, true) || game.consumeKey(32, true) || game.consumeKey(262144, true)) {
                            this.selectedUnit = 0;
                        }
                        break;
                }
                break;

            // ── State 5: attack confirmation ──
            case 5:
                if (game.consumeKey(4096, true) || game.consumeKey(32, true) || game.consumeKey(131072, true)) {
                    // Swaps the map images for the selection set. This is done before entering
                    // state 6, which updateAndDraw draws without any map layer.
                    loadSelectImages();
                    this.state = 6;
                }
                if (game.consumeKey(262144, true)) {
                    // Backing out here keeps the map images, since none were released.
                    this.state = 0;
                }
                break;

            // ── State 6: select troops for the attack ──
            case 6:
                if (game.consumeKey(2048, true) || game.consumeKey(16, true)) {
                    // Adding 4 mod 5 steps left with wrap: 0 gives 4, 3 gives 2.
                    this.colorIndex = (this.colorIndex + 4) % 5;
                }
                if (game.consumeKey(8192, true) || game.consumeKey(64, true)) {
                    this.colorIndex = (this.colorIndex + 1) % 5;
                }
                if (game.consumeKey(4096, true) || game.consumeKey(32, true)) {
                    // At most three heroes can be marked. Marking writes the slot number into the
                    // next slot of partySlots; unmarking only lowers selectedCount. The party
                    // itself is taken from the marks when the battle starts, below.
                    if (this.selectedCount < 3) {
                        // Toggles the mark on the hero under the cursor; drawSelectCharPanel draws
                        // a head for every marked slot.
                        game.keyStates[this.colorIndex] = !game.keyStates[this.colorIndex];
                        if (game.keyStates[this.colorIndex] && this.selectedCount < 3) {
                            game.partySlots[this.selectedCount] = this.selectedCount;
                            this.selectedCount++;
                            if (this.selectedCount >= 3) {
                                this.troopsChosen = true;
                            }
                        }
                        // This runs after the toggle, so a mark just removed lowers the count. The
                        // check above it, also on the new value, handles a mark just added.
                        if (!game.keyStates[this.colorIndex] && this.selectedCount > 0) {
                            this.selectedCount--;
                        }
                    } else if (game.keyStates[this.colorIndex]) {
                        // With three already marked, a press can only unmark, and doing so
                        // withdraws troopsChosen.
                        game.keyStates[this.colorIndex] = false;
                        this.selectedCount--;
                        this.troopsChosen = false;
                    }
                }
                if (game.consumeKey(131072, true) && this.troopsChosen) {
                    this.troopsChosen = false;
                    // Scans the marks in slot order, so marks on heroes 1, 3 and 4 give
                    // partyIndices 1, 3, 4. The marks themselves are left set for the next screen.
                    for (int i = 0, slot = 0; i < game.keyStates.length; i++) {
                        if (game.keyStates[i]) game.partyIndices[slot++] = i;
                    }
                    return (byte) 8;
                }
                if (game.consumeKey(262144, true)) {
                    // Backing out restores the map images and clears every mark and counter, so
                    // the next attack starts from an empty selection.
                    loadImages();
                    for (int i = 0; i < game.keyStates.length; i++) {
                        game.keyStates[i] = false;
                    }
                    this.selectedCount = 0;
                    this.troopsChosen = false;
                    this.colorIndex = 0;
                    this.state = 0;
                }
                break;

            // ── State 7: ending text scroll ──
            case 7:
                // Leaves with code 2 either automatically, once the scroll has finished and the
                // frame count is divisible by 20, or at any time on a confirm code. endingShown is
                // cleared first.
                if ((this.endingShown && game.frameCount % 20L == 0L)
                    || game.consumeKey(131072, true)
                    || game.consumeKey(4096, true)
                    || game.consumeKey(32, true)) {
                    this.endingShown = false;
                    return (byte) 2;
                }
                break;

            // ── State 100: save menu ──
            case 100:
                // Row moves are ignored while a dialog is up, so the dialog branch above always
                // sees the row that raised it.
                if ((game.consumeKey(1024, true) || game.consumeKey(4, true)) && !game.hasMessage) {
                    this.saveMenuIndex = this.saveMenuIndex > 0 ? this.saveMenuIndex - 1 : 3;
                }
                if ((game.consumeKey(16384, true) || game.consumeKey(256, true)) && !game.hasMessage) {
                    this.saveMenuIndex = this.saveMenuIndex < 3 ? this.saveMenuIndex + 1 : 0;
                }
                if (game.consumeKey(131072, true) || game.consumeKey(4096, true) || game.consumeKey(32, true)) {
                    // Row 0 returns to the map; rows 1 and 2 raise a dialog handled at the top of
                    // handleInput; row 3 opens the shop.
                    switch (this.saveMenuIndex) {
                        case 0:
                            this.state = 0;
                            break;
                        case 1:
                            // The message appears first; playerData.save runs when this notice is
                            // confirmed.
                            game.hasMessage = true;
                            game.message = "记录已经存储";
                            game.setTexts("确认", "");
                            break;
                        case 2:
                            game.hasMessage = true;
                            // Answered in the dialog branch, where both answers return code 2 and
                            // only the first saves.
                            game.message = "退出前是否存档";
                            game.setTexts("是", "否");
                            break;
                        case 3:
                            // Hands off to openShop(0) without changing state.
                            game.openShop(0);
                            break;
                    }
                }
                // The back code is ignored while a dialog is up, so it reaches the dialog branch
                // instead, which treats it as the exit prompt's no-save answer.
                if (game.consumeKey(262144, true) && !game.hasMessage) {
                    this.state = 0;
                }
                break;
        }
        return 1;
    }

    // ── Drawing ──

    /** Draw attack confirmation panel */
    private void drawAttackConfirm() {
        if (this.state == 5) {
            // 144 wide and centred: screenWidth 176 gives x 16. The text offset centres two lines
            // inside the 70-pixel panel.
            game.drawWoodPanel(game.graphics, (GameData.screenWidth - 144) >> 1, 60, 144, 70, 16777215);
            game.graphics.setColor(0);
            GraphicsUtil.drawWrappedString(
                game.graphics,
                new StringBuffer().append("您确定要攻击").append(GameData.townNames[this.selectedCityIdx]).append("吗？").toString(),
                GameData.screenWidth >> 1,
                60 + (70 - GameData.fontHeight * 2) / 2,
                136, 17, 0);
            // Soft labels are set every frame while the confirm is shown; confirm and back in the
            // state 5 handler match them.
            game.setTexts("是", "否");
        }
    }

    /** Draw the hint text in the info bar */
    private void drawCityInfo() {
        // The dialog frame is drawn in every state that reaches the full draw pass, before any
        // hint text.
        game.drawDialogFrame();
        game.graphics.setColor(16777215);
        if (this.state == 0) {
            if (!this.onCity) {
                // Off a town only the back label shows, because confirm does nothing there.
                game.setTexts("", "返回");
                game.graphics.drawString(
                    "请选择市镇进行操作",
                    GameData.layout[0] + (GameData.layout[2] >> 1),
                    GameData.layout[1] + (GameData.layout[3] >> 1) - 8,
                    17);
            } else {
                game.graphics.drawString(
                    GameData.townNames[this.selectedCityIdx],
                    GameData.layout[0] + (GameData.layout[2] >> 1),
                    GameData.layout[1] + (GameData.layout[3] >> 1) - 8,
                    17);
                game.setTexts("选择", "返回");
            }
        } else {
            if (this.state == 1) {
                // Draw descriptions based on menu selection
                game.setTexts("选择", "取消");
                // drawCityInfo runs before drawCityMenu in updateAndDraw, so on the first frame of
                // state 1 it sees the menuItems chosen on an earlier frame.
                if (this.menuItems == trainMenu) {
                    switch (this.menuIndex) {
                        case 0:
                            GraphicsUtil.drawWrappedString(
                                game.graphics,
                                "通过训练，可以提高佣兵的各项属性",
                                GameData.layout[0] + (GameData.layout[2] >> 1), GameData.layout[1] + GameData.margins[0],
                                140, 17, 16777215);
                            break;
                        case 1:
                            game.graphics.drawString(
                                "维护城镇治安",
                                GameData.layout[0] + (GameData.layout[2] >> 1),
                                GameData.layout[1] + (GameData.layout[3] >> 1) - 8,
                                17);
                            break;
                        case 2:
                            GraphicsUtil.drawWrappedString(
                                game.graphics,
                                "可以查看城镇信息、佣兵信息、财政信息",
                                GameData.layout[0] + (GameData.layout[2] >> 1), GameData.layout[1] + GameData.margins[0],
                                140, 17, 16777215);
                            break;
                    }
                }
                if (this.menuItems == cityActions) {
                    switch (this.menuIndex) {
                        case 0:
                            game.graphics.drawString(
                                "攻击城镇",
                                GameData.layout[0] + (GameData.layout[2] >> 1),
                                GameData.layout[1] + (GameData.layout[3] >> 1) - 8,
                                17);
                            break;
                        case 1:
                            game.graphics.drawString(
                                "查看该城镇的基本信息",
                                GameData.layout[0] + (GameData.layout[2] >> 1),
                                GameData.layout[1] + (GameData.layout[3] >> 1) - 8,
                                17);
                            break;
                    }
                }
            } else if (this.state == 3 || this.state == 4) {
                // Draw maintenance description
                if (game.playerData.towns[this.selectedCityIdx][4] == 1 && !this.hideStat) {
                    game.graphics.drawString(
                        garrisonActions[this.menuIndex],
                        GameData.layout[0] + (GameData.layout[2] >> 1),
                        GameData.layout[1] + (GameData.layout[3] >> 1) - 8,
                        17);
                }
            }
        }
    }

    /** Draw the 3-panel training screen (characters → costs → confirm) */
    private void drawTrainingPanel() {
        if (this.state == 2) {
            game.setTexts("继续", "返回");
            switch (this.subPanel) {
                case 0: // Character selection table
                    // Highlight bar y is 57 + 18 × row, 2 pixels above text at 59 + 18 × row; row
                    // 2 puts the bar at y 93.
                    game.drawWoodPanel(game.graphics, 4, 57 + panelCursor[this.subPanel] * 18, GameData.screenWidth - 8, 22, 15777792);
                    game.graphics.setColor(0);
                    for (int i = 0; i < statNames.length; i++) {
                        // Headers use statColumnX, while values use columnSlots[0] × 16, giving x
                        // 16, 80, 112 and 144.
                        game.graphics.drawString(statNames[i], statColumnX[i], 39, 0);
                    }
                    for (int i = 0; i < 5; i++) {
                        game.graphics.drawString(GameData.heroNames[i], columnSlots[0][0] * 16, 59 + i * 18, 0);
                        // Columns 4, 5 and 6 of units go under the second to fourth headers.
                        game.graphics.drawString(Integer.toString(game.playerData.units[i][4]), columnSlots[0][1] * 16, 59 + i * 18, 0);
                        game.graphics.drawString(Integer.toString(game.playerData.units[i][5]), columnSlots[0][2] * 16, 59 + i * 18, 0);
                        game.graphics.drawString(Integer.toString(game.playerData.units[i][6]), columnSlots[0][3] * 16, 59 + i * 18, 0);
                    }
                    // Show selected character info
                    game.graphics.setColor(16777215);
                    // The text block starts right after the portrait's width, so any portrait size
                    // keeps the text clear of the image.
                    game.graphics.drawImage(this.faceImages[panelCursor[this.subPanel]], GameData.margins[2] - 5, GameData.layout[1] + GameData.margins[0], 0);
                    game.graphics.drawString("职业  " + GameData.classNames[game.playerData.units[panelCursor[this.subPanel]][1]],
                        this.faceImages[panelCursor[this.subPanel]].getWidth() + GameData.margins[2],
                        GameData.layout[1] + GameData.margins[0], 0);
                    game.graphics.drawString(
                        "战绩  " + String.valueOf(game.playerData.units[panelCursor[this.subPanel]][7]),
                        this.faceImages[panelCursor[this.subPanel]].getWidth() + GameData.margins[2],
                        GameData.layout[1] + GameData.margins[0] + GameData.fontHeight,
                        0);
                    break;

                case 1: // Training type selection
                    game.drawWoodPanel(game.graphics, 4, 57 + panelCursor[this.subPanel] * 18, GameData.screenWidth - 8, 22, 15777792);
                    game.graphics.setColor(0);
                    for (int i = 0; i < trainColumnLabels.length; i++) {
                        // columnSlots[1] × 16 places the three columns at x 16, 64 and 112.
                        game.graphics.drawString(trainColumnLabels[i], columnSlots[1][i] * 16, 39, 0);
                    }
                    for (int i = 0; i < 3; i++) {
                        // GameData.statNames, not this class's statNames: entries 4–6 name the
                        // three trainable stats.
                        game.graphics.drawString(GameData.statNames[4 + i], columnSlots[1][0] * 16, 59 + i * 18, 0);
                        game.graphics.drawString(Integer.toString(trainStrategyCost[i]), columnSlots[1][1] * 16, 59 + i * 18, 0);
                        game.graphics.drawString(Integer.toString(trainGoldCost[i]), columnSlots[1][2] * 16, 59 + i * 18, 0);
                    }
                    // Training outcome description
                    game.graphics.setColor(16777215);
                    // Each panelCursor[1] value gets its own two-line outcome text; there are
                    // exactly three cases, matching the 0–2 wrap.
                    if (panelCursor[this.subPanel] == 0) {
                        game.graphics.drawString("训练成功 提升2点攻击",
                            GameData.screenWidth >> 1, GameData.layout[1] + GameData.margins[0], 17);
                        game.graphics.drawString("训练失败 攻击不提升",
                            GameData.screenWidth >> 1, GameData.layout[1] + GameData.margins[0] + GameData.fontHeight, 17);
                    } else if (panelCursor[this.subPanel] == 1) {
                        game.graphics.drawString("训练成功 提升2点防御",
                            GameData.screenWidth >> 1, GameData.layout[1] + GameData.margins[0], 17);
                        game.graphics.drawString("训练失败 防御不提升",
                            GameData.screenWidth >> 1, GameData.layout[1] + GameData.margins[0] + GameData.fontHeight, 17);
                    } else if (panelCursor[this.subPanel] == 2) {
                        game.graphics.drawString("训练成功 提升2点命中",
                            GameData.screenWidth >> 1, GameData.layout[1] + GameData.margins[0], 17);
                        game.graphics.drawString("训练失败 命中不提升",
                            GameData.screenWidth >> 1, GameData.layout[1] + GameData.margins[0] + GameData.fontHeight, 17);
                    }
                    break;

                case 2: // Training confirmation
                    game.drawWoodPanel(game.graphics, 4, 51, 168, 70, 15777792);
                    game.graphics.setColor(0);
                    // This class's statNames is offset by one to skip the name header, so type 2
                    // reads statNames[3].
                    game.graphics.drawString(statNames[panelCursor[1] + 1] + "训练将消耗",
                        GameData.screenWidth >> 1, 56, 17);
                    // Costs come from the same tables the payment uses, so the shown price always
                    // matches the charge.
                    game.graphics.drawString(trainStrategyCost[panelCursor[1]] + "点战绩和"
                            + trainGoldCost[panelCursor[1]] + "金钱",
                        GameData.screenWidth >> 1, 74, 17);
                    game.graphics.drawString("确定要训练吗？",
                        GameData.screenWidth >> 1, 92, 17);
                    break;
            }
        }
    }

    /** Draw modal message box */
    private void drawMessage() {
        if (this.messageShown) {
            // messageLines is set together with messageShown, so it is non-null whenever this
            // branch runs.
            int lines = this.messageLines.length;
            // The panel grows 16 pixels per line and stays centred on screenHeight / 2.
            game.drawWoodPanel(game.graphics, 4, (GameData.screenHeight >> 1) - lines * 8 - 4, GameData.screenWidth - 8, lines * 16 + 8, 15777792);
            game.graphics.setColor(0);
            for (int i = 0; i < lines; i++) {
                game.graphics.drawString(this.messageLines[i],
                    GameData.screenWidth >> 1,
                    (GameData.screenHeight >> 1) - lines * 8 + i * 16,
                    17);
            }
        } else if (this.messageLines != null) {
            // Runs on the first frame after the box is dismissed and releases the text.
            for (int i = 0; i < this.messageLines.length; i++) {
                this.messageLines[i] = null;
            }
            this.messageLines = null;
        }
    }

    /** Draw unit information panel */
    private void drawInfoPanel() {
        if (this.state == 4) {
            // Owner code 1 gets the menu and sub-views; any other owner gets the single stats page
            // below.
            if (game.playerData.towns[this.selectedCityIdx][4] == 1) {
                switch (this.selectedUnit) {
                    case 0: // City info menu
                        game.setTexts("继续", "返回");
                        // Highlight row y is 37 + 18 × row, matching titles drawn at 39 + 18 × i.
                        game.drawWoodPanel(game.graphics, 4, 37 + this.subCursor[this.selectedUnit] * 18, GameData.screenWidth - 8, 22, 15777792);
                        game.graphics.setColor(0);
                        for (int i = 0; i < cityInfoTitles.length; i++) {
                            game.graphics.drawString(cityInfoTitles[i], GameData.screenWidth >> 1, 39 + i * 18, 17);
                        }
                        break;

                    case 1: // City info page
                        game.setTexts("", "返回");
                        game.graphics.setColor(0);
                        for (int i = 0; i < cityInfoLabels.length; i++) {
                            game.graphics.drawString(cityInfoLabels[i], 16, 39 + i * 18, 20);
                        }
                        game.graphics.drawString(GameData.townNames[this.selectedCityIdx], GameData.screenWidth >> 1, 39, 20);
                        // The owner code indexes infoValues, giving the player's name for owned
                        // towns.
                        game.graphics.drawString(this.infoValues[game.playerData.towns[this.selectedCityIdx][4]], GameData.screenWidth >> 1, 57, 20);
                        // towns[i][1] / 20 picks a moraleLabels entry, so the value must stay
                        // within 0–99; 45 gives index 2, "普通".
                        int moraleIdx = game.playerData.towns[this.selectedCityIdx][1] / 20;
                        game.graphics.drawString(moraleLabels[moraleIdx], GameData.screenWidth >> 1, 75, 20);
                        // Column 2 of towns is shown as a monthly amount; the group page adds the
                        // same column over all owned towns.
                        game.graphics.drawString(game.playerData.towns[this.selectedCityIdx][2] + "/月", GameData.screenWidth >> 1, 93, 20);
                        break;

                    case 2: // Character list
                        game.setTexts("继续", "返回");
                        // The list highlight starts at y 57 because row 0 of text is at 59, below
                        // the header at 39.
                        game.drawWoodPanel(game.graphics, 4, 57 + this.subCursor[this.selectedUnit] * 18, GameData.screenWidth - 8, 22, 15777792);
                        game.graphics.setColor(0);
                        for (int i = 0; i < charInfoLabels.length; i++) {
                            game.graphics.drawString(charInfoLabels[i], 14 + i * 56, 39, 20);
                        }
                        // Iterates heroNames.length, so units must have at least as many rows as
                        // there are hero names.
                        for (int i = 0; i < GameData.heroNames.length; i++) {
                            game.graphics.drawString(GameData.heroNames[i], 14, 59 + i * 18, 20);
                            game.graphics.drawString(GameData.classNames[game.playerData.units[i][1]], 70, 59 + i * 18, 20);
                            game.graphics.drawString(String.valueOf(game.playerData.units[i][7]), 126, 59 + i * 18, 20);
                        }
                        break;

                    case 3: // Character detail
                        game.setTexts("", "返回");
                        game.graphics.setColor(0);
                        // The hero shown is the list row, which left and right in the detail view
                        // also move.
                        game.graphics.drawString(GameData.heroNames[this.subCursor[2]], 16, 39, 20);
                        game.graphics.drawString(GameData.classNames[game.playerData.units[this.subCursor[2]][1]], 112, 39, 20);
                        game.graphics.drawString(GameData.statNames[2], 16, 59, 20);
                        game.graphics.drawString("/" + GameData.statNames[3], 40, 59, 20);
                        // Columns 2 and 3 of units are shown as a pair "a/b" beside
                        // GameData.statNames[2] and [3].
                        game.graphics.drawString(String.valueOf(game.playerData.units[this.subCursor[2]][2]), 112, 59, 20);
                        game.graphics.drawString("/" + game.playerData.units[this.subCursor[2]][3], 128, 59, 20);
                        // Columns 4–7 of units are shown with GameData.statNames[4–7], so merit
                        // appears here too.
                        for (int i = 0; i < 4; i++) {
                            game.graphics.drawString(GameData.statNames[4 + i], 16, 77 + 18 * i, 20);
                            game.graphics.drawString(String.valueOf(game.playerData.units[this.subCursor[2]][4 + i]), 112, 77 + 18 * i, 20);
                        }
                        break;

                    case 4: // Group info
                        game.setTexts("", "返回");
                        game.graphics.setColor(0);
                        for (int i = 0; i < groupInfoLabels.length; i++) {
                            game.graphics.drawString(groupInfoLabels[i], 16, 39 + i * 18, 20);
                        }
                        game.graphics.drawString(this.infoValues[1], 96, 39, 20);
                        // Counts player-owned towns and sums their towns[i][2], the value the
                        // town page shows per month.
                        byte occupiedCount = 0;
                        int totalPopulation = 0;
                        for (int i = 0; i < game.playerData.towns.length; i++) {
                            if (game.playerData.towns[i][4] == 1) {
                                occupiedCount++;
                                totalPopulation += game.playerData.towns[i][2];
                            }
                        }
                        game.graphics.drawString(Integer.toString(occupiedCount), 96, 57, 20);
                        game.graphics.drawString(Integer.toString(totalPopulation), 96, 75, 20);
                        // Appending to an empty StringBuffer turns the money value into text.
                        game.graphics.drawString(new StringBuffer().append(game.playerData.money).append("").toString(), 96, 93, 20);
                        break;
                }
            } else {
                // Town not owned by the player
                game.setTexts("", "返回");
                game.graphics.setColor(0);
                for (int i = 0; i < cityStatLabels.length; i++) {
                    game.graphics.drawString(cityStatLabels[i], 16, 39 + i * 18, 20);
                }
                // Same layout as the owned-town page, but the third line shows towns[i][3] instead
                // of the order label.
                game.graphics.drawString(GameData.townNames[this.selectedCityIdx], GameData.screenWidth >> 1, 39, 20);
                game.graphics.drawString(this.infoValues[game.playerData.towns[this.selectedCityIdx][4]], GameData.screenWidth >> 1, 57, 20);
                // For towns the player does not own, towns[i][3] is shown out of 3.
                game.graphics.drawString(game.playerData.towns[this.selectedCityIdx][3] + "/3", GameData.screenWidth >> 1, 75, 20);
                game.graphics.drawString(game.playerData.towns[this.selectedCityIdx][2] + "/月", GameData.screenWidth >> 1, 93, 20);
            }
        }
    }

    /** Draw the map cursor hand (state 0) or menu cursor (state 1) */
    private void drawCursor() {
        switch (this.state) {
            case 0:
                // Anchor 40 (BOTTOM | RIGHT) puts the hand's corner on the cursor point.
                game.graphics.drawImage(this.handImage, this.cursorX, this.cursorY, 40);
                break;
            case 1:
                // Anchor 24 (TOP | RIGHT) puts the hand just left of the menu, one fontHeight
                // lower per entry.
                game.graphics.drawImage(this.handImageAlt, this.menuPos[0] - 4, this.menuPos[1] + this.menuIndex * GameData.fontHeight - 6, 24);
                break;
        }
    }

    /** Draw generic status bar (time, gold) */
    private void drawStatusBar() {
        // The info frame is drawn in every full-draw state, even when no text follows.
        game.drawInfoFrame();
        if (this.state == 0 || this.state == 1) {
            game.graphics.setColor(15769728);
            // months counts from zero: 14 shows "1年3月".
            game.graphics.drawString(
                new StringBuffer().append(game.playerData.months / 12).append("年")
                    .append(game.playerData.months % 12 + 1).append("月").toString(),
                GameData.sizes[0] + 16, GameData.sizes[1] + (GameData.sizes[3] >> 1) - 6, 20);
            game.graphics.drawString(new StringBuffer().append(game.playerData.money).append("金").toString(),
                GameData.sizes[0] + GameData.sizes[2] - 16, GameData.sizes[1] + (GameData.sizes[3] >> 1) - 6, 24);

            // 800 equals the smallest trainGoldCost entry, so the hint appears whenever no
            // training can be paid. It is drawn on three of every four frames, which makes it
            // blink.
            if (game.playerData.money < 800 && game.frameCount % 4L < 3L) {
                GraphicsUtil.drawOutlinedString(game.graphics, 15723402, 16711680,
                    "菜单的商店可", GameData.screenWidth / 2, GameData.screenHeight - 40 - GameData.fontHeight * 2, 33);
                GraphicsUtil.drawOutlinedString(game.graphics, 15723402, 16711680,
                    "购买金币和战绩", GameData.screenWidth / 2, GameData.screenHeight - 40 - GameData.fontHeight, 33);
            }
        } else {
            String item;
            if (this.state == 4) {
                game.graphics.setColor(15769728);
                item = infoMenuItems[this.selectedUnit];
            } else {
                // Only states 2 and 4 have a prompt; the others keep just the bare frame.
                if (this.state != 2) {
                    return;
                }
                game.graphics.setColor(15769728);
                // The prompt follows subPanel 0–2, the three entries of trainPrompts.
                item = trainPrompts[this.subPanel];
            }
            game.graphics.drawString(item,
                GameData.screenWidth >> 1,
                GameData.sizes[1] + (GameData.sizes[3] >> 1) - 8, 17);
        }
    }

    /** Draw the base city map layer */
    private void drawMap() {
        game.graphics.setColor(16777215);
        // Clears a fixed 176 × 208 area before the scene, so every frame redraws from scratch.
        game.graphics.fillRect(0, 0, 176, 208);
        game.graphics.drawImage(this.sceneImage, 0, 32, 0);

        // Draw city markers
        for (int i = 0; i < game.playerData.townsShown; i++) {
            game.graphics.drawImage(this.houseImage,
                GameData.spots[i][0],
                GameData.spots[i][1], 3);
        }

        // Draw command overlay for training/info states
        if (this.state == 2 || this.state == 3 || this.state == 4) {
            game.graphics.drawImage(this.commandImage, 0, 32, 0);
        }
    }

    /** Draw city action menu (state 1) */
    private void drawCityMenu() {
        // menuItems is chosen here, each frame, from the owner code. The handler in handleInput
        // relies on this to know the menu's length.
        if (this.state == 1 && this.onCity) {
            if (game.playerData.towns[this.selectedCityIdx][4] == 0) {
                this.menuItems = occupyMenu;
            } else if (game.playerData.towns[this.selectedCityIdx][4] == 1) {
                this.menuItems = trainMenu;
            } else {
                this.menuItems = cityActions;
            }
            // Panel height is one fontHeight per entry plus one more; three entries give four
            // fontHeights.
            game.drawWoodPanel(game.graphics, this.menuPos[0], this.menuPos[1],
                this.menuPos[2], this.menuItems.length * GameData.fontHeight + GameData.fontHeight, 15777792);
            game.graphics.setColor(0);
            for (int i = 0; i < this.menuItems.length; i++) {
                game.graphics.drawString(this.menuItems[i],
                    this.menuPos[0] + (this.menuPos[2] >> 1),
                    this.menuPos[1] + i * GameData.fontHeight + 8, 17);
            }
        }
    }

    /** Draw ending scroll (state 7) */
    private void drawEnding() {
        if (this.state == 7) {
            game.fillPanel(game.graphics, (GameData.screenWidth - 120) / 2, 70, 120, 30, 16777215);
            // Centres one text line inside the 30-pixel box drawn at y 70.
            int yPos = 70 + (30 - GameData.fontHeight) / 2;
            // Line width is six glyphs of a CJK character, so each wrapped line holds six
            // characters.
            int lineWidth = GameData.font.stringWidth("一") * 6;
            // Ceiling of length / 6: a 100-character text gives 17 lines.
            int expectedHeight = endingText.length() % 6 == 0
                ? endingText.length() / 6
                : endingText.length() / 6 + 1;
            // The scroll continues until the offset has moved past every line's height.
            if (this.textScrollY < expectedHeight * GameData.fontHeight) {
                // The clip is one line high and one line wide, so only the line currently at the
                // window shows as the text moves up.
                game.graphics.setClip(
                    (GameData.screenWidth - lineWidth) / 2,
                    70 + (30 - GameData.fontHeight) / 2,
                    lineWidth, GameData.fontHeight);
                GraphicsUtil.drawWrappedString(game.graphics, endingText,
                    GameData.screenWidth >> 1, yPos - this.textScrollY, lineWidth, 17, 0);
                // Moves up one line every 20 frames.
                if (game.frameCount % 20L == 0L) {
                    this.textScrollY += GameData.fontHeight;
                }
            } else {
                game.graphics.drawString("恭喜通关",
                    GameData.screenWidth >> 1,
                    70 + (30 - GameData.fontHeight) / 2, 17);
                // Marks the scroll done, which lets handleInput leave on its own.
                this.endingShown = true;
            }
        }
    }

    /** Draw public order confirm dialog (state 3) */
    private void drawTrainConfirm() {
        if (this.state == 3) {
            switch (this.confirmPanel) {
                case 0:
                    game.drawWoodPanel(game.graphics, 4, 48, 168, 80, 15777792);
                    // The choice box moves 26 pixels per row: y 71 for the upper choice, 97 for
                    // the lower.
                    game.drawWoodPanel(game.graphics, 70, 71 + this.trainChoice[0] * 26, 36, 26, 15777792);
                    game.graphics.setColor(0);
                    game.graphics.drawString("是否执行治安?",
                        88, 53, 17);
                    game.graphics.drawString("是", 88, 75, 17);
                    game.graphics.drawString("否", 88, 101, 17);
                    break;
            }
        }
    }

    /** Draw character select panel (state 6) */
    private void drawSelectCharPanel() {
        if (this.state == 6) {
            // Drawn alone, without the map: updateAndDraw calls only this method in state 6.
            game.graphics.drawImage(this.selectCharImage, 0, 0, 0);
            for (int i = 0; i < 5; i++) {
                if (game.keyStates[i]) {
                    // Each marked hero gets the 27-pixel slice i × 27 of headImage, drawn at that
                    // hero's positions entry.
                    GraphicsUtil.drawClippedImage(game.graphics, this.headImage, i * 27, 0, GameData.positions[i][0], GameData.positions[i][1], 27, 27);
                }
            }
            // The highlight is offset 3 pixels up and left of the slot under colorIndex.
            game.graphics.drawImage(this.cursorImage,
                GameData.positions[this.colorIndex][0] - 3,
                GameData.positions[this.colorIndex][1] - 3, 0);

            // The cell at selectedCount × 8 in numberImage is drawn at x 142; two marks pick
            // source x 16. The next two draws use fixed cells.
            GraphicsUtil.drawClippedImage(game.graphics, game.numberImage, this.selectedCount * 8, 0, 142, 9, 8, 8);
            GraphicsUtil.drawClippedImage(game.graphics, game.numberImage, 80, 0, 150, 9, 8, 8);
            GraphicsUtil.drawClippedImage(game.graphics, game.numberImage, 24, 0, 158, 9, 8, 8);

            game.graphics.setColor(16777215);
            // Name, class and three stats of the hero under the cursor, read from the same units
            // columns used for training.
            game.graphics.drawString(new StringBuffer().append("").append(GameData.heroNames[this.colorIndex]).toString(),
                20, GameData.screenHeight - 44, 0);
            game.graphics.drawString(new StringBuffer().append("").append(GameData.classNames[game.playerData.units[this.colorIndex][1]]).toString(),
                88, GameData.screenHeight - 44, 0);
            game.graphics.drawString(new StringBuffer().append("攻 ").append(game.playerData.units[this.colorIndex][4]).toString(),
                20, GameData.screenHeight - 26, 0);
            game.graphics.drawString(new StringBuffer().append("防 ").append(game.playerData.units[this.colorIndex][5]).toString(),
                55, GameData.screenHeight - 26, 0);
            game.graphics.drawString(new StringBuffer().append("命中 ").append(game.playerData.units[this.colorIndex][6]).toString(),
                90, GameData.screenHeight - 26, 0);

            game.setTexts("", "返回");
            // Once three heroes are marked the labels switch to confirm only, matching the start
            // condition in handleInput.
            if (this.troopsChosen) {
                game.setTexts("确定", "");
            }
        }
    }

    /** Draw save menu (state 100) */
    private void drawSaveMenu() {
        if (this.state == 100) {
            // Highlight at 64 + 18 × row behind text at 68 + 18 × row.
            game.drawWoodPanel(game.graphics, 4, 64 + this.saveMenuIndex * 18, GameData.screenWidth - 8, 22, 15777792);
            game.graphics.setColor(0);
            for (int i = 0; i < this.saveMenuItems.length; i++) {
                game.graphics.drawString(this.saveMenuItems[i], 88, 68 + i * 18, 17);
            }
        }
    }

    /** Load select-character overlay images */
    private void loadSelectImages() {
        // Releases the map set first, so both sets are not held at once.
        releaseImages();
        try {
            this.selectCharImage = Image.createImage("/res/selectChar.png");
            this.headImage = Image.createImage("/res/headblack.png");
            this.cursorImage = Image.createImage("/res/cursor1.png");
            Image.createImage("/res/charArrow.png");
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /** Load all town map images from resources */
    public final void loadImages() {
        // Releases only the selection set; the map fields are replaced by the loads below.
        releaseOverlayImages();
        try {
            this.sceneImage = Image.createImage("/res/scene1.png");
            this.handImage = Image.createImage("/res/town_hand0.png");
            this.handImageAlt = Image.createImage("/res/town_hand0.png");
            this.houseImage = Image.createImage("/res/house.png");
            this.commandImage = Image.createImage("/res/command.png");
            for (int i = 0; i < this.faceImages.length; i++) {
                // Loads face0 to face4, one per slot of faceImages.
                this.faceImages[i] = Image.createImage(new StringBuffer().append("/res/face").append(i).append(".png").toString());
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /** Main update loop entry point */
    public final byte updateAndDraw() {
        // Restarts track 1 whenever it is not playing, so the music loops while this screen runs.
        if (!this.game.midiPlayer.isPlaying((byte) 1)) {
            this.game.midiPlayer.play((byte) 1);
        }
        // Later calls draw over earlier ones, so modal boxes and the ending come after the map,
        // menus and panels. Each draw method checks its own state.
        if (this.state != 6) {
            drawMap();
            drawStatusBar();
            drawCityInfo();
            drawCursor();
            drawCityMenu();
            drawTrainingPanel();
            drawInfoPanel();
            drawMessage();
            drawTrainConfirm();
            drawSaveMenu();
            drawAttackConfirm();
            drawEnding();
        } else if (this.state == 6) {
            drawSelectCharPanel();
        }
        // Input runs after drawing, so a state change made here shows from the next frame.
        return handleInput();
    }
}
