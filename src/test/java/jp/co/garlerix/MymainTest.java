/*
 * Runs the robot program end to end on its own thread, through main_2.run or a mymain set up the
 * same way, while the test plays the far end of a call. The test appends lines such as "call
 * <address>", "answer", "chat <text>" and "bye" to the file LINPHONEC_FAR_END names. It then waits
 * on that file's "> " lines, the copied standard output and the device log. Tests share
 * GlobalVariable's statics, the system properties the stubs read and the LOG buffer, so each test
 * waits for its program to end; @Before empties the buffers and files and @After drops the battery
 * property.
 */
package jp.co.garlerix;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import jp.vstone.RobotLib.CRobotMem;
import jp.vstone.RobotLib.CRobotMotion;
import main.main_2;
import main.main_2.GlobalVariable;

/** Runs the program as main_2 joins it and plays the far end through the softphone's transcript. */
public class MymainTest {
	/**
	 * Paths.get throws NullPointerException when an environment variable is unset, so the class
	 * then fails to initialise and no test runs.
	 */
	private static final Path FAR_END = Paths.get(System.getenv("LINPHONEC_FAR_END"));
	private static final Path DEVICE_LOG = Paths.get(System.getenv("ROBOT_DEVICE_LOG"));
	/**
	 * callFriendTestWithoutTheFriendLogsNoData rewrites this file and puts the old bytes back, so
	 * the tests need write access to it.
	 */
	private static final Path FRIEND_LIST = Paths.get("/etc/linphone/friendlist");
	/**
	 * connect relies on the program answering this address, while a stranger's call goes
	 * unanswered unless auto-answer is on.
	 */
	private static final String FRIEND = "sip:test@127.0.0.1";
	/**
	 * Holds everything written to System.out after copyStandardOutputToLog, including the stubs'
	 * "[tag] message" lines; ByteArrayOutputStream's methods are synchronized, so program threads
	 * can write while the test reads.
	 */
	private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
	private Thread program;

	/**
	 * Installs a tee once per class, so each byte goes to the old stream and to LOG; autoflush
	 * pushes each println through at once.
	 */
	@BeforeClass
	public static void copyStandardOutputToLog() {
		final PrintStream out = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				out.write(b);
				LOG.write(b);
			}

