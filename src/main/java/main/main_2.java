package main;

import java.util.Random;

import jp.co.garlerix.mymain;
import jp.vstone.RobotLib.CRobotMem;
import jp.vstone.RobotLib.CRobotMotion;
import jp.vstone.linphone.LinphonecConnector;

/** The program's start: sets up the robot and runs the job its argument names (LinphoneTest by default). */
public class main_2 {

	/**
	 * Shared state: run sets mem and motion here, and the tests read motion, mem and
	 * linphonecConnector from these fields.
	 */
	public static class GlobalVariable {
		public static final boolean TRUE = true;
		public static CRobotMotion motion;
		public static CRobotMem mem;
		public static Random random = new Random();
		public static LinphonecConnector linphonecConnector;
	}

	public static void main(String[] args) throws Exception {
		// exits at once: a battery or watchdog thread would hold the program until it next wakes
		System.exit(run(args.length > 0 ? args[0] : "LinphoneTest"));
	}

	/** Sets up the robot and runs the job; the exit status: 0, or 2 for a job it doesn't know. */
	public static int run(String job) throws Exception {
		// Both are made anew on every run, so each job starts from a fresh pose and audio level.
		GlobalVariable.mem = new CRobotMem();
		GlobalVariable.motion = new CRobotMotion();
		mymain robot = new mymain();
		if (job.equals("LinphoneTest")) {
			robot.LinphoneTest();
		} else if (job.equals("CallTest")) {
			robot.CallTest();
		} else if (job.equals("CallFriendTest")) {
			robot.CallFriendTest();
		} else {
			System.err.println("usage: main.main_2 [LinphoneTest|CallTest|CallFriendTest]");
			return 2;
		}
		return 0;
	}
}
