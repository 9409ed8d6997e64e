// Stand-in for the robot SDK's utilities (a device library that can't be had here).
package jp.vstone.RobotLib;

public class CRobotUtil {
	public static void Log(String tag, String message) { System.out.println("[" + tag + "] " + message); }

	public static void Err(String tag, String message) { System.err.println("[" + tag + "] " + message); }

	public static void wait(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
