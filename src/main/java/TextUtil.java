/*
 * Static helpers for the game screen: a converter between decimal numbers and a 33-symbol code, a
 * full-screen alpha fade, border and diagonal wipe transitions, text wrapping and drawing, sprite
 * and digit blitting, and small clock and random helpers. All drawing goes through
 * GameScreen.graphics, and every helper that draws sets the clip itself and leaves it set. The
 * fade (setShadow, drawShadow, isShadowActive) and the wipe (initScroll, stepScroll) each keep
 * their progress in public static fields; each is started once and then stepped by repeated calls.
 */
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 字符串处理
public final class TextUtil {

	/**
	 * Height of the small system font, read once in the static block.
	 */
	public static int fontHeight = 0;
	/**
	 * Holds 33 symbols, and a symbol's index is its digit value in convertCode; M is absent from
	 * the table and serves as padding.
	 */
	public static char[] baseChars = null;
	/** 错误计数 */
	public static int errorCount = 0;

	static {
		// Runs on the first use of the class and needs GameScreen.graphics to exist by then.
		GameScreen.graphics.setFont(Font
				.getFont(Font.FACE_SYSTEM, 0,Font.SIZE_SMALL));
		fontHeight = GameScreen.graphics.getFont().getHeight();
		baseChars = new char[] { '1', '7', '2', '5', '4', '6', '8', '9', '3', 'N', 'P', 'B',
				'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'Q', 'R', 'S',
				'T', 'U', 'V', 'W', 'X', 'Y', 'Z', 'A', 'L' };
	}

	/**
	 * radix 10 decodes a symbol code into a decimal string, and any other radix encodes a decimal
	 * string into symbols left-padded with M to six. Round trip: "42" is 1*33+9, which gives
	 * symbols '7' and 'N', so the result is "MMMM7N"; decoding "MMMM7N" strips the Ms and returns
	 * "42".
	 */
	public static String convertCode(String code, int radix) {
		String result = "";
		long value = 0L;
		long digitIndex = 0L;
		if (radix == 10) {
			// 去掉前导的 M
			int length = code.length();
			// Each pass strips at most one leading M, and there are as many passes as characters,
			// so every leading M is removed.
			for (int i = 0; i < length; i++) {
				String first;
				if ((first = code.substring(0, 1)).equals("M")) {
					code = code.substring(1, code.length());
				}
			}

			for (int k = code.length() - 1; k >= 0; k--) {
				int digit = 0;
				char c = code.charAt(k);
				// A symbol not found in the table counts as digit 0.
				for (int j = 0; j < baseChars.length; j++) {
					if (c == baseChars[j]) {
						digit = j;
						break;
					}
				}
				// weight is 33 raised to the symbol's distance from the right end.
				long weight = 1L;
				for (int p = 0; p < digitIndex; p++) {
					weight *= baseChars.length;
				}
				value += digit * weight;
				digitIndex++;
			}
			result = result + value;
		} else {
			long rem;
			long num = Long.parseLong(code);
			int base = baseChars.length;
			String digits;
			// Remainders come out least significant first and are reversed below.
			for (digits = new String(); num >= base; num /= base) {
				rem = num % base;
				digits = digits
						+ baseChars[Integer.parseInt(String.valueOf(rem))];
			}

			digits = digits
					+ baseChars[Integer.parseInt(String.valueOf(num))];
			for (int i = 0; i < digits.length(); i++) {
				result = result + digits.charAt(digits.length() - 1 - i);
			}

			int length = result.length();
			// Pads to six symbols; a longer result is left as it is.
			for (int i = 0; i < 6 - length; i++) {
				result = "M" + result;
			}
		}
		return result;
	}

	public static void printLine(String s) {
		System.out.println(s);
	}

	public static void printInt(int i) {
		System.out.println(i);
	}

	// /////////////////////////////////////////////////////
	// / Time and Color Animation
	// //////////////////////////////////////////////////////

	public static int[] shadow;
	/**
	 * shadowAlpha is the starting alpha, currentAlpha is the alpha drawn now, and alphaRemain is
	 * the stopping alpha, 255 minus the start.
	 */
	public static int shadowAlpha, alphaRemain, currentAlpha;
	/**
	 * True from setShadow until drawShadow reaches the stopping alpha.
	 */
	public static boolean isActive = false;

