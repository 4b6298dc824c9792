/*
 * Builds the outgoing page-synch request, which reports type code 25 and version 3, and serialises
 * it in writeTo. One constructor starts a fresh synch for a group from a location and a user name.
 * The other continues from a previous PageResponse, whose group id, data, headers and items are
 * echoed back. The field order written in writeTo is the wire format, so any change to it alters
 * what the server receives.
 */
package inca.app.form.model;

import inca.app.addressbook.AppSettings;
import app.core.io.ServerMessage;
import app.location2.LocationItem;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

public final class SynchRequest extends ServerMessage {

	private final ItemLink group;
	private final PageResponse response;
	private final String label;
	private final String name;
	private final int type;
	
	private final int pageSize;
	
	private final byte mode;
	private final int[] bounds;

	private final LocationItem header;

	private static final int REQUEST_PAGE_SYNCH_VERSION_3   = 3;

	public final byte getTypeCode () {
		return 25;
	}

	public final byte getVersion () {
		return REQUEST_PAGE_SYNCH_VERSION_3;
	}

	public SynchRequest (final int[] bounds, final LocationItem header, final String username, final String groupName,
	                     final String groupGuid, final LocationItem datasrc, final int type, final int delay, final byte mode) {
		super();
		
		// header must not be null: updatePacked is called on it here, and writeTo later reads its
		// latitude and longitude.
		header.updatePacked();
		
		this.bounds = bounds;
		this.label = groupName;

		// datasrc is changed in place: the user name goes to setCountryCode before the item is
		// wrapped as the group link.
		datasrc.setCountryCode(username);
		SelectItem item = new SelectItem(datasrc, "cdeckGroup");
		this.group = new ItemLink(item);
		
		this.name = username;
		this.type = 0;
		this.pageSize = 50;
		this.header = header;
		
		// This response carries only groupGuid. writeTo therefore sends it as the group id, and
		// writes data, headers and items as zero counts because they are null.
		SearchSynch synch = new SearchSynch(null, groupGuid, "", null, "", "", "", "", null);
		this.response = new PageResponse(synch);
		
		this.mode = 1;
	}

	public SynchRequest (final int[] bounds, final String label, final ItemLink group,
						 final String username, final int type, final int pageSize,
						 final LocationItem header, final PageResponse response, final byte mode) {

		this.bounds = bounds;
		this.label = label;
		this.group = group;
		
		this.name = username;
		this.type = type;
		this.pageSize = pageSize;
		this.header = header;
		this.response = response;
		this.mode = mode;
	}

	/**
	 * bounds must hold at least four ints. A null response, or null data, headers or items, is
	 * written as a zero count, so the same fields are always present. The method returns true
	 * whenever it completes; write failures surface as IOException.
	 */
	public final boolean writeTo (final DataOutputStream dout) throws IOException {
		dout.writeUTF(this.name);
		dout.writeByte(AppSettings.displayMode);
		dout.writeInt(this.header.latitude);
		dout.writeInt(this.header.longitude);
		dout.writeInt(5);
		
		dout.writeByte(this.mode);

		dout.writeInt(this.bounds[0]);
		dout.writeInt(this.bounds[1]);
		dout.writeInt(this.bounds[2]);
		dout.writeInt(this.bounds[3]);
		
		if (null != this.response) {
			// Without a previous response, an empty group id is written.
			dout.writeUTF(this.response.search.groupId);
		} else {
			dout.writeUTF("");
		}
		dout.writeUTF(this.label);
		dout.writeInt(this.type);
		dout.writeInt(this.pageSize);
		
		// response data
		if (null != this.response && null != this.response.getData()) {
			dout.writeInt(this.response.getData().length);
			dout.write(this.response.getData());
		} else {
			dout.writeInt(0);
		}
		
		// response headers
		if (null != this.response && null != this.response.getHeaders()) {
			dout.writeInt(this.response.getHeaders().size());
			// Keys and values are cast to String, so every header must be a String pair; the
			// PageResponse stream constructor reads them that way.
			for (Enumeration e = this.response.getHeaders().keys(); e.hasMoreElements(); ) {
				String key = (String)e.nextElement();
				dout.writeUTF(key);
				dout.writeUTF((String)this.response.getHeaders().get(key));
			}
		} else {
			dout.writeInt(0);
		}

		// A boolean marks whether a group link follows.
		if (null != this.group) {
			dout.writeBoolean(true);
			this.group.write(dout);
		} else {
			dout.writeBoolean(false);
		}

		// A constant zero int is written between the group link and the item count.
		dout.writeInt(0);

		if (null != this.response && null != this.response.getItems()) {
			dout.writeInt(this.response.getItems().size());
			for (Enumeration e = this.response.getItems().keys(); e.hasMoreElements(); ) {
				String key = (String)e.nextElement();
				dout.writeUTF(key);
				Item value = (Item)this.response.getItems().get(key);
				value.write(dout);
			}
		} else {
			dout.writeInt(0);
		}
		
		return true;
	}
}
