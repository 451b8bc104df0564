/*
 * Plays frame-by-frame sprite animations from tables of clip rectangles and per-frame durations.
 * run() arms the player and stop() disarms it. Each DrawMulti call is one tick: it draws the
 * current frame, counts down that frame's duration and advances index, looping back to the first
 * row. The overloads differ only in image type and row layout, and they all share index,
 * current_time and RunTimes, so one instance should drive one table at a time. A return of 1 marks
 * the tick on which the table wrapped.
 */
import javax.microedition.lcdui.Image;

public class FrameAnimation
{
    /**
     * Ticks removed per call by the two overloads that take a position; the other overloads always
     * subtract 1.
     */
    public int timeStep = 1;
    public static int remainTime1 = 0;
    public static int remainTime2 = 0;
    public boolean isRun = false;
    public int RunTimes = 0;
    /**
     * When false, the countdown reloads the same row's duration, so the current frame repeats
     * instead of advancing.
     */
    public boolean isRound = true;
    /**
     * -9999 is a sentinel meaning no duration has been loaded yet; the next draw replaces it with
     * the current row's duration.
     */
    public int current_time = -9999;
    public int index = -1;

    public final void run()
    {
        // Resetting index to 0 and current_time to the sentinel makes the next draw start at the
        // first row with a fresh duration. DrawMulti reads maps[index] directly, so it must follow
        // run() rather than stop(), which leaves index at -1.
        isRun = true;
        RunTimes = 0;
        index = 0;
        current_time = -9999;
        isRound = true;
    }

    public final void stop()
    {
        isRun = false;
        RunTimes = 0;
        current_time = -9999;
        index = -1;
    }

    /**
     * Each maps row is {source x, source y, duration}; the frame is clipped to swidth by sheight
     * and drawn at (x, y).
     */
    public final int DrawMulti(Image image, int x, int y, int[][] maps, int swidth, int sheight)
    {
        int spri = 0;
        if (isRun)
        {
            if (current_time == -9999) current_time = maps[index][2];
            if (current_time > 0) TextUtil.drawImageClipped(image, x, y, maps[index][0], maps[index][1], swidth, sheight);
            current_time -= timeStep;
            if (current_time <= 0)
            {
                // Leftover time carries over. With timeStep 3 and durations {2, 4}, current_time
                // goes from 2 to -1, index moves to 1 and -1 + 4 gives 3, so the loop keeps
                // stepping rows until the remainder is positive.
                while (current_time <= 0)
                {
                    if (isRound)
                    {
                        //turn
                        index++;
                        // Reaching the end wraps to row 0, counts one completed cycle in RunTimes
                        // and makes this call return 1.
                        if (index == maps.length)
                        {
                            index = 0;
                            RunTimes++;
                            spri = 1;
                        }
                    }

                    current_time = current_time + maps[index][2];
                }
            }
        }
        return spri;
    }

    /**
     * Same timing as the Image overload, drawn through TextUtil.drawSprite from an ImageCache.
     */
    public final int DrawMulti(ImageCache image, int x, int y, int[][] maps, int swidth, int sheight)
    {
        int spri = 0;
        if (isRun)
        {
            if (current_time == -9999) current_time = maps[index][2];
            if (current_time > 0) TextUtil.drawSprite(image, x, y, maps[index][0], maps[index][1], swidth, sheight);
            current_time -= timeStep;
            if (current_time <= 0)
            {
                while (current_time <= 0)
                {
                    if (isRound)
                    {
                        //turn
                        index++;
                        if (index == maps.length)
                        {
                            index = 0;
                            RunTimes++;
                            spri = 1;
                        }
                    }

                    current_time = current_time + maps[index][2];
                }
            }
        }
        return spri;
    }

    /**
     * Rows here are {screen x, screen y, source x, source y, width, height, duration}, so each
     * frame carries its own placement; the countdown always drops by 1 regardless of timeStep.
     */
    public final int DrawMulti(Image image, int[][] maps)
    {
        int spri = 0;
        try
        {

            if (isRun)
            {
                if (current_time == -9999) current_time = maps[index][6];
                if (current_time > 0) TextUtil.drawImageClipped(image, maps[index][0], maps[index][1], maps[index][2], maps[index][3], maps[index][4], maps[index][5]);
                current_time--;
                if (current_time <= 0)
                {
                    while (current_time <= 0)
                    {
                        if (isRound)
                        {
                            //turn
                            index++;
                            if (index == maps.length)
                            {
                                index = 0;
                                RunTimes++;
                                spri = 1;
                            }
                        }

                        current_time = current_time + maps[index][6];
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Any exception, such as an out-of-range index when run() was not called, is printed,
            // and the call returns whatever spri held, normally 0.
            System.out.println("ERROR DrawMulti(Image image,int[][] maps)");
            System.out.println(ex);
        }
        return spri;
    }


    public final int DrawMulti(ImageCache image, int[][] maps)
    {
        int spri = 0;
        try
        {

            if (isRun)
            {
                if (current_time == -9999) current_time = maps[index][6];
                if (current_time > 0) TextUtil.drawSprite(image, maps[index][0], maps[index][1], maps[index][2], maps[index][3], maps[index][4], maps[index][5]);
                current_time--;
                if (current_time <= 0)
                {
                    while (current_time <= 0)
                    {
                        if (isRound)
                        {
                            //turn
                            index++;
                            if (index == maps.length)
                            {
                                index = 0;
                                RunTimes++;
                                spri = 1;
                            }
                        }

                        current_time = current_time + maps[index][6];
                    }
                }
            }
        }
        catch (Exception ex)
        {
            System.out.println("ERROR DrawMulti(Image image,int[][] maps)");
            System.out.println(ex);
        }
        return spri;
    }

    /**
     * Each index selects a group of rows drawn together in one tick, all in the seven-value
     * layout; the group's duration comes only from its first row's seventh value.
     */
    public final int DrawMulti(ImageCache image, int[][][] maps)
    {
        int spri = 0;
        try
        {

            if (isRun)
            {
                if (current_time == -9999) current_time = maps[index][0][6];
                if (current_time > 0)
                {

                    for (int i = 0;i < maps[index].length;i++) TextUtil.drawSprite(image, maps[index][i][0], maps[index][i][1], maps[index][i][2], maps[index][i][3], maps[index][i][4], maps[index][i][5]);
                }
                current_time--;
                if (current_time <= 0)
                {
                    while (current_time <= 0)
                    {
                        if (isRound)
                        {
                            //turn
                            index++;
                            if (index == maps.length)
                            {
                                index = 0;
                                RunTimes++;
                                spri = 1;
                            }
                        }

                        current_time = current_time + maps[index][0][6];
                    }
                }
            }
        }
        catch (Exception ex)
        {
            System.out.println("ERROR DrawMulti(Image image,int[][][] maps)");
            System.out.println(ex);
        }
        return spri;
    }
}
