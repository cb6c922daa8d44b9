/*
 * Holds shared static tables: name lists, a six-row integer stat table, margin and padding bytes,
 * RGB color pairs, layout sizes and screen coordinate pairs, plus a font and its height. Only the
 * font fields are computed, in the static initializer when the class first loads. The screen size
 * fields start at zero and are left for other code to set. final fixes only the array references,
 * so entries can still be changed in place and any change is seen by every reader.
 */
package game.rpg;

import javax.microedition.lcdui.Font;

public final class GameData
{
    public static final String characterNames[] =
    {
        "洛宾汉", "林克", "索连特", "拉哈尔特", "米勒", "亚罕"
    };
    public static final int unitStats[][] =
    {
        {
            24, 9, 5, 4, 500, 3
        }, {
        26, 10, 5, 5, 700, 4
    }, {
        28, 12, 8, 4, 700, 3
    }, {
        34, 16, 12, 6, 800, 4
    }, {
        40, 22, 18, 6, 900, 3
    }, {
        40, 18, 13, 4, 500, 4
    }
    };
    public static final String guildNames[] =
    {
        "火狼佣兵团", "科洛佣兵团", "基德佣兵团", "拜仑佣兵团", "鼹鼠佣兵团", "奥多佣兵团"
    };
    public static final byte margins[] =
    {
        10, 6, 15, 15
    };
    public static final int colors[] =
    {
        0xfffefb, 0xffb503
    };
    public static final byte paddings[] =
    {
        7, 7, 9, 9
    };
    public static final int palette[][] =
    {
        {
            0x0, 0xffffff
        }, {
        0xf6320c, 0xf6900c
    }, {
        0x4cbb79, 0x32ea32
    }
    };
    public static final String classNames[] =
    {
        "战士", "弓箭手", "魔法师"
    };
    /**
     * dx and dy pair up by index: 0 steps x by -1, 1 steps x by +1, 2 steps y by -1, 3 steps y by
     * +1, so both arrays must keep the same order.
     */
    static final int dx[] =
    {
        -1, 1, 0, 0
    };
    static final int dy[] =
    {
        0, 0, -1, 1
    };
    public static final int layout[] =
    {
        0, 152, 176, 56
    };
    static Font font;
    static int fontHeight;
    static int screenWidth;
    static int screenHeight;
    public static final int sizes[] =
    {
        0, 0, 176, 32
    };
    public static final String townNames[] =
    {
        "拉多镇", "科尔镇", "索鲁镇", "利卡镇", "麦基镇", "卡拉镇", "奥多镇", ""
    };
    public static final String statNames[] =
    {
        "姓名", "职业", "生命", "行动", "攻击", "防御", "命中", "战绩"
    };
    public static final String heroNames[] =
    {
        "莉莉斯", "黛西", "比利", "艾米莉", "露娜"
    };
    public static final int positions[][] =
    {
        {
            45, 48
        }, {
        104, 48
    }, {
        120, 101
    }, {
        75, 121
    }, {
        30, 101
    }
    };
    public static final int spots[][] =
    {
        {
            48, 62
        }, {
        115, 60
    }, {
        30, 114
    }, {
        156, 72
    }, {
        68, 124
    }, {
        147, 100
    }, {
        140, 129
    }
    };

    /**
     * Font.getFont(0, 0, 8) asks for the system face, plain style and small size; fontHeight
     * caches its pixel height once for text layout.
     */
    static
    {
        screenWidth = 0;
        screenHeight = 0;
        font = Font.getFont(0, 0, 8);
        fontHeight = font.getHeight();
    }
}
