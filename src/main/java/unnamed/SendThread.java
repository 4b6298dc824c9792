package unnamed;

import java.io.IOException;
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one SMS text (JSR-120) on its own thread and reports the result to the SmsChannel
 * (SmsChannel.onSendFinished with the failure, or null). An address without a port gets the
 * channel's port 16792.
 */
public final class SendThread extends Thread {
  private final SmsChannel channel;
  private final boolean send;
  private final String address;
  private final String text;

  public SendThread(SmsChannel channel, boolean send, String address, String text) {
    this.channel = channel;
    this.send = send;
    this.address = address;
    this.text = text;
  }

  public final void run() {
    Exception failure = null;
    MessageConnection connection = null;
    try {
      String url = this.address.startsWith("sms://") ? this.address : "sms://" + this.address;
      if (url.indexOf(':', 6) < 0) {
        url = url + ":16792";
      }
      connection = (MessageConnection) Connector.open(url);
      TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
      message.setPayloadText(this.text);
      connection.send(message);
    } catch (Exception e) {
      failure = e;
    } finally {
      if (connection != null) {
        try {
          connection.close();
        } catch (IOException e) {
        }
      }
    }
    SmsChannel.onSendFinished(this.channel, failure, this.send);
  }
}
