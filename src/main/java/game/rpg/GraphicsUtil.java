/*
 * Static drawing, text and level-formula helpers. A caller runs drawTransition once per frame with
 * the same type until it returns false. Its progress counter is a static field shared by every
 * call, so only one transition can run at a time. Each transition covers the target area with
 * black rectangles or with slices of an image drawn through drawClippedImage. wrapText splits text
 * into lines by font width, newlines and break characters, and drawWrappedString draws those lines
 * one font height apart.
 */
package game.rpg;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 图形工具类：转场动画绘制、文本换行、坐标计算等通用 UI 工具。
 */
public final class GraphicsUtil
{
    /** 当前转场动画进度 */
    static int progress = 0;

    /**
     * 绘制转场动画。每次调用推进一步动画，到达终点后返回 false。
     * @param graphics 目标图形
     * @param transitionImage 转场图片源（null 用黑色填充）
     * @param x 目标区域起始 X
     * @param y 目标区域起始 Y
     * @param width 目标区域宽度
     * @param height 目标区域高度
     * @param type 转场类型（0-5）
     * @return true 动画继续，false 动画结束
     */
    public static boolean drawTransition(Graphics graphics, Image transitionImage, int x, int y, int width, int height, byte type)
    {
        // Each case draws the whole figure for the current progress. A type outside 0 to 5 draws
        // nothing, still advances progress, and keeps returning true.
        switch (type)
        {
            case 0: /* 竖条依次展开 */
                // Strip segCol starts to grow only once progress passes segCol, then grows 2 px
                // per call, so the eight strips open left to right in a staggered wave.
                for (int segCol = 0; segCol < 8; ++segCol)
                {
                    int segW;
                    if ((segW = (progress - segCol) * 2) < 0)
                    {
                        segW = 0;
                    }

                    // Strips are capped at one eighth of the width, with 2 px added when the width
                    // is not a multiple of 8 so that the rounded strip positions leave no gap;
                    // width 180 gives 22, and since 22*8=176 is below 180 the cap becomes 24.
                    if (segW > width / 8)
                    {
                        if ((segW = width / 8) * 8 < width)
                        {
                            segW += 2;
                        }
                    }

                    if (transitionImage == null)
                    {
                        graphics.setColor(0x000000);
                        graphics.fillRect(x + segCol * width / 8, y, segW, height);
                    }
                    else
                    {
                        drawClippedImage(graphics, transitionImage, segCol * width / 8, 0, x + segCol * width / 8, y, segW, height);
                    }
                }

                // The transition ends once strip 7 is full width; with width 176, progress 19
                // gives (19-8)*16=176, which is not greater, while progress 20 gives 192 and ends
                // it after that frame has been drawn.
                if ((progress - 8) * 2 * 8 > width)
                {
                    progress = 0;
                    return false;
                }
                break;

            case 1: /* 竖条从各段右端向左展开 */
                // All strips grow together, leftward from the right end of their own segment,
                // progress*2 wide and uncapped; with width 176 they reach 22 px at progress 11,
                // and the call at progress 12 draws and then ends.
                for (int segCol = 1; segCol <= 8; ++segCol)
                {
                    if (transitionImage == null)
                    {
                        graphics.setColor(0x000000);
                        graphics.fillRect(x + segCol * width / 8 - progress * 2,
                                          y,
                                          progress * 2,
                                          height);
                    }
                    else
                    {
                        drawClippedImage(graphics, transitionImage,
                                         segCol * width / 8 - progress * 2, 0,
                                         x + segCol * width / 8 - progress * 2, y,
                                         progress * 2, height);
                    }
                }

                if (progress * 2 * 8 > width)
                {
                    progress = 0;
                    return false;
                }
                break;

            case 2: /* 横条依次展开 */
                // This is the same staggered wave as case 0, turned into horizontal strips
                // measured against the height.
                for (int segRow = 0; segRow < 8; ++segRow)
                {
                    int segH;
                    if ((segH = (progress - segRow) * 2) < 0)
                    {
                        segH = 0;
                    }

                    if (segH > height / 8)
                    {
                        if ((segH = height / 8) * 8 < height)
                        {
                            segH += 2;
                        }
                    }

                    // The extra 2 px can push the last strip past the bottom, so the strip is
                    // trimmed to end exactly at height.
                    if (segRow * height / 8 + segH > height)
                    {
                        segH = height - segRow * height / 8;
                    }

                    if (transitionImage == null)
                    {
                        graphics.setColor(0x000000);
                        graphics.fillRect(x, y + segRow * height / 8, width, segH);
                    }
                    else
                    {
                        drawClippedImage(graphics, transitionImage, 0, segRow * height / 8, x, y + segRow * height / 8, width, segH);
                    }
                }

                if ((progress - 8) * 2 * 8 > height)
                {
                    progress = 0;
                    return false;
                }
                break;

            case 3: /* 方块按列依次展开 */
                // This uses ten columns with the same staggered growth as case 0, capped at one
                // tenth of the width.
                for (int segCol = 0; segCol < 10; ++segCol)
                {
                    int segW;
                    if ((segW = (progress - segCol) * 2) < 0)
                    {
                        segW = 0;
                    }

                    if (segW > width / 10)
                    {
                        if ((segW = width / 10) * 10 < width)
                        {
                            segW += 2;
                        }
                    }

                    // Each column is a stack of squares of side segW, spaced width/10 apart
                    // vertically; the bottom square is cut so it ends at height.
                    for (int segY = 0; segY <= height; segY += width / 10)
                    {
                        int segH = segY + segW > height ? height - segY : segW;
                        if (transitionImage == null)
                        {
                            graphics.setColor(0x000000);
                            graphics.fillRect(x + segCol * width / 10, y + segY, segW, segH);
                        }
                        else
                        {
                            drawClippedImage(graphics, transitionImage, segCol * width / 10, segY, x + segCol * width / 10, y + segY, segW, segH);
                        }
                    }
                }

                // The end test uses the height even though the columns split the width; height 208
                // ends at progress 21, since (21-10)*20=220 exceeds 208 while 20 gives 200.
                if ((progress - 10) * 2 * 10 > height)
                {
                    progress = 0;
                    return false;
                }
                break;

            case 4: /* 交错方格展开 */
                // Rows are one eighth of the height; the last row, possibly partial, is trimmed to
                // what remains below it.
                int blockSize = height / 8;
                for (int segCol = 0; segCol < 17; ++segCol)
                {
                    int segW;
                    if ((segW = (progress - segCol) * 2) < 0)
                    {
                        segW = 0;
                    }

                    if (segW > width / 16)
                    {
                        if ((segW = width / 16) * 16 < width)
                        {
                            segW += 2;
                        }
                    }

                    for (int segRow = 0; segRow * blockSize <= height; ++segRow)
                    {
                        int segH = (segRow + 1) * blockSize > height
                            ? height - segRow * blockSize
                            : blockSize;
                        if (transitionImage == null)
                        {
                            graphics.setColor(0x000000);
                            // The offset (2*segCol - segRow%2)*width/32 puts even rows at
                            // multiples of width/16 and shifts odd rows half a column left, giving
                            // a brick pattern; odd row column 0 starts at -width/32, and the 17th
                            // column lets odd rows reach the right edge.
                            graphics.fillRect(
                                x + (2 * segCol - segRow % 2) * width / 32,
                                y + segRow * blockSize, segW, segH);
                        }
                        else
                        {
                            drawClippedImage(
                                graphics,
                                transitionImage,
                                (2 * segCol - segRow % 2) * width / 32,
                                segRow * blockSize,
                                x + (2 * segCol - segRow % 2) * width / 32,
                                y + segRow * blockSize,
                                segW, segH);
                        }
                    }
                }

                // The transition ends when (progress-16)*32 exceeds the height; height 208 ends at
                // progress 23.
                if ((progress - 16) * 2 * 16 > height)
                {
                    progress = 0;
                    return false;
                }
                break;

            case 5: /* 交错列填充 */
                // The area is split into columns of width/16, with one more column drawn while
                // segCol*blockWidth is still within the width.
                int blockWidth = width / 16;
                for (int segRow = 0; segRow < 9; ++segRow)
                {
                    int segH;
                    // Unlike the other cases there is no per-row delay, so all nine rows of bars
                    // grow at once; the negative check matters only if progress is negative.
                    if ((segH = progress * 2) < 0)
                    {
                        segH = 0;
                    }

                    if (segH > height / 8)
                    {
                        if ((segH = height / 8) * 8 < height)
                        {
                            segH += 2;
                        }
                    }

                    for (int segCol = 0; segCol * blockWidth <= width; ++segCol)
                    {
                        // Here segW holds a bar height: odd columns start height/16 higher than
                        // even ones, and a bar that would pass the bottom edge is cut to end
                        // there.
                        int segW = (2 * segRow - segCol % 2) * height / 16 + segH > height ? height - (2 * segRow - segCol % 2) * height / 16 : segH;
                        if (transitionImage == null)
                        {
                            graphics.setColor(0x000000);
                            graphics.fillRect(x + segCol * blockWidth,
                                              y + (2 * segRow - segCol % 2) * height / 16,
                                              blockWidth, segW);
                        }
                        else
                        {
                            drawClippedImage(graphics, transitionImage, segCol * blockWidth,
                                             (2 * segRow - segCol % 2) * height / 16,
                                             x + segCol * blockWidth,
                                             y + (2 * segRow - segCol % 2) * height / 16,
                                             blockWidth, segW);
                        }
                    }
                }

                if ((progress - 8) * 2 * 8 > height)
                {
                    progress = 0;
                    return false;
                }
                break;
        }

        // Progress advances only on frames that continue; a finishing frame resets it to 0
        // instead, so the next transition starts from its beginning.
        ++progress;
        return true;
    }