	/**
	 * 设置渐变色
	 * 
	 * @param color
	 * @param fromAlpha
	 * @param alphaStep
	 */
	public static void setShadow(int color, int fromAlpha, int alphaStep) {
		// Only fromAlpha 0 (fading toward 255) and 255 (fading toward 0) reach a stopping point,
		// and for 255 a positive step is negated. Each drawShadow adds alphaStep*2, so 0 with step
		// 5 stops on the 26th call, clamped from 260 to 255. The row buffer is allocated at screen
		// width and reused until isShadowActive frees it.
		try {
			isActive = true;
			if (shadow == null) {
				shadow = new int[GameScreen.screenWidth];
			}
			for (int i = 0; i < shadow.length; i++) {
				shadow[i] = color;
			}
			shadowAlpha = fromAlpha;
			currentAlpha = shadowAlpha;
			alphaRemain = 255 - fromAlpha;
			if (fromAlpha == 255 && alphaStep > 0)
				alphaStep = 0 - alphaStep;
			// scrollStep is shared with the wipe transition, so calling initScroll after this
			// changes the fade speed.
			scrollStep = alphaStep * 2;
		} catch (Exception e) {
			System.out.println("F.setShadow() ERROR ");
			return;
		}
	}

	/**
	 * 检测是否为渐变状态
	 */
	public static boolean isShadowActive() {
		// Once the fade has ended the row buffer is released, so the next setShadow allocates a
		// fresh one.
		if (!isActive) {
			shadow = null;
			System.gc();
		}
		return isActive;
	}

	/**
	 * 绘制渐变色
	 */
	public static void drawShadow() {
		try {
			currentAlpha += scrollStep;
			if ((alphaRemain == 255 && currentAlpha >= alphaRemain)
					|| (alphaRemain == 0 && currentAlpha <= alphaRemain)) {
				currentAlpha = alphaRemain;
				isActive = false;
			}
			for (int i = 0; i < shadow.length; i++) {
				// Each pixel keeps its RGB and gets the new alpha in its top byte.
				shadow[i] = (currentAlpha << 24) | (shadow[i] & 0xffffff);
			}
			GameScreen.graphics.setClip(0, 0, GameScreen.screenWidth,
					GameScreen.screenHeight);
			// A single row buffer, drawn with alpha processing on every screen row, covers the
			// whole screen.
			for (int i = 0; i < GameScreen.screenHeight; i++) {
				GameScreen.graphics.drawRGB(shadow, 0, GameScreen.screenWidth,
						0, i, GameScreen.screenWidth, 1, true);
			}
		} catch (Exception e) {
			System.out.println("F.ScreenShadow() ERROR ");
			return;
		}
	}

	/**
	 * Mode 10 uses firstCol, topRows, colCount and bottomRows as the per-step growth of the left,
	 * top, right and bottom bands, with offsetX, topOffset, rightEdge and bottomEdge as their
	 * anchors. Mode 20 reuses colCount as band thickness, firstCol as band length and offsetX as
	 * the starting x.
	 */
	public static int screenWidth, screenHeight, cellStep;
	public static int firstCol, offsetX, colCount, rightEdge;
	public static int topRows, topOffset, bottomRows, bottomEdge;
	public static int scrollMode, scrollEnd, scrollStart, scrollStep;

