package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Loads resource stores from the server.
 *
 * <p>{@link #load} sends a request for the named stores and blocks until
 * the response is done, has failed or was cancelled. Received data is put
 * into the stores, which are saved when the request is done.</p>
 */
public final class AppState implements ResponseListener
{

    /**
     * Lock used to wait for the response.
     */
    private Object lock;

    /**
     * When set, a received payload marks the load as failed.
     */
    public boolean done;

    /**
     * The client.
     */
    private ActionTarget client;

    /**
     * Application resources.
     */
    private PreferenceStore[] entries;

    /**
     * Names of the application resources.
     */
    private String[] entryNames;

    /**
     * Flags marking which resources received data.
     */
    private boolean[] entryDone;

    /**
     * The status of the most recent load: 0 failed, 1 cancelled, 2 succeeded.
     */
    private int status;

    /**
     * The pending request.
     */
    private ChannelInfoPacket request;

    /**
     * The network loader.
     */
    private NetworkManager loader;

    /**
     * The current instance.
     */
    private static AppState instance;

    /**
     * Returns the current loader instance.
     *
     * @return the loader instance
     */
    public static final AppState getInstance()
    {
        return instance;
    }

    /**
     * Set references to needed data structures.
     *
     * @param client reference to client singleton
     */
    public AppState(ActionTarget client)
    {
        this.client = client;
        this.lock = new Object();
        instance = this;
    }

    /**
     * Load server resources.
     *
     * @param network the network device
     * @param resources the names of the resource stores
     * @param address whether to send the request with the higher priority
     * @param login the login sent with the request
     * @return status code
     */
    public final int load(NetworkManager network,
                          String[] resources,
                          boolean address,
                          String login)
    {
        loader = network;
        status = 2;
        done = false;

        int size = resources.length;

        entryNames = resources;
        entries = new PreferenceStore[size];
        entryDone = new boolean[size];

        for (int i = 0; i < size; i++)
            entries[i] = new PreferenceStore(entryNames[i]);

        request = new ChannelInfoPacket(this.entries);
        request.address = StoredSettings.address;
        request.login = login;
        request.token = StoredSettings.token;
        request.label = (client.getManifestAttribute("Build-Device") == null) ? "" : client.getManifestAttribute("Build-Device");

        synchronized (lock)
        {
            for (int i = 0; i < entryDone.length; i++)
                entryDone[i] = false;

            loader.submit(request, this,
                          (address) ? 50 : 10);

            try
            {
                lock.wait();
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                cancel();
            }
        }

        return status;
    }

    /**
     * Find an entry with a matching key.
     *
     * @param name the stream key
     * @return the matching index or -1
     */
    private int findEntry(String name)
    {
        int index = -1;

        for (int i = 0; i < entries.length; i++)
            if (name.equals(entryNames[i]))
            {
                index = i;
                break;
            }

        return index;
    }

    /**
     * Called when some streams have been received.
     *
     * @param request the network request
     * @param type the message type
     * @param data the message data
     */
    public final void onBytesReceived(Record request, byte type, byte[] data)
    {
        if (status == 0)
            return;

        switch (type)
        {
            case 15:
                try
                {
                    String key;
                    String puid;
                    int len;
                    DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(data));

                    int size = inputStream.readShort();
                    String[] expired = new String[size];

                    for (int i = 0; i < size; i++)
                    {

                        key = inputStream.readUTF();
                        puid = inputStream.readUTF();

                        len = inputStream.readShort();

                        int index = findEntry(key);
                        if (index >= 0)
                        {
                            ResourceStoreManager.clearResource(entries[index]);
                            entries[index].setValue(puid);
                        }

                        expired[i] = key;
                    }

                    short resources = inputStream.readShort();
                    String[] resourcesList = new String[resources];

                    for (int i = 0; i < resources; i++)
                    {
                        key = inputStream.readUTF();
                        len = inputStream.readInt();
                        puid = inputStream.readUTF();

                        resourcesList[i] = key;
                    }
                }

                catch (Exception e)
                {
                    status = 0;
                }

                break;

            case 16:

                try
                {
                    int size;
                    String key;
                    String label;

                    DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(data));

                    key = inputStream.readUTF();
                    label = inputStream.readUTF();
                    byte tier = inputStream.readByte();
                    switch (tier)
                    {
                        case 1:
                        case 3:
                            String shaDigest = inputStream.readUTF();

                            size = inputStream.readInt();
                            if (size < 0 || size > inputStream.available())
                                throw new IOException("Invalid resource length: " + size);

                            byte[] value = new byte[size];
                            inputStream.read(value);

                            int index = findEntry(key);
                            if (index >= 0)
                            {
                                String fixed = "/" + label;

                                /*
                                 * The sound table sizes the store's key array;
                                 * every other sound file goes into the slot after
                                 * its index in the table.
                                 */
                                if (key.equals("sounds"))
                                {
                                    if ("/s/sound.bin".equals(fixed))
                                    {
                                        ResourceTable.load(value);

                                        int sounds = ResourceTable.size() + 1;
                                        PreferenceStore store = entries[index];

                                        if (sounds > store.count)
                                        {
                                            String[] sStores = store.keys;
                                            store.keys = new String[sounds];
                                            System.arraycopy(sStores, 0, store.keys, 0,
                                                             store.count);
                                        }

                                        entries[index].putAt(fixed, value, 0);
                                    }

                                    else
                                    {
                                        int jndex = ResourceTable.indexOf(fixed);
                                        if (jndex > -1)
                                            entries[index].putAt(fixed, value, jndex + 1);
                                    }
                                }

                                else
                                    entries[index].put(fixed, value);

                                entryDone[index] = true;
                            }
                            break;

                        case -1:
                            inputStream.readInt();
                            inputStream.readUTF();
                            break;
                    }

                    if (!done)
                        return;
                }
                catch (IOException e)
                {
                    status = 0;
                    return;
                }

            default:
                status = 0;
        }
    }

    /**
     * Saves new state upon completed server response.
     *
     * @param request the original request
     */
    public final void onRequestDone(Record request)
    {
        if (entryDone != null && entries != null)
        {
            for (int i = 0; i < entries.length; i++)
            {
                if (entries[i] != null)
                    if (!entries[i].save(entryDone[i]))
                    {
                        status = 0;
                        for (int j = i + 1; j < entries.length; j++)
                            if (entries[j] != null)
                                entries[j].save(false);
                        break;
                    }
            }

            entries = null;
            entryNames = null;
            entryDone = null;
        }

        synchronized (lock)
        {
            lock.notify();
        }
    }

    /**
     * Called when some string data has been received.
     *
     * @param request the network request
     * @param method the message type
     * @param data the message data
     */
    public final void onStringReceived(Record request, byte method, String data)
    {
        status = 0;

        synchronized (lock)
        {
            lock.notify();
        }
    }

    /**
     * Flushes the backing storage of each resource store.
     */
    public final void onFinished()
    {
        if (entries != null)
        {
            PreferenceStore entry;
            for (int i = 0; i < entries.length; i++)
            {
                if (entries[i] != null)
                {
                    entry = entries[i];
                    entry.store.flush();
                }
            }
        }
    }

    /**
     * Cancels any pending loads and kills any waiting threads.
     */
    public final void cancel()
    {
        if (request != null)
        {
            loader.cancel(request);
            request = null;
            status = 1;

            synchronized (lock)
            {
                lock.notify();
            }
        }
    }
}