    /**
     * 裁剪绘制图片区域。
     */
    static void drawClippedImage(Graphics graphics, Image image, int srcX, int srcY, int dstX, int dstY, int w, int h)
    {
        if (image != null)
        {
            // Clipping to the destination rectangle and drawing the whole image offset by
            // (dstX-srcX, dstY-srcY) places image pixel (srcX, srcY) at (dstX, dstY) and shows
            // only a w by h window of it; anchor 20 is TOP|LEFT.
            graphics.setClip(dstX, dstY, w, h);
            graphics.drawImage(image, dstX - srcX, dstY - srcY, 20);
            // The clip is left at (0, 0, GameData.screenWidth, GameData.screenHeight), not at the
            // caller's earlier clip.
            graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        }
        else
        {
            // With no image, nothing is drawn and the clip is left unchanged.
            System.out.println("Image Null");
        }
    }

    /**
     * 字符串全局替换。
     */
    public static String replaceAll(String source, String search, String replacement)
    {
        try
        {
            String result = source;
            // Each pass replaces only the first match and then searches the new string again from
            // its start, so a match formed by replacement text is replaced too; ("a-b-c", "-",
            // "+") takes two passes to give "a+b+c".
            while (result.indexOf(search) >= 0)
            {
                result = new StringBuffer()
                    .append(result.substring(0, result.indexOf(search)))
                    .append(replacement)
                    .append(result.substring(result.indexOf(search) + search.length()))
                    .toString();
            }
            return result;
        }
        catch (Exception e)
        {
            // Any exception, such as a null source, gives back the source unchanged.
            return source;
        }
    }

