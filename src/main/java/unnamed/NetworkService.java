package unnamed;

/**
 * Handler 652: sends state records (inbox sync, shared locations) through the request queue
 * and tells whether the service is ready (activated by the factory) and connected (the last
 * request got an answer).
 */
public final class NetworkService extends BaseComponent implements ResponseListener {
  public boolean ready;
  public boolean connected;
  private ResponseListener client;
  /** A listener that takes the answered record (onItemChosen) or the error text (onTextEntered). */
  private TextListener textClient;

  public NetworkService(int id, ActionTarget owner) {
    super(652, owner);
  }

  public void onActivate() {
    super.onActivate();
    ready = true;
  }

  /** Sends the record; the answers go to the listener (urgent requests go first). */
  public final void sendRequest(Record record, Object listener, boolean urgent) {
    this.client = listener instanceof ResponseListener ? (ResponseListener) listener : null;
    this.textClient = listener instanceof TextListener ? (TextListener) listener : null;
    this.owner.getRequestQueue().send(record, this, urgent ? 10 : 50);
  }

  public final void send(Record record, Object listener, boolean urgent) {
    this.sendRequest(record, listener, urgent);
  }

  public final void onStringReceived(Record record, byte kind, String value) {
    this.connected = false;
    if (this.textClient != null) {
      this.textClient.onTextEntered(value);
    }
    if (this.client != null) {
      this.client.onStringReceived(record, kind, value);
    }
  }

  public final void onBytesReceived(Record record, byte kind, byte[] data) {
    this.connected = true;
    if (this.client != null) {
      this.client.onBytesReceived(record, kind, data);
    }
  }

  public final void onFinished() {
    if (this.client != null) {
      this.client.onFinished();
    }
  }

  public final void onRequestDone(Record record) {
    this.connected = true;
    if (this.textClient != null) {
      this.textClient.onItemChosen(record);
    }
    if (this.client != null) {
      this.client.onRequestDone(record);
    }
  }
}
