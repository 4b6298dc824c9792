package app.net;

import app.async.CallbackTask;
import app.async.UiEventListener;
import app.core.cell.CellInfo;
import app.core.io.Filter;
import app.core.io.IncaTimer;
import app.core.io.ServerMessage;
import app.core.io.Session;
import app.core.io.Storage;
import app.core.io.TimerNode;
import app.core.io.Writer;
import app.location.LocationInfo;
import app.lookup.InflatingInputStream;
import app.ui.widget.Toolkit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Runs one request/response exchange on a pool thread. It also acts as the stall-timer filter
 * (isAccepted), the stream-closing listener (onEvent) and the callback task that dispatch() runs
 * or posts.
 */
final class NetworkRequest implements Filter, UiEventListener, Runnable {
  // The connector through which the HTTP connection is opened:
  private Session connector;

  // The current request being processed:
  ServerMessage requestData;
  // The response handler on which callbacks must be invoked:
  Writer responseHandler;
  // The counter of response chunks received so far:
  private int sequence = 0;
  // The number of consecutive retries:
  private int retryCount = 0;
  // A flag indicating that the current request has been cancelled:
  private boolean cancelled = false;
  // Once set, only the success callback is delivered:
  private boolean aborted = false;
  // A flag indicating that the current request has failed or ended:
  private boolean failed = false;
  // Set when a cancelled request should be resubmitted:
  private boolean flushOnDone = false;
  // Set when the stall check has reported a timeout for this request:
  private volatile boolean timedOut = false;

  /**
   * The base URL of the servlet:
   */
  static String baseUrl;
  /**
   * Controls the generation of cell TLVs in requests:
   */
  static boolean dumpEnabled;
  /**
   * Number of milliseconds between cell TLV dumps in requests:
   */
  static int dumpIntervalMs = -1;
  /**
   * The timestamp of the latest cell TLV dump:
   */
  private static long lastDumpTime = -1;

  /**
   * A flag indicating that a response has already been received; it is sent with the request.
   */
  private boolean responseDone;
  /**
   * The wrapped HTTP connection (obtained from the connector):
   */
  Storage httpConnection;

  // High level HTTP socket IO streams:
  private ByteArrayOutputStream requestBuffer;
  private DataOutputStream requestStream;
  private DataOutputStream outStream;
  private DataInputStream inStream;

  // The time value (in system milliseconds) that was set
  // when this request first failed (reset on received data).
  private long firstErrorTime = -1;

  // The timer entry that fires the stall check:
  private TimerNode timeoutHandle;

  // The number of bytes read at the last stall check:
  private int bestProgress = 0;
  // The number of counted bytes read so far:
  private int bytesRead = 0;
  /**
   * Backoff before a retry grows by this step per consecutive retry and is capped at maxWaitMs.
   * For example, retryCount 4 waits 12000 ms, and retryCount 10 or more waits 30000 ms.
   */
  private int waitStepMs = 3000;
  private int maxWaitMs = 30000;
  
  // The attempt level of this request and of its next retry:
  int attempt;
  int nextAttempt;

  // === Initialization phase ================================================

  /**
   * Creates a new actual request to be processed in the context of
   * a connector. The new request is a wrapper for the data sent by
   * a client at a msg-level API.
   *
   * @param connx          the connector to associate this requests with
   * @param mesg           the data to send over the line
   * @param listener       the object to be notified of events
   * @param initialAttempt initial value of the attempt field
   */
  NetworkRequest(Session connx, ServerMessage mesg, Writer listener, int initialAttempt) {
    requestData = mesg;
    responseHandler = listener;
    attempt = initialAttempt;
    nextAttempt = initialAttempt;
    connector = connx;

    requestBuffer = new ByteArrayOutputStream(512);
    requestStream = new DataOutputStream(requestBuffer);
  } // fun

