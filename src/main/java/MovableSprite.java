/*
 * Adds a position to FrameAnimation and moves it one step toward a target on each draw call.
 * Frames are drawn through DrawMulti from either a raw Image or an ImageCache. Both move methods
 * share the same stepping and return code, and hitFlag is only scratch that each call resets to 0
 * before it returns.
 */
import javax.microedition.lcdui.Image;

public class MovableSprite extends FrameAnimation {
    public int posX;
    public int posY;
    public int hitFlag;

    public MovableSprite() {
        super();
        this.posX = -1;
        this.posY = -1;
        this.hitFlag = 0;
    }

    public final void setPosition(int x, int y) {
        this.storePosition(x, y);
        this.run();
    }

    public final int moveOnImage(Image image, int[][] frames, int cellWidth, int cellHeight, int targetX, int targetY, int dx, int dy) {
        if(!this.isRun) {
            return 0;
        }

        int i = 0;
        this.posX += dx;
        this.posY += dy;
        // With dx 0 the else branch runs, so x counts as reached whenever posX is at or to the
        // right of targetX.
        if(dx < 0) {
            if(this.posX <= targetX) {
                this.posX = targetX;
                i = 2;
            }
        }
        else if(this.posX >= targetX) {
            this.posX = targetX;
            i = 2;
        }

        // posY already includes dy, so adding dy again snaps one step early. For example, posY
        // 100, dy -5 and target 92 give 95, then 95 - 5 = 90 <= 92, so posY becomes 92.
        if(dy < 0) {
            if(this.posY + dy <= targetY) {
                this.posY = targetY;
                // hitFlag becomes 2 only when both axes reached the target. If y arrives without
                // x, it becomes 0, and if only x arrives, it stays 0.
                this.hitFlag = i;
            }
        }
        else if(this.posY + dy >= targetY) {
            this.posY = targetY;
            this.hitFlag = i;
        }

        // Drawn offset by FrameAnimation.remainTime1 and remainTime2.
        if(this.DrawMulti(image, this.posX + FrameAnimation.remainTime1, this.posY + FrameAnimation.remainTime2, frames, cellWidth, cellHeight) == 1) {
            ++this.hitFlag;
        }

        // Return codes: 0 still moving, 1 DrawMulti returned 1, 2 both axes arrived, 3 both of
        // these.
        i = this.hitFlag;
        this.hitFlag = 0;
        return i;
    }

    public final int moveOnMap(ImageCache imageObj, int[][] frames, int cellWidth, int cellHeight, int targetX, int targetY, int dx, int dy) {
        if(!this.isRun) {
            return 0;
        }

        int i = 0;
        this.posX += dx;
        this.posY += dy;
        if(dx < 0) {
            if(this.posX <= targetX) {
                this.posX = targetX;
                i = 2;
            }
        }
        else if(this.posX >= targetX) {
            this.posX = targetX;
            i = 2;
        }

        if(dy < 0) {
            if(this.posY + dy <= targetY) {
                this.posY = targetY;
                this.hitFlag = i;
            }
        }
        else if(this.posY + dy >= targetY) {
            this.posY = targetY;
            this.hitFlag = i;
        }

        // Same stepping as moveOnImage; only the drawing source differs.
        if(this.DrawMulti(imageObj, this.posX + FrameAnimation.remainTime1, this.posY + FrameAnimation.remainTime2, frames, cellWidth, cellHeight) == 1) {
            ++this.hitFlag;
        }

        i = this.hitFlag;
        this.hitFlag = 0;
        return i;
    }

    private void storePosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }
}
