// Working replacement for the robot SDK's softphone connector (a library that can't be had here): it starts the
// linphonec command, writes commands to its standard input and reads linphonec's own output lines (UTF-8 both ways).
package jp.vstone.linphone;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.vstone.RobotLib.CRobotUtil;

public class LinphonecConnector extends Thread {
	private static final Pattern INCOMING = Pattern.compile("Receiving new incoming call from (.*), assigned id (\\d+)");
	private static final Pattern CONNECTED = Pattern.compile("Call \\d+ with (.*) connected\\.");
	private static final Pattern ENDED = Pattern.compile("Call \\d+ with .* (ended|error\\.)");
	private static final Pattern MESSAGE = Pattern.compile("Message received from (.*?): (.*)");

	private final Queue<String> messages = new ConcurrentLinkedQueue<String>();
	private final Queue<String> interruptibleMessages = new ConcurrentLinkedQueue<String>();
	private String configFile;
	private String friendListPath;
	private volatile boolean autoAnswer;
	private volatile boolean connected;
	private volatile String peer;
	private Process process;
	private Writer input;

	public void SetLinphonecConfigFile(String path) { configFile = path; }

	public void SetFrinedListPath(String path) { friendListPath = path; }

	public void SetAutoAnswer(String mode) { autoAnswer = mode.equals("enabled"); }

	public boolean IsConnected() { return connected; }

	public String GetMessageFromLinphonec() { return messages.poll(); }

	public String GetInterruptibleMessageFromLinphonec() { return interruptibleMessages.poll(); }

	/** Starts the softphone: the command with "-c <config file>" added. */
	public void InitLinphonecConnector(String command) {
		List<String> args = new ArrayList<String>(Arrays.asList(command.split(" ")));
		args.addAll(Arrays.asList("-c", configFile));
		try {
			process = new ProcessBuilder(args).redirectErrorStream(true).start();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
	}

	@Override
	public void run() {
		try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
			for (String line; (line = output.readLine()) != null;) {
				handle(line);
			}
		} catch (IOException e) {
			CRobotUtil.Err("LinphonecConnector", e.toString());
		}
		connected = false;
	}

	private void handle(String line) {
		Matcher matcher;
		if ((matcher = INCOMING.matcher(line)).find()) {
			if (autoAnswer || friends().values().stream().anyMatch(matcher.group(1)::contains)) {
				SendCommandToLinphonec("answer " + matcher.group(2));
			}
		} else if ((matcher = CONNECTED.matcher(line)).find()) {
			peer = matcher.group(1);
			connected = true;
		} else if (ENDED.matcher(line).find()) {
			connected = false;
		} else if ((matcher = MESSAGE.matcher(line)).find()) {
			String text = matcher.group(2);
			boolean control = Arrays.asList("end", "linphoneend", "terminate").contains(text) || text.startsWith("Set");
			(control ? messages : interruptibleMessages).add(text);
		}
	}

	public synchronized void SendCommandToLinphonec(String line) {
		try {
			input.write(line + "\n");
			input.flush();
		} catch (IOException e) {
			CRobotUtil.Err("LinphonecConnector", "cannot send \"" + line + "\": " + e);
		}
	}

	public void SendChatMessageToLinphonec(String text) {
		if (connected) SendCommandToLinphonec("chat " + peer + " " + text);
	}

	/** Quits the softphone; the read loop ends with its output, so join() returns. */
	public void EndLinphonecConnector() {
		if (!process.isAlive()) return;
		SendCommandToLinphonec("quit");
		try {
			if (!process.waitFor(3, TimeUnit.SECONDS)) process.destroy();
		} catch (InterruptedException e) {
			process.destroy();
		}
	}

	public String GetSipAccountFromNickname(String nickname) { return friends().get(nickname); }

	/** The friend list: UTF-8 lines "nickname=sip address". */
	private Map<String, String> friends() {
		Map<String, String> friends = new LinkedHashMap<String, String>();
		try {
			for (String line : Files.readAllLines(Paths.get(friendListPath), StandardCharsets.UTF_8)) {
				int equals = line.indexOf('=');
				if (equals > 0) friends.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
			}
		} catch (IOException e) {
			CRobotUtil.Err("LinphonecConnector", "cannot read the friend list: " + e);
		}
		return friends;
	}
}
