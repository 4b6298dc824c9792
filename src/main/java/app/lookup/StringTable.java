package app.lookup;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Localised UI strings by numeric id, read from the text resource ("/text.bin") that
 * TextResources hands over as one byte array.
 *
 * Resource layout (big-endian, as DataInputStream reads it): an int count, then count strings
 * in DataInput UTF form (unsigned 16-bit byte length, then modified UTF-8). The string at
 * position n is the text of id n.
 *
 * Texts may hold tags such as "&lt;app_name&gt;"; the formatting methods replace each occurrence
 * of a tag with a value.
 */
public final class StringTable
{
	private static String[] texts = new String[0];

	private StringTable()
	{
	}

	/**
	 * Replaces the whole table with the strings in data.
	 */
	public static void load( byte[] data )
	{
		DataInputStream in = new DataInputStream( new ByteArrayInputStream( data ) );
		try
		{
			int count = in.readInt();
			String[] table = new String[count];
			for ( int i = 0; i < count; i++ )
			{
				table[i] = in.readUTF();
			}
			texts = table;
		}
		catch ( IOException e )
		{
			// A truncated resource leaves the previous table in place.
		}
	}

	/** The text of an id. */
	public static String get( int id )
	{
		return texts[id];
	}

	/** The text of an id with each occurrence of tag replaced by value. */
	public static String get( int id, String tag, String value )
	{
		return replace( get( id ), tag, value );
	}

	public static String getString( int id )
	{
		return get( id );
	}

	public static String getString( int id, String tag, String value )
	{
		return get( id, tag, value );
	}

	public static String lookup( int id )
	{
		return get( id );
	}

	public static String lookup( int id, String tag, String value )
	{
		return get( id, tag, value );
	}

	public static String format( int id, String tag, String value )
	{
		return get( id, tag, value );
	}

	public static String getFormatted( int id, String tag, String value )
	{
		return get( id, tag, value );
	}

	/** Template form of get(int,String,String). */
	public static String format( String text, String tag, String value )
	{
		return replace( text, tag, value );
	}

	public static String replaceTag( String text, String tag, String value )
	{
		return replace( text, tag, value );
	}

	/**
	 * Replaces every occurrence of tag in text with value. A text without the tag is returned
	 * unchanged.
	 */
	public static String replace( String text, String tag, String value )
	{
		int at = text.indexOf( tag );
		if ( at < 0 )
		{
			return text;
		}
		StringBuffer sb = new StringBuffer( text.length() + value.length() );
		int from = 0;
		while ( at >= 0 )
		{
			sb.append( text.substring( from, at ) );
			sb.append( value );
			from = at + tag.length();
			at = text.indexOf( tag, from );
		}
		sb.append( text.substring( from ) );
		return sb.toString();
	}

	/**
	 * Turns the escape sequence backslash-n, as stored in texts, into a line break.
	 */
	public static String expand( String text )
	{
		int at = text.indexOf( "\\n" );
		if ( at < 0 )
		{
			return text;
		}
		StringBuffer sb = new StringBuffer( text.length() );
		int from = 0;
		while ( at >= 0 )
		{
			sb.append( text.substring( from, at ) );
			sb.append( '\n' );
			from = at + 2;
			at = text.indexOf( "\\n", from );
		}
		sb.append( text.substring( from ) );
		return sb.toString();
	}
}
