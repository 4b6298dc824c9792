/*
 * Holds the state of one search group: identifying text, an optional source image, a vector of
 * Document sections and a vector of results. It is built either from the stream or from given
 * values; the constructors that take given values set at most one section entry. SynchResponse
 * calls applyItems to replace the items of a named page. PageResponse's copy constructor uses the
 * copying form so that the copy keeps a single section.
 */
package inca.app.form.model;

import app.lookup.BitmapCache;
import app.ui.widget.ToolkitImage;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class SearchSynch {
	
	public final String groupId;
	public final String title;
	public final String suffix;
	public final ToolkitImage source;

	public final Vector sections;
	public final Vector results;
	
	public final String subject;
	public final String label;
	public final String description;

	public String url;
	public String updateUrl;

	/**
	 * Set from the stream; the other constructors leave it false.
	 */
	public boolean dirty = false;

	public SearchSynch (final DataInputStream din) throws IOException {
		this.groupId = din.readUTF();
		// The second string is read and discarded so the fields that follow line up with the
		// stream.
		din.readUTF();
		
		this.title = din.readUTF();
		this.suffix = din.readUTF();
		this.dirty = din.readBoolean();
		
		String sourceName = din.readUTF();
		// An empty name means no image; otherwise the name is loaded through BitmapCache under the
		// /search_synch/ path.
		if (null == sourceName || sourceName.length() <= 0) {
			this.source = null;
		} else {
			this.source = BitmapCache.loadBitmap("/search_synch/" + sourceName);
		}

		this.updateUrl = din.readUTF();
		this.url = din.readUTF();
		this.subject = din.readUTF();
		this.label = din.readUTF();
		this.description = din.readUTF();

		// Two flags are consumed without being kept.
		din.readBoolean();
		din.readBoolean();
		
		int count = din.readInt();
		// Negative counts are rejected. The read order here must match the sender exactly, since
		// every later read depends on the bytes consumed before it.
		if (count < 0) {
			throw new IOException("invalid section count: " + count);
		}
		
		this.sections = new Vector();
		for (int i = 0; i < count; i++) {
			this.sections.addElement(new Document(din));
		}

		count = din.readInt();
		if (count < 0) {
			throw new IOException("invalid result count: " + count);
		}
		this.results = new Vector();
		for (int i = 0; i < count; i++) {
			this.results.addElement(new SharedElement(din));
		}
	}


	/**
	 * suffix is empty and label is null here. section is stored as given, so a null section yields
	 * a one-element vector holding null, as when SynchRequest builds one with no section.
	 */
	public SearchSynch (final Document section, final String groupId, final String title, final ToolkitImage source,
	                    final String subject, final String description, final String url, final String updateUrl,
	                    final Vector items) {
		this.groupId = groupId;
		this.title = title;
		this.suffix = "";
		this.source = source;

		this.subject = subject;
		this.label = null;
		this.description = description;
		this.results = items;
		
		this.sections = new Vector(1);
		this.sections.addElement(section);

		this.url = url;
		this.updateUrl = updateUrl;
	}

	/**
	 * Shares results and the source image with synch instead of copying them. A null section gives
	 * an empty sections vector.
	 */
	public SearchSynch (final Document section, final SearchSynch synch) {
		this.groupId = synch.groupId;
		this.title = synch.title;
		this.suffix = "";
		this.source = synch.source;

		this.subject = synch.subject;
		this.label = synch.label;
		this.description = synch.description;
		this.results = synch.results;

		if (null == section) {
			this.sections = new Vector(0);
		} else {
			this.sections = new Vector(1);
			this.sections.addElement(section);
		}
		
		this.url = synch.url;
		this.updateUrl = synch.updateUrl;
	}

	/**
	 * Takes the group id, title and image from the section itself, so section must not be null.
	 */
	public SearchSynch (final Document section, final String subject, final String label, final String description,
	                    final String url, final String updateUrl, final Vector items) {
		this.groupId = section.name;
		this.title = section.caption;
		this.suffix = "";
		this.source = section.locator;

		this.subject = subject;
		this.label = label;
		this.description = description;
		this.results = items;

		this.sections = new Vector(1);
		this.sections.addElement(section);

		this.url = url;
		this.updateUrl = updateUrl;
	}
	
	/**
	 * Searches sections in order and stops at the first page whose title equals pageTitle. If no
	 * page matches, the items are dropped without notice. Each page checked must have a non-null
	 * title.
	 */
	public final void applyItems (final String pageTitle, final Vector items, final int numItems, final boolean update) {
		for (int i = 0; i < this.sections.size(); i++) {
			Document doc = (Document)this.sections.elementAt(i);
			for (int j = 0; j < doc.pages.size(); j++) {
				Page page = (Page)doc.pages.elementAt(j);
				if (page.title.equals(pageTitle)) {
					page.setItems(items, numItems, update);
					return;
				}
			}
		}
	}
}
