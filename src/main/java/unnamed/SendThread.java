package unnamed;

/**
 * Sends one SMS (JSR-120) and reports the result to the SmsChannel.
 */
public final class SendThread extends Thread {
}
