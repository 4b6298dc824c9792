package unnamed;

/**
 * State of the current position source.
 */
public final class PositionState {

	// - data -------------------------------------------------------------------------------------------------------

	/**
	 * Reading counter.
	 */
	public int count;

	/**
	 * The kind of location source, -1 when not set.
	 */
	public short sourceType;

	/**
	 * Receiver status, -1 when not set.
	 */
	public byte status;

	/**
	 * Location accuracy, -1 when not set.
	 */
	public short accuracy;

	/**
	 * Fix type, -1 when not set.
	 */
	public byte fixType;


	/**
	 * Creates a state with all fields reset.
	 */
	public PositionState() {
		// Gives every field its unset value.
		reset();
	}


	public final void reset() {
		count = 0;
		// -1 is the unset value for every field except count.
		sourceType = -1;
		status = -1;
		accuracy = -1;
		fixType = -1;
	}
}
