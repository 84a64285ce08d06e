/*
 * Reads a single line from a byte stream one byte at a time, so nothing past the newline is
 * consumed.
 */
package adobe.robohelp.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class CFileInputStream {
	private static final Logger logger = Logger.getLogger(CFileInputStream.class.getName());

	//Reads one UTF-8 line, byte by byte, up to '\n' or end of stream.
	static public String readLine(InputStream is)
	{
		ArrayList<Byte> byteArray = new ArrayList<Byte>();
		byte fileByte[] = new byte[1];
    	
		try
		{
			while(true)
			{
				// Bytes are gathered raw and decoded once at the end, so a multi-byte UTF-8
				// character is never split; a newline byte cannot occur inside one.
				int nRet = is.read(fileByte, 0, 1);
    			
				// End of stream, or a read that returns no byte, ends the line; at end of stream
				// an empty string comes back, the same as for a blank line.
				if(nRet != 1)
				{
					break;
				}
    			
				// A preceding '\r' is not removed and stays in the returned string.
				if(fileByte[0] == 0x0A	) // '\n' ends the line
				{
					break;
				}
       			
				byteArray.add(new Byte(fileByte[0]));
			}	
		}
		catch(IOException ioe)
		{
			logger.warn("", ioe);
		}
		
		int size = byteArray.size();
		byte arr[] = new byte[size];
		
		for(int i = 0; i < size; i++)
		{
			arr[i] = byteArray.get(i);
		}
		
	    try 
	    {
			return new String(arr, "UTF-8");
		} 
	    catch (UnsupportedEncodingException ex) 
	    {
	    	return new String(arr);
	    }
	}
}
