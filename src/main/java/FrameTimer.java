/** 帧计时器 */
public final class FrameTimer {

	private static int counter = 0;

	/** 复位值 */
	public static void reset() {
		counter = 0;
	}

	/** 检测时间间隔 */
	public static boolean checkInterval(int interval) {
		// A single static count is shared by every caller; interval 3 returns true on every fourth
		// call.
		counter++;
		if (counter > interval) {
			counter = 0;
			return true;
		}
		return false;
	}

}
