package unnamed;

import java.util.Random;

/**
 * Voice prompt resources by id: the JAR path of a prompt and a random pick among the variants
 * of a prompt.
 */
public final class ResourceIds {
  private static final Random random = new Random();

  private ResourceIds() {
  }

  /** The path of the prompt with the id ("/a/<id>.mp3"). */
  public static String toPath(int id) {
    return "/a/" + id + ".mp3";
  }

  /** A random number 0..count-1 (which of count variants to play). */
  public static int pick(int count) {
    return count <= 1 ? 0 : (random.nextInt() >>> 1) % count;
  }
}
