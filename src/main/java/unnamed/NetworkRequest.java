package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One record sent to the server and its response handed to the listener.
 *
 * The record goes as the body of an HTTP POST to StoredSettings.serverUrl (type byte, version
 * byte, body; see Record.toBytes). The response body is read as a sequence of blocks
 * (byte code, int length, length bytes): a block with a negative code is an error text (UTF-8)
 * and goes to onStringReceived, other blocks go to onBytesReceived; then onRequestDone. A
 * failed connection goes to onStringReceived with the code given to onError.
 */
public final class NetworkRequest {
  final NetworkManager manager;
  final Record record;
  final Object listener;
  final int priority;
  private volatile boolean cancelled;
  private HttpConnection connection;

  NetworkRequest(NetworkManager manager, Record record, Object listener, int priority) {
    this.manager = manager;
    this.record = record;
    this.listener = listener;
    this.priority = priority;
  }

  /** Sends the record and dispatches the response (runs on a NetworkThread). */
  public final void process() {
    InputStream in = null;
    OutputStream out = null;
    try {
      byte[] body = this.record.toBytes();
      this.connection = (HttpConnection) Connector.open(StoredSettings.serverUrl, Connector.READ_WRITE, true);
      this.connection.setRequestMethod(HttpConnection.POST);
      this.connection.setRequestProperty("Content-Type", "application/octet-stream");
      this.connection.setRequestProperty("Content-Length", String.valueOf(body.length));
      out = this.connection.openOutputStream();
      out.write(body);
      out.flush();
      int status = this.connection.getResponseCode();
      if (status != HttpConnection.HTTP_OK) {
        this.onError((byte) -1, "HTTP " + status, true);
        return;
      }
      in = this.connection.openInputStream();
      DataInputStream data = new DataInputStream(in);
      while (!this.cancelled) {
        int code = data.read();
        if (code < 0) {
          break;
        }
        int length = data.readInt();
        byte[] block = new byte[length];
        data.readFully(block);
        this.dispatch((byte) code, block);
      }
      if (!this.cancelled && this.listener instanceof ResponseListener) {
        ((ResponseListener) this.listener).onRequestDone(this.record);
      }
    } catch (IOException e) {
      if (!this.cancelled) {
        this.onError((byte) -2, e.getMessage() == null ? "Network error" : e.getMessage(), true);
      }
    } finally {
      this.close(in, out);
      this.manager.finished(this);
    }
  }

  private void dispatch(byte code, byte[] block) throws IOException {
    if (!(this.listener instanceof ResponseListener)) {
      return;
    }
    ResponseListener l = (ResponseListener) this.listener;
    if (code < 0) {
      l.onStringReceived(this.record, code, new String(block, "UTF-8"));
    } else {
      l.onBytesReceived(this.record, code, block);
    }
  }

  /** Reports a failure to the listener (as an error text with the code). */
  public final void onError(byte code, String message, boolean notify) {
    if (notify && !this.cancelled && this.listener instanceof ResponseListener) {
      ResponseListener l = (ResponseListener) this.listener;
      l.onStringReceived(this.record, code, message);
      l.onFinished();
    }
  }

  /** Stops the request; the listener hears nothing more of it. */
  public final void cancel(boolean notify) {
    this.cancelled = true;
    HttpConnection c = this.connection;
    if (c != null) {
      try {
        c.close();
      } catch (IOException e) {
      }
    }
    if (notify && this.listener instanceof ResponseListener) {
      ((ResponseListener) this.listener).onFinished();
    }
  }

  private void close(InputStream in, OutputStream out) {
    try {
      if (in != null) {
        in.close();
      }
    } catch (IOException e) {
    }
    try {
      if (out != null) {
        out.close();
      }
    } catch (IOException e) {
    }
    try {
      if (this.connection != null) {
        this.connection.close();
      }
    } catch (IOException e) {
    }
    this.connection = null;
  }
}
