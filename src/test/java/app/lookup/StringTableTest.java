package app.lookup;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * Strings by id from a text resource in the form TextResources hands to StringTable.load: an int
 * count, then the texts in DataOutput UTF form, the n-th text being id n.
 */
public class StringTableTest
{
    private static byte[] resource(String[] texts) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(texts.length);
        for (int i = 0; i < texts.length; i++)
        {
            out.writeUTF(texts[i]);
        }
        out.close();
        return bytes.toByteArray();
    }

    @Test
    public void textsAreLookedUpById() throws IOException
    {
        StringTable.load(resource(new String[] { "OK", "Cancel", "\u05e9\u05dc\u05d5\u05dd" }));
        assertEquals("OK", StringTable.get(0));
        assertEquals("Cancel", StringTable.getString(1));
        assertEquals("\u05e9\u05dc\u05d5\u05dd", StringTable.lookup(2));
    }

    @Test
    public void tagsAreReplacedByTheValue() throws IOException
    {
        StringTable.load(resource(new String[] { "x", "Welcome to <app_name>! <app_name> is ready." }));
        assertEquals("Welcome to Nav! Nav is ready.", StringTable.get(1, "<app_name>", "Nav"));
        assertEquals("Welcome to Nav! Nav is ready.", StringTable.format(1, "<app_name>", "Nav"));
        assertEquals("Arrive at 10:30", StringTable.replace("Arrive at <time>", "<time>", "10:30"));
        assertEquals("no tag here", StringTable.replace("no tag here", "<time>", "10:30"));
    }

    @Test
    public void loadingReplacesTheEarlierTable() throws IOException
    {
        StringTable.load(resource(new String[] { "first" }));
        StringTable.load(resource(new String[] { "second" }));
        assertEquals("second", StringTable.get(0));
    }
}
