/*
 * Doubly linked node carrying a name, a string array, flags and raw bytes; setValue stores into
 * values at the current index, which must lie within the array.
 */
package app.display;

public final class Record 
{
	public Record next;
	public Record prev;
	public String name;
	public String[] values;
	public int flags;
	public byte[] data;
	public int index;
	
	public Record(String name, String[] values, int flags, byte[] data)
	{
		this.name = name;
		this.values = values;
		this.flags = flags;
		this.data = data;
	}
	
	public final void setValue(String s)
	{
		values[index] = s;
	}
}