  /**
   * Clones the given request for a retry. The clone shares the request
   * data, handler and counters of the source but gets fresh request buffers.
   */
  private NetworkRequest(NetworkRequest source) {
    requestData = source.requestData;
    responseHandler = source.responseHandler;
    sequence = source.sequence;
    retryCount = source.retryCount;
    responseDone = source.responseDone;
    attempt = source.attempt;
    nextAttempt = source.nextAttempt;
    // Carrying the first error time over keeps the retry time limit in retryOrError measured from
    // the first failure, not from each retry.
    firstErrorTime = source.firstErrorTime; // keep original counting
    // Cleared so the clone can reach readResponse again.
    failed = false;
    connector = source.connector;

    requestBuffer = new ByteArrayOutputStream(512);
    requestStream = new DataOutputStream(requestBuffer);
  } // fun

  /**
   * Helper method to execute the callback either
   * directly in the calling thread or via a UI event, depending
   * on the dispatcher's debug setting, the calling thread and the request.
   */
  private void dispatch(Runnable task) {
    // Callbacks go through the UI queue only when the dispatcher debug flag is set, the caller is
    // not already the UI thread, and the request asks for UI callbacks. Otherwise they run on the
    // calling thread.
    boolean runOnUi = RequestDispatcher.getInstance().debug &&
        !Toolkit.getInstance().isUiThread() &&
        requestData.flagA;
    if (runOnUi) {
      Toolkit.getInstance().post(task);
    } else {
      // NB: Fall back to real-time:
      task.run();
    }
  } // fun

  // === Helper methods ======================================================

  /**
   * Cancels the current request; the caller may optionally arrange
   * for the request to be resubmitted once processing stops.
   */
  public final void cancel(boolean flush, boolean emulateError) {
    if (flush) {
      // With flush set, process() resubmits the request once it notices the cancellation.
      flushOnDone = true;
    } // fi

    aborted = emulateError;
    cancelled = true;

    // Wakes a backoff wait in process() so a cancelled request does not sleep out its delay.
    synchronized (this) {
      this.notify();
    } // snorkrynys

    // NB: Forcefully close all streams to attempt an interruption:
    CallbackTask task = new CallbackTask(0, this, null);
    new Thread(task, "NetworkRequest.cleanup").start();
  } // fun

  /** Implements the abstract terminator of the callback dispatcher. */
  public final void onEvent(int type, Object dummy) {
    // NB: Close all streams to attempt to interrupt IO:
    if (type == 0) {
      closeStreams();
    } // fi
  } // fun

  // === Request processing logic ============================================

