/*
 * Fills a fixed table of 164 strings from a resource holding two UTF strings. The first is the
 * concatenated text, and in the second each char code is the length of one entry, taken in order.
 * For example, lengths 3 and 5 give the entries text[0..3) and text[3..8).
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class StringTable
{
	public static String[] strings = new String[164];

	public static void load(String fileName) throws IOException
	{
		InputStream in = strings.getClass().getResourceAsStream(fileName);
		if (in == null)
		{
			throw new IOException(fileName + ": File not found");
		}
		DataInputStream stringFile = new DataInputStream(in);

		String groupedGameStrings;
		String groupedGameLengths;

		try
		{
			groupedGameStrings = stringFile.readUTF();
			groupedGameLengths = stringFile.readUTF();
		}
		finally
		{
			stringFile.close();
		}

		int numStrings = groupedGameLengths.length();
		// A wrong count throws before any entry is replaced.
		if (numStrings != strings.length)
		{
			throw new IOException("Wrong string count: " + numStrings);
		}

		int pos = 0;
		for (int i = 0; i < strings.length; i++)
		{
			int length = groupedGameLengths.charAt(i);
			strings[i] = groupedGameStrings.substring(pos, pos + length);
			pos += length;
		}
	}
}
