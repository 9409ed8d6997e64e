// Stand-in for the robot SDK's shared memory (a device that can't be had here): the audio level the VU meter writes.
package jp.vstone.RobotLib;

import java.util.concurrent.atomic.AtomicInteger;

public class CRobotMem {
	public final AtomicInteger AouioDiff = new AtomicInteger(Integer.getInteger("robot.audio", 0));
}
