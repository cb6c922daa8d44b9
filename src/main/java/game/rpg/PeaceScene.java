/*
 * Shows a sprite walking diagonally back and forth over a background with a lamp image drawn in
 * front of it. nextState is called once per frame: it draws the scene and then asks
 * resolveEncounter for the state to return. That method waits 64 calls and then shows either a
 * peace prompt or a bandit prompt. Until a confirming key is consumed it returns 1; the peace
 * result adds a month and 100 money and returns 11, and the bandit result returns 8.
 */
package game.rpg;

import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * 和平场景（治安行军）：精灵在场景中来回移动，
 * 等待一段时间后随机判定治安完成或遭遇山贼。
 */
public final class PeaceScene implements Scene
{
    Game game;
    /** 精灵图，[方向][帧] */
    Image[][] sprites;
    Image background;
    Image lampImage;

    /** 精灵在场景中的坐标 */
    int spriteX, spriteY;
    /** 帧映射表中的当前位置 */
    byte frameIndex;
    /** 移动方向：0=右下，1=左上 */
    byte direction;
    /** 判定前的等待计数器 */
    int timer;
    /** 为 true 时停止移动和动画 */
    boolean paused;

    Random random = new Random();

    /** 帧映射表：动画帧序列 */
    public static final byte[] frameMap = {
        0, 0, 0, 0, 0, 0,
        1, 1, 1, 1, 1, 1,
        0, 0, 0, 0, 0, 0,
        2, 2, 2, 2, 2, 2
    };

    public PeaceScene(Game game)
    {
        this.game = game;
        try
        {
            // Sprites are stored as [direction][frame] and loaded from
            // /res/peace_<direction>_<frame>.png; if any load fails, the trace is printed and
            // images not yet loaded stay null.
            this.sprites = new Image[2][3];
            for (int direction = 0; direction < 2; ++direction)
            {
                for (int frameIndex = 0; frameIndex < 3; ++frameIndex)
                {
                    this.sprites[direction][frameIndex]
                        = Image.createImage(new StringBuffer()
                                .append("/res/peace_")
                                .append(direction)
                                .append("_")
                                .append(frameIndex)
                                .append(".png")
                                .toString());
                }
            }

            this.background = Image.createImage("/res/peace_bg.png");
            this.lampImage = Image.createImage("/res/lamp.png");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // This start point equals the left turning bound used by moveLantern.
        this.spriteX = 16;
        this.spriteY = 86;
    }

    /** 释放精灵图资源 */
    public final void update()
    {
        // drawScene indexes sprites, so this must come only after the scene's last nextState call.
        for (int i = 0; i < 2; i++)
        {
            for (int j = 0; j < 3; j++)
            {
                this.sprites[i][j] = null;
            }
        }

        this.sprites = null;
    }

    /**
     * 等待一阵子后随机判定治安完成或遭遇山贼，并显示结果提示。
     */
    private byte resolveEncounter()
    {
        byte stateReturn = 1;

        // The first 64 calls only count. After that each call makes a fresh random roll: a value
        // whose absolute value is at least 15 takes the peace branch, and any other value takes
        // the bandit branch.
        if (this.timer < 64)
        {
            ++this.timer;
        }
        else if (Math.abs(this.random.nextInt()) >= 0xF)
        {
            // 和平通过
            this.game.graphics.setColor(0xFFFFFF);
            // Anchor 17 is HCENTER|TOP, so the text is centred 32 px above the bottom of the
            // screen.
            this.game.graphics.drawString("治安完成", GameData.screenWidth >> 1, GameData.screenHeight - 32, 17);
            this.game.setTexts("确定", "");

            if (this.game.consumeKey(131072, true)
                    || this.game.consumeKey(4096, true)
                    || this.game.consumeKey(131072, true))
            {
                // Months and money change only on the confirming key, not on every frame the prompt
                // is shown.
                ++this.game.playerData.months;
                this.game.playerData.money += 100;
                stateReturn = 11;
            }
        }
        else
        {
            // 遭遇山贼
            this.game.graphics.setColor(0xFFFFFF);
            this.game.graphics.drawString("遭遇山贼", 88, 176, 17);
            this.game.setTexts("确定", "");

            if (this.game.consumeKey(131072, true)
                    || this.game.consumeKey(4096, true)
                    || this.game.consumeKey(131072, true))
            {
                stateReturn = 8;
            }
        }

        return stateReturn;
    }

    /**
     * 渲染场景：绘制风景、对话框、精灵和灯笼，并更新精灵动画。
     */
    private void drawScene()
    {
        // The background is centred horizontally with its top at y 32.
        this.game.graphics.drawImage(this.background, GameData.screenWidth >> 1, 32, 17);
        this.game.drawDialogFrame();
        this.game.drawInfoFrame();

        // Anchor 33 is HCENTER|BOTTOM, so spriteX and spriteY mark the sprite's bottom centre;
        // frameMap holds each frame for 6 calls in the order 0, 1, 0, 2 and wraps after 24 calls.
        this.game.graphics.drawImage(this.sprites[this.direction][frameMap[this.frameIndex]],
                                     this.spriteX, this.spriteY, 33);
        // The lamp is drawn after the sprite, so it covers it where they overlap.
        this.game.graphics.drawImage(this.lampImage, 51, 95, 20);

        if (!this.paused)
        {
            this.moveLantern();
            // 推进帧索引（循环）
            this.frameIndex = (this.frameIndex < frameMap.length - 1)
                ? (byte)(this.frameIndex + 1) : 0;
        }
    }

    /** 绘制场景并返回下一状态 */
    public final byte nextState()
    {
        this.drawScene();
        return this.resolveEncounter();
    }

    /** 推进精灵位置，并在到达边界时反转方向 */
    private void moveLantern()
    {
        // Each call moves 2 px across and 1 px down or up, and direction also selects the sprite
        // row. Starting at (16, 86), the sprite turns at x 132, y 144 after 58 calls and then
        // turns again at x 14, y 85, so after the first trip it swings between x 14 and x 132.
        switch (this.direction)
        {
            case 0:
                // 右下移动
                this.spriteX += 2;
                ++this.spriteY;
                if (this.spriteX > 130)
                {
                    this.direction = 1;
                }
                break;
            case 1:
                // 左上移动
                this.spriteX -= 2;
                --this.spriteY;
                if (this.spriteX < 16)
                {
                    this.direction = 0;
                }
                break;
        }
    }
}
