/*
 * A Choice of kind 2 read from a stream, adding no fields.
 */
package inca.app.form.model;

import java.io.DataInputStream;
import java.io.IOException;

public final class SimpleChoice extends Choice {
    public SimpleChoice(DataInputStream in) throws IOException {
        super(2, in);
    }
}
