/*
 * Measures and draws text in three font slots, each either a bitmap font cut from a glyph sheet or
 * a device LCDUI font, as MainCanvas.fontModes selects. loadFont must run for a slot before it is
 * measured or drawn, since it fills that slot's spacing, space width, baseline and glyph tables.
 * Bitmap glyphs are used only while MainCanvas.customFonts is set; otherwise the device font named
 * in the slot's fontColors entry is used. Baselines and heights for device fonts are derived once
 * from MainCanvas.fontMetrics in the static initializer.
 */
package app.display;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer
{
	public static int[] spaceWidths = new int[3];
	
	public static int[] maxHeights = new int[3];

	private static int[] deviceBaselines = new int[MainCanvas.fonts.length];
	
	private static int[] deviceHeights = new int[MainCanvas.fonts.length];
	
	private static Sprite2[][] glyphs = new Sprite2[3][];

	private static char[][] charSets = new char[3][];
	
	private static int[] spacing = new int[3];
	
	private static int[] baselines = new int[3];

	static
	{
		final char ACC_CHARSET[] = 
		{
			269, 268,  // c caron
			382, 381,  // z caron
			367, 366,  // u ring
			345, 344,  // r caron
			233, 201,  // e acute
			224, 192,  // a grave
			243, 211,  // o acute
			231, 199,  // c cedilla
			227, 195,  // a tilde
			225, 193,  // a acute
			250, 218,  // u acute
			237, 205,  // i acute
			241, 209,  // n tilde
			226, 194,  // a circumflex
			234, 202,  // e circumflex
			238, 205,  // i circumflex
			244, 212,  // o circumflex
			251, 219,  // u circumflex
			246, 214,  // o umlaut
			232, 200,  // e grave
			242, 210,  // o grave
			252, 220,  // u umlaut
			228, 196,  // a umlaut
			245, 213,  // o tilde
			249, 217,  // u grave
		};
		
		for(int i=0; i<MainCanvas.fonts.length; i++)
		{
			int baseAux = i*4;
			int xOff = MainCanvas.fontMetrics[baseAux];
			int yOff = MainCanvas.fontMetrics[baseAux+1];
			int yMin = MainCanvas.fontMetrics[baseAux+2];
			int yMax = MainCanvas.fontMetrics[baseAux+3];
			
			// With metrics 10, 3, 2, -2: baseline 10 + 2 + 3 = 15, height 10 + 2 + 1 + 1 = 14.
			deviceBaselines[i] = xOff - yMax + yOff;
			deviceHeights[i] = xOff - yMax + (yOff - yMin) + 1;
		}
	}

	public static void loadFont(int index)
	{
		// A bitmap slot loads only once; later calls return as soon as its glyphs exist.
		if(MainCanvas.fontModes[index] == 0)
		{
			if(glyphs[index] != null)
				return;
			
			try
			{
				// Glyph table layout: spacing, space width, baseline and line-space bytes, a glyph
				// count byte, a UTF charset, one width byte per glyph, then an x,y short pair per
				// glyph.
				byte[] glyphData = ResourceLoader.loadResource(MainCanvas.fontSources[index*2+1]);
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(glyphData));
				spacing[index] = dis.readByte();
				spaceWidths[index] = dis.readByte();
				baselines[index] = dis.readByte();
				
				byte lineSpace = dis.readByte();
				maxHeights[index] = baselines[index] + lineSpace;
				
				byte widths[];
				short positions[];
				
				// The count is read as a signed byte, so it is at most 127. The charset must not
				// be longer than the count, since indexOf positions index the glyph array.
				byte count = dis.readByte();
				String charset = dis.readUTF();
				charSets[index] = charset.toCharArray();
				widths = new byte[count];
				positions = new short[count << 1];
				
				for(int i=0; i<widths.length; i++) 
					widths[i] = dis.readByte(); 

				for(int i=0; i<positions.length; i++) 
					positions[i] = dis.readShort(); 

				glyphData = ResourceLoader.loadResource(MainCanvas.fontSources[index*2]);
				
				Sprite2 imgRef;
				int fontMaskId = MainCanvas.fontImageIds[index*2+1];
				// An id of -1 loads the sheet alone; any other id is joined to the sheet bytes
				// with Engine.spliceBytes before decoding.
				if(fontMaskId == -1)
					imgRef = new Sprite2(glyphData);
				else
				{
					byte[] maskData = ResourceLoader.loadResource(fontMaskId);
					imgRef = new Sprite2(Engine.spliceBytes(glyphData, maskData));
				}
				
				Sprite2[] gl = new Sprite2[widths.length];
				for(int i=0; i<gl.length; i++)
				{
					int charOff = i << 1;		
					int width = widths[i];
					int x = positions[charOff];
					int y = positions[charOff+1];
					// Each glyph is a window into the shared sheet at its own x,y, with its own
					// width and the baseline as its height.
					gl[i] = new Sprite2(imgRef, x, y, width, baselines[index]);
				}
				glyphs[index] = gl;
				
				dis.close();
			}
			catch(Exception e)
			{}
		}
		else
		{
			// Device slots take their baseline and height from the static tables and use the width
			// of 'W' as the space width.
			int deviceFont = MainCanvas.fontColors[index*2];
			baselines[index] = deviceBaselines[deviceFont];
			maxHeights[index] = deviceHeights[deviceFont];
			spaceWidths[index] = MainCanvas.fonts[deviceFont].charWidth('W');
		}
	}
	
	private static int indexOf(int index, char c)
	{
		// Returns -1 whenever customFonts is off, which sends callers to their fallback.
		if(MainCanvas.customFonts)
		{
			for(int i=0; i<charSets[index].length; i++)
			{
				if(c == charSets[index][i])
					return i;
			}
		}
		
		return -1;
	}
	
	public static int charWidth(int font, char ch)
	{
		// Measures with slot 0's mode and tables: a known bitmap glyph gives its width plus
		// spacing, and an unknown one gives half a space width.
		if(MainCanvas.fontModes[0] == -1)
			return Font.getDefaultFont().charWidth(ch);
		
		int col;
		if(MainCanvas.customFonts && MainCanvas.fontModes[0] == 0)
		{
			if((col = indexOf(0, ch)) != -1)
				return glyphs[0][col].width + spacing[0];
			else
				return spaceWidths[0] >> 1;
		}
		else
			return MainCanvas.fonts[MainCanvas.fontColors[0]].charWidth(ch);
	}
	
	public static int stringWidth(int index, String text)
	{
		if(MainCanvas.fontModes[index] == -1)
			return Font.getDefaultFont().stringWidth(text);
		
		int width = 0;
		int col;
		if(MainCanvas.customFonts && MainCanvas.fontModes[index] == 0)
		{
			char[] chars = text.toCharArray();
			for(int i=0; i<chars.length; i++)
			{
				char ch = chars[i];
				if(ch != ' ' && (col = indexOf(index, ch)) != -1)
					width += glyphs[index][col].width + spacing[index];
				else
					width += spaceWidths[index] >> 1;
			}
			
			// Spacing follows every glyph, so the last one is taken off: widths 5 and 6 with
			// spacing 1 give 12, and empty text gives minus the spacing.
			width -= spacing[index];
		}
		else
			width = MainCanvas.fonts[MainCanvas.fontColors[index*2]].stringWidth(text);
		
		return width;
	}

	public static int prefixWidth(int index, String text, int from, int to)
	{
		// Width of the first to characters, measured in slot 1.
		return stringWidth(1, text.substring(0, to));
	}
	
	public static void drawText(int index, Graphics g, String text, int x, int y, int alignment)
	{
		if(MainCanvas.fontModes[index] == -1)
			return;
		
		// Text for a bitmap-mode slot is uppercased before either path runs, so measuring and
		// lookup both see capitals.
		if(MainCanvas.fontModes[index] == 0)
			text = text.toUpperCase();
		
		int col;
		
		if(MainCanvas.customFonts && MainCanvas.fontModes[index] == 0)
		{
			if(glyphs[index] == null)
				return;
			
			int length = text.length();
			char[] chars = text.toCharArray();
			
			if((alignment & Graphics.HCENTER) > 0)
				x -= stringWidth(index, text.toUpperCase()) >> 1;
			else if((alignment & Graphics.RIGHT) > 0)
				x = (x - stringWidth(index, text)) + 1;
			
			if((alignment & (Graphics.BOTTOM | Graphics.BASELINE)) > 0)
				y = (y - baselines[index]) + 1;
			else if((alignment & Graphics.VCENTER) > 0)
				y -= baselines[index] >> 1;

			// The clip is saved so each glyph can narrow it to its own cell and then restore it,
			// because draw paints the whole sheet.
			int clipX = g.getClipX(), clipY = g.getClipY(), 
				clipW = g.getClipWidth(), clipH = g.getClipHeight();
			
			for(int i=0; i<length; i++)
			{
				char ch = chars[i];
				if(ch == ' ')
				{
					x += spaceWidths[index] >> 1;
					continue;
				}
				
				// A missing character is retried in uppercase unless that form is U+00BF; if it is
				// still missing, x advances by half a space width.
				if((col = indexOf(index, ch)) == -1)
				{
					char cu;
					if((cu = Character.toUpperCase(ch)) != '\u00bf')
						ch = cu;
					
					col = indexOf(index, ch);
				}
				
				if(col == -1)
					x += spaceWidths[index] >> 1;
				else
				{
					Sprite2 sprite = glyphs[index][col];
					
					g.clipRect(x, y, sprite.width, baselines[index]);
					sprite.draw(g, x, y);
					g.setClip(clipX, clipY, clipW, clipH);
					
					x += sprite.width + spacing[index];
				}
			}
		}
		else
		{
			int textColor;
			if((textColor = MainCanvas.fontColors[(index*2)+1]) != -1)
				g.setColor(textColor);
			
			Font font = MainCanvas.fonts[(col = MainCanvas.fontColors[index*2])];
			if((alignment & Graphics.HCENTER) > 0)
				x -= font.stringWidth(text) >> 1;
			else if((alignment & Graphics.RIGHT) > 0)
				x = (x - font.stringWidth(text)) + 1;
			
			// A baseline of 15 at y 100 gives 85. VCENTER is checked separately, so it can stack
			// on BASELINE or BOTTOM.
			if((alignment & Graphics.BASELINE) > 0)
				y -= baselines[index];
			else if((alignment & Graphics.BOTTOM) > 0)
				y -= baselines[index] + 2;
			
			if((alignment & Graphics.VCENTER) > 0)
				y -= baselines[index] >> 1;
			
			g.setFont(font);
			// Subtracting the device font's fourth metric, which is -2 in the tables, draws the
			// text 2 pixels lower.
			g.drawString(text, x, y - MainCanvas.fontMetrics[(col << 2) + 3], Graphics.TOP | Graphics.LEFT);
		}
	}
}
