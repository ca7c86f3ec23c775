import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer
{
	public static int fontIndex;
	public static int imageIndex;
	
	public static byte[] lineHeight										= { 8, 8 };
	public static byte[] yOffset										= { -1, -1 };
	public static byte[] lineGap										= { 5, 6 };
	public static byte[][] glyphData									= null; // font parameters

	
	public static byte[][] glyphIndex									= null;
	
	public static byte[] spaceWidth										= { 4, 6 };

	public static short[] stringOffsets									= null;
	public static String[] strings;


	public static final String[] imagePaths =
	{
		"/aa.png",
		"/ab.png",
		"/ac.png",
		"/ad.png",
		"/ae.png",
		"/af.png",
		"/ag.png",
		"/ah.png",
		"/ai.png",
		"/aj.png",
		"/ak.png",
		"/al.png",
		"/am.png",
		"/an.png",
		"/ao.png",
		"/ap.png",
		"/aq.png",
		"/ar.png",
		"/as.png",
		"/at.png",
		"/au.png",
		"/av.png",
		"/aw.png",
		"/ax.png",
		"/ay.png",
		"/az.png",
		"/ba.png",
		"/bb.png",
		"/bc.png",
		"/bd.png",
		"/be.png",
		"/bf.png",
		"/bg.png",
		"/bh.png",
		"/bi.png",
		"/bj.png",
		"/bk.png",
		"/bl.png",
		"/bm.png",
		"/bn.png",
		"/bo.png",
		"/bp.png",
		"/bq.png",
		"/br.png",
		"/bs.png",
		"/bt.png",
		"/bu.png",
		"/bv.png",
		"/bw.png",
		"/bx.png",
		"/by.png",
		"/bz.png",
		"/ca.png",
		"/cb.png",
		"/cc.png",
		"/cd.png",
		"/ce.png",
		"/cf.png",
		"/cg.png",
		"/ch.png",
		"/ci.png",
		"/cj.png",
		"/ck.png",
		"/cl.png",
		"/cm.png",
		"/cn.png",
		"/co.png",
		"/cp.png",
		"/cq.png",
		"/cr.png",
		"/cs.png",
		"/ct.png",
		"/cu.png",
		"/cv.png",
		"/cw.png",
		"/cx.png",
		"/cy.png",
		"/cz.png",
		"/da.png",
		"/db.png",
		"/dc.png",
		"/dd.png",
		"/de.png",
		"/df.png",
		"/dg.png",
		"/dh.png",
		"/di.png",
		"/dj.png",
		"/dk.png",
		"/dl.png",
		"/dm.png",
		"/dn.png",
		"/do.png",
		"/dp.png",
		"/dq.png",
		"/dr.png",
		"/ds.png",
		"/dt.png",
		"/du.png",
		"/dv.png",
		"/dw.png",
		"/dx.png",
		"/dy.png",
	};
	
	public static Image[] images;


	public static boolean pointerHeld;
	public int  pointerX;
	public int  pointerY;
	public int  anchorX;
	public int  anchorY;
	public boolean moved   = false;

	public static int[] hitRegions;
	public static int regionCount;

	public byte[] replyBuffer;
	public boolean requestPending;
	public boolean replyComplete;
	public int replyLength;

	// Current and previous requests
	public HttpFetcher currentRequest;
	public HttpFetcher previousRequest;

	// Queue of requests
	public String[] requestQueue;

	// URLs for which retry is currently allowed
	public String[] retryUrls;
	public int[] retryCounts;

	// Number of retries for current URL
	public int retryAttempts = 0;

	// When set, requests are not sent
	public boolean offline = false;

	// Cached URLs
	public String[] cacheUrls;
	public int[] cacheTimes;
	public int[] cacheRecordIds;
	public int cacheCount;
	
	public String[] cacheKeys;
	public byte[][] cacheData;
	public int[] cacheSizes;
	public byte[] cacheStates;
	public int cacheSlots;
	public boolean cacheBusy;

	public static TextRenderer instance;

	public static int portraitSplashSlot;
	public static int landscapeSplashSlot;

	public static String statsTag;

	public static String unusedText;

	public static boolean keepStoredState;

	public static int firstRunTimestamp = -1;

	public static int limitX = 9999;
	public static int limitY = 9999;
	
	
	public static void setFontAndImage( int fontIndex, int imageIndex )
	{
		TextRenderer.fontIndex = fontIndex;
		TextRenderer.imageIndex = imageIndex;
	}
	
	
	public static void setFont( int index )
	{
		fontIndex = index;
	}
	

	/**
	 * Allocates the font tables or loads one font, depending on the step number passed in.
	 */
	public static void initFonts( int step )
	{
		switch( step )
		{
		// Case 0 must run before cases 1 and 2, because loadFont writes into the arrays allocated
		// here.
		case 0 :
			glyphData = new byte[2][];
			glyphIndex = new byte[2][];
			break;
		case 1 :
			loadFont( 0, "/font_small" );
			break;
		case 2 :
			loadFont( 1, "/font_medium" );
			// Loading the medium font also makes it the active font.
			fontIndex = 1;
		}
	}
	

	// Maps character code to glyph table index
	private static int mapChar( int charCode )
	{
		// Codes up to 0x17E index the table directly, so the Latin range takes slots 0 to 382.
		if( charCode <= 0x17e )
		{
			return charCode;
		} else if( charCode >= 0x0401 && charCode <= 0x0451 )
		{
			// Cyrillic range follows the Latin range
			return charCode - 1025 + 383;
		} else if( charCode == 0x2013 )
		{
			// The punctuation and currency codes take the last fixed slots 464..469, which is why
			// the glyph table has 470 entries.
			return 464;
		} else if( charCode == 0x2014 )
		{
			return 465;
		} else if( charCode == 0x201c )
		{
			return 466;			
		} else if( charCode == 0x201d )
		{
			return 467;			
		} else if( charCode == 0x201e )
		{
			return 468;			
		} else if( charCode == 0x20ac )
		{
			return 469;			
		} else
		{
			// return '?' as replacement
			return 63;  
		}
	}
	
	
	private static void loadFont( int fontIndex, String filename )
	{
		// One byte per mapped character; -1 (0xFF after masking) marks a character with no glyph
		// in this font.
		glyphIndex[fontIndex] = new byte[470];
		for( int i = 0; i < glyphIndex[fontIndex].length; i++ )
		{
			glyphIndex[fontIndex][i] = -1;
		}		
	
		DataInputStream dis = null;
		InputStream in = null;
		
		try
		{
			// Try to read file from application JAR resources
			Class cls = (new Object()).getClass();
			in = cls.getResourceAsStream(filename + ".bin");
			if( in == null )
			{
				return;
			}
			
			dis = new DataInputStream( in );
		
			// Obtain number of parameter sets to load
			int numSymbols = dis.readUnsignedShort();
		
			// Allocate space for font data (7 parameters per symbol)
			glyphData[fontIndex] = new byte[numSymbols * 7];
		
			// Load symbols one by one
			for( int i = 0; i < numSymbols; i++ )
			{
				// Read symbol code
				int symbolCode = dis.readUnsignedShort();
				
				// Map symbol code to glyph table index
				int index = mapChar( symbolCode );
				
				// Read glyph parameters: x, y, width, height, x offset, y offset, x advance
				glyphData[fontIndex][i*7 + 0] = (byte) dis.read();
				glyphData[fontIndex][i*7 + 1] = (byte) dis.read();
				glyphData[fontIndex][i*7 + 2] = (byte) dis.read();
				glyphData[fontIndex][i*7 + 3] = (byte) dis.read();
				glyphData[fontIndex][i*7 + 4] = (byte) dis.read();
				glyphData[fontIndex][i*7 + 5] = (byte) dis.read();
				glyphData[fontIndex][i*7 + 6] = (byte) dis.read();
			
				// mapped symbol index to parameters
				glyphIndex[fontIndex][index] = (byte) i;
				
				// Also map the alternate variant of the symbol
				index = mapChar( AppUtil.alternateChar( symbolCode ) );
				glyphIndex[fontIndex][index] = (byte) i;
			}
		
		} catch( Exception e )
		{
			System.out.println( "Error reading font " + filename + ", " + e );
		} finally
		{
			// Close resources
			AppUtil.closeStream( dis );
			AppUtil.closeStream( in );			
		}
	}
	

	// Loads global header from folder containing texts
	public static void loadStringOffsets( String filename )
	{
		// Offsets are read as unsigned shorts and stored in signed shorts, so a text file is
		// expected to keep each offset below 32768.
		stringOffsets = new short[82];

		DataInputStream dis = null;
		InputStream in = null;
		
		try
		{
			Class cls = (new Object()).getClass();
			in = cls.getResourceAsStream( filename );
			if( in == null )
			{
				return;
			}
			dis = new DataInputStream( in );

			// Read version
			int version = dis.readUnsignedShort();
			if( version == 0 )
			{
				// Read text offsets
				for( int i = 0; i < 82; i++ )
				{
					stringOffsets[i] = (short) dis.readUnsignedShort();
				}
			} else
			{
				System.out.println( "Unsupported file format: " + filename );
			}
		} catch( Exception e )
		{
			System.out.println( "Error reading text header from file " + filename );
		} finally
		{
			AppUtil.closeStream( dis );
			AppUtil.closeStream( in );
			System.out.println( "Done reading text header from file " + filename );
		}

	}
	

	// Loads strings of the current language
	public static void loadStrings( String filename )
	{
		strings = new String[82];
		
		InputStream in = null;
		try
		{
			Class cls = (new Object()).getClass();
			in = cls.getResourceAsStream( filename );
			if( in == null )
			{
				return;
			}
			
			// The header is one version short plus 82 offset shorts: 2 + 82 * 2 = 166 bytes, which
			// are skipped here so the buffer holds only the text.
			in.skip( 166 );
			
			// The buffer is sized once from available(), and each decoded byte becomes exactly one
			// char, so offsets in the header are counted in bytes of the body.
			char[] strBuffer = new char[in.available()];
			int readCount = 0;
			int ch;
			// Charset 2 is the default single-byte mapping; "ru" selects 1 and "pl" selects 3, and
			// "pl" wins if both checks could match.
			int charset = 2;
			
			if( "ru".equals( LoadingScreen.language ) )
			{
				charset = 1;
			}

			if( "pl".equals( LoadingScreen.language ) )
			{
				charset = 3;
			}
			
			// Transform 8-bit data to unicode chars
			while( ( ch = in.read() ) != -1 )
			{
				// If there was a byte to read
				switch( charset )
				{
				case 2 :
					// Only these few bytes are remapped to characters outside Latin-1; every other
					// byte keeps its own value as the char code.
					if( ch == 0xA4 ) {
						strBuffer[readCount] = (char)0x20AC;
					} else if( ch == 0xA6 ) {
						strBuffer[readCount] = (char)0x0160;
					} else if( ch == 0xA8 ) {
						strBuffer[readCount] = (char)0x0161;
					} else if( ch == 0xB4 ) {
						strBuffer[readCount] = (char)0x017D;
					} else if( ch == 0xB8 ) {
						strBuffer[readCount] = (char)0x017E;
					} else if( ch == 0xBC ) {
						strBuffer[readCount] = (char)0x0152;
					} else if( ch == 0xBD ) {
						strBuffer[readCount] = (char)0x0153;
					} else if( ch == 0xBE ) {
						strBuffer[readCount] = (char)0x0178;
					} else {
						strBuffer[readCount] = (char)ch;
					}
					break;
				case 1 :
					// For cp1251
					// Byte 0xFD stands for the section sign
					if( ch == 0xfd )
					{
						strBuffer[readCount] = (char)0xa7;
					} else if( ch > 0xa0 )
					{
						// Cyrillic letters in this range move up by 0x360, e.g. byte 0xC0 becomes
						// 0x420.
						strBuffer[readCount] = (char)( ch + 0x360 );
					} else
					{
						strBuffer[readCount] = (char)ch;
					}
					break;
				case 3 :
					// For cp1250
					if( ch > 0xa0 )
					{
						if( ch == 0xa1 ) {
							strBuffer[readCount] = (char)0x0104;
						} else if( ch == 0xa2 ) {
							strBuffer[readCount] = (char)0x02d8;
						} else if( ch == 0xa3 ) {
							strBuffer[readCount] = (char)0x0141;
						} else if( ch == 0xa5 ) {
							strBuffer[readCount] = (char)0x013d;
						} else if( ch == 0xa6 ) {
							strBuffer[readCount] = (char)0x015a;
						} else if( ch == 0xa9 ) {
							strBuffer[readCount] = (char)0x0160;
						} else if( ch == 0xaa ) {
							strBuffer[readCount] = (char)0x015e;
						} else if( ch == 0xab ) {
							strBuffer[readCount] = (char)0x0164;
						} else if( ch == 0xac ) {
							strBuffer[readCount] = (char)0x0179;
						} else if( ch == 0xae ) {
							strBuffer[readCount] = (char)0x017d;
						} else if( ch == 0xaf ) {
							strBuffer[readCount] = (char)0x017b;
						} else if( ch == 0xb1 ) {
							strBuffer[readCount] = (char)0x0105;
						} else if( ch == 0xb2 ) {
							strBuffer[readCount] = (char)0x02db;
						} else if( ch == 0xb3 ) {
							strBuffer[readCount] = (char)0x0142;
						} else if( ch == 0xb5 ) {
							strBuffer[readCount] = (char)0x013e;
						} else if( ch == 0xb6 ) {
							strBuffer[readCount] = (char)0x015b;
						} else if( ch == 0xb7 ) {
							strBuffer[readCount] = (char)0x02c7;
						} else if( ch == 0xb9 ) {
							strBuffer[readCount] = (char)0x0161;
						} else if( ch == 0xba ) {
							strBuffer[readCount] = (char)0x015f;
						} else if( ch == 0xbb ) {
							strBuffer[readCount] = (char)0x0165;
						} else if( ch == 0xbc ) {
							strBuffer[readCount] = (char)0x017a;
						} else if( ch == 0xbd ) {
							strBuffer[readCount] = (char)0x02dd;
						} else if( ch == 0xbe ) {
							strBuffer[readCount] = (char)0x017e;
						} else if( ch == 0xbf ) {
							strBuffer[readCount] = (char)0x017c;
						} else if( ch == 0xc0 ) {
							strBuffer[readCount] = (char)0x0154;
						} else if( ch == 0xc3 ) {
							strBuffer[readCount] = (char)0x0102;
						} else if( ch == 0xc5 ) {
							strBuffer[readCount] = (char)0x0139;
						} else if( ch == 0xc6 ) {
							strBuffer[readCount] = (char)0x0106;
						} else if( ch == 0xc8 ) {
							strBuffer[readCount] = (char)0x010c;
						} else if( ch == 0xca ) {
							strBuffer[readCount] = (char)0x0118;
						} else if( ch == 0xcc ) {
							strBuffer[readCount] = (char)0x011a;
						} else if( ch == 0xcf ) {
							strBuffer[readCount] = (char)0x010e;
						} else if( ch == 0xd0 ) {
							strBuffer[readCount] = (char)0x0110;
						} else if( ch == 0xd1 ) {
							strBuffer[readCount] = (char)0x0143;
						} else if( ch == 0xd2 ) {
							strBuffer[readCount] = (char)0x0147;
						} else if( ch == 0xd5 ) {
							strBuffer[readCount] = (char)0x0150;
						} else if( ch == 0xd8 ) {
							strBuffer[readCount] = (char)0x0158;
						} else if( ch == 0xd9 ) {
							strBuffer[readCount] = (char)0x016e;
						} else if( ch == 0xdb ) {
							strBuffer[readCount] = (char)0x0170;
						} else if( ch == 0xde ) {
							strBuffer[readCount] = (char)0x0162;
						} else if( ch == 0xe0 ) {
							strBuffer[readCount] = (char)0x0155;
						} else if( ch == 0xe3 ) {
							strBuffer[readCount] = (char)0x0103;
						} else if( ch == 0xe5 ) {
							strBuffer[readCount] = (char)0x013a;
						} else if( ch == 0xe6 ) {
							strBuffer[readCount] = (char)0x0107;
						} else if( ch == 0xe8 ) {
							strBuffer[readCount] = (char)0x010d;
						} else if( ch == 0xea ) {
							strBuffer[readCount] = (char)0x0119;
						} else if( ch == 0xec ) {
							strBuffer[readCount] = (char)0x011b;
						} else if( ch == 0xef ) {
							strBuffer[readCount] = (char)0x010f;
						} else if( ch == 0xf0 ) {
							strBuffer[readCount] = (char)0x0111;
						} else if( ch == 0xf1 ) {
							strBuffer[readCount] = (char)0x0144;
						} else if( ch == 0xf2 ) {
							strBuffer[readCount] = (char)0x0148;
						} else if( ch == 0xf5 ) {
							strBuffer[readCount] = (char)0x0151;
						} else if( ch == 0xf8 ) {
							strBuffer[readCount] = (char)0x0159;
						} else if( ch == 0xf9 ) {
							strBuffer[readCount] = (char)0x016f;
						} else if( ch == 0xfa ) {
							strBuffer[readCount] = (char)0x00fa;
						} else if( ch == 0xfb ) {
							strBuffer[readCount] = (char)0x0171;
						} else if( ch == 0xfe ) {
							strBuffer[readCount] = (char)0x0163;
						} else if( ch == 0xff ) {
							strBuffer[readCount] = (char)0x02d9;
						} else {
							strBuffer[readCount] = (char)ch;
						}
					} else
					{
						strBuffer[readCount] = (char)ch;
					}
					break;
				}
				
				readCount++;
			}

			// String i spans from offset i-1 up to offset i, so strings[0] is never filled and ids
			// start at 1.
			for( int i = 1; i < 82; i++ )
			{
				// Get position in buffer
				short pos = stringOffsets[i-1];
				
				int length = stringOffsets[i] - stringOffsets[i-1];
				
				strings[i] = new String( strBuffer, pos, length );
				
				// Give the cpu a breather
				if( i % 20 == 0 )
				{
					// Clearing this flag every 20 strings lets other work run while a long text
					// file is split.
					AppUtil.busy = false;
				}
			}
			
			System.out.println( "Done reading strings from file " + filename );
			
		} catch( Exception e )
		{
			System.out.println( "Error reading strings from file " + filename + ": " + e );
		} finally
		{
			AppUtil.closeStream( in );
		}
	}
	

	/**
	 * Returns the pixel width of string id; ids of 0 or below give 0.
	 */
	public static int getStringWidth( int id )
	{
		if( id <= 0 )
		{
			return 0;
		}

		return measureWidth( strings[id] );
	}
	

	/**
	 * Returns the width in pixels of the widest line, or -1 when the string is null or the active
	 * font is not loaded.
	 */
	public static int measureWidth( String str )
	{
		if( str == null )
		{
			return -1;
		}
		
		// Check if font parameters not yet loaded
		if( glyphData == null )
		{
			return -1;
		}
		int fontIndex = TextRenderer.fontIndex;
		if( glyphData[fontIndex] == null )
		{
			return -1;
		}
		
		int currentLineWidth = 0;
		int longestLineWidth = 0;
		
		int strLength = str.length();
		byte[] currentFontMap = glyphIndex[fontIndex];
		byte[] data = glyphData[fontIndex];
		
		for( int k = 0; k < strLength; k++ )
		{
			// Get current character
			char ch = str.charAt( k );
			
			if( ch == ' ' )
			{
				// Spaces use a fixed per-font width and have no glyph entry.
				currentLineWidth += spaceWidth[fontIndex];
			} else if( ch == '\u00A7' ) // Section sign goes to next string
			{
				// check for longest line
				if( currentLineWidth > longestLineWidth )
				{
					longestLineWidth = currentLineWidth;
				}
				
				currentLineWidth = 0;
			} else
			{
				// Extract artificial EOL symbol
				if( ( ch & 0x4000 ) != 0 )
				{
					if( currentLineWidth > longestLineWidth )
					{
						longestLineWidth = currentLineWidth;
					}
					currentLineWidth = 0;

					ch &= ~ 0x4000;
				}
				
				int index = currentFontMap[mapChar( ch )] & 0xFF;
				
				// Not found
				if( index == 0xFF )
				{
					// Characters without a glyph count as 6 pixels, the same value used by
					// wrapping and drawing.
					currentLineWidth += 6;
					continue;
				}
				
				// The last character adds its glyph width rather than its advance, so trailing
				// spacing is not counted.
				if( k == strLength - 1 ) // Is last character?
				{
					// Width
					currentLineWidth += data[index*7+2];
				} else
				{
					// X advance
					currentLineWidth += data[index*7+6];
				}
			}

		}
		
		// A single-line string never updates the longest width, so its running width is returned.
		if( longestLineWidth != 0 )
		{
			return longestLineWidth;
		} else
		{
			return currentLineWidth;
		}
	}
	

	/**
	 * Returns the string with id wrapped to wrapWidth; ids of 0 or below give an empty string.
	 */
	public static String getWrappedString( int id, int wrapWidth )
	{
		if( id <= 0 )
		{
			return "";
		}

		return wrapString( strings[id], wrapWidth );
	}
	

	public static String wrapString( String str, int wrapWidth )
	{
		return wrapStringIndented( str, wrapWidth, 0 );
	}
	

	/*
	 * Wraps string to fit wrapWidth. The string is modified in the following way:
	 * 	- When a word does not fit in the current line, the space character before it is 
	 * 	replaced with a section sign.
	 * 	- When a word is wider than the wrap width, a forced line break flag (0x4000) 
	 * 	is set on one of its characters.
	 */
	private static String wrapStringIndented( String orgStr, int wrapWidth, int indentSize )
	{
		if( orgStr == null )
		{
			return null;
		}
		
		// Check if font parameters not yet loaded
		if( glyphData == null )
		{
			return null;
		}
		int fontIndex = TextRenderer.fontIndex;
		if( glyphData[fontIndex] == null )
		{
			return null;
		}
		
		// Widths under 10 pixels are rejected and the text is returned unwrapped.
		if( wrapWidth < 10 )
		{
			System.out.println( "Error: wrapWidth = " + wrapWidth + " is too small!" );
			return orgStr;
		}
		
		// The width is widened by one so that a line exactly wrapWidth wide still fits under the
		// strict greater-than tests below.
		wrapWidth++;
		
		// Index variable here for debugging purposes
		int k = 0;
		
		char[] str = orgStr.toCharArray();
		
		// Font data to work with
		int fontIndex2 = TextRenderer.fontIndex;
		byte[] currentFontMap = glyphIndex[fontIndex2];
		byte[] data = glyphData[fontIndex2];
		
		try
		{
			int strLength = orgStr.length();
			int currentLineWidth = indentSize;
	
			for( int k2 = 0; k2 < strLength; k2++ )
			{
				// Ignore CR
				if( str[k2] == '\r' )
				{
					continue;
				}

				// Each word boundary (and the very first character) triggers a look-ahead that
				// measures the following word.
				if( str[k2] == ' ' || k2 == 0 || str[k2] == '\n' || str[k2] == '\u00A7' 
					|| ( str[k2] & 0x4000 ) != 0 
				)
				{
					// Index of the next word
					k = k2 + 1;
					
					// Retrieve width of the next word
					int curWordWidth = 0;
					
					if( k < strLength )
					{
						do
						{
							// Measuring stops once the word already exceeds the wrap width, since
							// its exact width no longer matters.
							if ( str[k] == ' ' 
								|| str[k] == '\n' 
								|| str[k] == '\u00A7'
								|| curWordWidth > wrapWidth 
							)
							{
								break;
							}
							
							// If current char is CR then ignore it
							if( str[k] != '\r' )
							{
								// Extract top index from map
								int index = currentFontMap[mapChar( str[k] )] & 0xFF;
								
								// Not found
								if( index == 0xFF )
								{
									curWordWidth += 6;
								} else
								{
									curWordWidth += data[index*7+6];
								}
							}
						} while ( ++k < strLength );
					}

					// Break line if the next word doesn't fit
					if( currentLineWidth + curWordWidth + spaceWidth[fontIndex2] > wrapWidth )
					{
						// Word wider than wrap width gets a forced break
						if( curWordWidth > wrapWidth )
						{
							// For an overlong word the scan stopped one past the overflow point,
							// so the break flag goes two characters back from k.
							str[k - 2] |= 0x4000;
						}

						// Replace space character before the word with line split char
						if( str[k2] == ' ' && k2 != strLength - 1 )
						{
							str[k2] = '\u00A7';
						}
					} else if( str[k2] == ' ' )
					{
						// Add space to current line
						currentLineWidth += spaceWidth[fontIndex2];
					}
				}
				
				// If current char is EOL or section sign - start new line
				if( str[k2] == '\n' || str[k2] == '\u00A7' || ( str[k2] & 0x4000 ) != 0 )
				{
					currentLineWidth = 0;
				}
				
				// If current character is not a space, EOL or section sign then add its advance to line width
				if( str[k2] != '\n' && str[k2] != '\u00A7' && str[k2] != ' ' 
					&& ( str[k2] & 0x4000 ) == 0 
				)
				{
					// Extract from map index in font parameters array
					int index2 = currentFontMap[mapChar( str[k2] )] & 0xFF;
					
					// Not found
					if( index2 == 0xFF )
					{
						currentLineWidth += 6;
					} else
					{
						// Add character advance to line width
						currentLineWidth += data[index2*7+6];
					}
				}
			}
	
			// Return string
			return new String( str );
		} catch( Exception e )
		{
			System.out.println( "wrapString exception: " + e );
			System.out.println( "    k = " + k );
			System.out.println( "    char = " + (int) str[k] );
			System.out.println( "    mapped = " + mapChar( str[k] ) );
			System.out.println( "    index = " + currentFontMap[mapChar( str[k] )] );
			System.out.println( "    index*NUM_FONT_PARAMS = " + (currentFontMap[mapChar( str[k] )]*7) );
			System.out.println( "    data.length = " + data.length );
			System.out.println( "    currentFontMap.length = " + currentFontMap.length );
			System.out.println( "Error: Could not wrap string " + orgStr );
	
			// Something went wrong. Return original string.
			return orgStr;
		}
	}
	

	/**
	 * Draws each line centred on x and returns how many lines were drawn; a null string counts as
	 * one line.
	 */
	public static int drawMultiline( Graphics g, String str, int x, int y )
	{
		if( str == null )
		{
			return 1;
		}
		
		int strLength = str.length();
		
		int xOffs = x;
		int yOffs = y;
		int currentLineCount = 0;
		
		String currentLine = "";
		
		for( int k = 0; k < strLength; k++ )
		{
			char ch = str.charAt( k );
			
			if( ch == '\u00A7'
				|| ( ch & 0x4000 ) != 0 || ch == '\n'
				|| k == strLength - 1 
			) // Section sign goes to next string
			{
				// The last character is appended before the line is drawn so it is not lost.
				if( k == strLength - 1 )
				{
					currentLine += ch;
				}
				
				if( ( ch & 0x4000 ) != 0 )
				{
					// A flagged character ends the current line and is drawn at its end with the
					// flag removed.
					currentLine += ( (char) ( str.charAt( k ) & ~0x4000 ) );
				}
				
				currentLineCount++;
				
				// Calculate position for centered string
				xOffs = x - measureWidth( currentLine ) / 2;
				drawText( g, currentLine, xOffs, yOffs );
				// Line pitch is line height plus line gap, e.g. 8 + 5 = 13 pixels for font 0.
				yOffs += lineHeight[fontIndex] + lineGap[fontIndex];
				
				currentLine = "";
			} else
			{
				currentLine += ch;
			}
		}

		return currentLineCount;
	}
	

	/**
	 * Draws string id at x, y; ids of 0 or below draw nothing and return 0.
	 */
	public static int drawStringById( Graphics g, int id, int x, int y )
	{
		if( id <= 0 )
		{
			return 0;
		}

		return drawText( g, strings[id], x, y );
	}
	

	/*
	 * Method draws string starting at position x, y. If the string contains EOL symbol ('\n') or  
	 * section sign symbol ('\u00A7'), then the next line is printed at x, y + lines_skip, unless 
	 * end of screen position has been reached. In this case only first few lines are drawn.
	 * Parameter g specifies Graphics object to use for drawing.
	 * Returns number of lines drawn.
	 */
	public static int drawText( Graphics g, String str, int x, int y )
	{
		if( str == null )
		{
			return 0;
		}
		
		int xOffs = x;
		int lineCount = 1;
		
		// Length of string
		int font = fontIndex;
		int strLength = str.length();
		
		byte[] data = glyphData[font];
		byte[] currentFontMap = glyphIndex[font];
		Image fontImage = images[imageIndex];

		for( int k = 0; k < strLength; k++ )
		{
			char ch = str.charAt( k );
			// If char code is CR then ignore it
			if( ch == '\r' ) continue;

			// If current character is ' '
			if( ch == ' ' )
			{
				xOffs += spaceWidth[font];
			} else
			{
				// If current character is EOL or section sign or "hidden" EOL
				// Then move to next line
				if( ch == '\u00A7' || ch == '\n' || ( ch & 0x4000) != 0 )
				{
					xOffs = x;
					y += lineHeight[font] + lineGap[font];
					// Increase line count
					lineCount++;
					
					// Check if the text reached end of screen
					if( y > AppUtil.screenHeight )
					{
						return lineCount;
					}
					
					// If it was section sign or EOL then skip the rest
					if( ( ch & 0x4000) == 0 )
					{
						continue;
					} else
					{
						// Clear the flag bit
						ch &= ~0x4000;
					}
				}

				// If character is not located before the top edge of viewport
				if( y >= -lineHeight[font] )
				{
					// Extract char parameters
					int index = currentFontMap[mapChar( ch )] & 0xFF;
					int glyphOffset = index * 7;
						
					// Not found
					if( index == 0xFF )
					{
						xOffs += 6;
						continue;
					}
					
					int atlasX = data[glyphOffset + 0];
					// Atlas coordinates are stored as bytes; negative values are masked back to
					// 0..255.
					if( atlasX < 0 )
					{
						atlasX &= 0xff;
					}
					int atlasY = data[glyphOffset + 1];
					if( atlasY < 0 )
					{
						atlasY &= 0xff;
					}
					int ww = data[glyphOffset + 2];
					int hh = data[glyphOffset + 3];
					
					int offsetX = data[glyphOffset + 4];
					// The per-font yOffset shifts every glyph vertically, e.g. -1 for both fonts.
					int offsetY = data[glyphOffset + 5] + yOffset[font];
					// Extract advance
					int adv = data[glyphOffset + 6];
					
					// Set clipping rectangle at calculated position
					g.setClip( xOffs + offsetX, y + offsetY, ww, hh );
					
					g.drawImage( fontImage, xOffs - atlasX + offsetX,	y - atlasY + offsetY, 0 );
					
					// Move x offset
					xOffs += adv;
				}
			}
		}

		return lineCount;
	}
	

	/**
	 * Counts lines by break characters; a CR LF pair counts once, a null string counts as one
	 * line.
	 */
	public static int countLines( String str )
	{
		if( str == null )
		{
			return 1;
		}
		
		int lineCount = 1;
		
		int strLength = str.length();
		
		for( int k = 0; k < strLength; k++ )
		{
			char ch = str.charAt( k );
			char prevChar = k > 0 ? str.charAt( k - 1 ) : '\0';
			char nextChar = k < strLength - 1 ? str.charAt( k + 1 ) : '\0';
			if( ch == '\u00A7' 
				|| ( ch & 0x4000 ) != 0 
				|| ( ch == '\n' && prevChar != '\r' ) 
				|| ch == '\r' 
			)
			{
				lineCount++;
			}
		}

		return lineCount;
	}
	

	/**
	 * Returns str unchanged if narrower than width, otherwise shortens it until it plus "..."
	 * fits, keeping at least one character.
	 */
	public static String truncate( String str, int width )
	{
		if( str == null )
		{
			return null;
		}
		
		int w = measureWidth( str );
		if( w < width )
		{
			// No need to truncate string
			return str;
		}
		
		int dotsWidth = measureWidth( "..." );
		
		int length = str.length();
		while( w >= width - dotsWidth && length > 1 ) 
		{
			length--;
			str = str.substring( 0, length );
			w = measureWidth( str );
		}
		
		return str + "...";
	}
	
	
	/**
	 * Loads image index once and keeps it; index -1 is ignored and a failed load leaves the slot
	 * null.
	 */
	public static void loadImage( int index )
	{
		if( index == -1 )
		{
			return;
		}
		
		if( imagePaths[index] == null )
		{
			return;
		}
		
		if( images == null )
		{
			images = new Image[imagePaths.length];
		}
		
		try
		{
			if( images[index] == null )
			{
				images[index] = Image.createImage( imagePaths[index] );
			}
		} catch( Exception e )
		{
			System.out.println( "Error loading image #" + index + " (" + imagePaths[index] + "): " + e );
		}
	}
	
	
	/**
	 * Each region is 6 ints: x, y, width, height, action tag and pressed state; 96 ints hold 16
	 * regions, and the index of the new one is returned.
	 */
	public static int addHitRegion( int x, int y, int w, int h, int tag )
	{
		if( hitRegions == null )
		{
			hitRegions = new int[96];
		}
		hitRegions[regionCount * 6 + 0] = x;
		hitRegions[regionCount * 6 + 1] = y;
		hitRegions[regionCount * 6 + 2] = w;
		hitRegions[regionCount * 6 + 3] = h;
		hitRegions[regionCount * 6 + 4] = tag;
		hitRegions[regionCount * 6 + 5] = 0;		
		regionCount++;
		return regionCount - 1;
	}
	
	
	/**
	 * Returns the first region containing the point, right and bottom edges excluded, or -1.
	 */
	private static int findRegion( int x, int y )
	{
		for( int i = 0; i < regionCount; i++ )
		{
			int left = hitRegions[i * 6 + 0];
			int top = hitRegions[i * 6 + 1];
			int width = hitRegions[i * 6 + 2];
			int height = hitRegions[i * 6 + 3];
			if( x >= left && y >= top && x < left + width && y < top + height )
			{
				return i;
			}
		}
		
		return -1;
	}
	
	
	public static int findRegionByTag( int id )
	{
		for( int i = 0; i < regionCount; i++ )
		{
			if( hitRegions[i * 6 + 4] == id )
			{
				return i;
			}
		}
		
		return -1;
	}
	
	
	public final void clearRegions()
	{
		for( int i = 0; i < regionCount; i++ )
		{
			hitRegions[i * 6 + 5] = 0;
		}
		flushDisplay();		
	}
	
	
	/**
	 * A press only marks a region as pressed; the action fires on release inside the same region.
	 */
	public final void onPress()
	{
		pointerHeld = true;
		moved = false;

		int i = findRegion( pointerX, pointerY );
		if( i != -1 )
		{
			hitRegions[i * 6 + 5] = 1;
			flushDisplay();
		} else 
		{
			// Presses outside every region go to the current state instead.
			StateManager.dispatchPointerPress();
		}
	}
	
	
	public final void onRelease()
	{
		int i = findRegion( pointerX, pointerY );
		if( i != -1 )
		{
			int state = hitRegions[i * 6 + 5];
			if( state == 1 )
			{
				int action = hitRegions[i * 6 + 4];
				// Region tags 0..7 are translated into key codes for the state manager.
				switch( action )
				{
				case 0 :
					StateManager.dispatchKeyPress( 3 );
					break;
				case 1 :
					StateManager.dispatchKeyPress( 1 );
					break;
				case 2 :
					StateManager.dispatchKeyPress( 4 );
					break;
				case 3 :
					StateManager.dispatchKeyPress( 13 );
					break;
				case 4 :
					StateManager.dispatchKeyPress( 19 );
					break;
				case 5 :
					StateManager.dispatchKeyPress( 2 );
					break;
				case 6 :
					StateManager.dispatchKeyPress( 17 );
					break;
				case 7 :
					StateManager.dispatchKeyPress( 11 );
					break;
				}
				clearRegions();
				return;
			}
		}

		clearRegions();
		// Taps outside regions act as soft keys only when the pointer barely moved.
		if( isStationary() )
		{
			if( inLeftZone() )
			{
				StateManager.dispatchKeyPress( 7 );
				return;
			}
			if( inRightZone() )
			{
				StateManager.dispatchKeyPress( 6 );
				return;
			}
		}
		// Anything else ends in a pointer release dispatch.
		StateManager.dispatchPointerRelease();
	}
	
	
	public final void onDrag( int dx, int dy )
	{
		StateManager.dispatchPointerDrag( dx, dy );
		if( !isStationary() )
		{
			moved = true;
		}
	}
	
	
	public final void onSelect()
	{
		int i = findRegion( pointerX, pointerY );
		if( i != -1 )
		{
			int state = hitRegions[i * 6 + 5];
			if( state == 1 )
			{
				int action = hitRegions[i * 6 + 4];
				switch( action )
				{
				case 0 :
					StateManager.dispatchKeyPress( 3 );
					break;
				case 1 :
					StateManager.dispatchKeyPress( 1 );
					break;
				case 2 :
					StateManager.dispatchKeyPress( 4 );
					break;
				case 3 :
					StateManager.dispatchKeyPress( 13 );
					break;
				case 4 :
					StateManager.dispatchKeyPress( 19 );
					break;
				case 5 :
					StateManager.dispatchKeyPress( 2 );
					break;
				case 6 :
					StateManager.dispatchKeyPress( 17 );
					break;
				case 7 :
					StateManager.dispatchKeyPress( 11 );
					break;
				}
			}
		}
	}
	
	
	/**
	 * On wide screens the left zone is the bottom-right corner; otherwise it is the bottom-left
	 * third above the soft bar height plus 5 pixels.
	 */
	private boolean inLeftZone()
	{
		if( StateManager.isWide() )
		{
			int x1 = AppUtil.screenWidth - StateManager.softBarHeight - 0 - 5;
			int y1 = AppUtil.screenHeight - StateManager.softBarHeight - 0 - 5;
			if( pointerX >= x1 && pointerY >= y1 && pointerX < AppUtil.screenWidth && pointerY < AppUtil.screenHeight )
			{
				return true;
			} else
			{
				return false;
			}
		} else
		{
			int y1 = AppUtil.screenHeight - StateManager.softBarHeight - 0 - 5;
			if( pointerX >= 0 && pointerY >= y1 && pointerX < AppUtil.screenWidth / 3 && pointerY < AppUtil.screenHeight )
			{
				return true;
			} else
			{
				return false;
			}
		}
	}
	
	
	/**
	 * On wide screens the right zone is the top-right corner; otherwise it is the bottom-right
	 * third.
	 */
	private boolean inRightZone()
	{
		if( StateManager.isWide() )
		{
			int x1 = AppUtil.screenWidth - StateManager.softBarHeight - 0 - 5;
			int y2 = StateManager.softBarHeight + 0 + 5;
			if( pointerX >= x1 && pointerY >= 0 && pointerX < AppUtil.screenWidth && pointerY < y2 )
			{
				return true;
			} else
			{
				return false;
			}
		} else
		{
			int y1 = AppUtil.screenHeight - StateManager.softBarHeight - 0 - 5;
			if( pointerX >= AppUtil.screenWidth * 2 / 3 && pointerY >= y1 && pointerX < AppUtil.screenWidth && pointerY < AppUtil.screenHeight )
			{
				return true;
			} else
			{
				return false;
			}
		}	
	}


	/**
	 * The pointer counts as stationary while it stays within 13 pixels of the anchor on both axes
	 * and no drag was flagged.
	 */
	public final boolean isStationary()
	{
		if( moved )
		{
			return false;
		}
		if( ( pointerY - anchorY ) > 13 )
		{
			return false;
		}
		if( ( pointerY - anchorY ) < -13 )
		{
			return false;
		}
		if( ( pointerX - anchorX ) > 13 )
		{
			return false;
		}
		if( ( pointerX - anchorX ) < -13 )
		{
			return false;
		}
		
		return true;
	}
	
	
	public final void init()
	{
		requestQueue = new String[64];
		
		if( replyBuffer == null )
		{
			// The reply buffer holds up to 128 KiB and is reused by every request.
			replyBuffer = new byte[128 * 1024];
		}

		if( currentRequest == null )
		{
			currentRequest = new HttpFetcher( this );
		}

		retryUrls = new String[4];
		retryCounts = new int[4];
	}
	
	
	private void updateRequest()
	{
		// Network housekeeping
		if( requestQueue[0] != null )
		{
			// The empty-string check compares references, so only the same "" instance is skipped.
			if( requestQueue[0] != "" )
			{
				// The head is removed only when the request was accepted; otherwise it is tried
				// again next frame.
				if( requestUrl( requestQueue[0] ) )
				{
					shiftQueue();
				}
			}
		}

		// Check if the reply is coming late
		if( currentRequest.url != null && currentRequest.responseCode == -1 )
		{
			// A request with no response code after 60 * 200 = 12000 ms is restarted, up to 3
			// times.
			if( System.currentTimeMillis() - currentRequest.startTime > 60 * 200 )
			{
				// If we haven't reached max number of request reties yet
				// Simply repeat the request
				if( retryAttempts < 3 ) 
				{
					// Cancel current request
					currentRequest.cancelled = true;

					// Create exact equivalent of the previous request
					previousRequest = currentRequest;
					// A fresh fetcher is used so the cancelled thread cannot write into the new
					// request.
					currentRequest = new HttpFetcher( this );
					currentRequest.url = previousRequest.url;
					
					// Reset flags
					requestPending = false;
					replyComplete = false;
					replyLength = 0;
					currentRequest.downloading = true;
					currentRequest.cancelled = false;
					currentRequest.startTime = System.currentTimeMillis();
					
					// Resume thread
					new Thread( currentRequest ).start();

					// Increase number of retry attempts
					retryAttempts++;
					
				} else
				{
					String url = currentRequest.url;

					// If request is not for image
					// Show error message
					if( url == null
						|| url.indexOf( "openstreetmap" ) != -1
						|| ( url.indexOf( "image" ) == -1 
							 && url.indexOf( ".png" ) == -1
							 && url.indexOf( ".jpg" ) == -1
							 && url.indexOf( ".gif" ) == -1
						)
					)
					{
						ErrorScreen.showError( 42 );
					}
					
					currentRequest.url = null;
					
					retryAttempts = 0;
				}
			}
		}
	}
	
	
	/**
	 * Keeps up to 4 URLs with their retry counts; a URL is allowed 3 retries, then its slot is
	 * freed and false is returned.
	 */
	private boolean allowRetry( String url )
	{
		for( int i = 0; i < 4; i++ )
		{
			if( url.equals( retryUrls[i] ) )
			{
				retryCounts[i]++;
				if( retryCounts[i] > 3 )
				{
					retryUrls[i] = null;
					retryCounts[i] = 0;
					return false;
				} else
				{
					return true;
				}
			}
		}

		for( int i = 0; i < 4; i++ )
		{
			if( retryUrls[i] == null )
			{
				retryUrls[i] = url;
				retryCounts[i] = 1;
				return true;
			}
		}
		
		// Always retry if all slots are full
		retryUrls[0] = url;
		retryCounts[0] = 1;
		return true;
	}
	
	
	private void shiftQueue()
	{
		int i = 0;

		for( i = 0; i < 64 - 1; i++ )
		{
			requestQueue[i] = requestQueue[i + 1];
		}
		requestQueue[63] = null;
	}
	
	
	// Removes URL from queue
	public final void removeUrl( String match )
	{
		for( int i = 0; i < 64; i++ )
		{
			if( null != requestQueue[i] )
			{
				if( requestQueue[i].indexOf( match ) != -1 )
				{
					// Do the shift
					for( int k = i; k < ( 64 - 1 ); k++ )
					{
						requestQueue[k] = requestQueue[k + 1];
					}
					requestQueue[63] = null;
					// The next URL now sits in slot i
					i--;
				}
			}
		}
	}
	

    /**
     * Returns true when the URL was handled (sent, served from cache or dropped while offline) so
     * the caller can remove it from the queue.
     */
    private boolean requestUrl( String url )
	{
		// While there is a pending request
		if( requestPending && !replyComplete )
		{
			// Wait for reply
			return false;
		}
		
		// While there is download in progress
		if( currentRequest.downloading )
		{
			// Wait for thread to finish
			return false;
		}

		System.out.println( "requesting " + url );

		if( offline )
		{
			return true;
		}
		
		// Use cached copy if present
		int index = findCacheEntry( url );
		if( index != -1 )
		{
			return queueCache( url );
		}
		
		// Otherwise create and run request thread
		// Create new instance, so that potentially abandoned thread
		// will not affect our new request
		currentRequest = new HttpFetcher( this );
		currentRequest.url = url;
		retryAttempts = 0;
		
		// Cleanup
		requestPending = false;
		replyComplete = false;
		replyLength = 0;

		// Resume thread
		currentRequest.downloading = true;
		currentRequest.cancelled = false;
		currentRequest.startTime = System.currentTimeMillis();

		new Thread( currentRequest ).start();
		return true;
	}
	
	
	/**
	 * Maps known error texts to localised strings, otherwise returns the reason as is.
	 */
	private static String errorText( String reason )
	{
		String errorText = reason;
		
		if( reason.indexOf( "TCP" ) != -1 )
		{
			errorText = TextRenderer.strings[41];
		}
		else if( reason.indexOf( "-5120" ) != -1 )
		{
			errorText = TextRenderer.strings[41];
		}
		else if( reason.indexOf( "-3" ) != -1 )
		{
			errorText = TextRenderer.strings[40];
		}
		
		return errorText;
	}


	public final void retry( String reason )
	{
		System.out.println( "retry, reason = " + reason );

		boolean retryAllowed = true;

		// These error codes never get a retry; the "-34" check comes before "-3" so it matches
		// first.
		if( reason.indexOf( "-5120" ) != -1 )
		{
			retryAllowed = false;			
		}
		else if( reason.indexOf( "-34" ) != -1 )
		{
			retryAllowed = false;			
		}
		else if( reason.indexOf( "-3" ) != -1 )
		{
			retryAllowed = false;
		}
		
		// Ignore loading errors for banners
		if( currentRequest.url != null && currentRequest.url.indexOf( "banner" ) != -1 )
		{
			return;
		}
		
		if( retryAllowed && allowRetry( currentRequest.url ) )
		{
			String url = currentRequest.url;
			currentRequest.url = null;
			enqueue( url, true );
		} else
		{
			ErrorScreen.showErrorMessage( 
					strings[39] + ": " + errorText( reason ) 
			);
			currentRequest.url = null;

			// Reset response code
			currentRequest.responseCode = -1;
		}
	}


	private boolean isQueued( String url )
	{
		for( int i = 0; i < 64; i++ )
		{
			// If there is such a URL in queue then signal
			if( ( requestQueue[i] != null ) && requestQueue[i].equals( url ) )
			{
				return true;
			}
		}
		return false;
	}
	

	/**
	 * Returns false when the URL is already queued or being fetched; a front insert shifts the
	 * queue and drops the last entry.
	 */
	public final boolean enqueue( String url, boolean front )
	{
		// While queued - do nothing
		if( isQueued( url ) )
		{
			return false;
		}
		
		// While the same URL is currently downloading - do nothing
		if( currentRequest.url != null 
			&& currentRequest.url.equals( url ) 
			&& ! requestPending 
		)
		{
			return false;
		}
		
		int i = 0;
		if( !front )
		{
			// Add to queue
			for( i = 0; i < 64; i++ )
			{
				if( ( null == requestQueue[i] ) || ( requestQueue[i] == "" ) )
				{
					requestQueue[i] = url;
					return true;
				}
			}
			
			// A full queue drops the URL but still reports true.
			return true;

		} else
		{
			// Add to queue head
			for( i = 64 - 1; i != 0; i-- )
			{
				requestQueue[i] = requestQueue[i - 1];
			}
			requestQueue[0] = url;
		}
		return true;
	}
	

	// Builds query string with device and midlet information
	public static String buildStatsQuery()
	{
		return "user_id=" 
			+ firstRunTimestamp 
			+ "&vendor=" 
			+ AppUtil.urlEncode( AppUtil.getVendor() )
			+ "&model=" 
			+ AppUtil.urlEncode( AppUtil.getModel() )
			+ "&midlet_name=" 
			+ AppUtil.urlEncode( MainMIDlet.instance.getAppProperty( "MIDlet-Name" ) )
			+ "&midlet_version=" 
			+ AppUtil.urlEncode( MainMIDlet.instance.getAppProperty( "MIDlet-Version" ) )
			+ "&target_device="
			+ AppUtil.urlEncode( MainMIDlet.instance.getAppProperty( "Target-Device" ) )
			+ "&languages="
			+ AppUtil.urlEncode( MainMIDlet.instance.getAppProperty( "Languages" ) )
			+ "&frames_pack="
			+ AppUtil.urlEncode( MainMIDlet.instance.getAppProperty( "More-Frames-Pack" ) );
	}
	

	/**
	 * Returns true only when the reply parses as JSON with an error object holding code and
	 * message; any exception means no error.
	 */
	private static boolean parseError( String reply )
	{
		boolean errorFlag = false;
		
		try
		{
			JsonObject jsonReply = new JsonObject( reply );
			
			// Check for errors
			JsonObject error = jsonReply.getObject( "error" );
			error.getString( "code" );
			String message = error.getString( "message" );
			
			ErrorScreen.showErrorMessage( message );

			errorFlag = true;
		} catch( Exception e )
		{
		}
		
		return errorFlag;
	}
	

	/**
	 * Routes a reply by its URL; returns false when no handler matched or parsing failed.
	 */
	private boolean handleReply( String url, String reply )
	{
		try
		{
			if( url.indexOf( "/version" ) != -1 )
			{
				JsonObject json = new JsonObject( reply );

				json = null;
				return true;

			} else if( url.indexOf( "/getFrames?" ) != -1 )
			{
				FrameSelectState.instance.parseFrameList( reply );
				return true;
			} else
			if( url.indexOf( "/getFrame?" ) != -1 
				|| url.indexOf( ".jpg" ) != -1
				|| url.indexOf( ".png" ) != -1
			)
			{
				try
				{
					Image img = Image.createImage( replyBuffer, 0, replyLength );
		
					// Move frame to its position
					
					if( url.indexOf( "size=thumbnail" ) != -1 )
					{
						FrameSelectState.instance.frameMenu.setImage( url, img );
					} else
					if( url.indexOf( "size=medium" ) != -1 )
					{
						LoadingScreen3.setMediumFrame( img );
					} else
					if( url.indexOf( "size=large" ) != -1 )
					{
						ThumbnailLoader.setLargeFrame( img );
					}
				} catch( Exception e2 )
				{
					System.out.println( "Error loading frame: " + e2 );
				}
				
				return true;
			}

		} catch( Exception e )
		{
			e.printStackTrace();
			ErrorScreen.showErrorMessage( "Error parsing reply" + e );
		}
		
		System.out.println( "WARNING! Not parse reply from " + url );
		
		return false;
	}
	

	public final void onReply( String url )
	{
		try {
			// No data
			if( replyLength == 0 )
			{
				if( currentRequest.responseCode <= 0 )
				{
					if( StateManager.stateIndex != ErrorScreen.stateId )
					{
						ErrorScreen.showError( 39 );
					}
				} else if( currentRequest.responseCode == 404 
					|| currentRequest.responseCode == 504 
					|| currentRequest.responseCode == 302
					|| currentRequest.responseCode == 304
					|| currentRequest.responseCode == 200
				)
				{
					// These codes are not reported as errors
				} else 
				{
					ErrorScreen.showErrorMessage( "Error " + currentRequest.responseCode );
				}
				
				return;
			}
			
			// Read data into the string reply
			String reply = null;
			try
			{
				reply = new String( replyBuffer, 0, replyLength, "UTF-8" );
			} catch( Exception e )
			{
				System.out.println( "Could not create reply string: " + e );
			}

			// Check if received error
			
			try
			{
				// Parse error and report it to user. 
				if( !parseError( reply ) )
				{
					handleReply( url, reply );
				}
			} catch( Exception e )
			{
				e.printStackTrace();				
				ErrorScreen.showError( 39 );				
			}			
			
		} catch( Exception e )
		{
			e.printStackTrace();				
			System.out.println( "Error receiving reply " + e );
			ErrorScreen.showErrorMessage( "STR_ERROR_RECEIVING_REPLY: " + e );
		} finally
		{
			// The reply is always marked complete, so the queue is not blocked by a failed
			// handler.
			replyComplete = true;			
		}
	}
	

	/**
	 * The pending queue holds 16 entries; the persistent index holds up to 128 stored URLs.
	 */
	public final void initCache()
	{
		cacheKeys = new String[16];
		cacheData = new byte[16][];
		cacheSizes = new int[16];
		cacheStates = new byte[16];
		
		cacheBusy = false;
		cacheSlots = 0;

		cacheUrls = new String[128];	
		cacheRecordIds = new int[128];
		cacheTimes = new int[128];
		cacheCount = 0;
		
		new TaskRunner( this );
		
		loadCacheIndex();
	}


	private void checkCache()
	{
		try
		{
			// While there is download in progress
			if( currentRequest.downloading )
			{
				// Wait for thread to finish
				return;
			}
			
			// While there is a pending request
			if( requestPending && !replyComplete )
			{
				// Wait for reply
				return;
			}
			
			// Wait until cache data is loaded
			if( cacheBusy )
			{
				return;
			}

			// If there is data in cache
			if( cacheKeys[0] != null )
			{
				processCacheHead(); 
			}
		} catch( Throwable t )
		{
			ErrorScreen.showErrorMessage( "Error in cache: " + t );
		}
	}	


	/**
	 * Cache queue states: 0 saves data to storage, 1 loads and replays a stored reply; the head is
	 * then removed.
	 */
	public final void processCacheHead()
	{
		// Create local copy of cache data for accessing it
		// while head is shifted out.
		cacheBusy = true;
		String key = cacheKeys[0];
		byte[] data = cacheData[0];
		int size = cacheSizes[0];
		byte state = cacheStates[0];
		
		// Store new data in the record store
		if( state == 0 )
		{
			saveToRecord( key, data, size );
		} 
		
		if( state == 1 )
		{
			// Load data from cache
			byte[] response = loadFromRecord( key );
			if( response != null )
			{
				// Place reply data
				replyLength = response.length;
				for( int j = 0; j < replyLength; j++ )
				{
					replyBuffer[j] = response[j];
				}

				// Handle reply here while it is still in memory
				onReply( key );
			} else
			{
				// Reschedule loading
				enqueue( key, true ); 
			}
		}
		
		// Remove head
		shiftCache();
		
		// Allow reading another
		cacheBusy = false;		
	}	


	// Queues data to be saved to cache
	public final void putCache( String key, byte[] data, int size )
	{
		if( indexOfUrl( key ) != -1 )
		{
			return;			
		}

		if( key == null )
		{
			return;
		}
		
		// The data is copied so the reply buffer can be reused before the save runs.
		int slot = cacheSlots;
		byte[] dataCopy = new byte[size];
		for( int i = 0; i < size; i++ )
		{
			dataCopy[i] = data[i];
		}
		
		cacheKeys[slot] = key;
		cacheData[slot] = dataCopy;
		cacheSizes[slot] = size;
		cacheStates[slot] = 0;
		
		cacheSlots++;
	}	


	// Returns false when the pending queue is full, so the URL stays in the request queue.
	private boolean queueCache( String url )
	{
		if( indexOfUrl( url ) != -1 )
		{
			return true;
		}
		
		// Last slot in cache
		int slot = cacheSlots;
		
		// With 16 pending entries the load is not queued now.
		if( slot >= 16 ) 
		{
			for( int i = 0; i < 16; i++ )
			{				
				System.out.println( "    " + i + ": " + cacheKeys[i] + ", " + cacheStates[i] );
			}
			// Wait for cache to become available
			return false;
		}
		
		cacheKeys[slot] = url;
		cacheData[slot] = null;
		cacheSizes[slot] = 0;
		cacheStates[slot] = 1;
		
		cacheSlots++;
		return true;
	}	


	private void shiftCache()
	{
		if( cacheSlots == 0 )
		{
			return; 
		}
		
		int i = 0;
		
		// Move non-empty region of cache towards cell 0
		for( i = 0; i < 15; i++ )
		{
			cacheKeys[i] = cacheKeys[i + 1];
			cacheData[i] = cacheData[i + 1];
			cacheSizes[i] = cacheSizes[i + 1];
			cacheStates[i] = cacheStates[i + 1];
		}
		
		// Nullify last cache cell
		cacheKeys[15] = null;
		cacheData[15] = null;
		cacheSizes[15] = 0;
		// Empty slots get state 2, so they neither save nor load.
		cacheStates[15] = 2;
		
		// Move last slot back
		cacheSlots--;
	}	


	private int indexOfUrl( String url )
	{
		int index = -1;

		for( int i = 0; i < 16; i++ )
		{
			if( url.equals( cacheKeys[i] ) )
			{
				index = i;
				break;
			}
		}
		
		return index;
	}	


	/**
	 * Returns the index entry for url, or -1; expired entries are cleared, though getMaxAge
	 * currently keeps entries forever.
	 */
	private int findCacheEntry( String url )
	{
		int index = -1;
		for( int i = 0; i < cacheCount; i++ )
		{
			if( url.equals( cacheUrls[i] ) )
			{
				index = i;
				
				// Check if it is too old
				int age = getMaxAge();
				int t = (int) System.currentTimeMillis() - cacheTimes[i];
				if( age != -1 && t > age )
				{
					// Remove cache entry
					cacheUrls[i] = null;
					cacheRecordIds[i] = -1;	
					index = -1;
				}
				
				break;
			}
		}
		
		return index;
	}	
	

	private static int getMaxAge()
	{
		// Keep cached data infinitely
		return -1;
	}
	

	private int findFreeRecord()
	{
		int free = -1;

		// Cache records use ids 256..383, one per possible index entry.
		for( int recordId = 256; recordId < 384; recordId++ )
		{
			boolean freeFlag = true;
			
			for( int i = 0; i < cacheCount; i++ )
			{
				if( cacheRecordIds[i] == recordId )
				{
					freeFlag = false;
					break;
				}
			}
			
			if( freeFlag )
			{
				free = recordId;
				break;
			}
		}
		
		return free;
	}	
	

	/**
	 * Returns an index to reuse: an expired or free entry at once, otherwise the highest score;
	 * images score 15000, offers 10000, lists lower.
	 */
	private int findLeastUseful()
	{
		int leastIndex = 0;
		int leastScore = -10000;
		
		for( int i = 0; i < cacheCount; i++ )
		{
			String url = cacheUrls[i];
			
			int score = 0;
			
			if( url != null && cacheRecordIds[i] > 0 )
			{
				int age = getMaxAge();
				int t = (int) System.currentTimeMillis() - cacheTimes[i];
				if( age != -1 && t > age )
				{
					return i;
				}
				
				if( url.indexOf( "/mobile/offer?" ) != -1 )
				{
					score += 10000;
				} else if( url.indexOf( "/offerslist?category=-1" ) != -1 )
				{
					score -= 5000;
				} else if( url.indexOf( "openstreetmap" ) == -1  
					&& ( url.indexOf( "image" ) != -1 
						 || url.indexOf( ".png" ) != -1
						 || url.indexOf( ".jpg" ) != -1
						 || url.indexOf( ".gif" ) != -1
					)
				)
				{
					// Images are the first to go
					score += 15000;
				} else if( url.indexOf( "offerslist?category=" ) != -1 )
				{
					score -= 3000;
				}
				
				// Otherwise older entries score higher
				if( score == 0 )
				{
					// Entries of other URLs score by age t in ms, e.g. t = 200000 gives 1 +
					// (200000 - 100000) / 100 = 1001.
					score += t / (100 * 2000);
					if( t < (100 * 1000) )
					{
						score += t / 50;
					}
					if( t > (100 * 1000) && t <= (100 * 5000) )
					{
						score += (t - (100 * 1000)) / 100;
					}
					if( t > (100 * 5000) ) 
					{
						score += (t - (100 * 5000)) / 500;
					}
				}
				
				if( score > leastScore )
				{
					leastScore = score;
					leastIndex = i;
				}
			} else
			{
				// There is a free entry
				return i;
			}
		}
		
		System.out.println( "Most useless was " + cacheUrls[leastIndex] + " (no. " + leastIndex + ")" );
		
		return leastIndex;
	}	
	

	private int findEmptySlot()
	{
		int index = cacheCount;
		
		for( int i = 0; i < cacheCount; i++ )
		{
			if( cacheUrls[i] == null ||
				cacheRecordIds[i] <= 0
			)
			{
				index = i;
				break;
			}
		}

		// Make sure to update array size
		if( index == cacheCount )
		{
			cacheCount++;
		}
		
		return index;
	}	
	

	private byte[] serializeCache()
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream( bos );
		
		try
		{
			// The count of stored URLs is written as a single byte and read back with read(), so it
			// must stay below 256; erased entries are left out.
			int count = 0;
			for( int i = 0; i < cacheCount; i++ )
			{
				if( cacheUrls[i] != null )
				{
					count++;
				}
			}
			dos.write( count );
			for( int i = 0; i < cacheCount; i++ )
			{
				if( cacheUrls[i] != null )
				{
					byte[] bytes = cacheUrls[i].getBytes( "UTF-8" );
					dos.writeShort( bytes.length );
					dos.write( bytes, 0, bytes.length );
	
					// Time as bytes in Big Endian format
					dos.writeInt( cacheTimes[i] );
					
					// Record id
					dos.writeShort( cacheRecordIds[i] );
				}
			}
			
			dos.close();
		} catch( Exception e )
		{
		}
		
		return bos.toByteArray();
	}	
	

	private void loadCacheIndex()
	{
		// Read serialized cache
		byte[] data = AppUtil.readRecord( "photoframe.rms", 512 );
		
		// Deserialize cache
		parseCacheIndex( data );
	}	
	

	private void parseCacheIndex( byte[] data )
	{
		if( data == null )
		{
			return;
		}
		
		try
		{
			ByteArrayInputStream bis = new ByteArrayInputStream( data );
			DataInputStream dis = new DataInputStream( bis );
			
			cacheCount = dis.read();
			for( int i = 0; i < cacheCount; i++ )
			{
				// Read URL
				int size = dis.readShort();
				byte[] urlBytes = new byte[size];
				dis.read( urlBytes, 0, size );
				cacheUrls[i] = new String( urlBytes, 0, size, "UTF-8" );
				
				// Read time
				cacheTimes[i] = dis.readInt();
				
				// Read record id
				cacheRecordIds[i] = dis.readShort();
			}

			dis.close();
		} catch( Exception e )
		{
		}

		for( int i = 0; i < cacheCount; i++ )
		{
			System.out.println( "    " + i + ": " + cacheUrls[i] + " at " + cacheRecordIds[i] );
		}
		
	}	
	

	private void saveToRecord( String key, byte[] data, int size )
	{
		System.out.println( "Saving to cache: " + key );

		// Access to underlying record store must be synced
		
		int index;
		// Record store access is serialized through the shared lock.
		synchronized( AppUtil.rmsLock )
		{
			try
			{
				// Get free record id
				int recordId = findFreeRecord();
				System.out.println( "free recordId = " + recordId + ", data length = " + size );

				if( recordId == -1 )
				{
					// No free record: reuse the record of the least useful cached entry
					index = findLeastUseful();
					
					// The least useful entry hands over its record, which is overwritten with the
					// new data.
					recordId = cacheRecordIds[index];
					cacheUrls[index] = key;
					cacheTimes[index] = (int) System.currentTimeMillis();
					
					AppUtil.writeRecord( "photoframe.rms", recordId, data, size );					
				} else
				{
					AppUtil.writeRecord( "photoframe.rms", recordId, data, size );
					
					// Add new entry to cache
					index = findEmptySlot();
					cacheUrls[index] = key;
					cacheRecordIds[index] = recordId;
					cacheTimes[index] = (int) System.currentTimeMillis();
				}
				
				// Save updated cache index
				AppUtil.saveRecord( "photoframe.rms", 512, serializeCache() );
			} catch( Exception e )
			{
				System.out.println( "Error saving to cache: " + e );
			}
		}
	}



	private byte[] loadFromRecord( String key )
	{
		byte[] data = null;
		
		System.out.println( "Loading from cache: " + key );
		
		int index = findCacheEntry( key );
		if( index == -1 )
		{
			// The record is not present in cache
			return null;
		}
		
		// Read from cache
		synchronized( AppUtil.rmsLock )		
		{
			// get record id
			int recordId = cacheRecordIds[index];
			
			try
			{
				data = AppUtil.readRecord( "photoframe.rms", recordId );
				if( data != null )
				{
					System.out.println( "loaded " + key + " from cache, " + data.length 
						+ " bytes, " + "index = " + index 
						+ ", recordId = " + recordId
					);
				} else
				{
					System.out.println( "WARNING! Read null data from cache (recordId = " + recordId
						+ ")! Erasing..."
					);
					// An unreadable entry is dropped from the index so it is fetched again.
					cacheUrls[index] = null;
					cacheRecordIds[index] = -1;
				}
				
			} catch( Exception e )
			{
				System.out.println( "ERROR: could not read cache from record #"
					+ recordId + ": " + e
				);
				data = null;
			}
		}
		
		return data;
	}


	public static void showMessage( String text )
	{
		StateManager.dispatchText( text );
	}


	public TextRenderer( AppUtil appUtil )
	{
		TextRenderer.instance = this;

		// Initialize states
		StateManager.initStates();
		
		// Lock while initialising, prevents update from working of partially initialised state
		StateManager.transitionDisabled = true;
		StateManager.changeState( LoadingScreen2.stateId );
		StateManager.transitionDisabled = false;
		
		initDisplay();
	}

	
	public static void initDisplay()
	{
		StateManager.resize();	
	}
	

	/**
	 * Frame update
	 */
	public final void update() throws IOException
	{
		StateManager.update();
		if( currentRequest != null )
		{
			updateRequest();
			checkCache();
		}
	}
	

	/**
	 * Frame painting
	 * 
	 * @param g
	 */
	public static void paint( Graphics g )
	{
		StateManager.paint( g );
	}


	public static void dispatchKey( int key ) throws IOException
	{
		try
		{
			StateManager.dispatchKeyPress( key );
		} catch( Exception e )
		{
			e.printStackTrace();
		}
	}


	public static void dispatchAction( int key ) throws IOException
	{
		StateManager.dispatchKeyRelease( key );
	}

	
	public static void moveCursor( int key ) throws IOException
	{
		if( AppUtil.debugCursor )
		{
			if( key == 14 || key == 3 )
			{
				AppUtil.cursorX += 15;
			} else if( key == 16 || key == 4 )
			{
				AppUtil.cursorX -= 15;
			} else if( key == 12 || key == 1 )
			{
				AppUtil.cursorY += 15;
			} else if( key == 18 || key == 2 )
			{
				AppUtil.cursorY -= 15;
			}
		}		
	}
	
	
	public static void flushDisplay()
	{
		StateManager.requestLayout();
	}

	
	public final void flushAndRefresh() throws IOException
	{
		flushDisplay();
		
		StateManager.dispatchRestore();
	}


	/**
	 * Writes 64 lock-group ints, the timestamp and the frames flag; readState must read them in
	 * the same order.
	 */
	public static boolean writeState( DataOutputStream os )
	{
		try
		{
			// 1. Write frame lock groups
			
			for( int i = 0; i < 0x40; i++ )
			{
				os.writeInt( FrameSelectState.frameLockGroups[i] );
			}
						
			// 2. Write timestamp

			os.writeInt( firstRunTimestamp );
			
			os.writeBoolean( FrameSelectState.framesLoaded );
			
		} catch( Exception e )
		{
			System.out.println( "Error writing to RMS! " + e );
			return false;
		}
		
		return true;		
	}

	
	public final boolean readState( DataInputStream is )
	{
		// Ensure that timestamp is initialised
		initTimestamp();
		
		boolean success = true;
		
		try
		{
			// 1. Read frame lock groups
			
			for( int i = 0; i < 0x40; i++ )
			{
				FrameSelectState.frameLockGroups[i] = is.readInt();
				// Stored lock groups are read to keep the stream position but zeroed unless
				// keepStoredState is set.
				if( !keepStoredState )
				{
					FrameSelectState.frameLockGroups[i] = 0;
				}
			}
			
			// 2. Read timestamp
	
			firstRunTimestamp = is.readInt();
			
			// 3. Read flag indicating that more frames have been loaded
			
			FrameSelectState.framesLoaded = is.readBoolean();
			
		} catch( Exception e )
		{			
			// A failed read returns false and keeps whatever was read before the failure.
			success = false;
		}
		
		System.out.println( "firstRunTimestamp = " + firstRunTimestamp );
		System.out.println( "moreFramesLoaded = " + FrameSelectState.framesLoaded );
				
		return success;
	}
	

	public static void initTimestamp()
	{
		FrameSelectState.loadFrameLocks();

		// Ensure that the timestamp at least is initialized, if reading RMS fails
		if( firstRunTimestamp <= 0 )
		{
			// The millisecond clock is truncated to int and negated when negative, so the id is
			// positive unless it equals zero or Integer.MIN_VALUE.
			firstRunTimestamp = (int) System.currentTimeMillis();
			if( firstRunTimestamp < 0 )
			{
				// Make positive
				firstRunTimestamp = 0 - firstRunTimestamp;
			}
		}
		
		FrameSelectState.framesLoaded = false;
	}
	
	
}
