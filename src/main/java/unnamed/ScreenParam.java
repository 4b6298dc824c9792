/*
 * Holds one typed screen parameter read from markup and writes it to a data stream.
 * parseAttributes registers the instance with ScreenManager once an element carries both name and
 * type attributes, storing the lower-cased name and the numeric type. setValueFromText then turns
 * the element text into an object of that type, and onParameterChanged for the screenparameter tag
 * ends the parameter in ScreenManager. writeValue emits name, type byte and value.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class ScreenParam implements Listener {

  public String key;
  public byte type;
  public Object value;

  public ScreenParam() {
    this.value = null;
    this.type = -1;
    this.key = new String("");
  }

  /**
   * Writes nothing while value is null, so a type-5 parameter set from text is never written. Type
   * 3 accepts a Byte or an Integer, the latter cut to its low eight bits; type 5 hands includeName
   * to DataItem.writeAll once as given and once inverted.
   */
  public final void writeValue(DataOutputStream out, boolean includeName) throws IOException {
    if (value != null) {
      // Write the name of the parameter, its datatype, and its value.
      out.writeUTF(key);
      out.writeByte(type);
      if (type == 1) {
        out.writeBoolean(((Boolean) value).booleanValue());
      } else if (type == 0) {
        out.writeInt(((Integer) value).intValue());
      } else if (type ==
                 3) {
        out.writeByte((value instanceof Byte) ? ((Byte) value).byteValue()
            : ((Integer) value).byteValue());
      } else if (type ==
                 2) {
        out.writeShort(((Short) value).shortValue());
      } else if (type ==
                 4) {
        out.writeUTF((String) value);
      } else if (type == 5) {
        ((DataItem) value).writeAll(out, includeName, !includeName);
      }
    }
  }

  public final void onParameterChanged(String tag) {
    if (tag.equals("screenparameter")) {
      // Close the current parameter.
      ScreenManager.endParameter();
    }
  }

  public final void onTagStart(String tag, Hashtable attributeMap) {}

  /**
   * Without both attributes the parameter is not registered and keeps its default key and type -1;
   * a non-numeric type throws NumberFormatException from Byte.parseByte.
   */
  public final void parseAttributes(Hashtable attributes) {
    if (!(attributes.containsKey("name") && attributes.containsKey("type"))) {
      return;
    }

    ScreenManager.addParameter(this);
    for (Enumeration attributeList = attributes.keys();
         attributeList.hasMoreElements(); ) {
      String name = (String) attributeList.nextElement(), value =
          (String) attributes.get(name);
      if (name.equals("name")) {
        this.key = value.toLowerCase();
      } else if (name.equals("type")) {
        this.type = Byte.parseByte(value);
      }
    }
  }

  /**
   * Converts by type: 0 to Integer, 1 to Boolean that is true only for "true" in any letter case,
   * 2 to Short, 3 to Byte, 4 keeps the text and 5 clears the value. Other types leave value
   * unchanged, and malformed numbers throw NumberFormatException.
   */
  public final void setValueFromText(String tag, String value) {
    if (tag.equals("screenparameter")) {
      switch (this.type) {
        case 0:
          this.value = new Integer(Integer.parseInt(value));
          break;
        case 1:
          this.value = new Boolean(value.equalsIgnoreCase("true"));
          break;
        case 2:
          this.value = new Short(Short.parseShort(value));
          break;
        case 3:
          this.value = new Byte(Byte.parseByte(value));
          break;
        case 4:
          this.value = value;
          break;
        case 5:
          this.value = null;
          break;
      }
    }
  }

  public final void onFinish() {}

}
