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
	private static final Path FAR_END = Paths.get(System.getenv("LINPHONEC_FAR_END"));
	private static final Path DEVICE_LOG = Paths.get(System.getenv("ROBOT_DEVICE_LOG"));
	private static final Path FRIEND_LIST = Paths.get("/etc/linphone/friendlist");
	private static final String FRIEND = "sip:test@127.0.0.1";
	private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
	private Thread program;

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

	private void start(String job) {
		start(() -> main_2.main(new String[] {job}));
	}

	private void awaitEnd(long ms) throws InterruptedException {
		program.join(ms);
		assertFalse("the program still runs", program.isAlive());
	}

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

	private static int angle(int id) {
		return Integer.parseInt(angles().replaceAll(".*\\b" + id + ":(-?\\d+).*", "$1"));
	}

	/** Stops the idle motion with a step, so that the pose holds still. */
	private static void stopIdle() throws Exception {
		farEnd("chat right");
		await("the step", () -> log().matches("(?s).*\\[mymain\\] right\n\\[CRobotMotion\\] .*"), 5000);
	}

	@Test
	public void startAnswersAFriendOnlyPlaysTheInitialPoseAndLinphoneendEndsIt() throws Exception {
		start("LinphoneTest");
		call(1, "sip:stranger@127.0.0.1");
		await("servos on, initial pose, idle motion",
				() -> log().matches("(?s).*servo on\n.*\\] 1:0 3:-500 5:500 6:0 7:-50 8:0\n.*6:-?600 .*"), 10000);
		assertFalse("a stranger's call was answered", connected());
		connect(1);
		farEnd("chat linphoneend");
		awaitEnd(10000);
	}
}