    /**
     * 带描边的文字绘制（周围 4 向各偏移 1px 先画描边色，再画主色）。
     */
    public static void drawOutlinedString(Graphics graphics, int fillColor, int outlineColor, String text, int x, int y, int anchor)
    {
        // The outline colour is drawn first at the four 1 px offsets so that the main colour drawn
        // last covers the middle; the graphics colour is left at fillColor afterwards.
        graphics.setColor(outlineColor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.setColor(fillColor);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * 自动换行绘制文字。
     */
    public static void drawWrappedString(Graphics graphics, String text, int x, int y, int maxLineWidth, int anchor, int color)
    {
        graphics.setColor(color);
        // Lines break after a space, comma, question mark or exclamation mark, and they are
        // measured with the font already set on graphics, so that font must be chosen before this
        // call.
        Vector lines = wrapText(text, graphics.getFont(), maxLineWidth, " ,?!");
        for (int lineIdx = 0; lineIdx < lines.size(); ++lineIdx)
        {
            graphics.drawString((String)lines.elementAt(lineIdx), x, y + graphics.getFont().getHeight() * lineIdx, anchor);
        }
    }

    /**
     * 按等级计算攻击（等级 1 固定为 9）。
     */
    public static int attackForLevel(int level)
    {
        // Level 1 gives 9, level 2 gives 10, level 3 gives 15.
        return level == 1 ? 9 : 5 * level;
    }

    /**
     * 按等级计算防御。
     */
    public static int defenseForLevel(int level)
    {
        // Level 0 gives 15, level 3 gives 39.
        return 8 * level + 15;
    }

    /**
     * 按等级计算升级所需经验。
     */
    public static int expForLevel(int level)
    {
        // Level 1 gives 9, level 2 gives 27.
        return 18 * level - 9;
    }

    /**
     * 文字自动换行算法。在 maxWidth 内尽可能多放字符并遇到分隔符时智能断行。
     */
    public static Vector wrapText(String original, Font fontMetric, int maxWidth, String breakChars)
    {
        Vector finalLines = new Vector();
        String remaining = original;
        // cursor holds the length of the previous line and is where the width search for the next
        // line begins.
        int cursor = 1;
        int tempRes = 0;
        try
        {
            while (!remaining.equals(""))
            {
                // A newline at index 0 is not greater than 0, so the cut stays at 0, an empty line
                // is added, and the newline is then removed below. A later newline is used as the
                // cut only if the text before it, minus its last character, is narrower than
                // maxWidth; otherwise the line is cut by width.
                if ((tempRes = remaining.indexOf("\n")) > 0 && fontMetric.stringWidth(remaining.substring(0, tempRes - 1)) >= maxWidth)
                {
                    tempRes = -1;
                }

                if (tempRes == -1)
                {
                    // When the rest is shorter than the previous line, it becomes the final line
                    // without being measured.
                    if (cursor > remaining.length())
                    {
                        tempRes = remaining.length();
                    }
                    else
                    {
                        tempRes = cursor;
                        // The search walks back one character at a time if the start prefix is too
                        // wide, and forward otherwise. It stops at the longest prefix that fits
                        // where one more character would not, or when it reaches the end of the
                        // text.
                        int step = fontMetric.stringWidth(remaining.substring(0, tempRes)) > maxWidth ? -1 : 1;
                        if (tempRes < remaining.length())
                        {
                            // 逐字调整，直到恰好不超过 maxWidth 或到达末尾
                            while ((fontMetric.stringWidth(remaining.substring(0, tempRes)) > maxWidth
                                    || fontMetric.stringWidth(remaining.substring(0, tempRes + 1)) <= maxWidth)
                                    && (tempRes += step) != remaining.length())
                            {
                            }
                        }
                    }

                    // Only a cut that is not at the end is moved back to just after the nearest
                    // break character, which then stays at the end of the line. If none is found
                    // before index 0, the width-based cut is kept and the word is split. With a
                    // five-character width, "ab cd ef" gives "ab " and then "cd ef".
                    if (!breakChars.equals(""))
                    {
                        int tempRes2 = tempRes;
                        if (tempRes < remaining.length())
                        {
                            while (breakChars.indexOf(remaining.substring(tempRes - 1, tempRes)) == -1)
                            {
                                if (--tempRes == 0)
                                {
                                    tempRes = tempRes2;
                                    break;
                                }
                            }
                        }
                    }
                }

                // The cut becomes the next line and cursor takes its length.
                cursor = tempRes;
                finalLines.addElement(remaining.substring(0, tempRes));
                if (tempRes == remaining.length())
                {
                    remaining = "";
                }
                else
                {
                    remaining = remaining.substring(tempRes);
                    // A newline at the cut yields an extra empty line and is dropped, so "ab\ncd"
                    // gives "ab", "" and "cd".
                    if (remaining.substring(0, 1).equals("\n"))
                    {
                        finalLines.addElement("");
                        remaining = remaining.substring(1);
                    }
                }
            }

            return finalLines;
        }
        catch (Exception e)
        {
            // On any exception, such as a null string, the lines collected so far are returned.
            System.out.println(new StringBuffer().append("getSubsection:").append(e).toString());
            return finalLines;
        }
    }

    /**
     * 按等级计算体力。
     */
    public static int hpForLevel(int level)
    {
        // Level 0 gives 20, and each level adds 15: level 2 gives 50.
        return 20 + 15 * level;
    }
}
