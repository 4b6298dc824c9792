package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The voice prompt index loaded from the resource "/audio.bin" (RMS store first, then the
 * JAR): an int count, then count prompt ids; a prompt is played from ResourceIds.toPath(id).
 */
public final class AudioManager extends ResourceLoader {
  private int[] ids = new int[0];

  public AudioManager(RecordStoreAccess access) {
    super(access);
    super.description = "audio";
    super.resourceName = "/audio.bin";
  }

  protected final void readData(DataInputStream in) throws IOException {
    int n = in.readInt();
    int[] read = new int[n];
    for (int i = 0; i < n; i++) {
      read[i] = in.readInt();
    }
    this.ids = read;
  }

  public final InputStream openStream(String path) {
    return ResourceManager.getInstance().openStream(super.description, path);
  }

  public final InputStream openStreamById(int id) {
    return this.getClass().getResourceAsStream(ResourceIds.toPath(id));
  }

  public final boolean hasPrompt(int id) {
    for (int i = 0; i < this.ids.length; i++) {
      if (this.ids[i] == id) {
        return true;
      }
    }
    return false;
  }

  public final void release() {
    this.ids = new int[0];
  }
}
