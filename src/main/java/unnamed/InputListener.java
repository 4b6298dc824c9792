package unnamed;

/**
 * A timer listener of the audio player: accepts(id) is called when its guard timer fires.
 */
public interface InputListener extends ItemFilter {
}
