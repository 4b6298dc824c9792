package inca.app.data;

import app.ui.textarea.TextAreaMessage;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The input languages of the text fields ("charset" resource): the primary one, whose modes the
 * keyboard starts in, and the secondary one it switches to (changeLanguage swaps the two). The
 * file holds an int count and that many input-language descriptions (TextAreaMessage); the one
 * marked primary becomes primary, the first other one secondary.
 */
public final class InputLanguages
{
    public TextAreaMessage primary;
    public TextAreaMessage secondary;

    public InputLanguages()
    {
    }

    public final void read(DataInputStream in) throws IOException
    {
        int count = in.readInt();
        for (int i = 0; i < count; i++)
        {
            TextAreaMessage entry = new TextAreaMessage();
            entry.readFrom(in);
            if (entry.isPrimary() && primary == null)
            {
                primary = entry;
            }
            else if (secondary == null)
            {
                secondary = entry;
            }
        }
        // with a single input language, switching keeps it
        if (primary == null)
        {
            primary = secondary;
        }
        if (secondary == null)
        {
            secondary = primary;
        }
    }
}
