package inca.app.message;

/**
 * Represents table of entries
 *
 */
public
final
class EntryTable
{
private ItemRecord [] list;

/* Holds table type */
private byte id;
private byte count;

/**
 * The capacity comes from a byte; a negative value throws NegativeArraySizeException.
 */
private EntryTable ( byte userid )
{
	this.list = new ItemRecord [userid];
}

/**
 * Constructor of EntryTable
 * @param kind		Unused
 * @param flag		Table type
 * @param title		Unused
 * @param footer	Unused
 * @param type		Table capacity
 */
public EntryTable( final byte kind, final byte flag, final String title, final String footer, final byte type )
{
	this ( type );

	this.id = flag;
	this.count = 0;
}


/**
 * Append given basket to table
 * @param basket Given basket
 * @return true on success
 */
public final boolean add ( final ItemRecord basket )
{
	ItemRecord [] bsk = this.list;
	int count = this.count;

	boolean result = false;

	if ( count < bsk.length )
	{
		bsk[count] = basket;
		result = true;
		this.count++;
	}
	return result;
}


/**
 * Check if current table contains given basket
 * @param id Basket ID
 * @return Basket or null if not found
 */
public final ItemRecord findById ( final int id )
{
	ItemRecord basket = null;
	ItemRecord [] bsk = this.list;

	for ( int i = 0; i < bsk.length; i++ )
		if ( bsk[i].id == id )
		{
			basket = bsk[i];
			break;
		}
	return basket;

}


/**
 * Returns the backing array itself; slots past the added count are null.
 */
public final ItemRecord [] getEntries() {
	return this.list;
}

public final byte getKind() {
	return this.id;
}
}
