/*
 * Stand-in for JSR-211 javax.microedition.content on the emulator: told when a handler has
 * finished an invocation made through this registry.
 */
package javax.microedition.content;

public interface ResponseListener
{
    public void invocationResponseNotify(Registry handler);
}
