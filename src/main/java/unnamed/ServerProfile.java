package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Saved profile with a timestamp, three text fields and an attached data item.
 */
public final class ServerProfile
{
    // Core profile data
    public DataItem profile;
    public long timestamp;
    public String name;
    public String host;
    public String path;

    /**
     * Constructor - initializes server profile with default values.
     */
    public ServerProfile() {
        this.profile = new AddressItem();
        this.reset();
    }

    /**
     * Resets all fields to their default values.
     */
    public final void reset() {
        this.profile.reset();
        this.timestamp = 0;
        this.name = "";
        this.host = "";
        this.path = "";
    }

    /**
     * Writes the server profile to a DataOutputStream.
     * @param outputStream Output stream to write to
     * @param writeVersion Whether to write version information
     * @throws IOException If an I/O error occurs
     */
    public final void writeTo( DataOutputStream outputStream, boolean writeVersion ) throws IOException {
        // Versioned form writes version 2; the unversioned form writes type and flags bytes before
        // the item body instead.
        if ( writeVersion ) {
            outputStream.writeInt( 2 );
        }
        outputStream.writeLong( this.timestamp );
        outputStream.writeUTF( this.name );
        outputStream.writeUTF( this.host );
        outputStream.writeUTF( this.path );
        if ( !writeVersion ) {
            outputStream.writeByte( this.profile.type );
            outputStream.writeByte( this.profile.flags );
        }
        this.profile.write( outputStream, writeVersion );
    }

    /**
     * Reads the server profile from a DataInputStream.
     * @param inputStream Input stream to read from
     * @param readVersion Whether to read version information
     * @throws IOException If an I/O error occurs
     */
    public final void readFrom( DataInputStream inputStream, boolean readVersion ) throws IOException {
        boolean hasVersionData = true;
        
        if ( readVersion ) {
            final int version = inputStream.readInt();
            // Version 1 data has no timestamp; any other version number reads one.
            if ( version == 1 ) {
                hasVersionData = false;
            }
        }
        
        if ( hasVersionData ) {
            this.timestamp = inputStream.readLong();
        }
        
        this.name = inputStream.readUTF();
        this.host = inputStream.readUTF();
        this.path = inputStream.readUTF();
        
        final byte profileType = inputStream.readByte();
        
        // Types 13 and 15 pick specific item classes; other types build an AddressItem and, in the
        // unversioned form, skip the extra byte written for flags.
        if ( profileType == 13 ) {
            this.profile = new DetailedAddressItem();
        }
        else if ( profileType == 15 ) {
            this.profile = new GroupContact();
        }
        else {
            // In the unversioned form this byte is the flags value, so it is discarded here and
            // read again below only for types 13 and 15.
            if ( !readVersion ) {
                inputStream.readByte();
            }
            this.profile = new AddressItem( profileType );
        }
        
        if ( !readVersion ) {
            this.profile.flags = inputStream.readByte();
        }
        
        this.profile.read( inputStream, readVersion, 1 );
    }

    /**
     * Returns a string representation of the server profile.
     * @return The server name
     */
    public final String toString() {
        return this.name;
    }

    /**
     * Compares this server profile with another object for equality.
     * @param other Object to compare with
     * @return true if the objects are equal, false otherwise
     */
    public final boolean equals( Object other ) {
        boolean profilesEqual = false;
        
        try {
            ServerProfile otherProfile = (ServerProfile)other;
            profilesEqual = otherProfile != null && this.timestamp == otherProfile.timestamp 
                    && this.name.equals( otherProfile.name ) 
                    && this.host.equals( otherProfile.host ) 
                    && this.path.equals( otherProfile.path ) 
                    && this.profile.isSameAs( otherProfile.profile );
        }
        catch ( ClassCastException classCastException ) {
            profilesEqual = false;
        }
        
        return profilesEqual;
    }

}