  /**
   * Performs the actual request-response transaction.
   */
  public final void process() {
    // The stall timer first fires after 45000 ms, or after 90000 ms for type codes 4 and 21.
    int timeoutMillis = 3 * 15 * 1000;
    
    // Longer timeout for some request types:
    byte queryType = requestData.getTypeCode();
    if (queryType == 4 || queryType == 21) {
      timeoutMillis = 2 * 3 * 15 * 1000;
    } // fi
    timeoutHandle = IncaTimer.schedule(null, this, timeoutMillis);

    try {
      // An empty configuration is rejected only while the dispatcher is disabled.
      if (!RequestDispatcher.enabled) {
        if (RequestDispatcher.lastError == null || RequestDispatcher.lastError.trim().length() == 0) {
          throw new NetworkConfigException(this, "Invalid Empty Network Configuration");
        }
      } // fi

      // Add backoff:
      if (this.retryCount > 0) {
        int waitMs = Math.min(this.retryCount * waitStepMs, maxWaitMs);
        
        if (waitMs > 0) {
          synchronized (this) {
            this.wait(waitMs);
          } // snorkrynys
        } // fi
      } // fi

      if (!cancelled) {
        // Build the actual URL to use:
        StringBuffer urlBuilder = new StringBuffer(baseUrl);
        
        urlBuilder.append("/?sid=");
        urlBuilder.append(RequestDispatcher.instance.sessionTag);
        // The URL is baseUrl + "/?sid=" + sessionTag, followed directly by
        // RequestDispatcher.lastError.
        urlBuilder.append(RequestDispatcher.lastError);

        httpConnection = connector.openConnection(urlBuilder.toString(), 2, true);
        if (!cancelled) {
          if (requestData.getTypeCode() == 15 && requestData == null) {
            System.out.println("************* ERROR");
          } // fi

          urlBuilder.toString();
          
          // Perform the bulk write operation and sync output:
          writeRequest();
        } // fi

        if (!cancelled && !failed) {
          readResponse();
        } // fi
      } // fi

      // A cancelled request reports success rather than an error. The listener learns about a
      // pending resubmission through the flushOnDone argument of onResponse.
      if (cancelled) { // if canceled, notify success
        notifySuccess();
        if (flushOnDone) {
          retry(false);
        } // fi
      } // fi
    } catch (NetworkConfigException ce) {
      notifyError((byte) -1, ce.getClass().getName() + ":" + ce.getMessage());
    } catch (IOException e) {
      // Closing streams from cancel() surfaces here as an IOException, so it is reported the same
      // way as a clean cancellation.
      if (cancelled) { // if canceled, notify success
        notifySuccess();
        if (flushOnDone) {
          retry(false);
        } // fi
      } else {
        e.printStackTrace();
        retryOrError((byte) -1, e.getClass().getName() + ":" + e.getMessage());
      } // fi
    } catch (SecurityException e) {
      // Security failures are reported once, with code -127, and are not retried.
      if (!this.cancelled) {
        String message = "NetworkRequest.process() exception: ";
        String text = e.getMessage();
        
        if (text == null || text.length() == 0) {
          text = e.toString();
        } // fi
        if (text != null && text.length() != 0) {
          message += ": " + text;
        } // fi
        notifyError((byte) -127, message);
      } // fi
    } catch (Throwable e) {
      if (!this.cancelled) {
        e.printStackTrace();
        String message = "NetworkRequest.process() exception: ";
        String msg = e.getMessage();
        
        if (msg == null || msg.length() == 0) {
          msg = e.toString();
        } // fi
        if (msg != null && msg.length() != 0) {
          message += ": " + msg;
        } // fi
        notifyError((byte) -2, message);
      } // fi
    } finally {
      // This always runs, so the stall timer is cancelled and the connection released on every
      // exit path.
      closeStreams();
    } // yrt
  } // fun

  /**
   * Retries the current request. The new request is put back to the
   * queue as if it was submitted originally.
   *
   * @param reset if set to <code>true</code>, the number of consecutive
   *              retries is incremented; otherwise, it is kept.
   */
  private void retry(boolean reset) {
    if (reset) {
      retryCount++;
    } // fi
    
    nextAttempt = this.attempt + 5;
    RequestDispatcher.instance.enqueue(new NetworkRequest(this));
  } // fun

