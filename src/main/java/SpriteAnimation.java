/*
 * Plays a looping sprite animation at a stored position and can slide that position toward a
 * target. start or setPosition arm it; each drawFrame or moveAndDraw call is then one tick. A tick
 * draws the current frame clipped from a sheet, counts down that frame's ticks and advances
 * frameIndex, reporting 1 when a cycle ends.
 */
import javax.microedition.lcdui.Image;

public final class SpriteAnimation
{
    public boolean active = false;
    /**
     * -1 means the current frame's duration has not been loaded yet.
     */
    private int ticksLeft = -1;
    private int frameIndex = -1;
    public int posX = -1;
    public int posY = -1;

    /*初始化所有变量*/
    public final void start()
    {
        //初始化
        active = true;
        frameIndex = 0;
        ticksLeft = -1;
    }

    public final void setPosition(int startX, int startY)
    {
        //设定初始位置
        posX = startX;
        posY = startY;
        start();
    }

    /**
     * Draws clipped portion of image to x,y screen cord.
     */
    private static void drawImageClipped(Image image, int cx, int cy, int cx2, int cy2, int w, int h)
    {
        // Offsets the sheet so its point (cx2, cy2) lands on (cx, cy) and the clip shows a w by h
        // window: cx 10 with cx2 32 draws the image at x -22. The clip stays set on the shared
        // Graphics afterwards.
        GameScreen.graphics.setClip(cx, cy, w, h);
        GameScreen.graphics.drawImage(image, cx - cx2, cy - cy2, 0);
    }

    private int drawFrame(Image image, int mx, int my, int[][] maps, int swidth, int sheight)
    {
        int spri = 0;
        if (active)
        {
            // Rows are {source x, source y, ticks}; a row whose ticks value is -1 ends the cycle
            // there.
            if (frameIndex >= maps.length) frameIndex = 0;
            //ticksLeft决定当前帧还显示多久
            if (ticksLeft == -1) ticksLeft = maps[frameIndex][2];
            //normal: draw image..
            if (ticksLeft > 0)
            {
                drawImageClipped(image, mx, my, maps[frameIndex][0], maps[frameIndex][1], swidth, sheight);
            }

            ticksLeft--;
            if (ticksLeft == 0)
            {
                frameIndex++;
                //播放完一轮，或遇到-1结束标记
                if (frameIndex == maps.length || maps[frameIndex][2] == -1)
                {
                    spri = 1;
                    frameIndex = 0;
                }
                //initialize next timer..
                ticksLeft = maps[frameIndex][2];
            }
        }
        return spri;
    }

    /**
     * Same as the Image version, drawing the ImageCache's image.
     */
    public final int drawFrame(ImageCache image, int mx, int my, int[][] maps, int swidth, int sheight)
    {
        int spri = 0;
        if (active)
        {
            if (frameIndex >= maps.length) frameIndex = 0;
            if (ticksLeft == -1) ticksLeft = maps[frameIndex][2];
            //normal: draw image..
            if (ticksLeft > 0)
            {
                drawImageClipped(image.image, mx, my, maps[frameIndex][0], maps[frameIndex][1], swidth, sheight);
            }

            ticksLeft--;
            if (ticksLeft == 0)
            {
                frameIndex++;
                //播放完一轮，或遇到-1结束标记
                if (frameIndex == maps.length || maps[frameIndex][2] == -1)
                {
                    spri = 1;
                    frameIndex = 0;
                }
                //initialize next timer..
                ticksLeft = maps[frameIndex][2];
            }
        }
        return spri;
    }

    //向目标位置移动并绘制动画
    public final int moveAndDraw(ImageCache image, int[][] maps, int spritewidth, int spriteheight, int x, int y, int spx, int spy)
    {
        if (active == true)
        {
            int spri = 0;
            posX += spx;
            posY += spy;
            // Each axis scores 1 once it reaches or passes its target, snapping to it; a score of
            // 1 is cleared, so 2 means both axes arrived. Adding 1 for a finished cycle gives 0 to
            // 3. With spx 4, posX 96 and x 100, posX snaps to 100, and spy 0 with posY equal to y
            // makes 2.
            if (spx < 0 && posX <= x)
            {
                posX = x;
                spri++;
            }
            if (spx > 0 && posX >= x)
            {
                posX = x;
                spri++;
            }
            if (spx == 0 && posX == x)
            {
                spri++;
            }
            if (spy < 0 && posY <= y)
            {
                posY = y;
                spri++;
            }
            if (spy > 0 && posY >= y)
            {
                posY = y;
                spri++;
            }
            if (spy == 0 && posY == y)
            {
                spri++;
            }
            if (spri == 1) spri = 0;
            if (drawFrame(image.image, posX, posY, maps, spritewidth, spriteheight) == 1) spri++;
            return spri;
        }
        else
            return 0;
    }
}
