package unnamed;

/**
 * Receives completion and event callbacks.
 */
public interface ResultListener
{
   void onFinished();

   /**
    * Delivers an event with its record, a code byte and text.
    */
   void onEvent(Record type, byte b, String text);
}
