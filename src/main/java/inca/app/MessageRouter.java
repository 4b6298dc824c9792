package inca.app;

import app.core.io.Message2;
import app.core.io.Writer;

public final class MessageRouter implements Writer {
  private PolarisApp app;

  public MessageRouter( PolarisApp app) {
    this.app = app;
  }

  public final void onError( Message2 channel, byte type,  String message) {
  }

  /**
   * Only type 41 is forwarded, and only once a packetHandler exists. Everything else returns
   * false, meaning not handled.
   */
  public final boolean onResponse( Message2 channel, byte type,  byte[] data) {
    if (type == 41 && app.recordHandler != null) {
      return app.recordHandler.onResponse(channel, type, data);
    } else {
      return false;
    }
  }

  public final void onAck( Message2 channel, boolean connected) {
  }

  public final void onComplete( Message2 channel) {
  }
}