			@Override
			public void write(byte[] b, int off, int len) {
				out.write(b, off, len);
				LOG.write(b, off, len);
			}
		}, true));
	}

	/**
	 * Starts each test from an empty log and empty files, so counts such as "> ready" or the
	 * watchdog lines begin at zero.
	 */
	@Before
	public void clear() throws IOException {
		LOG.reset();
		Files.write(FAR_END, new byte[0]);
		Files.write(DEVICE_LOG, new byte[0]);
	}

	@After
	public void resetBattery() {
		System.clearProperty("robot.battery");
	}

	/**
	 * A throwable only prints its stack trace, so a failed job shows up as a timeout or failed
	 * assertion rather than as the test's exception.
	 */
	private void start(ThrowingRunnable job) {
		program = new Thread(() -> {
			try {
				job.run();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		});
		program.start();
	}

	/**
	 * Goes through main_2.run rather than main, which would call System.exit and end the test JVM;
	 * the exit status is dropped.
	 */
	private void start(String job) {
		start(() -> main_2.run(job));
	}

	private void awaitEnd(long ms) throws InterruptedException {
		program.join(ms);
		assertFalse("the program still runs", program.isAlive());
	}

	/**
	 * Polls every 20 ms; the condition is checked before the deadline, so it is tried at least
	 * once.
	 */
	private static void await(String what, BooleanSupplier condition, long ms) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; !condition.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
		}
	}

	private static String read(Path file) {
		try {
			return new String(Files.readAllBytes(file), UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * line is a regular expression matched against whole lines, so "> call .*" counts every call.
	 * With limit -1 the trailing empty pieces are kept, so n matches give n + 1 pieces: ">
	 * ready\nx\n> ready\n" splits into "", "\nx\n" and "\n", which gives 2.
	 */
	private static int count(Path file, String line) {
		return read(file).split("(?m)^" + line + "$", -1).length - 1;
	}

	private static String log() {
		return new String(LOG.toByteArray(), UTF_8);
	}

	private static void farEnd(String line) throws IOException {
		Files.write(FAR_END, (line + "\n").getBytes(UTF_8), StandardOpenOption.APPEND);
	}

	private static boolean connected() {
		return GlobalVariable.linphonecConnector.IsConnected();
	}

	/** Once the softphone has started the given number of times, the far end calls the robot. */
	private static void call(int starts, String from) throws Exception {
		// Waits for at least starts ready lines, so after a restart connect(2) waits for the
		// second start instead of calling the softphone that quit.
		await("softphone start " + starts, () -> count(FAR_END, "> ready") >= starts, 20000);
		farEnd("call " + from);
	}

	private static void connect(int starts) throws Exception {
		call(starts, FRIEND);
		await("the call to be answered", MymainTest::connected, 5000);
	}

	private static String angles() {
		return GlobalVariable.motion.getReadPose().toString();
	}

	/**
	 * Takes the number after "id:": for id 6 and "1:0 6:-600 7:-50" it gives -600. The \b keeps 6
	 * from matching inside "16:"; an id missing from the pose leaves the whole text and parseInt
	 * throws.
	 */
	private static int angle(int id) {
		return Integer.parseInt(angles().replaceAll(".*\\b" + id + ":(-?\\d+).*", "$1"));
	}

	/** Sets up the robot as main_2 does, for a test that needs the mymain it runs. */
	private static mymain newRobot() {
		// Same steps as main_2.run, so the test can set fields such as useAutoAnswer on the
		// returned robot before its job starts.
		GlobalVariable.mem = new CRobotMem();
		GlobalVariable.motion = new CRobotMotion();
		return new mymain();
	}

	/** Stops the idle motion with a step, so that the pose holds still. */
	private static void stopIdle() throws Exception {
		farEnd("chat right");
		// The pattern needs a motion line right after "[mymain] right", so the step has reached
		// the servos, not only the program.
		await("the step", () -> log().matches("(?s).*\\[mymain\\] right\n\\[CRobotMotion\\] .*"), 5000);
	}

	@Test
	public void startAnswersAFriendOnlyPlaysTheInitialPoseAndLinphoneendEndsIt() throws Exception {
		start("LinphoneTest");
		call(1, "sip:stranger@127.0.0.1");
		// In order: the servo-on line, a motion line ending in the initial pose, then a motion
		// line with yaw servo 6 at plus or minus 600.
		await("servos on, initial pose, idle motion",
				() -> log().matches("(?s).*servo on\n.*\\] 1:0 3:-500 5:500 6:0 7:-50 8:0\n.*6:-?600 .*"), 10000);
		// The stranger called on the first softphone start; connect(1) then calls from the friend
		// on that same start.
		assertFalse("a stranger's call was answered", connected());
		connect(1);
		farEnd("chat linphoneend");
		awaitEnd(10000);
	}

	@Test
	public void autoAnswerAnswersAnyCaller() throws Exception {
		mymain robot = newRobot();
		robot.useAutoAnswer = 1;
		start(robot::LinphoneTest);
		call(1, "sip:stranger@127.0.0.1");
		await("the stranger's call to be answered", MymainTest::connected, 5000);
		farEnd("chat linphoneend");
		awaitEnd(10000);
	}

	@Test
	public void gesturesPlayThenReturnToThePoseBefore() throws Exception {
		start("LinphoneTest");
		connect(1);
		stopIdle();
		String before = angles();
		// Each pair is a chat command and angles the pose text must contain; as a substring match,
		// the listed ids must be adjacent in id order.
		String[][] gestures = {{"hug", "3:250 5:-250"}, {"rhug", "8:750"}, {"lhug", "8:-750"}, {"look", "6:700"},
				{"roll", "8:-750"}, {"nod", "7:300"}};
		for (String[] gesture : gestures) {
			farEnd("chat " + gesture[0]);
			await(gesture[0], () -> angles().contains(gesture[1]), 5000);
			// The whole pose must equal the one taken after stopIdle, not only the servos the
			// gesture moved.
			await("the pose before " + gesture[0], () -> angles().equals(before), 6000);
		}
		farEnd("chat linphoneend");
		awaitEnd(10000);
	}

	@Test
	public void stepsMoveTheHeadAndIdleResumesTheIdleMotion() throws Exception {
		start("LinphoneTest");
		connect(1);
		stopIdle();
		int yaw = angle(6);
		int pitch = angle(7);
		farEnd("chat left");
		// Steps move yaw servo 6 or pitch servo 7 by 200 against the angles read before, so the
		// four steps must end where they began.
		await("left", () -> angle(6) == yaw - 200, 3000);
		farEnd("chat up");
		await("up", () -> angle(7) == pitch + 200, 3000);
		farEnd("chat down");
		await("down", () -> angle(7) == pitch, 3000);
		farEnd("chat right");
		await("right", () -> angle(6) == yaw, 3000);
		farEnd("chat idle");
		await("the idle motion", () -> Math.abs(angle(6)) == 600, 6000);
		farEnd("chat linphoneend");
		awaitEnd(10000);
	}

	@Test
	public void faceAndHandCommandsSetTheServos() throws Exception {
		start("LinphoneTest");
		connect(1);
		stopIdle();
		// Commands run in order on one pose, so servos a command leaves out keep their angles:
		// HandLSet keeps 5:-100 from HandLRSet.
		String[][] commands = {{"FaceSet,10,20,30,40", "6:20 7:20 8:30"}, {"FaceOffset,10,20,30", "6:40 7:40 8:60"},
				{"FaceSetYawPitch,-50,-60", "6:-100 7:-60 8:60"}, {"FaceSetYaw,25", "6:50 7:-60"},
				{"FaceSetPitch,-20", "6:50 7:-20 8:60"}, {"FaceSetRoll,15", "7:-20 8:15"},
				{"HandLRSet,100,-100", "3:100 5:-100"}, {"HandLSet,200", "3:200 5:-100"}, {"HandRSet,-200", "3:200 5:-200"}};
		for (String[] command : commands) {
			farEnd("chat " + command[0]);
			await(command[0], () -> angles().contains(command[1]), 4000);
		}
		farEnd("chat linphoneend");
		awaitEnd(10000);
	}

	@Test
	public void batteryIsReportedEverySecondAtLeastWhileTheCallLasts() throws Exception {
		// Read by the stub's getBatteryVoltage, so every report line carries 7100.
		System.setProperty("robot.battery", "7100");
		start("LinphoneTest");
		connect(1);
		farEnd("chat SetBatteryFreqency,abc");
		assertReportedEverySecond();
		farEnd("bye");
		await("the end of the call", () -> !connected(), 3000);
		// After the far end hangs up, at most one more report may reach the transcript in the next
		// 1.5 seconds.
		int sent = count(FAR_END, "> chat Battery:7100");
		Thread.sleep(1500);
		assertTrue("reports after the call", count(FAR_END, "> chat Battery:7100") <= sent + 1);
		connect(1);
		farEnd("chat SetBatteryFreqency,10");
		assertReportedEverySecond();
		farEnd("chat linphoneend");
		awaitEnd(10000);
	}

	/**
	 * Both waits poll every 20 ms, so the measured gap between spotting two reports can fall short
	 * of the true gap by about that much.
	 */
	private static void assertReportedEverySecond() throws Exception {
		int sent = count(FAR_END, "> chat Battery:7100");
		await("a battery report", () -> count(FAR_END, "> chat Battery:7100") > sent, 3000);
		long first = System.currentTimeMillis();
		await("the next battery report", () -> count(FAR_END, "> chat Battery:7100") > sent + 1, 3000);
		assertTrue("reports less than a second apart", System.currentTimeMillis() - first >= 800);
	}

	@Test
	public void watchdogLogsAtMostOnceAMinute() throws Exception {
		start("LinphoneTest");
		connect(1);
		farEnd("chat SetWatchdogFreqency,x");
		farEnd("chat SetWatchdogFreqency,1");
		farEnd("chat SetWatchdogFreqency");
		// Three occurrences split the log into four pieces; the same count a second later means
		// none of them repeated within that second.
		await("three watchdogs", () -> log().split("watchdog signal was received", -1).length == 4, 3000);
		Thread.sleep(1000);
		assertEquals(4, log().split("watchdog signal was received", -1).length);
		farEnd("chat linphoneend");
		awaitEnd(10000);
	}

	@Test
	public void terminateRestartsTheSoftphoneWhichAnswersAgain() throws Exception {
		start("LinphoneTest");
		connect(1);
		farEnd("chat terminate");
		// The robot's own hang-up shows as one "> bye"; connect(2) then needs a second softphone
		// start that answers again.
		await("the robot to hang up", () -> count(FAR_END, "> bye") == 1, 5000);
		connect(2);
		farEnd("chat linphoneend");
		awaitEnd(10000);
	}

	@Test
	public void endPowersTheRobotOff() throws Exception {
		start("LinphoneTest");
		connect(1);
		farEnd("chat end");
		awaitEnd(10000);
		assertTrue(read(DEVICE_LOG).contains("poweroff"));
	}

	@Test
	public void lowBatteryWarnsTellsTheCallerAndPowersOff() throws Exception {
		System.setProperty("robot.battery", "6400");
		start("LinphoneTest");
		connect(1);
		awaitEnd(120000);
		// The audio play must come directly before poweroff in the device log, and the caller gets
		// exactly one Shutdown chat.
		assertTrue(read(DEVICE_LOG).contains("aplay resource/wavtemptts0.wav\npoweroff"));
		assertEquals(1, count(FAR_END, "> chat Shutdown"));
	}

	@Test
	public void lipsFollowTheAudioLevelAndLeaveTheMainLoopsPose() throws Exception {
		mymain robot = newRobot();
		start(robot::LinphoneTest);
		connect(1);
		stopIdle();
		// Pairs of audio level and the lip servo 1 angle expected for it, set through the shared
		// memory one after another.
		int[][] levels = {{10, 400}, {5, 0}, {25, 600}, {35, 800}, {45, 0}};
		for (int[] level : levels) {
			GlobalVariable.mem.AouioDiff.set(level[0]);
			await("the lips at " + level[0], () -> angle(1) == level[1], 2000);
		}
		assertTrue("the lips took the main loop's pose", robot.pose.toString().contains("6:"));
		farEnd("chat linphoneend");
		awaitEnd(10000);
	}

	@Test
	public void callTestCallsLogsMessagesAndHangsUpOnTerminate() throws Exception {
		start("CallTest");
		await("the robot's call", () -> count(FAR_END, "> call sip:user01@sip.example") == 1, 15000);
		farEnd("answer");
		await("the call to connect", MymainTest::connected, 5000);
		farEnd("chat SetNothing");
		await("the message in the log", () -> log().contains("[mymain] SetNothing"), 3000);
		farEnd("chat terminate");
		awaitEnd(10000);
		assertEquals(1, count(FAR_END, "> bye"));
	}

	@Test
	public void callFriendTestCallsTheFriendAndHangsUpOnTerminate() throws Exception {
		start("CallFriendTest");
		await("the robot's call", () -> count(FAR_END, "> call " + FRIEND) == 1, 15000);
		farEnd("answer");
		await("the call to connect", MymainTest::connected, 5000);
		farEnd("chat terminate");
		awaitEnd(10000);
		assertEquals(1, count(FAR_END, "> bye"));
	}

	@Test
	public void callFriendTestWithoutTheFriendLogsNoData() throws Exception {
		// Restored in finally, even when the job fails or the wait times out.
		byte[] friends = Files.readAllBytes(FRIEND_LIST);
		try {
			Files.write(FRIEND_LIST, "other=sip:other@127.0.0.1\n".getBytes(UTF_8));
			start("CallFriendTest");
			awaitEnd(15000);
		} finally {
			Files.write(FRIEND_LIST, friends);
		}
		assertTrue(log().contains("[mymain] No data"));
		assertEquals(0, count(FAR_END, "> call .*"));
	}

	@Test
	public void killSignalStopsTheSoftphone() throws Exception {
		Path output = Paths.get("target/killed.log");
		// A separate JVM, since main calls System.exit; all its output goes to target/killed.log.
		Process java = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				"target/classes", "main.main_2").redirectErrorStream(true).redirectOutput(output.toFile()).start();
		await("the softphone", () -> count(FAR_END, "> ready") == 1, 20000);
		// On Unix, destroy sends SIGTERM, which lets the child JVM run its shutdown hooks.
		java.destroy();
		await("the shutdown hook", () -> read(output).contains("start to kill VUMeter"), 10000);
		// pgrep -x exits with 1 when no process has exactly that name, so the softphone must be
		// gone.
		assertEquals("linphonec still runs", 1, new ProcessBuilder("pgrep", "-x", "linphonec").start().waitFor());
		java.waitFor();
		assertTrue(read(output).contains("shutdown.."));
	}
}