	/**
	 * 进行滚动初始化
	 * 
	 * @param type
	 *            : 滚动方式
	 * @param cell
	 *            : 边框大小
	 * @param start
	 *            : 开始亮度
	 * @param end
	 *            : 结束亮度
	 * @param step
	 *            : 步长
	 */
	public static void initScroll(int type, int cell, int start, int end,
			int step, int offset, int moreStep) {
		// scrollStart and scrollEnd are step counters, and the step direction follows their order,
		// except that mode 20 forces +1.
		scrollMode = type;
		scrollStart = start;
		scrollEnd = end;
		screenWidth = GameScreen.screenWidth;
		screenHeight = GameScreen.screenHeight;
		if (scrollEnd > start) {
			scrollStep = 1;
		} else {
			scrollStep = -1;
		}
		switch (scrollMode) {
		case 10:
			cellStep = moreStep;
			// Each growth value is a ceiling division, and its anchor is pulled back by the
			// rounding. For example, cell 8 and step 20 give firstCol 3 and offsetX 20-24=-4; on a
			// 240 px screen colCount is 220/8 rounded up to 28, and rightEdge is 20+224=244.
			firstCol = step
					/ cell
					+ (step % cell == 0 ? 0 : 1);
			offsetX = step - firstCol * cell;
			colCount = (screenWidth - step)
					/ cell
					+ ((screenWidth - step)
							% cell == 0 ? 0 : 1);
			rightEdge = step + colCount * cell;
			topRows = offset
					/ cell
					+ (offset % cell == 0 ? 0 : 1);
			topOffset = offset - topRows * cell;
			bottomRows = (screenHeight - offset)
					/ cell
					+ ((screenHeight - offset) % cell == 0 ? 0 : 1);
			bottomEdge = offset + bottomRows * cell;
			break;
		case 20:
			scrollStep = 1;
			colCount = step;
			// The band starts at -firstCol, fully off screen to the left. Start 0 runs from count
			// 0 to (H+W)/step+1, and start 1 runs from there to (firstCol+W+H)/step+1.
			firstCol = screenHeight + screenWidth + step;
			offsetX = -firstCol;
			if (start == 0) {
				scrollStart = 0;
				scrollEnd = (screenHeight + screenWidth) / step + 1;
			} else if (start == 1) {
				scrollStart = (screenHeight + screenWidth) / step + 1;
				scrollEnd = (firstCol + screenWidth + screenHeight) / colCount
						+ 1;
			}
			break;
		}
	}

	/**
	 * 滚动画面
	 */
	public static boolean stepScroll() {
		// Draws one frame of the transition and advances it. In mode 10 it returns true once the
		// bands have been drawn at scrollEnd; mode 20 always returns false.
		switch (scrollMode) {
		default:
			break;
		case 10:
			// 左边
			fillRect(offsetX, 0, scrollStart * firstCol, screenHeight, 0);
			fillRect(offsetX + scrollStart * firstCol, 0, 1, screenHeight,
					cellStep);
			// 上边
			fillRect(0, topOffset, screenWidth, scrollStart * topRows, 0);
			fillRect(0, topOffset + scrollStart * topRows, screenWidth, 1,
					cellStep);
			// 右边
			fillRect(rightEdge - scrollStart * colCount, 0, scrollStart
					* colCount, screenHeight, 0);
			fillRect(rightEdge - scrollStart * colCount, 0, 1, screenHeight,
					cellStep);
			// 下边
			fillRect(offsetX + scrollStart * firstCol + 1, bottomEdge
					- scrollStart * bottomRows, screenWidth, scrollStart
					* bottomRows, 0);
			fillRect(offsetX + scrollStart * firstCol + 1, bottomEdge
					- scrollStart * bottomRows, screenWidth, 1, cellStep);

			// The counter is checked after drawing, so the frame at scrollEnd is drawn before true
			// is returned.
			if (scrollStep == 1) {
				if (scrollStart < scrollEnd) {
					scrollStart += scrollStep;
					break;
				}
				return true;
			}
			if (scrollStep == -1) {
				if (scrollStart > scrollEnd) {
					scrollStart += scrollStep;
					break;
				}
				return true;
			}
			break;
		case 20:
			scrollStart += scrollStep;
			// Each row of colCount height is shifted one band thickness further left than the row
			// above, giving a stepped diagonal edge.
			for (int i = 0; i < screenHeight / colCount + 1; i++) {
				fillRect(offsetX + (scrollStart - i) * colCount, i * colCount,
						firstCol, colCount, cellStep);
			}
			break;
		}
		return false;
	}

