/*
 * Stand-in for JSR-120 javax.wireless.messaging on the emulator: a message with its address
 * ("sms://<number>[:<port>]": the destination of a message to send, the sender of one received).
 */
package javax.wireless.messaging;

public interface Message
{
    public String getAddress();

    public void setAddress(String address);
}
