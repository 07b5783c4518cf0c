/*
 * Loads resource bytes either from loose .res files or from numbered .pak archives. It keeps one
 * archive open, together with its offset and size tables and a read position that only moves
 * forward. Exceptions are caught and not rethrown.
 */
package app.display;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import unnamed.Launcher;

public final class ResourceLoader
{
	private static DataInputStream pakStream;

	private static int loadedPak = -1;

	private static int streamPos;

	private static int[] offsets;

	private static int[] sizes;
	
	/**
	 * Id 0x20003 means entry 3 of 2.pak. Pack 0 reads entry + ".res" with its 4-byte header
	 * skipped, and id -1 returns null. A failure that happens before the buffer is allocated
	 * returns null.
	 */
	public static byte[] loadResource(int id)
	{
		byte[] buf = null;
		if(id == -1)
			return null;
		
		try 
		{
			// Low 16 bits: entry in the pack, high 16 bits: pack number (0 = loose .res file)
			int entry = id & 0xffff;
			int pack = id >> 16 & 0xffff;
			
			// Read a single resource
			if (pack == 0) 
			{
				return readFile(entry + ".res",true);
			}
			else
			// Read a PAK file
			{
				if(loadedPak != pack)
					openPak(pack);
				
				int offset = offsets[entry];
				int size = sizes[entry];
				
				// The stream only moves forward, so an entry behind streamPos forces the archive
				// to be reopened and skipped from its start; offsets count from the start of the
				// file.
				if(pakStream == null || streamPos > offset)
				{
					if(pakStream != null)
						pakStream.close();
					pakStream = null;
					pakStream = new DataInputStream(Launcher.getResourceStream("/" + pack + ".pak"));
					pakStream.skipBytes(offset);
				}
				else
				{
					if(streamPos <= offset)
						pakStream.skipBytes(offset-streamPos);
				}
				
				buf = new byte[size];
				pakStream.readFully(buf);
				// Remembers where the stream now stands, so that reading entries in order only has
				// to skip the gap between them.
				streamPos = offset + size;
			}
		}
		catch(Exception e)
		{
		}
		
		return buf;
	}
	
	public static byte[] loadFile(String fileName)
	{
		return readFile(fileName, false);
	}
	
	private static byte[] readFile(String filename, boolean isResource)
	{
		byte[] buf = null;
		
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			int c;
			InputStream is = Launcher.getResourceStream("/" + filename);
			
			// The first four bytes of a loose .res file are dropped from the result.
			if(isResource)
				is.skip(4);
			
			while ((c = is.read()) != -1)
				baos.write(c);
			
			is.close();
			buf = baos.toByteArray();
		}
		catch(Exception e)
		{}
		
		return buf;
	}
	
	private static void openPak(int id)
	{
		// Switching to another archive first drops the previous tables and closes its stream.
		if (loadedPak != -1) 
		{
			loadedPak = -1;
			offsets = null;
			sizes = null;
			
			try 
			{
				if(pakStream != null)
				{
					pakStream.close();
					pakStream = null;
				}
			} 
			catch(Exception e)
			{}
			
			System.gc();
		}
		
		loadedPak = id;
		pakStream = new DataInputStream(Launcher.getResourceStream("/" + id + ".pak"));
		
		try 
		{
			// The header is a 2-byte entry count followed by 12 bytes per entry: an ignored int,
			// the offset and the size. pos ends at 2 + 12 * count, which is where the stream then
			// stands.
			int pos = 2;
			int nres = pakStream.readShort();
			
			offsets = new int[nres];
			sizes = new int[nres];
			
			for(int i=0; i<nres; i++) 
			{
				pakStream.readInt();
				offsets[i] = pakStream.readInt();
				sizes[i] = pakStream.readInt();
				
				pos += 12;
			}
			
			streamPos = pos;
		}
		catch(Exception e)
		{}
	}
}
