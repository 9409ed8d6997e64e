// Stand-in for the robot SDK's speech recognition (a device library that can't be had here): only the types the program names.
package jp.vstone.sotatalk;

public class SpeechRecog {
	public static class RecogResult {
	}

	public static class SpeechRecogAbortException extends Exception {
		public SpeechRecogAbortException(String message) { super(message); }
	}
}
