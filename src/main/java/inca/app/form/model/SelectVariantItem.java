/*
 * Built by Item.read for tag 6; it parses and behaves exactly as SelectItem.
 */
package inca.app.form.model;

import java.io.DataInputStream;
import java.io.IOException;

public final class SelectVariantItem extends SelectItem {
    public SelectVariantItem(DataInputStream in) throws IOException {
        super(in);
    }
}
