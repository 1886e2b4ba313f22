package unnamed;

/**
 * One log of LabeledLogApi: a label the log settings know and its data as JSON text.
 */
public final class LabeledLogEntry {
	public String label;
	public String jsonData;
}
