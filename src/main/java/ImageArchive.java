/*
 * Reads a packed image file one entry at a time through static state, so only one archive is open
 * at once. open reads a big-endian count and that many big-endian entry sizes, then returns the
 * count. Each readNext reads the next entry's bytes into buffer, and loadImage decodes whatever
 * buffer holds. close releases everything so that open can run again.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class ImageArchive
{
	private static int archiveState = 0; 
	
	private static int mode = 0; 
	private static byte[] buffer = null; 
	private static int[] sizes = null; 
	private static InputStream stream = null; 
	private static int index = -1;
	
	private static boolean ready = false;

	private static int[] frameOffsets = null;
	private static byte[][] frames = null;

	private static byte[] spareBuffer = null;
	private static int spareCount = 0;
	private static int position = 0;

	private ImageArchive()
	{
	}
	
	public static int open(String fileName, int mode)
	{
		int imageCount = 0;
		
		// A second open while one is already open, or any mode other than 0, returns -1 and leaves
		// the current archive untouched.
		if (archiveState != 0) 
		{
			return -1;
		}
		
		if (mode != 0){
			return -1;
		}
		
		
		ImageArchive.mode = mode;
		
		
		stream = fileName.getClass().getResourceAsStream(fileName);
		
		if (stream == null)
		{
			return -1;
		}
		
		
		archiveState = 1;
		
		
		buffer = new byte[4];
		try 
		{
			DataInputStream header = new DataInputStream(stream);
			header.readFully(buffer, 0, 4);
			
			// A negative count throws when the array is created. The catch then closes the archive
			// and returns -1.
			sizes = new int[readInt(buffer,0)];
			imageCount = sizes.length;
			
			
			for (int i = 0; i < imageCount; i++) 
			{
				
				header.readFully(buffer, 0, 4);
				
				sizes[i] = readInt(buffer,0);
			}
		}catch (Exception ioFailed)
		{
			close();
			return -1;
		}
		
		switch (mode) 
		{
			case 0 : 
			default :
				{
					index = -1;
					System.gc();
					break;
				}
		}
		
		return imageCount;
	}
	
	public static boolean readNext() 
	{
		if (archiveState != 1)
		{
			return false;
		}
		
		index++;
		
		// index is advanced before the bounds check, so after the last entry every further call
		// keeps returning false.
		if (index >= sizes.length){
			return false;
		}
		
		try 
		{
			buffer = null;
			buffer = new byte[sizes[index]];
			new DataInputStream(stream).readFully(buffer, 0, sizes[index]);
		}catch (Exception ioFailed){
			return false;
		}
		
		return true;
	}
	
	
	
	public static Image loadImage(int type) 
	{
		Image image;
		/* create an Image from the loaded bytes */
		if (type == 0)
		{
			image = Image.createImage(buffer, 0, buffer.length);
		}else {
			image = Image.createImage(buffer, 0, buffer.length);
			// Types other than 0 get a horizontally mirrored copy of the decoded image.
			image = Image.createImage(image, 0,0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR );
		}
		return image;
	}
	
	public static void close() 
	{
		if (archiveState == 1 && mode == 0){ 
			try{
				stream.close(); 
			}catch (Exception e){}
		}
		buffer = null;
		stream = null;
		spareBuffer = null;
		sizes = null;
		frameOffsets = null;
		frames = null;
		
		
		System.gc();
		
		archiveState = 0; 
	}
	
	private static int readInt(byte [] buffer, int offset)
	{
		// Big-endian: the bytes 00 00 01 02 read as 258.
		return ((buffer[offset] & 0xff) << 24)
			| ((buffer[offset + 1] & 0xff) << 16)
			| ((buffer[offset + 2] & 0xff) << 8)
			| (buffer[offset + 3] & 0xff);
	}
	
}
