// Stand-in for the robot SDK's pose (a device library that can't be had here): servo angles, torques and LEDs by id.
package jp.vstone.RobotLib;

import java.util.Map;
import java.util.TreeMap;

public class CRobotPose {
	final Map<Byte, Short> angles = new TreeMap<Byte, Short>();
	final Map<Byte, Short> torques = new TreeMap<Byte, Short>();
	final Map<Byte, Short> leds = new TreeMap<Byte, Short>();

	private static void put(Map<Byte, Short> map, Byte[] ids, Short[] values) {
		for (int i = 0; i < ids.length; i++) map.put(ids[i], values[i]);
	}

	public void SetPose(Byte[] ids, Short[] angles) { put(this.angles, ids, angles); }

	public void SetTorque(Byte[] ids, Short[] torques) { put(this.torques, ids, torques); }

	public void SetLed(Byte[] ids, Short[] values) { put(this.leds, ids, values); }

	public void addServoAngle(byte id, short angle) {
		Short old = angles.get(id);
		angles.put(id, (short) ((old == null ? 0 : old) + angle));
	}

	/** The servo angles as "id:angle" pairs, the way the motion logs them. */
	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<Byte, Short> angle : angles.entrySet()) {
			text.append(text.length() == 0 ? "" : " ").append(angle.getKey()).append(':').append(angle.getValue());
		}
		return text.toString();
	}
}
