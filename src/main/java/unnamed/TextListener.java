/*
 * Callback for a typed string or a chosen Record.
 */
package unnamed;

public interface TextListener
{
	void onTextEntered(String text);
	void onItemChosen(Record record);
}
