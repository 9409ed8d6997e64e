// Stand-in for the robot SDK's servo controller (a device that can't be had here):
// play applies a pose at once, skipping ids that another thread has locked, and logs the angles when they change.
package jp.vstone.RobotLib;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CRobotMotion {
	private final CRobotPose current = new CRobotPose();
	private final Map<Byte, Thread> servoLocks = new HashMap<Byte, Thread>();
	private final Map<Byte, Thread> ledLocks = new HashMap<Byte, Thread>();

	public void ServoOn() { CRobotUtil.Log("CRobotMotion", "servo on"); }

	public synchronized void play(CRobotPose pose, int msec) {
		String before = current.toString();
		apply(pose.angles, current.angles, servoLocks);
		apply(pose.torques, current.torques, servoLocks);
		apply(pose.leds, current.leds, ledLocks);
		String after = current.toString();
		if (!after.equals(before)) CRobotUtil.Log("CRobotMotion", after);
	}

	private static void apply(Map<Byte, Short> from, Map<Byte, Short> to, Map<Byte, Thread> locks) {
		for (Map.Entry<Byte, Short> value : from.entrySet()) {
			Thread owner = locks.get(value.getKey());
			if (owner == null || owner == Thread.currentThread()) to.put(value.getKey(), value.getValue());
		}
	}

	public synchronized CRobotPose getReadPose() {
		CRobotPose pose = new CRobotPose();
		pose.angles.putAll(current.angles);
		return pose;
	}

	public synchronized void LockServoHandle(Byte[] ids) { lock(servoLocks, ids); }

	public synchronized void LockLEDHandle(Byte[] ids) { lock(ledLocks, ids); }

	public synchronized void UnLockServoHandle() { servoLocks.values().removeAll(Collections.singleton(Thread.currentThread())); }

	public synchronized void UnLockLEDHandle() { ledLocks.values().removeAll(Collections.singleton(Thread.currentThread())); }

	private static void lock(Map<Byte, Thread> locks, Byte[] ids) {
		for (Byte id : ids) locks.put(id, Thread.currentThread());
	}

	public int getBatteryVoltage() { return Integer.getInteger("robot.battery", 7400); }
}
