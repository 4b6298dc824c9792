package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Subclasses set resourceName and provide the stream and the parsing of its data.
 */
public abstract class ResourceLoader {
	// - data -------------------------------------------------------------------------------------------------------

	/**
	 * Description of the loaded data.
	 */
	protected String description;

	/**
	 * Resource name opened by {@link #load()}.
	 */
	protected String resourceName;

	/**
	 * Storage access class.
	 */
	protected RecordStoreAccess storeAccess;

	// - code -------------------------------------------------------------------------------------------------------

	/**
	 * Initializes the Loader subclass instance with the access class needed by it.
	 * 
	 * @param access
	 *            shared instance of RecordStore access class.
	 */
	protected ResourceLoader(final RecordStoreAccess access) {
		storeAccess = access;
	}


	/**
	 * Tries to open the resource and read its data.
	 * 
	 * @return true if the file was loaded successfully, false otherwise
	 */
	public boolean load() {
		InputStream source = null;
		DataInputStream serialized = null;
		boolean result = false;

		try {
			// A null stream counts as not found and returns false without an exception.
			source = openStream(resourceName);

			if (source != null) {
				serialized = new DataInputStream(source);

				// Any exception from reading counts as a failed load.
				try {
					readData(serialized);
				} finally {
					// Closing the DataInputStream also closes the stream it wraps.
					serialized.close();
				}

				result = true;
			}
		} catch (final Exception e) { // File corrupted or unavailable
			// no-op
		}
		return result;
	}


	/**
	 * 
	 * @param itemId
	 *            fully qualified name of the resource
	 * @return input stream that provides access to the content of the requested file, or null
	 */
	public abstract InputStream openStream(final String itemId);


	/**
	 * Opens an input stream to the file at a specific index.
	 * 
	 * @param typeIndex
	 *            type index of the file to be opened
	 */
	public abstract InputStream openStreamById(int typeIndex);


	/**
	 * Extracts all of the fields from the open stream.
	 * 
	 * @param serialized
	 *            the stream to be read
	 */
	protected abstract void readData(final DataInputStream serialized) throws IOException;

}