	/**
	 * Negative sizes are flipped and the origin moved, so x=10 with w=-4 fills x 6..9. The clip is
	 * set to the rectangle and left that way.
	 */
	public static void fillRect(int x, int y, int w, int h, int color) {
		if (w < 0) {
			x += w;
			w = -w;
		}
		if (h < 0) {
			y += h;
			h = -h;
		}
		GameScreen.graphics.setClip(x, y, w, h);
		GameScreen.graphics.setColor(color);
		GameScreen.graphics.fillRect(x, y, w, h);
	}

	// ///////////////////////////////////////////////////
	// ////// Text Draw //////wrapText() measureLine()
	// ////////////////////////////////////////////////////

	public static String[] wrapText(String text, int width, boolean useSize) {
		// Each pass cuts the next line with measureLine and drops a trailing newline from it. A 0
		// result means the rest fits, and the rest becomes the last line, which is empty when the
		// text ends in a newline. useSize counts every character as the font height wide instead
		// of its own width.
		int totalWidth = 0;
		Vector<String> wrappedWords = new Vector<String>();
		// Sets the same small font that drawTextAligned and drawTextTop use, so the widths match.
		GameScreen.graphics.setFont(Font.getFont(0, 0,Font.SIZE_SMALL));
		do {
			totalWidth = measureLine(text, GameScreen.graphics.getFont(), width,
					false, useSize);
			if (totalWidth == 0) {
				wrappedWords.addElement(text);
				if (wrappedWords.size() > 0) {
					String[] wrapedStr = new String[wrappedWords.size()];
					for (int i = 0; i < wrappedWords.size(); i++) {
						wrapedStr[i] = (String) wrappedWords.elementAt(i);
					}
					return wrapedStr;
				}
				return null;
			}
			String subLine = "";
			if (text.charAt(totalWidth - 1) == '\n') {
				subLine = text.substring(0, totalWidth - 1);
			} else {
				subLine = text.substring(0, totalWidth);
			}
			wrappedWords.addElement(subLine);
			text = text.substring(totalWidth, text.length());
		} while (true);
	}

	/**
	 * Returns how many characters to cut for the next line, or 0 when the whole text fits. With
	 * width 20 and 6-px characters, the fourth character reaches 24 and 3 is returned. A first
	 * character wider than the width still returns 1, so wrapText always moves on.
	 */
	private static int measureLine(String text, Font font, int width,
			boolean useLen, boolean useSize) {
		int len = 0;
		int ret = 0;
		for (int index = 0; index < text.length(); index++) {
			// A newline at index k returns k+1, so the cut includes it; a newline at index 0
			// returns 1, giving an empty line.
			if (text.charAt(index) == '\n') {
				if (index == 0) {
					return ret + 1;
				}
				return ret + 2;
			}
			if (useSize) {
				len = len + font.getHeight();
			} else {
				len = len + font.charWidth(text.charAt(index));
			}
			if (len > width) {
				if (useLen) {
					for (int index2 = ret; index2 >= 0; index2--) {
						if (text.charAt(index2) < '\u0030'
								|| text.charAt(index2) >= '\u0080') {
							ret = index2;
							break;
						}
					}
				}
				return ret + 1;
			}
			ret = index;
		}
		return 0;
	}

	public static void drawImageClipped(Image image, int dstX, int dstY,
			int srcX, int sryY, int srcW, int srcH) {
		// The clip limits drawing to a srcW by srcH window, and the image is shifted so its (srcX,
		// sryY) point lands at the destination; anchor 0 means TOP|LEFT. Only origins past the
		// right or bottom edge are skipped.
		if (dstX < GameScreen.screenWidth && dstY < GameScreen.screenHeight) {
			GameScreen.graphics.setClip(dstX, dstY, srcW, srcH);
			GameScreen.graphics.drawImage(image, dstX - srcX, dstY - sryY, 0);
		}
	}

	/**
	 * Does the same windowed draw as drawImageClipped, taking the image from an ImageCache.
	 */
	public static void drawSprite(ImageCache cls, int x, int y,
			int startX, int startY, int width, int height) {
		if (x < GameScreen.screenWidth && y < GameScreen.screenHeight) {
			GameScreen.graphics.setClip(x, y, width, height);
			GameScreen.graphics.drawImage(cls.image, x - startX, y - startY,
					0);
		}
	}

