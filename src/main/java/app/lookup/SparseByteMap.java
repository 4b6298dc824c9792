package app.lookup;

/**
 * Stores byte data in pages of 1024 bytes that are allocated on first write.
 */
public final class SparseByteMap
{


	//
	// Properties and Global Variables
	//

	/**
	 * Logical size.
	 */
	private int size;

	/**
	 * Pages of 1024 bytes; unwritten pages stay null.
	 */
	private byte[][] blocks;



	//
	// Methods
	//

	public final void setSize(int size_input)
	{
		size = size_input;
		// All existing pages are dropped. One spare page is always allocated, so size 2048 gives 3
		// pages.
		blocks = new byte[(size >> 10)+1][];
	}

	public final byte getByte(int index_input)
	{
		// Unwritten pages read as 0. An index must be below the page count times 1024.
		if(blocks[index_input >> 10] != null)
			return blocks[index_input >> 10][index_input & 0x3FF];
		return 0;
	}

	public final void setByte(int index_input,byte value_input)
	{
		if(blocks[index_input >> 10] == null)
			blocks[index_input >> 10] = new byte[1024];
		blocks[index_input >> 10][index_input & 0x3FF] = value_input;
	}

	public final int getSize()
	{
		return(size);
	}

	public final void copyFrom(SparseByteMap other_input)
	{
		setSize(other_input.size);
		for(int page = other_input.blocks.length-1;page >= 0;page--)
			if(other_input.blocks[page] != null)
			{
				// Pages are copied whole, and unwritten ones stay null.
				blocks[page] = new byte[1024];
				System.arraycopy(other_input.blocks[page],0,blocks[page],0,1024);
			}
	}


}
