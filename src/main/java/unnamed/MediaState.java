package unnamed;

/**
 * Where the voice prompts stored in the record store are found: the slot tables of the route
 * data (a prompt id maps to a slot whose entry holds the audio data).
 */
public final class MediaState {
  public Buffer slots;
}
