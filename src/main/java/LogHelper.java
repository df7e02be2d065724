/**
 * Prints each message to standard error with its level prefix, e.g. "[2] text".
 */
public class LogHelper {
	public static void WriteLog(String text,int lv)
	{
		System.err.println("[" + lv + "] " + text);
	}
}