  /**
   * Performs the bulk write operation to the HTTP output stream
   * and checks the HTTP response code.
   */
  private void writeRequest() throws IOException {
    // Form the request body:
    DataOutputStream out = requestStream;

    // Fixed header: format byte, the server value saved from a type 8 reply, type code, chunk
    // sequence, responseDone flag, message version, compression flag.
    out.writeByte(4);
    out.writeInt(RequestDispatcher.noPriority);
    out.writeByte(requestData.getTypeCode());
    out.writeInt(this.sequence);
    out.writeBoolean(responseDone);
    out.writeByte(requestData.getVersion());
    out.writeBoolean(true); // compressionAllowed

    // *** Cell data:
    long now = System.currentTimeMillis();
    
    // Cell data is included at most once per dumpIntervalMs across all requests. A negative
    // interval disables it.
    if (dumpEnabled && dumpIntervalMs >= 0 && (now - lastDumpTime) > dumpIntervalMs) {
      lastDumpTime = now;
      LocationInfo locationInfo = connector.getLocationInfo();
      
      CellInfo cell = null;

      if (locationInfo != null && locationInfo.valid) {
        cell = connector.getCellInfo();

        // Location data is only sent together with current cell data:
        if (null == cell || 0 != cell.status) {
          locationInfo.valid = false;
        } // fi
      } // fi

      if (locationInfo != null && locationInfo.valid) {
        byte tagCount = 0;
        
        // # of added tags
        if (LocationInfo.isUsable(locationInfo.locationAreaCode)) {
          tagCount++;
        } else {
          locationInfo.locationAreaCode = null;
        } // fi

        if (LocationInfo.isUsable(locationInfo.cellId)) {
          tagCount++;
        } else {
          locationInfo.cellId = null;
        } // fi

        if (LocationInfo.isUsable(locationInfo.mobileCountryCode)) {
          tagCount++;
        } else {
          locationInfo.mobileCountryCode = null;
        } // fi

        if (LocationInfo.isUsable(locationInfo.mobileNetworkCode)) {
          tagCount++;
        } else {
          locationInfo.mobileNetworkCode = null;
        } // fi

        if (LocationInfo.isUsable(locationInfo.homeMobileCountryCode)) {
          tagCount++;
        } else {
          locationInfo.homeMobileCountryCode = null;
        } // fi

        if (LocationInfo.isUsable(locationInfo.homeMobileNetworkCode)) {
          tagCount++;
        } else {
          locationInfo.homeMobileNetworkCode = null;
        } // fi

        if (LocationInfo.isUsable(locationInfo.uniqueCellId)) {
          tagCount++;
        } else {
          locationInfo.uniqueCellId = null;
        } // fi

        // These checks pass null rather than the field values:
        if (LocationInfo.isUsable(null)) {
          tagCount++;
        } else {
          locationInfo.cellSignalStrength = null;
        } // fi

        if (LocationInfo.isUsable(null)) {
          tagCount++;
        } else {
          locationInfo.wifiMacAddress = null;
        } // fi

        if (LocationInfo.isUsable(null)) {
          tagCount++;
        } else {
          locationInfo.wifiSsid = null;
        } // fi

        if (LocationInfo.isUsable(null)) {
          tagCount++;
        } else {
          locationInfo.wifiSignalStrength = null;
        } // fi

        // The count byte must match the tags written below exactly. A zero byte means no tags
        // follow.
        if (0 == tagCount) {
          // no location data
          out.writeByte(0);
        } else {
          // note: #tags is restricted to 255
          tagCount += 2;

          // # of added cell tags
          if (cell.timingAdvance >= 0) {
            tagCount++;
          } // fi
          if (cell.signalLevel >= 0) {
            tagCount++;
          } // fi
          if (cell.pci >= 0) {
            tagCount++;
          } // fi
          if (cell.frequency >= 0) {
            tagCount++;
          } // fi
          out.writeByte(tagCount);

          if (null != locationInfo.locationAreaCode) {
            out.writeInt(1);
            out.writeUTF(locationInfo.locationAreaCode);
          } // fi

          if (null != locationInfo.cellId) {
            out.writeInt(2);
            out.writeUTF(locationInfo.cellId);
          } // fi

          if (null != locationInfo.mobileCountryCode) {
            out.writeInt(3);
            out.writeUTF(locationInfo.mobileCountryCode);
          } // fi

          if (null != locationInfo.mobileNetworkCode) {
            out.writeInt(4);
            out.writeUTF(locationInfo.mobileNetworkCode);
          } // fi

          if (null != locationInfo.homeMobileCountryCode) {
            out.writeInt(5);
            out.writeUTF(locationInfo.homeMobileCountryCode);
          } // fi

          if (null != locationInfo.homeMobileNetworkCode) {
            out.writeInt(6);
            out.writeUTF(locationInfo.homeMobileNetworkCode);
          } // fi

          if (null != locationInfo.uniqueCellId) {
            out.writeInt(7);
            out.writeUTF(locationInfo.uniqueCellId);
          } // fi

          out.writeInt(12);
          out.writeUTF(Integer.toString(cell.cellId));
          out.writeInt(13);
          out.writeUTF(Integer.toString(cell.lac));

          if (cell.timingAdvance >= 0) {
            out.writeInt(14);
            out.writeUTF(Integer.toString(cell.timingAdvance));
          } // fi

          if (cell.signalLevel >= 0) {
            out.writeInt(15);
            out.writeUTF(Integer.toString(cell.signalLevel));
          } // fi

          if (cell.pci >= 0) {
            out.writeInt(17);
            out.writeUTF(Integer.toString(cell.pci));
          } // fi

          if (cell.frequency >= 0) {
            out.writeInt(16);
            out.writeUTF(Integer.toString(cell.frequency));
          } // fi
        } // fi
      } else {
        out.writeByte(0);
      } // fi
    } else {
      out.writeByte(0);
    } // fi
    // *** END Cell data

    // Write all the body with type-specific plugin:
    boolean ok = requestData.writeTo(requestStream);
    // When the type-specific writer refuses, the request is treated as cancelled and nothing is
    // sent.
    if (ok) {
      requestStream.flush();
    } else {
      cancelled = true;
      return;
    } // fi

    // The body is buffered in full first so Content-Length is known before the connection stream
    // is opened.
    byte[] data = requestBuffer.toByteArray();
    requestBuffer.reset();

    httpConnection.setMethod("POST");
    httpConnection.setHeader("Content-Length", String.valueOf(data.length));
    httpConnection.setHeader("User-Agent", "MapClient");

    httpConnection.setHeader("Pragma", "no-cache");
    httpConnection.setHeader("Cache-Control", "no-store");
    httpConnection.setHeader("Accept", "application/octet-stream");

    // Credentials are sent only while authPending is set. A 200 reply clears it unless useMemory
    // is set, and a 401 reply sets useMemory.
    if (RequestDispatcher.authPending) {
      // Form the Base 64-encoded user:password combination:
      StringBuffer buf = new StringBuffer(128);
      
      buf.append(RequestDispatcher.authUser);
      buf.append(':');
      buf.append(RequestDispatcher.authPassword);
      String str = buf.toString();

      char[] chars = base64Encode(str.getBytes());
      String answer = new String(chars);
      String authHeader = "Basic " + answer;

      httpConnection.setHeader("Authorization", authHeader);
    } // fi

    // Perform the bulk write operation:
    long t0 = System.currentTimeMillis();
    outStream = new DataOutputStream(httpConnection.openOutputStream());
    outStream.write(data);
    outStream.close();
    outStream = null;

    // Read the reply header -- try to identify error:
    int code = httpConnection.getStatusCode();

    boolean done = false;
    inStream = new DataInputStream(httpConnection.openInputStream());

    // Every case sets done, so the loop body runs once.
    while (!done) {
      switch (code) {
        case 200:
          if (!RequestDispatcher.useMemory) {
            RequestDispatcher.authPending = false;
          } // fi

          done = true;
          break;

        case 407:
        case 401:
          if (code == 401) {
            RequestDispatcher.useMemory = true;
          } // fi

          done = true;
          // Setting failed stops process() from reading a response body after an error status.
          failed = true;

          // NB: Re-dispatch to handle login prompt:
          RequestDispatcher.instance.retryWithAuth(this);
          break;

        case 406:
          done = true;
          failed = true;
          notifyError((byte) -9, "HTTP error 406");
          break;

        // Unknown HTTP error:
        default:
          done = true;
          failed = true;
          retryOrError((byte) -9, "HTTP error " + code);
          break;
      } // esac
    } // elihw

    // Also set after error statuses. The flag is copied into retry clones and sent in their
    // header.
    responseDone = true;
  } // fun

