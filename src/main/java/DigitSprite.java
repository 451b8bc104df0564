/**
 * Draws an integer as a row of digit cells cut from one image strip, each cell moving from the
 * setup position toward a target row through moveOnImage. setup must run before drawNumber,
 * because it fixes the start position and the origin that every digit is placed from. drawNumber
 * rewrites the shared slots table for each digit, so a digit's frame offset holds only for its own
 * draw call.
 */
public final class DigitSprite extends MovableSprite {
    public int originX = -1;
    public int originY = -1;
    public int value;
    int[][] slots;

    public DigitSprite() {
        super();
        this.slots = new int[1][3];
    }

    public final void setup(int x, int y, int value) {
        this.setPosition(x, y);
        this.value = value;
        this.originX = x;
        // The target row sits 20 pixels above the starting y, and the starting x is also the left
        // edge of the first digit.
        this.originY = y - 20;
        this.slots[0][0] = 0;
        this.slots[0][1] = 0;
        this.slots[0][2] = 0;
    }

    public final int drawNumber(ImageCache imageObj, int[][] frames, int cellWidth, int cellHeight, int dx, int dy) {
        int result = 0;
        if(!this.isRun) {
            return 0;
        }

        String digits = "" + this.value;

        int base = frames[0][0];
        if(this.slots.length != frames.length) {
            this.slots = new int[frames.length][3];
        }
        for(int j = 0; j < frames.length; ++j) {
            this.slots[j][0] = frames[j][0];
            this.slots[j][1] = frames[j][1];
            this.slots[j][2] = frames[j][2];
        }
        for(int i = 0; i < digits.length(); ++i) {
            // each digit picks its cell in the strip by offsetting the base x
            for(int j = 0; j < frames.length; ++j) {
                // Example: with base 0, cellWidth 8 and value 42, the digit '4' uses strip x 32
                // and '2' uses strip x 16, and the two cells are drawn 8 pixels apart.
                this.slots[j][0] = base + Character.digit(digits.charAt(i), 10) * cellWidth;
            }
            
            // Only x is reset for each digit; posY is kept, so moveOnImage's vertical step carries
            // over from one digit to the next. Only the last digit's result is returned.
            this.setPosition(this.originX + i * cellWidth, this.posY);
            result = this.moveOnImage(imageObj.image, this.slots, cellWidth, cellHeight, this.originX + i * cellWidth, this.originY, dx, dy);
        }

        return result;
    }
}
