/*
 * Stand-in for JSR-120 javax.wireless.messaging on the emulator: a message carrying text.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message
{
    public String getPayloadText();

    public void setPayloadText(String data);
}
