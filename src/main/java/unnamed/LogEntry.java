package unnamed;

/**
 * One log of LogApi: an event id and its data as JSON text.
 */
public final class LogEntry {
	public String eventId;
	public String jsonData;
}
