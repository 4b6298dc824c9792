package app.ui.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * A node read on its own through readFrom(data) reads its base header and then its own fields, so
 * whatever follows it in the stream is read from the right place.
 */
public class NodeReadTest {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    private void header(int type) throws IOException {
        out.writeInt(1);
        out.writeInt(type);
        out.writeInt(100);
        out.writeBoolean(true);
        out.writeBoolean(false);
        out.writeByte(0);
    }

    private DataInputStream in() {
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void editNodeReadsItsOwnFields() throws IOException {
        header(6);
        out.writeInt(20);
        out.writeUTF("Name");
        out.writeUTF("Home");
        out.writeBoolean(true);
        out.writeInt(42);
        DataInputStream data = in();
        EditComponent edit = new EditComponent();
        edit.readFrom(data);
        assertEquals(20, edit.maxLength);
        assertEquals("Name", edit.label2);
        assertEquals("Home", edit.defaultValue);
        assertTrue(edit.multiline);
        assertEquals(42, data.readInt());
    }

    @Test(timeout = 5000)
    public void choiceNodeReadsItsOwnFields() throws IOException {
        header(5);
        out.writeUTF("Avoid tolls");
        out.writeUTF("tolls");
        out.writeByte(2);
        out.writeBoolean(true);
        out.writeBoolean(true);
        out.writeByte(1);
        out.writeInt(42);
        DataInputStream data = in();
        ChoiceComponent choice = new ChoiceComponent();
        choice.readFrom(data);
        assertEquals("Avoid tolls", choice.text);
        assertEquals("tolls", choice.value);
        assertTrue(choice.checked);
        assertEquals(42, data.readInt());
    }
}