	public static void drawTextAligned(int color, String text, int x, int y,
			int anchor) {
		GameScreen.graphics.setClip(0, 0, GameScreen.screenWidth,
				GameScreen.screenHeight);
		GameScreen.graphics.setColor(color);
		GameScreen.graphics.setFont(Font.getFont(0, 0,Font.SIZE_SMALL));
		GameScreen.graphics.drawString(text, x, y, anchor);
	}

	public static void drawTextTop(int color, String text, int x, int y) {
		GameScreen.graphics.setColor(color);
		GameScreen.graphics.setFont(Font.getFont(0, 0,Font.SIZE_SMALL));
		GameScreen.graphics.setClip(0, 0, GameScreen.screenWidth,
				GameScreen.screenHeight);
		GameScreen.graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the absolute value, taking each digit d from a strip where it sits at sx+d*myw. For
	 * example, -305 with myw 8 reads source x sx+24, sx and sx+40, drawn at x, x+8 and x+16.
	 */
	public static void drawNumber(ImageCache src, int num, int x,
			int y, int sx, int sy, int myw, int myh) {
		if (num < 0)
			num = 0 - num;
		String snum = "" + num;
		for (int i = 0; i < snum.length(); i++) {
			drawImageClipped(src.image, x + i * myw, y, 
					sx + Character.digit(snum.charAt(i), 10) * myw, sy, myw, myh);
		}
	}

	public static void drawTextDefault(String text, int dstX, int dstY, int paint) {
		drawTextAligned(paint, text, dstX, dstY, Graphics.TOP
				| Graphics.LEFT);
	}

	/**
	 * Each call seeds a new Random from the clock. The shift pair clears the sign bit, so -5
	 * becomes 2147483643 and the result lies in 0..num-1 for positive num; num 0 throws
	 * ArithmeticException.
	 */
	public static int randomInt(int num) {
		long now = System.currentTimeMillis();
		Random r = new Random(now);
		int base = r.nextInt();
		base = base << 1;
		base = base >>> 1;
		return base % num;
	}

	/**
	 * Draws a 5-step triangle in colour h: 0 points left and 1 points right (both 5 wide and 9
	 * tall), while 2 points up and 3 points down (both 9 wide and 5 tall).
	 */
	public static void drawArrow(int x, int y, int h, int ary_height) {
		switch (ary_height) {
		case 0:
			for (int i = 0; i < 5; i++) {
				TextUtil.fillRect(x + i, y + 4 - i, 1, 1 + 2 * i, h);
			}
			break;
		case 1:
			for (int i = 0; i < 5; i++) {
				TextUtil.fillRect(x + i, y + i, 1, 1 + 2 * (4 - i), h);
			}
			break;
		case 2:
			for (int i = 0; i < 5; i++) {
				TextUtil.fillRect(x + 4 - i, y + i, 1 + 2 * i, 1, h);
			}
			break;
		case 3:
			for (int i = 0; i < 5; i++) {
				TextUtil.fillRect(x + 4 - i, y + 8 - i, 1 + 2 * i, 1, h);
			}
			break;
		}
	}

	/**
	 * Returns year, month 1..12, day, hour 0..23, minute and second. Calendar months count from 0,
	 * hence the +1, while the logged line shows the raw month.
	 */
	public static int[] getDateTime() {
		int[] dt = new int[6];
		Calendar calendar = Calendar.getInstance();
		System.out
				.println("time = " + calendar.get(Calendar.YEAR) + " "
						+ calendar.get(Calendar.MONTH) + " "
						+ calendar.get(Calendar.DATE) + " "
						+ calendar.get(Calendar.HOUR_OF_DAY) + " "
						+ calendar.get(Calendar.MINUTE));

		dt[0] = calendar.get(Calendar.YEAR);
		dt[1] = calendar.get(Calendar.MONTH) + 1;
		dt[2] = calendar.get(Calendar.DATE);
		dt[3] = calendar.get(Calendar.HOUR_OF_DAY);
		dt[4] = calendar.get(Calendar.MINUTE);
		dt[5] = calendar.get(Calendar.SECOND);

		return dt;
	}

}
