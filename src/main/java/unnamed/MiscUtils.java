package unnamed;

import com.oz.mobile.libraries.application.MobileClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MiscUtils {
	private static final char[] wordBreakChars = new char[] { ' ', ',', '.',
			'@' };

    private static String encoding = null;

    private static String iconSet = null;
    private static String brandName = null;
    private static Hashtable brandedImageNames = new Hashtable();
    private static Hashtable imageNames = new Hashtable();
    private static Vector loadedImageKeys = new Vector();

    private static Vector loadedImages = new Vector();

    public static int emoticonCount;
    private static int[] emoticonIndex;
    public static String[] emoticonCodes;
    public static short[] emoticonIds;
    public static String[] emoticonNames;
    private static int maxEmoticonLength;
    private static int minEmoticonLength;

    /**
     * Splits text into lines no wider than width pixels. It breaks after a space, comma, full stop
     * or '@' when it can, and inside a word otherwise. A line keeps its break character at the
     * end, and the next line starts right after it.
     */
    public static final Vector wrapText(String text, Font f, int width) {
		int lastBreak = -1;
		int lineLength = 0;
		Vector lines = new Vector();
		int indexEnd = 0;
		int indexStart = 0;
		int len = text.length();
		int textWidth = f.stringWidth(text);

		// Text that fits is returned as the only line, even when it is empty.
		if (textWidth <= width) {
			lines.addElement(text);
		} else {
			// chars is used only to find break positions. All widths are measured on the unchanged
			// text.
			final char[] chars = markBreaks(text);

			while (indexStart < len) {
				// find some space or line break character
				while (((indexEnd < len) && (chars[indexEnd] != 0))) {
					indexEnd++;
				}
				if (indexEnd == len) {
					indexEnd--;
				}
				// Measures from the line start through the break character at indexEnd.
				textWidth = f.substringWidth(text, indexStart, indexEnd - indexStart + 1);
				// check if line width exceeds max
				if (textWidth > width) {
					if (lastBreak >= 0) {
						// break at last word boundary
						lineLength = lastBreak - indexStart + 1;
					} else {
						// break at last character, will break words
						lineLength = indexEnd - indexStart;
						while ((lineLength > 0) && (f.substringWidth(text, indexStart, lineLength) > width)) {
							lineLength--;
						}
					}
				} else {
					if (indexEnd == len - 1) {
						// at the end of string, use all characters
						lineLength = indexEnd - indexStart + 1;
					} else {
						// remember the latest word-boundary before width over max
						lastBreak = indexEnd;
						lineLength = 0;
					}
				}
				if (lineLength > 0) {
					// we have a valid substring now
					String temp = text.substring(indexStart, indexStart + lineLength);
					lines.addElement(temp);
					// lastBreak is reset because it referred to the line just emitted.
					indexEnd = indexStart = indexStart + lineLength;
					lastBreak = -1;
				} else {
					// Step past the break character just measured and look for the next one.
					indexEnd++;
				}
			}
		}
    return lines;
    }

	/**
	 * Mark each character that is a word boundary as \0. Returns a copy of the
	 * characters in the string, with added 'marks' to make tokenizing easier.
	 * 
	 * @param text
	 */
	private static char[] markBreaks(String text) {
		final char[] c0 = text.toCharArray();
		for (int i = 0; i < c0.length; i++) {
			for (int j = 0; j < wordBreakChars.length; j++) {
				if (c0[i] == wordBreakChars[j]) {
					c0[i] = 0;
					break;
				}
			}
		}
		return c0;
	}

    public static final String getEncoding() {
        if (encoding == null) initEncoding();
    	return encoding;
    }

    /**
     * An unsupported encoding gives an empty array instead of an exception.
     */
    public static final byte[] stringToBytes(String s) {
        if (encoding == null) initEncoding();
        try {
            return s.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            DebugLog.logException("MISC.string2byte", e);
            return new byte[0];
        }
    }

    public static final String bytesToString(byte[] b) {
        if (encoding == null) initEncoding();
        try {
            return new String(b, encoding);
        } catch (UnsupportedEncodingException e) {
            DebugLog.logException("MISC.byte2string", e);
            return "";
        }
    }

    /**
     * Prepares a byte array for display. If the characters are controls, it
     * will be prepared for logging.
     */
    public static final String toDebugString(byte[] b) {
        if (b == null) {
            return "";
        }
        boolean toHex = false;
        for (int i = 0; i < b.length; i++) {
            // Only bytes 0 to 9 switch the output to hex. Tab is included, but newline (10),
            // carriage return (13) and bytes from 0x80 up are not.
            if (b[i] >= 0 && b[i] < 10) {
                toHex = true;
                break;
            }
        }
        if (toHex) {
            return "[["+ bytesToHex(b) + "]]";
        } else {
            return bytesToString(b);
        }
    }

    private static void initEncoding() {
        try {
            // throws if UTF-8 is not supported
            "".getBytes("UTF-8");
            encoding = "UTF-8";
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is preferred. Otherwise the platform's microedition.encoding property is used.
            encoding = System.getProperty("microedition.encoding");
        }
        DebugLog.log("CharacterEncoding: " + encoding);
    }

	/**
	 * Reads the next word or emoticon from srcStart index to srcEnd. firstCh[0],
	 * if it is non-zero, contains the first character of a word of emoticon.
	 * value, if firstChar[0] is non-zero, contains the emoticon id. If
	 * firstCh[0] is zero, then all chars were put in dst. This will return the
	 * index that was after the end of this token.
	 */
	public static final int readToken(char[] src, int srcStart, int srcEnd,
			StringBuffer dst, char[] firstCh, short[] value) {
		dst.setLength(0);
		char ch;
		boolean spaceDup = false;
		int i = srcStart;
		firstCh[0] = 0;
		value[0] = -1;
		ch = src[i++];
		if (isPrivateUseChar(ch)) {
			if ((ch & 0x100) == 0x100) {
				// found an emoticon
				firstCh[0] = (char) (ch ^ 0x100);
				value[0] = (short) (src[i++] - 0xe100);
				return i;
			}
			// A private-use character without bit 0x100 is reported in firstCh and is not copied
			// into dst.
			firstCh[0] = ch;
		} else {
			// not a private use character,
			// keep the character in the normal processing
			i--;
		}
		// Spaces stay with the token before them: after a space, the next other character ends the
		// token. The character at srcStart never ends it, so a token holds at least one character.
		for (; i < srcEnd; /* this updated in normal processing, otherwise set manually */
		) {
			ch = src[i++];
			// check for a word boundary
			if (ch == ' ') {
				spaceDup = true;
			} else if (spaceDup || (isSentenceEnd(ch, src, i))
					|| isPrivateUseChar(ch)) {
				if (i - 1 > srcStart) {
					// this is not the first character in the word
					return i - 1;
				}
			}
			dst.append(ch);

		}
		return i;
	}

    /**
     * Replace encoded emoticons in the message with their short codes.
     */
    public static final StringBuffer replaceEmoticons(char[] message) {
        int start = 0;
        int end = message.length;
        StringBuffer oneToken = new StringBuffer();
        char[] firstCh = new char[1];
        short[] value = new short[1];
        StringBuffer result = new StringBuffer(end);
        while (start < end) {
         	start = readToken(message, start, end, oneToken, firstCh, value);
         	if (firstCh[0] == '\ue004') {
            	result.append(getEmoticonCode(value[0]));
            } else {
                result.append(oneToken);
            }
        }
       return result;
    }

	/**
	 * Replace any separate words that are emoticon short codes with encoded
	 * emoticon characters.
	 * 
	 * @param s
	 *          String
	 * @return StringBuffer
	 */
	public static final StringBuffer replaceEmoticonWords(char[] s) {
		int len = s.length;
		StringBuffer result = new StringBuffer(len);
		char ch;
		StringBuffer word = new StringBuffer();
		int i;
		boolean spaceDup = false;

		for (i = 0; i < len; i++) {
			boolean boundary = false;

			ch = s[i];
			// Control characters become spaces in the result whether or not the word is replaced.
			if (ch < 0x20) {
				ch = ' ';
			}
			// check for a word boundary
			if (ch == ' ') {
				spaceDup = true;
			} else if (spaceDup || (isSentenceEnd(ch, s, i))) {
				boundary = true;
			}
			if (boundary) {
				// we are at a word boundary
				appendWord(result, word);
				word.setLength(0);
				spaceDup = false;
			}
			word.append(ch);
		}
		appendWord(result, word);
		return result;
	}

	private static void appendWord(StringBuffer dst, StringBuffer word) {
		// check for emoticon word replacement.
		// we are at a word boundary
		String s = word.toString();
		// The lookup uses the trimmed word, and each whitespace character that trim removed is
		// written back as a space after the emoticon. Example: ":) " gives the two emoticon
		// characters plus one space.
		String trimmed = s.trim();
		int length = trimmed.length();
		// Words outside the known range of code lengths skip the search.
		if ((length >= minEmoticonLength) && (length <= maxEmoticonLength)) {
			int index = binarySearchEmoticon(emoticonCodes, emoticonIndex, trimmed);
			if (index != -1) {
				appendEmoticonCode(dst, '\ue004', emoticonIds[emoticonIndex[index]]);
				// maintain the same wordlength as the original
				while (length++ < s.length()) {
					dst.append(' ');
				}
				return;
			}
		}
		dst.append(s);
	}

    /**
     * Returns true if the character is in the private use area (2 byte Java UCS-x
     * characters
     * 
     * @param c
     *          char
     * @return boolean
     */
    private static boolean isPrivateUseChar(char c) {
        // The range is U+E000 to U+F8FE. U+F8FF itself is excluded.
        if (c >= '\uE000' && c < '\uF8FF') {
            return true;
        } else {
            return false;
        }
    }

    public static final void appendEmoticonCode(StringBuffer dst, char type,
            short id) {
        dst.append((char)(type | 0x100));
        dst.append((char)(0xe100 + id));
    }

    public static final void initEmoticons() {
        String sEmoticonShortCodes = LocalizedStrings.getString(1039);
        String sEmoticonPositions = LocalizedStrings.getString(1040);
        String sEmoticonNames = LocalizedStrings.getString(1041);

        // Codes and positions are space-separated and names are ';'-separated. The emoticon count
        // is the number of names.
        emoticonCodes = split(sEmoticonShortCodes, ' ');
        emoticonIds = new short[emoticonCodes.length];
        emoticonNames = split(sEmoticonNames, ';');
        String[] sEmoticonPositionsSplit = split(sEmoticonPositions, ' ');

        emoticonCount = emoticonNames.length;
        DebugLog.log("Emoticon count: " + emoticonCount);
        DebugLog.log("sEmoticonShortCodes: " + sEmoticonShortCodes);
        DebugLog.log("sEmoticonNames: " + sEmoticonNames);
        DebugLog.log("sEmoticonPositions: " + sEmoticonPositions);
        // These start values let the first code set both bounds.
        minEmoticonLength = 255;
        maxEmoticonLength = 0;

        short indexIcon = -1;
        int nextStartIndex = 0;

        // positions holds, for each emoticon, the code index where the next emoticon starts; the
        // first emoticon starts at 0. Example: codes ":) :-) :(" with positions "2 3" give ids 0,
        // 0, 1. One position is needed for each emoticon that has codes.
        for (int i = 0; i < emoticonCodes.length; i++) {
            if (i == nextStartIndex) {
                indexIcon++;

                // Handle the Starting positions
                nextStartIndex = Integer.parseInt(sEmoticonPositionsSplit[indexIcon]);
            }
            // store the emoticon code
            emoticonIds[i] = indexIcon;

            int len = emoticonCodes[i].length();
            maxEmoticonLength = Math.max(maxEmoticonLength, len);
            minEmoticonLength = Math.min(minEmoticonLength, len);
        }

        // Sorted case-sensitively to match the compareTo in binarySearchEmoticon. A
        // case-insensitive order would make lookups miss.
        emoticonIndex = sortedIndices(emoticonCodes, false);

        // verify that each emoticon code maps back to its id
        DebugLog.log("MISC.initEmoticons - " + emoticonCount + " emoticons");
        // This check only logs, and a mismatch does not stop initialisation.
        for (int i = 0; i < emoticonCount; i++) {
            String code = getEmoticonCode(i);
            final int index = findEmoticonId(code);
            DebugLog.log(i + " " + ((i<emoticonNames.length)? emoticonNames[i]:"[ERR]") + " -> '" + code + "'" + 
                    ((index==i) ? " OK" : " [ERROR]"));
        }
    }

    /**
     * Finds the emoticon id given its shortcode.  The shortcode search string must be trimmed. If
     * no match is found, -1 is returned.
     * @param shortCode
     * @return
     */
    private static int findEmoticonId(String shortCode) {
        int len = shortCode.length();
        if ((len >= minEmoticonLength) && (len <= maxEmoticonLength)) {
            int index = binarySearchEmoticon(emoticonCodes, emoticonIndex, shortCode);
            if (index != -1) {
                return (emoticonIds[emoticonIndex[index]]);
            }
        }
        return -1;
    }

    public static final String getEmoticonCode(int index) {
        // Returns the first code of the emoticon, which is the one replaceEmoticons writes out. An
        // unknown id such as -1 gives "".
        for (int i = 0; i < emoticonIds.length; i++) {
            if (emoticonIds[i] == index) {
                return emoticonCodes[i];
            }
        }
        return "";
    }

    /**
     * Sorts the strings case-insensitively, putting first (if not empty) at the front.
     */
    public static final String[] sortWithFirst(String[] s, String first) {
		int[] index = sortedIndices(s, true);

		Vector result = new Vector(index.length);
		// first goes to the front even when it is not in s. An equal entry in s (case-sensitive)
		// is skipped so that it appears only once. Example: ["b", "A", "c"] with "c" gives ["c",
		// "A", "b"].
		if (!isEmpty(first)) result.addElement(first);

		for (int i = 0; i < index.length; i++) {
			if (isEmpty(first) || (!s[index[i]].equals(first))) {
				result.addElement(s[index[i]]);
			} 
		}
		String[] strArray = new String[result.size()];
		result.copyInto(strArray);
		return strArray;
	}

    /**
     * Returns an array of indexes that will retrieve the strings in sorted
     * order. This does a bubble sort.
     */
    public static final int[] sortedIndices(String[] s, boolean caseInsensitive) {
        // s itself is not reordered. Equal strings keep their input order, and the passes stop
        // early once nothing is swapped.
        int count = s.length;
        int[] ret = new int[count];
        int t0;
        for (int i = 0; i < count; i++) {
            ret[i] = i;
        }
        boolean swap;
        for (int i = 0; i < count - 1; i++) {
            swap = false;
            for (int j = 0; j < count - 1 - i; j++) {
                if ((caseInsensitive && s[ret[j]].toLowerCase().compareTo(s[ret[j + 1]].toLowerCase()) > 0) ||
                    (!caseInsensitive && s[ret[j]].compareTo(s[ret[j + 1]]) > 0)) {
                    t0 = ret[j];
                    ret[j] = ret[j + 1];
                    ret[j + 1] = t0;
                    swap = true;
                }
            }
            if (!swap) {
                break;
            }
        }
        return ret;
    }

    private static int binarySearchEmoticon(String[] array, int[] index,
            String key) {
        // Searches the half-open range [startIndex, endIndex) of the sorted order. It returns a
        // sorted position, not an index into array, and callers map it through index. array must
        // not be empty, because the first probe is read before any range check.
        int startIndex = 0;
        int endIndex = array.length;
        int position = startIndex + (endIndex >> 1);
        int difference;

        while (true) {
            difference = array[index[position]].compareTo(key);
            if (difference > 0) {
                // search in the lower interval
                endIndex = position;
            } else if (difference == 0) {
                // the key is equal to the item in the array
                return position;
            } else {
                startIndex = position + 1;
            }

            if ((endIndex - startIndex) < 1) {
                break;
            }

            position = startIndex + endIndex;
            position >>= 1;
        }

        return -1;
    }

    private static boolean isSentenceEnd(char c, char[] array, int index) {
        // index is the position of c. Returns true for '.' or ',' when it is the last character or
        // is followed by a space.
        if (c == '.' || c == ',') {
            index++;
            if ((index == array.length) ||  // end
                    ((index < array.length) && (array[index] == ' '))) {
                return true;    // it is the end of sentence
            }
        }
        return false;
    }

    /**
     * Appends the name to the string, followed by a ';' unless it is the last field
     * @param dst
     * @param name
     */
    public static final void appendField(StringBuffer dst, String name, boolean lastField) {
        if (dst != null) {
            dst.append((name != null) ? name : "");
            if (!lastField) {
                dst.append(';');
            }
        }
    }

    /**
     * Returns true if the name is found the in the string, also removing it
     * from the string including the delimiter character. Changes dst if the
     * name is found.  The search name string must not include a trailing ;
     * @param dst
     *          StringBuffer Names are delimited by ';'
     * @param name
     *          String
     * @return boolean
     */
    public static final boolean removeField(StringBuffer dst, String name) {
        int start = indexOfField(dst, name);
        if (start != -1) {
            // Deletes the name and the ';' after it. Example: removing "bc" from "a;bc;" leaves
            // "a;", while "b" would not match there.
            dst.delete(start, start + name.length() + 1);
            return true;
        }
        return false;
    }

    public static final int parseIntOr(String s, int defaultValue) {
        try {
            // Any failure, including null, gives defaultValue.
            return Integer.parseInt(s);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static final boolean isEmpty(String s) {
        if ((s == null) || (s.length() == 0)) return true;
        return false;
    }

    /**
     * Returns enough of the item to show on the screen. For array type items, use the 
     * first one in it.
     * @param item
     * @return
     */
    public static final String toDisplayString(Object item) {
        if (item instanceof String) {
            return (String)item;
        } else if (item instanceof Vector) {
            Vector v0 = (Vector)item;
            // Nested Vectors are followed through their first elements. Empty Vectors and other
            // types give "".
            if (v0.size() > 0) {
                return toDisplayString(v0.elementAt(0));
            }
        }
        return "";
    }

	/**
	 * Convert a byte array into a hex String. Each value is converted to
	 * 2 hex digits, including 0's where necessary.
	 */
	public static final String bytesToHex(byte[] b) {
		StringBuffer result = new StringBuffer();
		int len = b.length;
		for (int i = 0; i < len; i++) {
			int t0 = 0xff & b[i];
			if (t0 < 16) result.append('0');
			// Digits are lowercase. Example: {0x0A, 0xFF} gives "0aff".
			result.append(Integer.toString(t0, 16));
		}
		return result.toString();
	}

	/**
	 * Takes a hex string and turns it into a byte array of numbers.
	 * @return byte array
	 */
	public static final byte[] hexToBytes(String s) {
		int l = s.length();
		// An odd trailing character is ignored. A pair that is not hex throws
		// NumberFormatException.
		l = l / 2;
		byte[] bytes = new byte[l];
		for (int i = 0; i < l; i++) {
			final int at = 2 * i;
			bytes[i] = (byte)Integer.parseInt(s.substring(at, at + 2), 16);
		}
		return bytes;
	}

	/**
	 * Take only len characters from the string. A non-string gives "".
	 * @param s
	 * @param len
	 * @return String
	 */
	public static final String truncate(String s, int len) {
		// s is declared a String, so this check only separates null from non-null.
		if (s instanceof String) {
			if (s instanceof String && s.length() > len) {
				s = s.substring(0, len);
			}
		} else {
			s = "";
		}
		return s;
	}

	public static final String shortToHex(short l) {
		// Always four digits after "0x". Example: 0x012C gives "0x012c".
		int high = 0xff & (l >> 8);
		int low = 0xff & l;
		StringBuffer s0 = new StringBuffer();
		s0.append("0x");
		if (high < 16) {
			s0.append("0");
		}
		s0.append(Integer.toString(high, 16));
		if (low < 16) {
			s0.append("0");
		}
		s0.append(Integer.toString(low, 16));
		return s0.toString();
	}

    public static final String encryptString(String key, String input) {
        byte[] bytes = cryptoSimple(stringToBytes(input), stringToBytes(key), true);
        // The result is hex text so it can be stored as a String. decryptString expects the same
        // format.
        String result = bytesToHex(bytes);
        return result;
    }

	public static final String decryptString(String key, String input) {
        String result = bytesToString(cryptoSimple(hexToBytes(input), stringToBytes(key), false));
        return result; 
    }

    /**
     * A simple encryption algorithm that can be used to encrypt a string for local
     * storage. The data is padded with zeros to a multiple of 8 bytes; trailing
     * zero bytes are removed on decryption.
     * @param data byte[]
     * @param key byte[]
     * @param encrypt boolean
     * @return byte[]
     */
	public static final byte[] cryptoSimple(byte[] data, byte[] key,
			boolean encrypt) {
		int newLength = data.length;
		// The length rounds up to a multiple of 8, with at least 8: 5 bytes become 8, 0 become 8,
		// and 16 stay 16.
		newLength = (newLength + 7) / 8;
		if (newLength == 0) newLength++;
		newLength *= 8;
		byte[] d0 = copyBytesPadded(data, newLength);
		byte[] key1 = key;

		if (key.length == 0) {
			// An empty key is replaced by a fixed one-byte key, so the modulo below never divides
			// by zero.
			key1 = new byte[1];
			key1[0] = (byte)0xA5;
		}

		for (int i = 0; i < d0.length; i++) {
            final byte kbt = key1[i % key1.length];
            final byte k13 = (byte)(kbt - 13);
            final byte k7 = (byte)(kbt + 7);
            if (encrypt) {
                byte t0 = d0[i];
                t0 = (byte)(t0 - k7);
                t0 = (byte)(t0 ^ k13);
                d0[i] = t0;
            } else {
                // Decryption undoes encryption in reverse order: XOR with k13, then add k7. Byte
                // arithmetic wraps modulo 256.
                byte t0 = d0[i];
                t0 = (byte)(t0 ^ k13);
                t0 = (byte)(t0 + k7);
                d0[i] = t0;
            }
        }
		if (!encrypt) {
			// All trailing zero bytes are removed, so data that itself ends in zero bytes loses
			// them.
			int i = d0.length - 1;
			while ((i >= 0) && (d0[i] == 0)) i--;
			DebugLog.log("MISC.cryptoSimple decrypt: " + data.length + " bytes");
			return MiscUtils.copyBytesPadded(d0, i + 1);
		} else {
			DebugLog.log("MISC.cryptoSimple encrypt: " + data.length + " bytes");
			return d0;
		}

	}

	public static final byte[] copyBytesPadded(byte[] s, int len) {
		// Cuts s to len bytes or pads it with zeros.
		byte[] d = new byte[len];
		System.arraycopy(s, 0, d, 0, Math.min(len, s.length));
		return d;
	}

	/**
	 * Provide the current time as a simple string (H:MM).
	 * @return String
	 */
	public static final String currentTime() {
		Calendar cl = Calendar.getInstance();
		// The hour is not padded: 9:05, 14:30.
		String hour = Integer.toString(cl.get(Calendar.HOUR_OF_DAY));
		String min = Integer.toString(cl.get(Calendar.MINUTE));
		if(min.length()== 1 )
		{
            min = "0"+min;
		}
		return hour + ":" + min;
	}

	/**
	 * Provide the current date as DD/MM/YY.
	 */
	public static final String currentDate() {
		Calendar cl = Calendar.getInstance();
		int day = cl.get(Calendar.DAY_OF_MONTH);
		int month = cl.get(Calendar.MONTH) + 1;
		// Only the last two digits of the year are kept. A single-digit day, month or year gets a
		// leading zero.
		int year = cl.get(Calendar.YEAR) % 100;
		StringBuffer sb = new StringBuffer(8);
		if (day < 10) sb.append('0');
		sb.append(day);
		sb.append('/');
		if (month < 10) sb.append('0');
		sb.append(month);
		sb.append('/');
		if (year < 10) sb.append('0');
		sb.append(year);
		return sb.toString();

	}

    public static synchronized final void setImageNames(String brand, boolean branded, String[] names)
    {
        DebugLog.log("Misc.setImageNames() Settings images for " + brand + 
                " branded = "+branded);
        // Branded names serve ids without the type bit, and the other table serves ids with it.
        // Both tables are keyed by brand.
        if (branded) {
            brandedImageNames.put(brand, names);
        } else
        {
            imageNames.put(brand, names);
        }
    }
	/**
	 * Get the icon by the id. The brand and icon set are the ones set by
	 * setIconSet.
	 * @param iconId int
	 * @return Image
	 */
	public static synchronized final Image getImage(int iconId) {
		return loadIcon(iconId, iconSet, brandName);
	}

	public static synchronized final Image getImageByName(String url) {
		// loading images by name is not supported
		return null;
	}

	/**
	 * Loads or retrieves a cached icon. The iconId holds the type bit (0x1000000),
	 * the image index (bits 16-23), the frame count (bits 8-15) and the frame
	 * (bits 0-7). If an image may not be loaded for any reason, null will be returned.
	 * @param iconId
	 * @return Image
	 */
    private static synchronized Image loadIcon(int iconId, String set, String brand) {

    	// -1 means no icon
    	if (iconId == -1) {
    		return null;
		}
		Image image = null;
		final StringBuffer url = new StringBuffer("/" + brand + "/icons/");
		// Example: 0x01020300 has the type bit set, index 2, three frames and frame 0.
		final int type = iconId & 0x1000000;
		final int index = (iconId >> 16) & 0xFF;
		final int frameCount = (iconId >> 8) & 0xFF;
		final int frame = iconId & 0xFF;
		boolean frameLoaded = true;

		// Without the type bit, the path also contains the current icon set.
		if (type == 0) {
            url.append(set).append("/");
			url.append(((String[]) brandedImageNames.get(brand))[index]);

        } else {
			// use the images from the basic resources - brand specific
			url.append(((String[]) imageNames.get(brand))[index]);
		} 

		url.append(".png");

		final String key = url.toString();

		try {
			// A frame is cached under its iconId as a String, and the full image under its path. A
			// cached frame is returned as it is. Otherwise the full image is loaded or reused, and
			// the frame is cut from it below.
			int cacheIndex = loadedImageKeys.indexOf(String.valueOf(iconId));
			if (cacheIndex == -1) {
				cacheIndex = loadedImageKeys.indexOf(key);
				frameLoaded = false;
			}

			if (cacheIndex == -1) {
				image = Image.createImage(key);
				loadedImageKeys.addElement(key);
				loadedImages.addElement(image);
			} else {
				image = (Image) loadedImages.elementAt(cacheIndex);
			}

		} catch (IOException e) {
			DebugLog.logException("getImage (" + iconId + ") "
					+ url.toString(), e);
			return null;
		}

		// Handle frame animation
			if((frameCount != 0) && !frameLoaded)
			{
				// Frames sit side by side in one strip of equal width. width / frameCount drops
				// any remainder pixels.
				final int frameWidth = image.getWidth() / frameCount;
				image = Image.createImage(image, frame*frameWidth, 0, frameWidth, image.getHeight(), 0);
				// The cut frame is cached under its iconId, so later calls skip both the load and
				// the cut.
				loadedImageKeys.addElement(String.valueOf(iconId));
				loadedImages.addElement(image);
			}

		return image;
	}

    public static final void setIconSet(String set, String brand) {
        iconSet = set;
        brandName = brand;
        // Cached images belong to the old set and brand, so both caches are replaced.
        loadedImages = new Vector();
        loadedImageKeys = new Vector();

    }

    public static final String getIconBasePath() {
    	final StringBuffer s = new StringBuffer();
		s.append("/");
		s.append(brandName);
		s.append("/icons/");
        s.append(iconSet);
        s.append("/");
    	return s.toString();
    }

    public static final void drawIcon(int iconId, Graphics g, int frames, int cursor, int align, int padLeft, int padRight) {
    	final Image image = getImage(iconId);
    	drawImageFrame(image, g, frames, cursor, align, iconId);
	}

	public static final void drawImageFrame(Image image, Graphics g, int frames, int cursor, int align, int iconId) {

		if (image != null) {
			// frames must be at least 1.
			int width = image.getWidth() / frames;
			int x = 0;

			// x depends only on the clip width, and the image is always drawn at y 0.
			if (align == Graphics.HCENTER) {
				x = (g.getClipWidth() - width) / 2;
			} else if (align == Graphics.RIGHT) {
				x = g.getClipWidth() - width;
			}

			// With one frame the image passed in is not drawn. drawIconAt fetches the image again
			// by iconId.
			if(frames > 1)
			{
	            int cx = g.getClipX();
	            int cy = g.getClipY();
	            int cw = g.getClipWidth();
	            int ch = g.getClipHeight();
				int offset = cursor * width;
				// Clip to one frame, shift the strip left by cursor frames, then restore the
				// caller's clip.
				g.clipRect(x, 0, width, image.getHeight());

				g.drawImage(image, x - offset, 0, Graphics.LEFT | Graphics.TOP);

				g.setClip(cx, cy, cw, ch);
			}
			else
				MiscUtils.drawIconAt(g, iconId, x, 0, Graphics.LEFT | Graphics.TOP);

		}
	}

	public static final void blinkLights(boolean on) {
		DebugLog.log("Misc.blinkLights NOT IMPELEMENTED");
    }

	public static final String getAppPropertyOr(String key, String defaultValue) {
        String s = MobileClient.midlet.getAppProperty(key);
        // An empty property counts as missing.
        if (!isEmpty(s)) {
            return s;
        }
	    return defaultValue;
	}

	/**
	 * Find the offset of the field in the holder string of fields.  The search name string
	 * must not include a trailing ;
	 * @param dst
	 *          StringBuffer Names are delimited by ';'
	 * @param name
	 *          String
	 * @return int the offset, or -1 if not found
	 */
	public static final int indexOfField(StringBuffer dst, String name) {
		int length = dst.length();
		// Appends a missing final ';' to dst even when the name is not found, so every field, the
		// last one included, ends with ';'. An empty dst finds nothing and is left unchanged.
		if (length != 0) {
			if (dst.charAt(length - 1) != ';') {
				dst.append(';');
			}
			// check each token for a match
			StringBuffer token = new StringBuffer();
			int tokenStart = 0;
			for (int i = 0; i < dst.length(); i++) {
				char ch = dst.charAt(i);
				if (ch == ';') {
					// check if the token matches
					if (token.toString().equals(name)) {
						// found the field
						return tokenStart;
					}
					token.setLength(0);
					tokenStart = i + 1;
			} else {
				token.append(ch);
			}
		}
	}
		return -1;
	}

   public static final String[] split(String original, char separator)
    {
        // null or empty input gives null, not an empty array.
        if (isEmpty(original))
        {
            return null;
        }

        int count = 0;
        int pos = 0;

        while (-1 != (pos = original.indexOf(separator, pos)))
        { 
            pos++;
            count++;
        }

        String tokens[];
        // A trailing separator adds no empty last token, while consecutive separators give empty
        // tokens. Example: "a;;b;" gives ["a", "", "b"].
        if (original.charAt(original.length() - 1) != separator)
        { // The last charater is not a separator: there is one more token
            count++;
        }

        tokens = new String[count];

        int token = 0;
        int currpos = 0;

        while (-1 != (pos = original.indexOf(separator, currpos)))
        {
            tokens[token] = original.substring(currpos, pos);
            currpos = pos + 1;
            token++;
        }

        if (token < count)
        {
            tokens[count - 1] = original.substring(currpos);
        }

        return tokens;
    }

    public static final String[] splitSemicolons(String original)
    {
        return split(original, ';');
    }

    /**
     * Parse name:value pairs, one per line.  Names and values are
     * separated by a :
     * @param s
     * @return Hashtable with name-value pairs.
     */
    public final static Hashtable parseProperties(String s) {
        Hashtable result = new Hashtable();
        String[] lines = split(s, '\n');
        // A null or empty string gives an empty table.
        for (int i = 0; lines != null && i < lines.length; i++) {
            if (lines[i] != null) {
                s = lines[i].trim();
                // Splits at the first ':' only, so a value may contain ':'. Lines are trimmed
                // first, but spaces next to the colon are kept. A later duplicate name replaces an
                // earlier one.
                int colon = s.indexOf(':');
                if (colon != -1) {
                    result.put(s.substring(0, colon), s.substring(colon + 1));
                }
            }
        }
        return result;
    }

    public static final String getOwnId() {
        return AppConfig.stripResource(AppConfig.getConfigString((short) 101));
    }

    public static final String getOwnDisplayName()
    {
    	String s = AppConfig.getConfigString((short) 138);
    	// Falls back to the own id when the display name is empty.
    	if (isEmpty(s))
    	{
    		s = AppConfig.stripResource(AppConfig.getConfigString((short) 101));
    	}

    	return s;
    }

    /**
     * Draws the specified icon with anchor at the specified point.
     * @param gc Graphics The caller must have set the clip.
     * @param iconId int
     * @param x int
     * @param y int
     * @param anchor int One of TOP, LEFT, BOTTOM, RIGHT, VCENTER, HCENTER
     */
    public static final void drawIconAt(Graphics gc, int iconId, int x, int y,
            int anchor) {
		final int frameCount = (iconId >> 8) & 0xFF;
		final int index = iconId & 0xFF;
        // Clearing the low 16 bits gives getImage a frameCount of 0, so the whole strip is fetched
        // and cached by path, and the frame is cut here instead. Example: 0x01020301 fetches
        // 0x01020000 and draws frame 1 of 3.
        final Image icon = getImage(iconId & ~0xFFFF);

		if(frameCount == 0)
			gc.drawImage(icon, x, y, anchor);
		else {
			final int icon_width = icon.getWidth()/frameCount;
			gc.drawRegion(icon, index*icon_width, 0, icon_width, icon.getHeight(), 0,
					x, y, anchor);
		}
	}

}
