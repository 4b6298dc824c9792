/*
 * A Choice of kind 1 read from a stream, adding no fields of its own.
 */
package inca.app.form.model;

import java.io.DataInputStream;
import java.io.IOException;

public final class ActionChoice extends Choice {
    public ActionChoice(DataInputStream in) throws IOException {
        super(1, in);
    }
}
