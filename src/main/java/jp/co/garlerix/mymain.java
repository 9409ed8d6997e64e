/*
 * Runs a robot through a linphonec session. It restarts the vumeter service, kills any old
 * linphonec process and starts a LinphonecConnector held in GlobalVariable. It then loops, waiting
 * at least 33 ms per pass, to play idle poses and to turn plain and interruptible messages into
 * servo motions, settings changes or shutdown. A second thread moves servo 1 from the audio level
 * in GlobalVariable.mem, and both loops stop once isExit becomes nonzero. SendBatteryThread and
 * SendWatchdogThread start background loops that last while the connector reports a connection.
 * CallTest and CallFriendTest each start their own connector, place one outgoing call, follow it
 * until it drops and then tear the connector and process down.
 */
package jp.co.garlerix;

import java.util.ArrayList;
import java.util.Arrays;

import jp.vstone.RobotLib.CRobotPose;
import jp.vstone.RobotLib.CRobotUtil;
import jp.vstone.linphone.LinphonecConnector;
import jp.vstone.sotatalk.SpeechRecog;

import main.main_2.GlobalVariable;

public class mymain {

	/**
	 * Last pose built or read by the main loop; the servo 1 thread keeps its own local pose
	 * instead.
	 */
	public CRobotPose pose;
	/**
	 * Written by the main loop on every pass and by the battery reporter thread, so it holds
	 * whichever reading came last.
	 */
	public int batteryVoltage;
	/**
	 * Holds the most recent battery reporter. Each reporter keeps running only while it is the
	 * thread stored here, so starting a new one retires the older one at its next check; volatile
	 * so that check sees the new value.
	 */
	public volatile Thread batteryThread;
	public String linphonecMessage = "";
	public String linphonecInterruptibleMessage = "";

	/**
	 * Shared stop flag. Any nonzero value ends both the main loop of LinphoneTest and the servo 1
	 * thread it starts; volatile so a write made in one thread is seen by the other.
	 */
	public volatile int isExit = 0;
	/**
	 * A value of 1 turns auto answer on in SetAutoAnswerMode; any other value turns it off.
	 */
	public int useAutoAnswer = 0;
	public String time_string;
	public SpeechRecog.RecogResult recogresult;

