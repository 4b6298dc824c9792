/*
 * Sends contact details and a service list as message type 11, version 3. The constructor stores
 * the result of copy() for each given entry. writeTo then sends the type byte, four contact
 * strings, a fixed int, a short count, and each service's name and info.
 */
package inca.app.message;

import app.core.io.ServerMessage;
import inca.app.resources.ResourceEntry;

import java.io.DataOutputStream;
import java.io.IOException;

public
final
class ServiceListMessage extends ServerMessage
{
	private byte typeId = 2;
	private ResourceEntry [] services;

	public String title;
	public String address;
	public String email;
	public String phone;

	public ServiceListMessage ( ResourceEntry [] items )
	{
		final int sz = items.length;
		this.flagA = false;
		this.services = new ResourceEntry[sz];
		for ( int i = 0; i < sz; i++ )
			this.services[i] = (ResourceEntry)items[i].copy();
	}

	public final boolean writeTo ( DataOutputStream dos )
		throws IOException
	{
		dos.writeByte ( this.typeId );
		// The four contact strings must be non-null, because writeUTF throws NullPointerException
		// on null.
		dos.writeUTF ( this.title );
		dos.writeUTF ( this.address );
		dos.writeUTF ( this.email );
		dos.writeUTF ( this.phone );
		dos.writeInt ( 8388607 );

		dos.writeShort ( this.services.length );
		for ( int i = 0; i < this.services.length; i++ ) {

			dos.writeUTF ( this.services[i].getName() );
			dos.writeUTF ( this.services[i].getInfo() );
			// typeId is 2 and nothing here changes it, so every service ends with a zero short.
			if ( this.typeId == 2 ) {
				dos.writeShort ( 0 );
			}
		}

		return true;
	}

	public final byte getTypeCode()
	{
		return 11;
	}

	public final byte getVersion()
	{
		return 3;
	}
}
