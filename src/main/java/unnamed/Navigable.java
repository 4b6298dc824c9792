package unnamed;

/**
 * Something the KeyRepeater sends held keys to: a repeated key (tryKey), a long press
 * (handleKey) and the "all keys" repeat (checkAll). Results of 0 mean the key was used.
 */
public interface Navigable {
  int tryKey(int key);

  int handleKey(int key);

  int checkAll();
}