  /**
   * Parses the response stream of the current request and dispatches
   * the individual chunks to the listener as soon as they are read.
   */
  private void readResponse() throws IOException {
    int payloadSize;

    // Only the counted reads advance bytesRead. The compression flag, the archive sizes and the
    // payload bytes do not feed the stall check.
    byte version = readCountedByte(inStream);
    
    switch (version) {
      case 0:
        // Read the header value that follows the version:
        payloadSize = readCountedInt(inStream);

        // For type 8 requests, the header value is kept and sent in the header of every later
        // request.
        if (requestData.getTypeCode() == 8) {
          RequestDispatcher.noPriority = payloadSize;
        } // fi

        DataInputStream iStream;

        while (!cancelled) {
          iStream = inStream;

          // Compressed chunk:
          if (1 == inStream.readByte()) {
            int archiveSize = inStream.readInt();
            int unpackedSize = inStream.readInt();
            byte[] archiveData = readSized(inStream, archiveSize);

            ByteArrayInputStream bis = new ByteArrayInputStream(archiveData);
            iStream = new DataInputStream(new InflatingInputStream(bis));
          } // fi

          byte chunkType = readCountedByte(iStream);
          payloadSize = readCountedInt(iStream);
          byte[] payload = readSized(iStream, payloadSize);

          if (cancelled) {
            break;
          } // fi

          switch (chunkType) {
            case 1:
              // End of the response stream:
              closeStreams();
              // Marking the request ended makes the next stall check return false without
              // reporting a timeout.
              failed = true;
              notifyEnd();
              return;

            case 0:
              DataInputStream input = new DataInputStream(new ByteArrayInputStream(payload));
              // Server error payload: one error code byte followed by a UTF message.
              notifyError(input.readByte(), input.readUTF());
              return;

            case 100:
              notifyError((byte) -60, "chunk " + chunkType);
              return;

            default:
              // Otherwise, plain user chunk received, dispatch
              notifyData(chunkType, payload);
              // Each delivered chunk advances the sequence sent by a later retry and resets both
              // retry limits.
              sequence++;

              retryCount = 0;

              firstErrorTime = -1;
              break;
          } // esac
        } // elihw

        break;

      default:
        throw new Error("The response version " + version +
            " is not supported");
    } // esac
  } // fun

