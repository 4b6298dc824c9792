/*
 * Stand-in for JSR-211 javax.microedition.content on the emulator: told when an invocation is
 * waiting at a content handler server.
 */
package javax.microedition.content;

public interface RequestListener
{
    public void invocationRequestNotify(ContentHandlerServer handler);
}
