/*
 * Holds a named list of keys with one data slot each, plus a single string value. The constructor
 * loads the stored state through ResourceStoreManager. put and putAt write slot data through the
 * same manager into the open store, and save writes the key list and value back as UTF strings and
 * closes the store. copy makes a detached snapshot without a store.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public final class PreferenceStore
{
  private final String name;
  private String value = "";

  String[] keys;

  /**
   * Number of used key slots; put appends at this index.
   */
  int count;

  RecordHandle store;
  boolean modified = false;

  public PreferenceStore(String storeName)
  {
    this(storeName, true);
  }

  private PreferenceStore(String storeName, boolean load)
  {
    name = storeName;
    if (load)
    {
      // Starts with 20 key slots before readVersion fills them from the store.
      PreferenceStore self = this;
      self.count = 0;
      self.keys = new String[20];

      ResourceStoreManager.readVersion(this);
    }
  }

  /**
   * Writes the key list to record 2 and then the value to record 1, but only if the first write
   * returned 0. The store is always closed, even when write is false.
   */
  public final boolean save(boolean write)
  {
    boolean ok = true;
    int status = 0;
    if (write)
    {
      try
      {
        ByteArrayOutputStream keyStream;
        DataOutputStream keyOut;
        keyOut = new DataOutputStream(keyStream = new ByteArrayOutputStream());
        for (int j = 0; j < count; j++)
          keyOut.writeUTF(keys[j]);
        keyOut.close();
        byte[] keyBytes;
        status = store.write(2, keyBytes = keyStream.toByteArray(), 0, keyBytes.length);
        if (status == 0)
        {
          ByteArrayOutputStream valueStream;
          DataOutputStream valueOut;
          (valueOut = new DataOutputStream(valueStream = new ByteArrayOutputStream())).writeUTF(value == null ? "" : value);
          valueOut.close();
          byte[] valueBytes;
          status = store.write(1, valueBytes = valueStream.toByteArray(), 0, valueBytes.length);
        }
      }
      catch (Exception e)
      {
        status = -2;
      }
      // Only status -3 marks the application as done and makes save return false; other failures,
      // including the -2 from an exception, still return true.
      if ((status != 0) && (status == -3))
      {
        AppState.getInstance().done = true;
        ok = false;
      }
    }
    store.close();
    return ok;
  }

  public final void put(String key, byte[] data)
  {
    int slot = -1;
    // Linear search by equals; the first matching key reuses its slot, so each key keeps one slot.
    for (int j = 0; j < count; j++)
    {
      if (!key.equals(keys[j]))
        continue;
      slot = j;
      break;
    }

    if (slot != -1)
    {
      ResourceStoreManager.fillBuffer(store, data, slot);
      return;
    }
    PreferenceStore self;
    // When full, the key array grows by 20 slots, keeping the existing order.
    if (count == keys.length)
    {
      self = this;
      int oldLength = keys.length;
      String[] oldKeys = self.keys;
      self.keys = new String[oldLength + 20];
      System.arraycopy(oldKeys, 0, self.keys, 0, oldLength);
    }
    keys[count] = key;
    ResourceStoreManager.fillBuffer(store, data, count);
    count += 1;
  }

  public final void putAt(String key, byte[] data, int slot)
  {
    // A slot past the array length is silently ignored, without growing. count rises only when an
    // empty slot is filled, so overwriting a key does not count it twice.
    if (slot < keys.length)
    {
      if (keys[slot] == null)
        count += 1;
      keys[slot] = key;
      ResourceStoreManager.fillBuffer(store, data, slot);
    }
  }

  public final String getValue()
  {
    if (value == null)
      return "";
    return value;
  }

  public final void setValue(String newValue)
  {
    value = newValue;
  }

  public final String getName()
  {
    return name;
  }

  /**
   * The copy has its own key array but shares the key strings, and it has no store, so save and
   * put must not be called on it until a store is assigned.
   */
  public final PreferenceStore copy()
  {
    PreferenceStore copy;
    (copy = new PreferenceStore(name, false)).value = value;

    copy.keys = new String[keys.length];
    System.arraycopy(keys, 0, copy.keys, 0, keys.length);

    copy.count = count;

    return copy;
  }
}
