/*
 * Writes four bytes: the type byte, the count short, then the enabled boolean.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public final class RecordHeader
{
	public byte type;
	public short count;
	public boolean enabled;

	public final void write(DataOutputStream in) throws IOException
	{
		in.writeByte(this.type);
		in.writeShort(this.count);
		in.writeBoolean(this.enabled);
	}
}
