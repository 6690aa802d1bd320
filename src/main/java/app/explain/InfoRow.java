package app.explain;

/** One explained choice: what is used, and on whose evidence. */
public final class InfoRow {
	public final String title;
	/** The value as the app uses it. */
	public final String value;
	/** The study backing, or that a choice is the app's own. */
	public final String reference;

	/**
	 * All three fields are final and are set only here.
	 */
	public InfoRow(String title, String value, String reference) {
		this.title = title;
		this.value = value;
		this.reference = reference;
	}
}
