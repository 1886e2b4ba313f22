package unnamed;

/**
 * One log of LogApi2: a label the log settings know and its data as JSON text.
 */
public final class LogEntry2 {
	public String label;
	public String jsonData;
}