  /** Closes request streams safely. */
  private void closeStreams() {
    if (timeoutHandle != null) {
      IncaTimer.cancel(timeoutHandle);
      timeoutHandle = null;
    } // fi

    if (outStream != null) {
      try {
        outStream.close();
      } catch (Exception e) {
        // NOP
      } // yrt
      
      outStream = null;
    } // fi

    if (inStream != null) {
      try {
        inStream.close();
      } catch (Exception e) {
        // NOP
      } // yrt
      
      inStream = null;
    } // fi

    if (httpConnection != null) {
      try {
        httpConnection.close();
      } catch (Exception e) {
        // NOP
      } // yrt
      
      httpConnection = null;
    } // fi
  } // fun

  /**
   * Reads a byte and adds it to the count of bytes read.
   *
   * @return the byte read
   * @throws IOException if the read operation could not be completed for some reason
   */
  private byte readCountedByte(DataInputStream stream) throws IOException {
      byte b = stream.readByte();
      
      bytesRead += 1;
      return b;
  } // fun

  private int readCountedInt(DataInputStream stream) throws IOException {
      int i = stream.readInt();

      bytesRead += 4;
      return i;
  } // fun

  /**
   * Reads exactly the given number of bytes; the buffer grows with the
   * data actually received rather than with the announced size.
   */
  private static byte[] readSized(DataInputStream stream, int size) throws IOException {
    if (size < 0) {
      throw new IOException("Invalid chunk size " + size);
    } // fi

    ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(size, 4096));
    byte[] block = new byte[Math.min(size, 4096)];
    int remaining = size;

