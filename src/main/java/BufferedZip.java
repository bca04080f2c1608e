import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class BufferedZip 
{
	/**
	 * Maps each entry name to its bytes; a later entry with the same name replaces an earlier one.
	 */
	Hashtable table = new Hashtable();
	/**
	 * Scratch buffer reused by every getData call, so entries are read one at a time.
	 */
	byte buf[] = new byte[100*1024];

	public BufferedZip(byte zipData[]) throws IOException
	{
		ZipInputStream zin = null;
		ZipEntry zipEntry = null;
		InputStream is = new ByteArrayInputStream(zipData);
		zin = new ZipInputStream(is);

		// Reads the whole archive eagerly; getEntryData afterwards only looks up the table.
		zipEntry = zin.getNextEntry();		
		while (zipEntry != null)
		{
			byte data[] = getData(zin);			
			table.put(zipEntry.getName(), data);
			zipEntry = zin.getNextEntry();		
		}
		zin.close();
		zin = null;		
	}

	public final byte[] getEntryData(String zipEntryName)
	{
		return (byte[]) table.get(zipEntryName);
	}
	
	// Reads the current entry into the shared buffer; at most buf.length bytes are kept.
	private final byte[] getData(ZipInputStream zip) throws IOException
	{
		int count = 0;
		int n = 0;
		int bufSize = buf.length;

		// A read with zero remaining space returns 0, so the loop also stops once the buffer is
		// full.
		while ((n = zip.read(buf, count, bufSize - count)) > 0)
			count += n;		
		byte data[] = new byte[count];
		System.arraycopy(buf, 0, data, 0, count);
		zip.closeEntry();
		return data;
	}


}