	/**
	 * Runs until a message or a long spell of low battery sets isExit. If isPowerOff was set on
	 * the way out, the device is powered off after cleanup.
	 */
	public void LinphoneTest() throws SpeechRecog.SpeechRecogAbortException {

		// Aborts with SpeechRecogAbortException when the GlobalVariable.TRUE flag is false; every
		// public method here starts with the same guard.
		if (!GlobalVariable.TRUE) {
			throw new SpeechRecog.SpeechRecogAbortException("default");
		}

		GlobalVariable.motion.ServoOn();

		boolean isIdle = true;
		int idleCount = 0;
		int lowBatteryCount = 0;
		int isPowerOff = 0;

		// On JVM exit, such as on a kill signal, kills linphonec and stops vumeter. Each step has
		// its own try block, so a failure in the first still lets the second run.
		Runtime.getRuntime().addShutdownHook(
				new Thread(() -> {
					try {
						CRobotUtil.Log(getClass().getSimpleName(), "Kill signal is received, start to kill linphonec");
						final String[] cmd1 = {"/bin/sh", "-c", "killall linphonec"};
						Process p1 = Runtime.getRuntime().exec(cmd1);
						p1.waitFor();
						p1.destroy();
						Thread.sleep(2000);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					try {
						CRobotUtil.Log(getClass().getSimpleName(), "Kill signal is received, start to kill VUMeter");
						final String[] cmd1 = {"/bin/sh", "-c", "systemctl stop vumeter"};
						Process p1 = Runtime.getRuntime().exec(cmd1);
						p1.waitFor();
						p1.destroy();
						Thread.sleep(1000);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					System.out.println("shutdown..");
				})
		);

		// Stop VUMeter --->
		try {
			// Stopping vumeter and then starting it below restarts the service. Each shell command
			// is waited on and followed by a pause before the next step.
			final String[] cmd = {"/bin/sh", "-c", "systemctl stop vumeter"};
			Process p = Runtime.getRuntime().exec(cmd);
			p.waitFor();
			p.destroy();
			Thread.sleep(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Stop VUMeter <---

		// Start VUMeter --->
		try {
			final String[] cmd = {"/bin/sh", "-c", "systemctl start vumeter"};
			Process p = Runtime.getRuntime().exec(cmd);
			p.waitFor();
			p.destroy();
			Thread.sleep(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Start VUMeter <---

		try {
			// Kills any linphonec still running before a new connector is created, so the new one
			// does not start beside an older process.
			final String[] cmd = {"/bin/sh", "-c", "killall linphonec"};
			Process p = Runtime.getRuntime().exec(cmd);
			p.waitFor();
			p.destroy();
			Thread.sleep(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Initialize and start the linphone --->
		GlobalVariable.linphonecConnector = new LinphonecConnector();
		// The config file, launch command and friend list path are set before start();
		// SetAutoAnswerMode then works on the connector just started.
		GlobalVariable.linphonecConnector.SetLinphonecConfigFile("/etc/linphone/.linphonerc");
		GlobalVariable.linphonecConnector.InitLinphonecConnector("linphonec -C");
		GlobalVariable.linphonecConnector.SetFrinedListPath("/etc/linphone/friendlist");
		GlobalVariable.linphonecConnector.start();
		// Enable or disable call capability --->
		SetAutoAnswerMode();
		// Enable or disable call capability <---
		// Initialize and start the linphone <---

		// Set the initial position --->
		pose = new CRobotPose();
		// Each Byte in the first array pairs by position with the Short after it, e.g. servo 3 to
		// -500 and servo 5 to 500, with torque 0 for servos 3 and 5 and 100 for the rest. The 1000
		// ms wait after play lets the move finish before the threads start.
		pose.SetPose(new Byte[]{ 1,  3,   5,   6, 7,  8}, new Short[] {0,  -500, 500, 0, -50, 0});
		pose.SetTorque(new Byte[]{1,  3,   5,   6, 7,  8}, new Short[] {100,  0, 0, 100, 100, 100});
		pose.SetLed(new Byte[] {0, 1, 2}, new Short[] {0, -255, 0});

		GlobalVariable.motion.play(pose, 1000);
		CRobotUtil.wait(1000);
		// Set the initial position <---

		Thread th = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					ArrayList<Byte> svList = new ArrayList<Byte>();
					ArrayList<Byte> LEDList = new ArrayList<Byte>();

					// Locks servo 1 for this thread. LEDList stays empty, so the LED lock and
					// unlock calls are skipped.
					svList.addAll(Arrays.asList(new Byte[] {1}));
					if(svList.size() > 0)GlobalVariable.motion.LockServoHandle(svList.toArray(new Byte[]{}));
					if(LEDList.size() > 0)GlobalVariable.motion.LockLEDHandle(LEDList.toArray(new Byte[]{}));

					int volumeValue = 0;
					CRobotPose pose;

					// "Lips" motion for talking --->
					while (isExit == 0) {

						// The audio level is divided by 10 and capped at 4 to pick a target. For
						// example 27 gives 2 and moves servo 1 to 600. Levels 0 to 9 go to 0 over
						// 600 ms, 10 to 19 to 400, and 30 to 39 to 800. A level of 40 or more
						// lands in default, which returns servo 1 to 0. The loop pauses 30 ms
						// between reads.
						volumeValue = GlobalVariable.mem.AouioDiff.get();
						volumeValue = volumeValue / 10;
						if (volumeValue > 4) {
							volumeValue = 4;
						}

						switch (volumeValue) {
							case 0:
								pose = new CRobotPose();
								pose.SetPose(new Byte[]{1}, new Short[]{0});
								pose.SetTorque(new Byte[]{1}, new Short[]{100});
								GlobalVariable.motion.play(pose, 600);
								break;
							case 1:
								pose = new CRobotPose();
								pose.SetPose(new Byte[]{1}, new Short[]{400});
								pose.SetTorque(new Byte[]{1}, new Short[]{100});
								GlobalVariable.motion.play(pose, 300);
								break;
							case 2:
								pose = new CRobotPose();
								pose.SetPose(new Byte[]{1}, new Short[]{600});
								pose.SetTorque(new Byte[]{1}, new Short[]{100});
								GlobalVariable.motion.play(pose, 300);
								break;
							case 3:
								pose = new CRobotPose();
								pose.SetPose(new Byte[]{1}, new Short[]{800});
								pose.SetTorque(new Byte[]{1}, new Short[]{100});
								GlobalVariable.motion.play(pose, 300);
								break;
							default:
								pose = new CRobotPose();
								pose.SetPose(new Byte[]{1}, new Short[]{0});
								pose.SetTorque(new Byte[]{1}, new Short[]{100});
								GlobalVariable.motion.play(pose, 300);
								break;
						}
						CRobotUtil.wait(30);
					}
					// "Lips" motion for talking <---

					if(svList.size() > 0)GlobalVariable.motion.UnLockServoHandle();
					if(LEDList.size() > 0)GlobalVariable.motion.UnLockLEDHandle();

				} catch (Exception e) {
					CRobotUtil.Err("jp.vstone.block.thread", "例外が発生しました。");
					e.printStackTrace();
				}
			}
		});
		th.start();

		// Counts loop passes until the next idle pose, or, when not idle, until the next idleCount
		// step.
		int idleIPTime = 0;
		while (isExit == 0) {

			if (isIdle) {
				if (idleIPTime == 0) {
					// When the countdown reaches 0, a pose is picked with nextInt(3) and played
					// over 2500 ms. Each pose keeps servos 3 and 5 at -500 and 500 and varies
					// servos 6 and 7.
					switch (GlobalVariable.random.nextInt(3)) {
						case 0:
							pose = new CRobotPose();
							pose.SetPose(new Byte[]{ 1,  3,   5,   6, 7,  8},
									new Short[] {0, -500, 500, 600, 0, 0});
							pose.SetTorque(new Byte[]{1,  3,   5,   6, 7,  8},
									new Short[] {100, 0, 0, 100, 100, 100});
							pose.SetLed(new Byte[] {0, 1, 2}, new Short[] {0, -255, 0});
							GlobalVariable.motion.play(pose, 2500);
							break;
						case 1:
							pose = new CRobotPose();
							pose.SetPose(new Byte[]{ 1,  3,   5,   6, 7,  8},
									new Short[] {0, -500, 500, -600, 0, 0});
							pose.SetTorque(new Byte[]{1,  3,   5,   6, 7,  8},
									new Short[] {100, 0, 0, 100, 100, 100});
							pose.SetLed(new Byte[] {0, 1, 2}, new Short[] {0, -255, 0});
							GlobalVariable.motion.play(pose, 2500);
							break;
						case 2:
							pose = new CRobotPose();
							pose.SetPose(new Byte[]{ 1,  3,   5,   6, 7,  8},
									new Short[] {0, -500, 500, -600, 450, 0});
							pose.SetTorque(new Byte[]{1,  3,   5,   6, 7,  8},
									new Short[] {100, 0, 0, 100, 100, 100});
							pose.SetLed(new Byte[] {0, 1, 2}, new Short[] {0, -255, 0});
							GlobalVariable.motion.play(pose, 2500);
							break;
						case 3:
							pose = new CRobotPose();
							pose.SetPose(new Byte[]{ 1,  3,   5,   6, 7,  8},
									new Short[] {0, -500, 500, 600, 450, 0});
							pose.SetTorque(new Byte[]{1,  3,   5,   6, 7,  8},
									new Short[] {100, 0, 0, 100, 100, 100});
							pose.SetLed(new Byte[] {0, 1, 2}, new Short[] {0, -255, 0});
							GlobalVariable.motion.play(pose, 2500);
							break;
						case 4:
							pose = new CRobotPose();
							pose.SetPose(new Byte[]{ 1,  3,   5,   6, 7,  8},
									new Short[] {0, -500, 500, 0, 450, 0});
							pose.SetTorque(new Byte[]{1,  3,   5,   6, 7,  8},
									new Short[] {100, 0, 0, 100, 100, 100});
							pose.SetLed(new Byte[] {0, 1, 2}, new Short[] {0, -255, 0});
							GlobalVariable.motion.play(pose, 2500);
							break;
						case 5:
							pose = new CRobotPose();
							pose.SetPose(new Byte[]{ 1,  3,   5,   6, 7,  8},
									new Short[] {0, -500, 500, 0, -450, 0});
							pose.SetTorque(new Byte[]{1,  3,   5,   6, 7,  8},
									new Short[] {100, 0, 0, 100, 100, 100});
							pose.SetLed(new Byte[] {0, 1, 2}, new Short[] {0, -255, 0});
							GlobalVariable.motion.play(pose, 2500);
							break;
						case 6:
							pose = new CRobotPose();
							pose.SetPose(new Byte[]{ 1,  3,   5,   6, 7,  8},
									new Short[] {0, -500, 500, 0, 0, -450});
							pose.SetTorque(new Byte[]{1,  3,   5,   6, 7,  8},
									new Short[] {100, 0, 0, 100, 100, 100});
							pose.SetLed(new Byte[] {0, 1, 2}, new Short[] {0, -255, 0});
							GlobalVariable.motion.play(pose, 2500);
							break;
						case 7:
							pose = new CRobotPose();
							pose.SetPose(new Byte[]{ 1,  3,   5,   6, 7,  8},
									new Short[] {0, -500, 500, 0, 0, 450});
							pose.SetTorque(new Byte[]{1,  3,   5,   6, 7,  8},
									new Short[] {100, 0, 0, 100, 100, 100});
							pose.SetLed(new Byte[] {0, 1, 2}, new Short[] {0, -255, 0});
							GlobalVariable.motion.play(pose, 2500);
							break;
						default:
							pose = new CRobotPose();
							pose.SetPose(new Byte[]{ 1,  3,   5,   6, 7,  8},
									new Short[] {0, -500, 500, 0, 0, 0});
							pose.SetTorque(new Byte[]{1,  3,   5,   6, 7,  8},
									new Short[] {100, 0, 0, 100, 100, 100});
							pose.SetLed(new Byte[] {0, 1, 2}, new Short[] {0, -255, 0});
							GlobalVariable.motion.play(pose, 2500);
							break;
					}
					// The next idle pose comes after 75 to 99 passes. With at least 33 ms per
					// pass, that is at least about 2.5 to 3.3 s.
					idleIPTime = GlobalVariable.random.nextInt(25) + 75;
				} else {
					idleIPTime -= 1;
				}
			} else {
				//No Idle Processing
				if (idleIPTime == 0) {
					// While not idle, idleCount grows by one every 61 passes (60 decrements plus
					// the pass at 0). Five such rounds, roughly 305 passes or at least about 10 s
					// with no motion command, make the check below return the robot to idle.
					idleCount += 1;
					idleIPTime = 60;
				} else {
					idleIPTime -= 1;
				}
			}

			// Sets the pace of the whole loop and of every countdown above.
			CRobotUtil.wait(33);

			// A null result means no message is waiting. The exact words "end", "linphoneend" and
			// "terminate" are matched first; anything else is checked by prefix in default.
			linphonecMessage = GlobalVariable.linphonecConnector.GetMessageFromLinphonec();
			if (linphonecMessage != null) {
				CRobotUtil.Log(getClass().getSimpleName(), linphonecMessage);

				switch (linphonecMessage) {
					default:
						// "SetBatteryFreqency,2000" splits to a second field of "2000" and starts
						// a reporter that runs every 2000 ms. A missing or non-numeric value gives
						// 1000, and anything below 1000 is raised to 1000.
						if (linphonecMessage.startsWith("SetBatteryFreqency")) {
							String[] tmpvalues = linphonecMessage.split(",", 0);
							int tmpFreq = 0;
							try {
								tmpFreq = Integer.parseInt(tmpvalues[1]);
							} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
								tmpFreq = 1000;
							}
							if (tmpFreq < 1000) tmpFreq = 1000;   // Set 1sec. as minimum value
							SendBatteryThread(tmpFreq);
						} else if (linphonecMessage.startsWith("SetWatchdogFreqency")) {
							// Same parsing for the watchdog. A missing or bad value gives 300000
							// ms, and the floor is 60000 ms.
							String[] tmpvalues = linphonecMessage.split(",", 0);
							int tmpFreq = 0;
							try {
								tmpFreq = Integer.parseInt(tmpvalues[1]);
							} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
								tmpFreq = 300000;
							}
							if (tmpFreq < 60000) tmpFreq = 60000;   // Set 1min. as minimum value
							SendWatchdogThread(tmpFreq);
						}
						break;
					// "end" stops the loop and marks power off; "linphoneend" below only stops the
					// loop.
					case "end":
						CRobotUtil.Log(getClass().getSimpleName(), "This robot will be poweroff");
						isExit = 1;
						isPowerOff = 1;
						break;
					case "linphoneend":
						CRobotUtil.Log(getClass().getSimpleName(), "This project will finish ");
						isExit = 1;
						break;
					// "terminate" ends and joins the current connector, kills linphonec twice with
					// 1 s pauses, and starts a new connector with the same settings, so the loop
					// carries on for the next call.
					case "terminate":
						CRobotUtil.Log(getClass().getSimpleName(), "This call will finish");
						GlobalVariable.linphonecConnector.SendCommandToLinphonec("terminate");
						if (GlobalVariable.linphonecConnector != null) {
							GlobalVariable.linphonecConnector.EndLinphonecConnector();
							try {
								GlobalVariable.linphonecConnector.join();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

						// kill only the linphonec process
						try {
							final String[] cmd = {"/bin/sh", "-c", "killall linphonec"};
							Process p = Runtime.getRuntime().exec(cmd);
							p.waitFor();
							p.destroy();
							Thread.sleep(1000);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// kill only the linphonec process
						try {
							final String[] cmd = {"/bin/sh", "-c", "killall linphonec"};
							Process p = Runtime.getRuntime().exec(cmd);
							p.waitFor();
							p.destroy();
							Thread.sleep(1000);
						} catch (Exception e) {
							e.printStackTrace();
						}

						// Initialize and start the linphone --->
						GlobalVariable.linphonecConnector = new LinphonecConnector();
						GlobalVariable.linphonecConnector.SetLinphonecConfigFile("/etc/linphone/.linphonerc");
						GlobalVariable.linphonecConnector.InitLinphonecConnector("linphonec -C");
						GlobalVariable.linphonecConnector.SetFrinedListPath("/etc/linphone/friendlist");
						GlobalVariable.linphonecConnector.start();
						// Enable or disable call capability --->
						SetAutoAnswerMode();
						// Enable or disable call capability <---
						// Initialize and start the linphone <---
						break;
				}
			}

			// Interruptible messages drive motions. Each named motion case sets isIdle to false
			// and idleCount to 0, which restarts the roughly 10 s count back to idle. Face and
			// Hand commands in default leave the idle state as it is.
			linphonecInterruptibleMessage = GlobalVariable.linphonecConnector.GetInterruptibleMessageFromLinphonec();
			if (linphonecInterruptibleMessage != null) {
				CRobotUtil.Log(getClass().getSimpleName(), linphonecInterruptibleMessage);

				switch (linphonecInterruptibleMessage) {
					case  "hug":
						// Saves the current pose so it can be restored at the end. The three hug
						// cases match except for servo 8, which is 0 here, 750 in "rhug" and -750
						// in "lhug". The two 1000 ms waits cover the move and a 1 s hold. Servos 3
						// and 5 then go to -500 and 500 with torque 0 before the saved pose
						// returns.
						CRobotPose tmpPose = GlobalVariable.motion.getReadPose();
						pose = new CRobotPose();
						pose.SetPose(new Byte[]{1,  3,   5,   6, 7,  8},
								new Short[] {0,  250, -250, 0, 0, 0});
						pose.SetTorque(new Byte[]{1,  3,   5,   6, 7,  8},
								new Short[] {100, 100, 100, 100, 100, 100});
						pose.SetLed(new Byte[] {0, 1, 2}, new Short[] {0, -255, 0});
						GlobalVariable.motion.play(pose, 1000);
						CRobotUtil.wait(1000);
						CRobotUtil.wait(1000);
						pose = new CRobotPose();
						pose.SetPose(new Byte[]{3,  5  },
								new Short[] {-500, 500});
						pose.SetTorque(new Byte[]{3,  5},
								new Short[] {0, 0  });
						GlobalVariable.motion.play(pose, 1000);
						CRobotUtil.wait(1000);
						GlobalVariable.motion.play(tmpPose, 1000);
						CRobotUtil.wait(1000);

						idleCount = 0;
						isIdle = false;
						break;
					case  "rhug":
						// tmpPose, declared in the "hug" case, stays in scope for the rest of the
						// switch block, so later cases only assign it.
						tmpPose = GlobalVariable.motion.getReadPose();
						pose = new CRobotPose();
						pose.SetPose(new Byte[]{1,  3,   5,   6, 7,  8},
								new Short[] {0,  250, -250, 0, 0, 750});
						pose.SetTorque(new Byte[]{1,  3,   5,   6, 7,  8},
								new Short[] {100, 100, 100, 100, 100, 100});
						pose.SetLed(new Byte[] {0, 1, 2}, new Short[] {0, -255, 0});
						GlobalVariable.motion.play(pose, 1000);
						CRobotUtil.wait(1000);
						CRobotUtil.wait(1000);
						pose = new CRobotPose();
						pose.SetPose(new Byte[]{3,  5  },
								new Short[] {-500, 500});
						pose.SetTorque(new Byte[]{3,  5},
								new Short[] {0, 0  });
						GlobalVariable.motion.play(pose, 1000);
						CRobotUtil.wait(1000);
						GlobalVariable.motion.play(tmpPose, 1000);
						CRobotUtil.wait(1000);

						idleCount = 0;
						isIdle = false;
						break;
					case  "lhug":
						tmpPose = GlobalVariable.motion.getReadPose();
						pose = new CRobotPose();
						pose.SetPose(new Byte[]{1,  3,   5,   6, 7,  8},
								new Short[] {0,  250, -250, 0, 0, -750});
						pose.SetTorque(new Byte[]{1,  3,   5,   6, 7,  8},
								new Short[] {100, 100, 100, 100, 100, 100});
						pose.SetLed(new Byte[] {0, 1, 2}, new Short[] {0, -255, 0});
						GlobalVariable.motion.play(pose, 1000);
						CRobotUtil.wait(1000);
						CRobotUtil.wait(1000);
						pose = new CRobotPose();
						pose.SetPose(new Byte[]{3,  5},
								new Short[] {-500, 500});
						pose.SetTorque(new Byte[]{3,  5},
								new Short[] {0, 0});
						GlobalVariable.motion.play(pose, 1000);
						CRobotUtil.wait(1000);
						GlobalVariable.motion.play(tmpPose, 1000);
						CRobotUtil.wait(1000);

						idleCount = 0;
						isIdle = false;
						break;
					case "look":
						tmpPose = GlobalVariable.motion.getReadPose();
						// Locks servo 6 while it swings to 700 and then to -700, allowing 2 s for
						// each. The lock is released before the saved pose is restored.
						ArrayList<Byte> svList = new ArrayList<Byte>();
						ArrayList<Byte> LEDList = new ArrayList<Byte>();

						svList.addAll(Arrays.asList(new Byte[] {6}));
						if(svList.size() > 0)GlobalVariable.motion.LockServoHandle(svList.toArray(new Byte[]{}));
						if(LEDList.size() > 0)GlobalVariable.motion.LockLEDHandle(LEDList.toArray(new Byte[]{}));
						pose = new CRobotPose();
						pose.SetPose(new Byte[]{6}, new Short[]{700});
						pose.SetTorque(new Byte[]{6}, new Short[]{100});
						GlobalVariable.motion.play(pose, 2000);
						CRobotUtil.wait(2000);
						pose = new CRobotPose();
						pose.SetPose(new Byte[]{6}, new Short[]{-700});
						pose.SetTorque(new Byte[]{6}, new Short[]{100});
						GlobalVariable.motion.play(pose, 2000);
						CRobotUtil.wait(2000);

						// Change to safe position --->
						if(svList.size() > 0)GlobalVariable.motion.UnLockServoHandle();
						if(LEDList.size() > 0)GlobalVariable.motion.UnLockLEDHandle();
						GlobalVariable.motion.play(tmpPose, 1000);
						CRobotUtil.wait(1000);
						// Change to safe position <---

						idleCount = 0;
						isIdle = false;
						break;
					case "roll":
						tmpPose = GlobalVariable.motion.getReadPose();
						// svList and LEDList from the "look" case are reused here as new lists.
						// Servos 7 and 8 are locked. Servo 8 goes to -750, then to 750 with servo
						// 1 at 0, and then the saved pose returns.
						svList = new ArrayList<Byte>();
						LEDList = new ArrayList<Byte>();

						svList.addAll(Arrays.asList(new Byte[] {7, 8}));
						if(svList.size() > 0)GlobalVariable.motion.LockServoHandle(svList.toArray(new Byte[]{}));
						if(LEDList.size() > 0)GlobalVariable.motion.LockLEDHandle(LEDList.toArray(new Byte[]{}));
						pose = new CRobotPose();
						pose.SetPose(new Byte[]{8}, new Short[]{-750});
						pose.SetTorque(new Byte[]{8}, new Short[]{100});
						GlobalVariable.motion.play(pose, 2000);
						CRobotUtil.wait(2000);
						pose = new CRobotPose();
						pose.SetPose(new Byte[]{1, 8}, new Short[]{0, 750});
						pose.SetTorque(new Byte[]{1, 8}, new Short[]{100, 100});
						GlobalVariable.motion.play(pose, 2000);
						CRobotUtil.wait(2000);

						// Change to safe position --->
						if(svList.size() > 0)GlobalVariable.motion.UnLockServoHandle();
						if(LEDList.size() > 0)GlobalVariable.motion.UnLockLEDHandle();
						GlobalVariable.motion.play(tmpPose, 1000);
						CRobotUtil.wait(1000);
						// Change to safe position <---

						idleCount = 0;
						isIdle = false;
						break;
					case "idle":
						// Setting idleCount to 5 makes the check after the switch keep the robot
						// idle.
						idleCount = 5;
						isIdle = true;
						break;
					case "right":
						// Relative moves add +200 or -200 to servo 6 (right, left) or servo 7 (up,
						// down) on the pose just read and play it over 1000 ms. This case does not
						// wait here.
						pose = GlobalVariable.motion.getReadPose();
						pose.addServoAngle((byte) 6, (short) 200);
						GlobalVariable.motion.play(pose, 1000);
						idleCount = 0;
						isIdle = false;
						break;
					case "left":
						pose = GlobalVariable.motion.getReadPose();
						pose.addServoAngle((byte) 6, (short) -200);
						GlobalVariable.motion.play(pose, 1000);
						idleCount = 0;
						isIdle = false;
						break;
					case "up":
						pose = GlobalVariable.motion.getReadPose();
						pose.addServoAngle((byte) 7, (short) 200);
						GlobalVariable.motion.play(pose, 1000);
						idleCount = 0;
						isIdle = false;
						break;
					case "down":
						pose = GlobalVariable.motion.getReadPose();
						pose.addServoAngle((byte) 7, (short) -200);
						GlobalVariable.motion.play(pose, 1000);
						idleCount = 0;
						isIdle = false;
						break;
					case "nod":
						tmpPose = GlobalVariable.motion.getReadPose();
						svList = new ArrayList<Byte>();
						LEDList = new ArrayList<Byte>();

						// Servo 7 goes to 300 over 1000 ms, then to -300 over 500 ms, and then the
						// saved pose returns.
						svList.addAll(Arrays.asList(new Byte[] {7, 8}));
						if(svList.size() > 0)GlobalVariable.motion.LockServoHandle(svList.toArray(new Byte[]{}));
						if(LEDList.size() > 0)GlobalVariable.motion.LockLEDHandle(LEDList.toArray(new Byte[]{}));

						pose = new CRobotPose();
						pose.SetPose(new Byte[]{7}, new Short[]{300});
						pose.SetTorque(new Byte[]{7}, new Short[]{100});
						pose.SetLed(new Byte[] {0, 1, 2}, new Short[] {0, -255, 0});
						GlobalVariable.motion.play(pose, 1000);
						CRobotUtil.wait(1000);
						pose = new CRobotPose();
						pose.SetPose(new Byte[]{7}, new Short[]{-300});
						pose.SetTorque(new Byte[]{7}, new Short[]{100});
						GlobalVariable.motion.play(pose, 500);
						CRobotUtil.wait(500);

						// Change to safe position --->
						if(svList.size() > 0)GlobalVariable.motion.UnLockServoHandle();
						if(LEDList.size() > 0)GlobalVariable.motion.UnLockLEDHandle();
						GlobalVariable.motion.play(tmpPose, 1000);
						CRobotUtil.wait(1000);
						// Change to safe position <---

						idleCount = 0;
						isIdle = false;
						break;
					default:

						// Face and Hand commands are comma separated and start from the pose just
						// read. For example "FaceOffset,50,-20,10" adds 100 to servo 6, -20 to
						// servo 7 and 10 to servo 8. Every Face form with a yaw doubles it, and
						// the short cast keeps only 16 bits, so a yaw above 16383 wraps. A missing
						// field or non-numeric value throws, and this method does not catch it. An
						// unknown command name still replays the read pose.
						if (linphonecInterruptibleMessage.startsWith("Face") || linphonecInterruptibleMessage.startsWith("Hand")) {
							pose = GlobalVariable.motion.getReadPose();
							String tmpvalues[] = linphonecInterruptibleMessage.split(",", 0);

							if (tmpvalues[0].equals("FaceOffset")) {
								short tmpYaw = Short.parseShort(tmpvalues[1]);
								tmpYaw = (short) (tmpYaw * 2);
								pose.addServoAngle((byte) 6, tmpYaw);
								pose.addServoAngle((byte) 7, Short.parseShort(tmpvalues[2]));
								pose.addServoAngle((byte) 8, Short.parseShort(tmpvalues[3]));
							} else if (tmpvalues[0].equals("FaceSet")) {
								short tmpYaw = Short.parseShort(tmpvalues[1]);
								tmpYaw = (short) (tmpYaw * 2);
								// "FaceSet,y,p,r,m" sets servo 6 to 2y, servo 7 to p, servo 8 to
								// r, and servo 1 to m from the fifth field.
								pose.SetPose(new Byte[]{1, 6, 7, 8},
										new Short[]{Short.parseShort(tmpvalues[4]), tmpYaw, Short.parseShort(tmpvalues[2]), Short.parseShort(tmpvalues[3])});
							} else if (tmpvalues[0].equals("FaceSetYawPitch")) {
								short tmpYaw = Short.parseShort(tmpvalues[1]);
								tmpYaw = (short) (tmpYaw * 2);
								pose.SetPose(new Byte[]{6, 7},
										new Short[]{tmpYaw, Short.parseShort(tmpvalues[2])});
							} else if (tmpvalues[0].equals("FaceSetYaw")) {
								short tmpYaw = Short.parseShort(tmpvalues[1]);
								tmpYaw = (short) (tmpYaw * 2);
								pose.SetPose(new Byte[]{6}, new Short[]{tmpYaw});
							} else if (tmpvalues[0].equals("FaceSetPitch")) {
								pose.SetPose(new Byte[]{7}, new Short[]{Short.parseShort(tmpvalues[1])});
							} else if (tmpvalues[0].equals("FaceSetRoll")) {
								pose.SetPose(new Byte[]{8}, new Short[]{Short.parseShort(tmpvalues[1])});
							} else if (tmpvalues[0].equals("HandLRSet")) {
								// Hand commands set servos 3 and 5 to absolute values, e.g.
								// "HandLRSet,-300,300" sets servo 3 to -300 and servo 5 to 300.
								pose.SetPose(new Byte[]{3, 5},
										new Short[]{Short.parseShort(tmpvalues[1]), Short.parseShort(tmpvalues[2])});
							} else if (tmpvalues[0].equals("HandLSet")) {
								pose.SetPose(new Byte[]{3}, new Short[]{Short.parseShort(tmpvalues[1])});
							} else if (tmpvalues[0].equals("HandRSet")) {
								pose.SetPose(new Byte[]{5}, new Short[]{Short.parseShort(tmpvalues[1])});
							}
							GlobalVariable.motion.play(pose, 1000);
							CRobotUtil.wait(1000);
						}
						break;
					case "default":
						break;
				}
			}

			// Once idleCount reaches 5 the robot goes idle. It stays idle until a motion case sets
			// isIdle false with idleCount at 0, and clamping at 5 keeps the count from growing
			// while idle.
			if (idleCount >= 5) {
				idleCount = 5;
				isIdle = true;
			} else if (isIdle == true) {
				idleCount = 5;
				isIdle = true;
			} else {
				isIdle = false;
			}

			batteryVoltage = GlobalVariable.motion.getBatteryVoltage();
			int tmpBatteryValue = batteryVoltage;
			// A reading from 1 to 6499 counts as low. A reading of 0 or less, or of 6500 and up,
			// resets the run, so only unbroken runs of low readings count.
			if (tmpBatteryValue < 6500 && tmpBatteryValue > 0) {
				lowBatteryCount++;
			} else {
				lowBatteryCount = 0;
			}

			// 1000 low readings in a row, at 33 ms or more each, means at least about 33 s of low
			// battery. The code then plays a sound, waits 10 s, sends "Shutdown" as a chat
			// message, waits 5 s, and exits with power off set.
			if (lowBatteryCount >= 1000) {
				// battery has been low for 1000 consecutive checks
				try {
					final String[] cmd = {"/bin/sh", "-c", "aplay resource/wavtemptts0.wav"};
					Process p = Runtime.getRuntime().exec(cmd);
					
					p.waitFor();
					p.destroy();
				} catch (Exception e) {
					e.printStackTrace();
				}
				CRobotUtil.wait(10000);
				GlobalVariable.linphonecConnector.SendChatMessageToLinphonec("Shutdown");
				CRobotUtil.wait(5000);
				isExit = 1;
				isPowerOff = 1;
			}
		}

		// Cleanup after the loop ends and joins the connector thread, kills linphonec and stops
		// vumeter. It powers off only when "end" or low battery set isPowerOff.
		if (GlobalVariable.linphonecConnector != null) {
			GlobalVariable.linphonecConnector.EndLinphonecConnector();
			try {
				GlobalVariable.linphonecConnector.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// kill only the linphonec process
		try {
			final String[] cmd = {"/bin/sh", "-c", "killall linphonec"};
			Process p = Runtime.getRuntime().exec(cmd);
			p.waitFor();
			p.destroy();
			Thread.sleep(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 	Stop VUMeter --->
		try {
			final String[] cmd = {"/bin/sh", "-c", "systemctl stop vumeter"};
			Process p = Runtime.getRuntime().exec(cmd);
			p.waitFor();
			p.destroy();
			Thread.sleep(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 	Stop VUMeter <---

		if (isPowerOff == 1) {
			try {
				final String[] cmd = {"/bin/sh", "-c", "poweroff"};
				Process p = Runtime.getRuntime().exec(cmd);
				p.waitFor();
				p.destroy();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Applies useAutoAnswer to the current connector, so GlobalVariable.linphonecConnector must
	 * already be set; both start paths in LinphoneTest call this right after start(). When auto
	 * answer is disabled, the friend list path is set again.
	 */
	public void SetAutoAnswerMode() throws SpeechRecog.SpeechRecogAbortException {

		if (!GlobalVariable.TRUE) throw new SpeechRecog.SpeechRecogAbortException("default");

		if (useAutoAnswer == 1) {
			GlobalVariable.linphonecConnector.SetAutoAnswer("enabled");
		} else {
			GlobalVariable.linphonecConnector.SetAutoAnswer("disabled");
			GlobalVariable.linphonecConnector.SetFrinedListPath("/etc/linphone/friendlist");
		}
	}


	/**
	 * Starts a thread that logs a line every frequency ms while the connector reports a
	 * connection. It reads GlobalVariable.linphonecConnector on every pass, so a connector
	 * replaced after "terminate" is the one checked. Unlike the battery reporter, it never
	 * compares itself to a stored thread, so it ends only when the connection drops or an
	 * exception occurs.
	 */
	public void SendWatchdogThread(final int frequency) throws SpeechRecog.SpeechRecogAbortException {
		if (!GlobalVariable.TRUE) throw new SpeechRecog.SpeechRecogAbortException("default");
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (GlobalVariable.linphonecConnector.IsConnected()) {
						CRobotUtil.Log(getClass().getSimpleName(), "watchdog signal was received");
						CRobotUtil.wait(frequency);
					}
				} catch (Exception e) {
					CRobotUtil.Err("jp.vstone.block.thread", "例外が発生しました。");
					e.printStackTrace();
				}
			}
		});
		th.start();
	}


	/**
	 * Starts a thread that reads the battery every frequency ms and sends it as a chat message
	 * such as "Battery:7400". batteryThread is set before start, so the new thread passes its own
	 * check and any older reporter exits at its next check.
	 */
	public void SendBatteryThread(final int frequency) throws SpeechRecog.SpeechRecogAbortException {
		if (!GlobalVariable.TRUE) throw new SpeechRecog.SpeechRecogAbortException("default");
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (GlobalVariable.linphonecConnector.IsConnected() && batteryThread == Thread.currentThread()) {
						batteryVoltage = GlobalVariable.motion.getBatteryVoltage();
						String tmpBatteryMessage = "Battery:" + Integer.toString(batteryVoltage);
						GlobalVariable.linphonecConnector.SendChatMessageToLinphonec(tmpBatteryMessage);
						CRobotUtil.wait(frequency);
					}
				} catch (Exception e) {
					CRobotUtil.Err("jp.vstone.block.thread", "例外が発生しました。");
					e.printStackTrace();
				}
			}
		});
		batteryThread = th;
		th.start();
	}


	/**
	 * Kills linphonec, starts a fresh connector and waits 5 s before calling a fixed SIP address.
	 * While the call is connected, messages are polled every 33 ms, and "terminate" ends the
	 * connector and kills linphonec.
	 */
	public void CallTest() throws SpeechRecog.SpeechRecogAbortException {

		if (!GlobalVariable.TRUE) throw new SpeechRecog.SpeechRecogAbortException("default");

		// kill only the linphonec process
		try {
			final String[] cmd = {"/bin/sh", "-c", "killall linphonec"};
			Process p = Runtime.getRuntime().exec(cmd);
			p.waitFor();
			p.destroy();
			Thread.sleep(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}

		GlobalVariable.linphonecConnector = new LinphonecConnector();
		GlobalVariable.linphonecConnector.SetLinphonecConfigFile("/etc/linphone/.linphonerc");
		GlobalVariable.linphonecConnector.InitLinphonecConnector("linphonec -C");
		GlobalVariable.linphonecConnector.SetFrinedListPath("/etc/linphone/friendlist");
		GlobalVariable.linphonecConnector.start();
		CRobotUtil.wait(5000);

		try {
			GlobalVariable.linphonecConnector.SendCommandToLinphonec("call sip:user01@sip.example");
			// Checks IsConnected up to five times, once per second (i = 0, 1000, ..., 4000). A
			// call not connected after about 5 s skips the message loop.
			for (int i = 0; i < 5000; i = i + 1000) {
				if (GlobalVariable.linphonecConnector.IsConnected()) break;
				CRobotUtil.wait(1000);
			}

			if (GlobalVariable.linphonecConnector.IsConnected()) {
				while (GlobalVariable.linphonecConnector.IsConnected()) {
					linphonecMessage = GlobalVariable.linphonecConnector.GetMessageFromLinphonec();
					if (linphonecMessage != null) {
						CRobotUtil.Log(getClass().getSimpleName(), linphonecMessage);
						
						switch(linphonecMessage){
							default:
								break;
							case "terminate":
								CRobotUtil.Log(getClass().getSimpleName(), "This call will finish");
								GlobalVariable.linphonecConnector.SendCommandToLinphonec("terminate");
								if (GlobalVariable.linphonecConnector != null) {
									GlobalVariable.linphonecConnector.EndLinphonecConnector();
									try {
										GlobalVariable.linphonecConnector.join();
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								// kill only the linphonec process
								try {
									final String[] cmd = {"/bin/sh", "-c", "killall linphonec"};
									Process p = Runtime.getRuntime().exec(cmd);
									p.waitFor();
									p.destroy();
									Thread.sleep(1000);
								} catch (Exception e) {
									e.printStackTrace();
								}
								isExit = 1;
								break;
						}
					}
					CRobotUtil.wait(33);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}


		// Teardown runs whether the call connected, failed or ended with "terminate", so the
		// connector may be ended and linphonec killed a second time.
		if (GlobalVariable.linphonecConnector != null) {
			GlobalVariable.linphonecConnector.EndLinphonecConnector();
			try {
				GlobalVariable.linphonecConnector.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// kill only the linphonec process
		try {
			final String[] cmd = {"/bin/sh", "-c", "killall linphonec"};
			Process p = Runtime.getRuntime().exec(cmd);
			p.waitFor();
			p.destroy();
			Thread.sleep(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Follows the same flow as CallTest, except that the number to call comes from the friend list
	 * through a fixed nickname.
	 */
	public void CallFriendTest() throws SpeechRecog.SpeechRecogAbortException {

		if (!GlobalVariable.TRUE) throw new SpeechRecog.SpeechRecogAbortException("default");

		// kill only the linphonec process
		try {
			final String[] cmd = {"/bin/sh", "-c", "killall linphonec"};
			Process p = Runtime.getRuntime().exec(cmd);
			p.waitFor();
			p.destroy();
			Thread.sleep(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}

		GlobalVariable.linphonecConnector = new LinphonecConnector();
		GlobalVariable.linphonecConnector.SetLinphonecConfigFile("/etc/linphone/.linphonerc");
		GlobalVariable.linphonecConnector.InitLinphonecConnector("linphonec -C");
		GlobalVariable.linphonecConnector.SetFrinedListPath("/etc/linphone/friendlist");
		GlobalVariable.linphonecConnector.start();
		CRobotUtil.wait(5000);

		String friendAccount = GlobalVariable.linphonecConnector.GetSipAccountFromNickname("テスト");

		// A null lookup, meaning no friend has that nickname, skips the call; the teardown below
		// still runs.
		if (friendAccount != null) {
			// When friend account exist
			CRobotUtil.Log(getClass().getSimpleName(), friendAccount);
			try {
				GlobalVariable.linphonecConnector.SendCommandToLinphonec("call " + friendAccount);
				// Same connection wait as in CallTest: up to five one-second checks before giving
				// up on the call.
				for (int i = 0; i < 5000; i = i + 1000) {
					if (GlobalVariable.linphonecConnector.IsConnected()) break;
					CRobotUtil.wait(1000);
				}
	
				if (GlobalVariable.linphonecConnector.IsConnected()) {
					while (GlobalVariable.linphonecConnector.IsConnected()) {
						linphonecMessage = GlobalVariable.linphonecConnector.GetMessageFromLinphonec();
						if (linphonecMessage != null) {
							CRobotUtil.Log(getClass().getSimpleName(), linphonecMessage);
							
							switch(linphonecMessage){
								default:
									break;
								case "terminate":
									CRobotUtil.Log(getClass().getSimpleName(), "This call will finish");
									GlobalVariable.linphonecConnector.SendCommandToLinphonec("terminate");
									if (GlobalVariable.linphonecConnector != null) {
										GlobalVariable.linphonecConnector.EndLinphonecConnector();
										try {
											GlobalVariable.linphonecConnector.join();
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
									// kill only the linphonec process
									try {
										final String[] cmd = {"/bin/sh", "-c", "killall linphonec"};
										Process p = Runtime.getRuntime().exec(cmd);
										p.waitFor();
										p.destroy();
										Thread.sleep(1000);
									} catch (Exception e) {
										e.printStackTrace();
									}
									isExit = 1;
									break;
							}
						}
						CRobotUtil.wait(33);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// When friend account do not exist
			CRobotUtil.Log(getClass().getSimpleName(), "No data");
		}

		if (GlobalVariable.linphonecConnector != null) {
			GlobalVariable.linphonecConnector.EndLinphonecConnector();
			try {
				GlobalVariable.linphonecConnector.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// kill only the linphonec process
		try {
			final String[] cmd = {"/bin/sh", "-c", "killall linphonec"};
			Process p = Runtime.getRuntime().exec(cmd);
			p.waitFor();
			p.destroy();
			Thread.sleep(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