    while (remaining > 0) {
      int count = stream.read(block, 0, Math.min(remaining, block.length));
      if (count < 0) {
        throw new EOFException();
      } // fi
      buffer.write(block, 0, count);
      remaining -= count;
    } // elihw

    return buffer.toByteArray();
  } // fun

  /**
   * Timer check of this net request: the request stays alive as long as
   * more data has been read since the previous check.
   *
   * @return <code>true</code> if data has arrived since the last check;
   *         <code>false</code> if the request has ended, or if no data
   *         arrived, in which case the request is cancelled with a timeout error
   */
  public final boolean isAccepted(int mask) {
    boolean result = true;

    if (failed || cancelled) {
      result = false;
    } else if (this.bytesRead > this.bestProgress) {
      // NB: Some data has been received:
      this.bestProgress = this.bytesRead;
      
      // The timer priority is updated only for attempts up to 10.
      if (this.attempt <= 10) {
        this.timeoutHandle.priority = RequestDispatcher.instance.timeoutMillis;
      } // fi
    } else {
      // Cancel this request and notify the event listener:
      result = false;

      this.timedOut = true;
      this.cancel(false, false);
      this.notifyError((byte) -3, "Timeout");
    } // fi

    return result;
  } // fun

  // === Event notification methods ==========================================

  /**
   * Notifies the content listener that the whole request has been
   * processed.
   */
  private void notifySuccess() {
    if (responseHandler != null && !timedOut) {
      this.callbackType = 0; //CallbackCode.ON_RESPONSE;
      dispatch(this);
    } // fi
  } // fun

  /**
   * Notifies the content listener that the next fragment of data
   * has been received and that it has to be processed.
   */
  private void notifyData(byte chunkType, byte[] chunkData) {
    RequestDispatcher.requestCounter += chunkData.length;

    if (this.responseHandler != null) {
      this.callbackType = 1; //CallbackCode.ON_DATA;
      this.callbackCode = chunkType;
      this.callbackData = chunkData;
      dispatch(this);
    } // fi
  } // fun

  private void notifyEnd() {
    if (responseHandler != null) {
      this.callbackType = 3; //CallbackCode.ON_END;
      dispatch(this);
    } // fi
  } // fun

  /**
   * Notifies the content listener that an error condition has occurred.
   * The error code -61 instead cancels this request and passes it back
   * to the dispatcher.
   */
  protected final void notifyError(byte errorCode, String errorMessage) {
    // Code -61 cancels with resubmission and hands the request data to the dispatcher's auth
    // handler. No error callback is delivered.
    if (-61 == errorCode) {
      this.cancel(true, false);
      RequestDispatcher.instance.installAuthHandler(this.requestData, this.responseHandler);
    } else {
      if (this.responseHandler != null) {
        this.callbackType = 2; //CallbackCode.ON_ERROR;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        dispatch(this);
      } // fi
    } // fi
  } // fun

  /**
   * Retries the current request or, if the maximum number
   * of retries or duration has exceeded, reports an error
   * to the content listener.
   *
   * @param errorCode errorCode code to notify non-retryable error
   * @param errorMessage message to reject non-retryable error originator
   */
  private void retryOrError(byte errorCode, String errorMessage) {
    if (this.attempt >= 5 * 10) {
      if (this.retryCount == RequestDispatcher.instance.poolSize) {
        this.notifyError(errorCode, errorMessage);
      } else {
        this.retry(true);
      } // fi
    } else {
      if (this.firstErrorTime < 0) {
        this.firstErrorTime = System.currentTimeMillis();
      } // fi
        
      if (System.currentTimeMillis() - this.firstErrorTime > RequestDispatcher.instance.timeoutMillis) {
        this.notifyError(errorCode, errorMessage); // fail now and prevent loop
      } else {
        this.retry(true);
      } // fi
    } // fi
  } // fun

  /**
   * Standard Base64 alphabet: A-Z, a-z, 0-9, then '+' and '/'.
   */
  private static char[] BASE64_ALPHABET = new char[64];

  static {
    int offset = 0;
    
    for (char c = 'A'; c <= 'Z'; c++) {
      BASE64_ALPHABET[offset++] = c;
    } // rof
    
    for (char c = 'a'; c <= 'z'; c++) {
      BASE64_ALPHABET[offset++] = c;
    } // rof
    
    for (char c = '0'; c <= '9'; c++) {
      BASE64_ALPHABET[offset++] = c;
    } // rof
    
    BASE64_ALPHABET[offset++] = '+';
    BASE64_ALPHABET[offset] = '/';
  } // static

  /**
   * Encodes the given data through a Base-64 algorithm.
   *
   * @param value data to encode
   * @return the encoded data, to be transformed into a string.
   */
  private static char[] base64Encode(byte[] value) {
    // Compute the complete length of the result:
    final int length = value.length;
    // maxlen is the number of significant output characters. The remaining positions in the
    // four-character groups become '='. For example, 1 input byte gives maxlen 2 and output
    // "xx==", and 2 bytes give maxlen 3 and output "xxx=".
    final int maxlen = ((length << 2) + 2) / 3;
    final char[] result = new char[((length + 2) / 3) << 2];

    // Start encoding by triplets:
    int px = 0;
    int rx = 0;

    while (px < length) {
      // The bytes to encode:
      int c1 = value[px++] & 0xFF;
      int c2 = (px < length) ? (value[px++] & 0xFF) : 0;
      int c3 = (px < length) ? (value[px++] & 0xFF) : 0;

      // Calculate the position in the encoding table for each 6-bit group:
      int d1 = c1 >> 2;
      int d2 = ((c1 & 3) << 4) | (c2 >> 4);
      int d3 = ((c2 & 0xF) << 2) | (c3 >> 6);
      int d4 = c3 & 0x3F;

      // Put the encoded triplet to the result:
      result[rx++] = BASE64_ALPHABET[d1];
      result[rx++] = BASE64_ALPHABET[d2];
      result[rx] = (rx < maxlen) ? BASE64_ALPHABET[d3] : '=';
      rx++;
      result[rx] = (rx < maxlen) ? BASE64_ALPHABET[d4] : '=';
      rx++;
    } // elihw

    return result;
  } // fun

  // === Dispatching methods =================================================

  private int callbackType;
  private byte callbackCode;
  private byte[] callbackData;
  private byte errorCode;
  private String errorMessage;

  /** Notifies the response handler. */
  public final void run() {
    try {
      // Once aborted, only the success callback is delivered:
      if (this.callbackType != 0 && this.aborted) {
        return;
      } // fi

      switch (this.callbackType) {
        case 0: //CallbackCode.ON_RESPONSE:
          this.responseHandler.onAck(this.requestData, flushOnDone);
          break;

        case 1: // ON_DATA
          // *** First, offer the data to the default listener, if any:
          boolean synchronizationProcessed = false;

          if (RequestDispatcher.instance.defaultListener != null) {
            synchronizationProcessed = RequestDispatcher.instance.defaultListener.onResponse(this.requestData, this.callbackCode, this.callbackData);
          } // fi

          if (!synchronizationProcessed) {
            // *** Second, deliver the response to high-level:
            this.responseHandler.onResponse(this.requestData, this.callbackCode, this.callbackData);
          } // fi
          break;

        case 2: // ON_ERROR
          this.responseHandler.onError(this.requestData, this.errorCode, this.errorMessage);
          break;

        case 3: //CallbackCode.ON_END:
          this.responseHandler.onComplete(this.requestData);
          break;
      } // esac
    } catch (Throwable e) {
      // Listener failures are ignored.
    } finally {
      // Deallocate the resources that may be of any importance:
      this.callbackType = -1;
      this.callbackData = null;
      this.errorMessage = null;
    } // yrt
  } // fun
} // zssalc
