/*
 * Splits an array of text lines into pages that fit the height and paints the current page, with a
 * bobbing arrow while more pages follow. Page index, redraw flag and tick are static, so the
 * static nextPage and prevPage can turn pages without the instance, while setLines resets them.
 * paint pulls the index back into range and draws only while needsRedraw is set.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class HelpPage {
    public static int margin = 20;
    public static int textColor = 0xF7FF1A;
    public static boolean needsRedraw = true;
    
    public static int gap = 11;		//多页时文字左移的间隔
    public static int pageIndex = 0;
    public static int tick = 0;
    public static int pageCount = 0;
    public int height = 0;
    public int width = 0;
    public String[] lines;

    public HelpPage(int width, int height) {
        this.width = width;
        this.height = height;
    }

    private void reset() {
        needsRedraw = true;
        pageIndex = 0;
        tick = 0;
    }

    public final void setLines(String[] strings) {
        reset();
        this.lines = strings;
    }

    public static void nextPage() {
        needsRedraw = true;
        pageIndex++;
        tick++;
    }

    public static void prevPage() {
        needsRedraw = true;
        pageIndex--;
        tick--;
    }

    public final void paint(Graphics g, int mode, int padChars) {
        try {
            int textWidth;
            int linesPerPage;
            String padding;
            if(needsRedraw) {
                // Example: height 320, margin 20 and fontHeight 14 give (320 - 40) / 14 = 20 lines
                // per page. A height that fits no line makes the divisions below throw, and the
                // catch reports it.
                linesPerPage = (this.height - margin * 2) / TextUtil.fontHeight;       //lines per page
                pageCount = 0;
                // Ceiling division: 45 lines at 20 per page give 3 pages, and 40 lines give 2.
                if(this.lines.length % linesPerPage == 0) {
                    pageCount = this.lines.length / linesPerPage;    //page count
                }
                else {
                    pageCount = this.lines.length / linesPerPage + 1;
                }

                // nextPage and prevPage change the index with no check, so it is pulled back here
                // before lines are indexed.
                if(pageIndex > pageCount - 1) {
                   pageIndex = pageCount - 1;
                }
                else if(pageIndex < 0) {
                    pageIndex = 0;
                }

                textColor = 0x000000;     //black color
                textWidth = 0;
                // Mode -1 measures padChars wide characters to get a fixed block width and centres
                // every line by that width, not by its own. With screenWidth 240, textWidth 120
                // and gap 11, a single page starts at x 60 and multi-page text at x 54.
                if(mode == -1) {
                    padding = "";
                    for(int k = 0; k < padChars; k++) {
                        padding = padding + "的";
                    }
                    textWidth = GameScreen.graphics.getFont().stringWidth(padding);
                }

                // Stops early on the last page when it holds fewer than linesPerPage lines.
                for(int line = 0; line < linesPerPage && pageIndex * linesPerPage + line < this.lines.length; line++) {
                    switch(mode) {
                        case -1: 
                        	TextUtil.drawTextDefault(this.lines[pageIndex * linesPerPage + line], pageCount > 1 ? (GameScreen.screenWidth - HelpPage.gap - textWidth) / 2 : (GameScreen.screenWidth - textWidth) / 2, 
                        			margin + TextUtil.fontHeight * line, textColor);
                            break;
                        case 0: 
                        	g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                        	g.setColor(textColor);
                            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));	//小字体
                        	// Anchor 17 is Graphics.HCENTER | Graphics.TOP, so each line is
                        	// centred on the middle of the screen. Modes other than -1 and 0 draw
                        	// no text.
                        	g.drawString(this.lines[pageIndex * linesPerPage + line], GameScreen.screenWidth / 2, margin + TextUtil.fontHeight * line, 17);
                            break;
                    }
                }

                tick++;
                // tick / 2 % 3 * 2 cycles the arrow's y offset through 0, 0, 2, 2, 4, 4 over
                // successive paints, which makes it bob. The arrow is hidden on the last page.
                if(pageIndex != pageCount - 1) {
                	TextUtil.drawArrow(this.width / 2 - 3, this.height - 20 + tick / 2 % 3 * 2, 3, 0xFFFFFF);
                }
            }

            return;
        }
        catch(Exception e) {
        	System.out.println("drawhelppage Error");
        }
    }
}
