package app.explain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** One explained section: its orienting explanation and the choices it rests on. */
public final class Section {
	public final String name;
	public final String subtitle;
	/** May be empty, never null. */
	public final List items;
	public final String explanation;
	/** The key of this section. */
	public final String anchor;

	public Section(String name, String subtitle, ArrayList items, String explanation, String anchor) {
		this.name = name;
		this.subtitle = subtitle;
		// A null list becomes the shared immutable empty list, so adding to items then fails. Any
		// other list is kept by reference.
		this.items = items == null ? Collections.EMPTY_LIST : items;
		this.explanation = explanation;
		this.anchor = anchor;
	}
}
