import java.util.Vector;

import javax.microedition.lcdui.Font;

public class TextWrapper
{
	private TextWrapper()
	{
	}

	/**
	 * Breaks source at '\n', then cuts each line into phrases narrower than width pixels, or of one
	 * character where that alone is as wide. Empty lines stay as empty strings, and the result
	 * always has at least one entry.
	 */
	public static String[] wrap(String source, Font font, int width)
	{
		String[] wrappedLines = null;
		// The guess carries over from phrase to phrase and from line to line; the loops below only
		// correct it.
		int charCount = estimateCharCount(font, width);
		String[] sourceLines = splitLines(source);
		Vector buffer = new Vector();
		for (int i = 0; i < sourceLines.length; i++)
		{
			String line = sourceLines[i];
			int pos = 0;
			int length = line.length();
			boolean lastLine = false;
			if (length <= 0)
			{
				buffer.addElement("");
				lastLine = true;
			}
			while (!lastLine)
			{
				if (pos >= length) {
					lastLine = true;
					break;
				}
				if (pos + charCount > length) {
					charCount = length - pos;
				}
				String phrase = line.substring(pos, pos + charCount);
				int phraseWidth = font.stringWidth(phrase);
				// Grow while below width - 1 pixels, then shrink until strictly below width or one
				// character, so each phrase ends close to the widest prefix that fits.
				while (phraseWidth < width - 1 && (pos + charCount < length))
				{
					charCount++;
					phrase = line.substring(pos, pos + charCount);
					phraseWidth = font.stringWidth(phrase);
				}
				while (phraseWidth >= width && charCount > 1)
				{
					charCount--;
					phrase = line.substring(pos, pos + charCount);
					phraseWidth = font.stringWidth(phrase);
				}
				pos += charCount;
				buffer.addElement(phrase);
			}
		}
		int numLines = buffer.size();
		if (numLines > 0)
		{
			wrappedLines = new String[numLines];
			for (int i = 0; i < numLines; i++)
			{
				wrappedLines[i] = (String) buffer.elementAt(i);
			}
		}
		return wrappedLines;
	}

	/**
	 * Counts the '正' glyphs that stay below width. With 12-pixel glyphs and width 100, the loop
	 * stops at 9 glyphs (108) and returns 8 (96). Returns 1 when two glyphs already reach width.
	 */
	private static int estimateCharCount(Font font, int width)
	{
		int charCount = 2;
		String glyphs = "正正";
		while (font.stringWidth(glyphs) < width)
		{
			charCount++;
			glyphs += '正';
		}
		charCount--;
		return charCount;
	}

	/**
	 * Always returns at least one line, and a trailing '\n' adds an empty last line, so "a\n"
	 * gives "a" and "".
	 */
	private static String [] splitLines(String source)
	{
		Vector buffer = new Vector();
		int index;
		int linePos = 0;
		while ((index = source.indexOf('\n', linePos)) >= 0)
		{
			String line = source.substring(linePos, index);
			if (line == null)
			{
				line = "";
			}
			buffer.addElement(line);
			linePos = index + 1;
		}
		buffer.addElement(source.substring(linePos, source.length()));

		int numLines = buffer.size();
		String [] lines = new String [numLines];
		for (int i = 0; i < numLines; i++)
		{
			lines[i] = (String)buffer.elementAt(i);
		}
		return lines;
	}
}
