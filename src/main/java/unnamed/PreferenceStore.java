package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public final class PreferenceStore
{
  private final String name;
  private String value = "";

  String[] keys;

  int count;

  RecordHandle store;
  boolean modified = false;

  public PreferenceStore(String paramString)
  {
    this(paramString, true);
  }

  /**
   * The private flag lets copy build an instance without allocating keys or reading from storage.
   */
  private PreferenceStore(String paramString, boolean paramBoolean)
  {
    name = paramString;
    if (paramBoolean)
    {
      PreferenceStore self = this;
      self.count = 0;
      self.keys = new String[20];

      ResourceLoader2.readVersion(this);
    }
  }

  /**
   * Writes the key list to record 2 and then the value to record 1, but only if the first write
   * returned 0. The store is always closed, even when flag is false.
   */
  public final boolean save(boolean flag)
  {
    boolean flag1 = true;
    int i = 0;
    if (flag)
    {
      try
      {
        ByteArrayOutputStream stream;
        DataOutputStream out;
        out = new DataOutputStream(stream = new ByteArrayOutputStream());
        for (int j = 0; j < count; j++)
          out.writeUTF(keys[j]);
        out.close();
        byte[] bs;
        i = store.write(2, bs = stream.toByteArray(), 0, bs.length);
        if (i == 0)
        {
          ByteArrayOutputStream stream2;
          DataOutputStream out2;
          (out2 = new DataOutputStream(stream2 = new ByteArrayOutputStream())).writeUTF(value == null ? "" : value);
          out2.close();
          byte[] bs1;
          i = store.write(1, bs1 = stream2.toByteArray(), 0, bs1.length);
        }
      }
      catch (Exception _ex)
      {
        i = -2;
      }
      // Only result -3 marks the app done and makes save return false; other failures still return
      // true.
      if ((i != 0) && (i == -3))
      {
        AppState.getInstance().done = true;
        flag1 = false;
      }
    }
    store.close();
    return flag1;
  }

  public final void put(String paramString, byte[] paramArrayOfByte)
  {
    int i = -1;
    for (int j = 0; j < count; j++)
    {
      if (!paramString.equals(keys[j]))
        continue;
      i = j;
      break;
    }

    // An existing key keeps its slot and only its data is rewritten.
    if (i != -1)
    {
      ResourceLoader2.fillBuffer(store, paramArrayOfByte, i);
      return;
    }
    PreferenceStore self;
    // The key array grows by 20 at a time.
    if (count == keys.length)
    {
      self = this;
      int k = keys.length;
      String[] arrayOfString = self.keys;
      self.keys = new String[k + 20];
      System.arraycopy(arrayOfString, 0, self.keys, 0, k);
    }
    keys[count] = paramString;
    ResourceLoader2.fillBuffer(store, paramArrayOfByte, count);
    count += 1;
  }

  /**
   * Writes at a fixed slot; an index beyond the array is ignored, and count grows only when the
   * slot was empty.
   */
  public final void putAt(String paramString, byte[] paramArrayOfByte, int paramInt)
  {
    if (paramInt < keys.length)
    {
      if (keys[paramInt] == null)
        count += 1;
      keys[paramInt] = paramString;
      ResourceLoader2.fillBuffer(store, paramArrayOfByte, paramInt);
    }
  }

  public final String getValue()
  {
    if (value == null)
      return "";
    return value;
  }

  public final void setValue(String paramString)
  {
    value = paramString;
  }

  public final String getName()
  {
    return name;
  }

  /**
   * The copy gets its own key array but shares the store handle left null; only name, value, keys
   * and count are carried over.
   */
  public final PreferenceStore copy()
  {
    PreferenceStore localPreferenceStore;
    (localPreferenceStore = new PreferenceStore(name, false)).value = value;

    localPreferenceStore.keys = new String[keys.length];
    System.arraycopy(keys, 0, localPreferenceStore.keys, 0, keys.length);

    localPreferenceStore.count = count;

    return localPreferenceStore;
  }
}
