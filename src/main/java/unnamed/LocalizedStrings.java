package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Class for handling client locale and reading strings from the localization
 * data file.
 */
public final class LocalizedStrings
{
  private static String      brandName;
  private static String      cachedBrand;

  private static String[] staticStrings = null;
  /** brand strings, cached on demand */
  private static String[] brandStrings = null;
  /** language codes */
  private static String[] languages = MiscUtils.split("es_US", ',');

  /** current selected language index */
  private static final int languageIndex = detectLanguageIndex();
  /** Opened resource file */
  private static DataInputStream resourceStream = null;

  private LocalizedStrings()
  {
  } // private constructor for noinstantiable class

  /**
   * Replaces only the first occurrence of token. If there is no match, srcStr is returned
   * unchanged. Example: ("a%1b%1", "%1", "X") gives "aXb%1".
   */
  private static String replaceToken(String srcStr, String token, String str)
  {
    String res = srcStr;

    int replaceIndex = srcStr.indexOf(token);

    if (replaceIndex >= 0)
    {
      StringBuffer strBuf = new StringBuffer();
      strBuf.append(srcStr.substring(0, replaceIndex)); // up to replace index
      strBuf.append(str); // replacing string
      strBuf.append(srcStr.substring(replaceIndex + token.length())); // rest of
                                                                      // string
      res = strBuf.toString();
    }
    return res;
  }

  /**
   * Format localizing strings. It replaces %i where i from 1..n with arg entry.
   */
  private static String formatArgs(String strTemplate, String[] arguments)
  {
    String str = strTemplate;

    // With null arguments the template is returned as is.
    if (arguments != null)
    {
      String previous;
      // Each pass replaces at most one occurrence per argument, so a repeated token needs more
      // passes. Example: "%1 or %1" with {"x"} becomes "x or x" after two passes. A '%' that
      // matches no token ends the loop once a pass changes nothing.
      do
      {
        previous = str;
        for (int i = 0; i < arguments.length; i++)
        {
          str = replaceToken(str, "%" + (i + 1), arguments[i]);
        }
      } while (str.indexOf('%') != -1 && !str.equals(previous)); // stop when a pass replaces nothing
    }
    return str;
  }

  /**
   * This method determines language file index depending on current client
   * locale
   * 
   * @return index of language in language file
   */
  private static int detectLanguageIndex()
  {
    // checking resources locale
    String locale = System.getProperty("microedition.locale");
    int matches = 0;
    // The length check guards the substring(0, 2) call below.
    if (locale != null && locale.length() >= 2)
    {
      // if locale format is xx-XX or xx_XX
      // converting it to xx_xx
      String euCode = locale.replace('-', '_').toLowerCase();
      // These aliases apply only when the whole lowercased locale equals the two-letter code.
      if (euCode.equals("ae"))
      {
        euCode = "en";
      }
      else if (euCode.equals("cf"))
      {
        euCode = "fr";
      }
      else if (euCode.equals("xl"))
      {
        euCode = "es";
      }
      // An exact match returns at once. Otherwise the last language sharing the first two letters
      // is kept, or 0 when none does. Example: "es-MX" becomes "es_mx" and prefix-matches "es_us"
      // at index 0.
      for (int i = 0; i < languages.length; i++)
      {
        String lang = languages[i].toLowerCase();
        if (lang.equals(euCode))
        {
          return i;
        }
        else if (lang.startsWith(euCode.substring(0, 2)))
        {
          matches = i;
        }
      }
    }

    return matches; // first language is default
  }

  /**
   * A successful reset leaves the stream open for the next read. Otherwise the stream is closed
   * and nulled so the next read reopens the resource. Close failures are ignored.
   */
  private static void closeResource()
  {
    if (resourceStream != null)
    {
      try
      {
        if (resourceStream.markSupported())
        {
          try
          {
            resourceStream.reset(); // keep the stream open and rewind it
            DebugLog.log("OZLO: resource file reset ok");
            return;
          }
          catch (IOException ex)
          {

          }
        }
        DebugLog.log("OZLO: closing file handle");
        resourceStream.close();
      }
      catch (IOException e)
      {

      }
      resourceStream = null;
    }
  }

  /**
   * Reads strings from the language file. brandIndex -1 reads the brand
   * component, -2 caches all static strings, otherwise the static string at
   * that index is returned. stringIndex -2 caches all brand strings, otherwise
   * the brand string at that index is returned.
   */
  private static String readStrings(int brandIndex, int stringIndex)
  {
    // Returned when no string was found, including after a caught exception. A missing language
    // returns null instead.
    String result="NoLang";
    if (brandIndex==-2)
    {
      staticStrings = new String[121];
    }
    if (stringIndex == -2)
    {
      brandStrings = new String[104];
    }

    int currPos = 0;
    try
    {
      if (resourceStream == null)
      {
        InputStream iStream = languages.getClass().getResourceAsStream(
            "/im.lng");
        resourceStream = new DataInputStream(iStream);

      }
      if (resourceStream != null)
      {
        int k=0;
        currPos = 0;
        // Header layout: a signature byte, a component count byte, a language count byte, then one
        // int offset per language. currPos counts consumed bytes because skip takes a relative
        // distance.
        int readTotalSig = resourceStream.readByte();
        currPos+=1;
        DebugLog.log("readSig: " + readTotalSig);
        byte readTotalComp = resourceStream.readByte();
        DebugLog.log("localized components: " + readTotalComp);
        byte readTotalLanguages = resourceStream.readByte();
        currPos+=2;
        DebugLog.log("languages: " + readTotalLanguages);
        int start = 0;
        if (languageIndex >= readTotalLanguages)
        {
          DebugLog.log("We don't have requested language!");
          return null;
        }
        else
        {
          // Reads offsets 0..languageIndex and keeps the last one. Example: index 0 reads one int,
          // so currPos becomes 7 and skip(start - 7) lands on the language block.
          for (k = 0; k <= languageIndex; k++)
          // load only language needed for this device
          {
            start = resourceStream.readInt();
            currPos+=4;
          }
        }
        resourceStream.skip(start - currPos);

        int compStarts[] = new int[readTotalComp];
        for (k = 0; k < readTotalComp; k++)
        {
          compStarts[k] = resourceStream.readInt();
        }

        // compStarts hold absolute offsets that are skipped from the stream start below, so each
        // component must begin on a rewound or reopened stream.
        closeResource(); // start again to read component

        // Shared across components, so the cache arrays hold the strings of all components in
        // sequence. The arrays have fixed sizes of 121 and 104; more strings throw and end reading
        // through the catch.
        int writeIndex = 0;
        // for each component
        for (k = 0; k < readTotalComp; k++)
        {
          if (resourceStream == null)
          {
            InputStream iStream = languages.getClass().getResourceAsStream(
                "/im.lng");
            resourceStream = new DataInputStream(iStream);
          }

          resourceStream.skip(compStarts[k]);
          currPos = compStarts[k];
          byte numbrands = resourceStream.readByte();
          currPos+=1;

          int staticStart = resourceStream.readInt();
          currPos+=4;
          int brandstrStart[] = new int[numbrands];
          int i;// for each brand for each component
          for (i = 0; i < numbrands; i++)
          {
            brandstrStart[i] = resourceStream.readInt();
            currPos+=4;
          }
          DebugLog.log("OzLocal.readStrings() static starts: " + staticStart);
          DebugLog.log("OzLocal.readStrings() brand starts: " + brandstrStart);

          // Walks the brand name entries until one equals brandName. With no match, the strings
          // after the last entry are read. A null brandName throws and leaves the result "NoLang".
          if (brandIndex == -1)
          {
            for (i = 0; i < numbrands; i++)
            {
              resourceStream.skip(brandstrStart[i] - currPos);
              currPos = brandstrStart[i];
              byte stringSize = resourceStream.readByte();
              currPos+=1;
              byte brdName[] = new byte[stringSize];
              currPos+=resourceStream.read(brdName, 0, stringSize);
              String brand = new String(brdName);
              if (brandName.equals(brand))
                break;

            }

            short count = resourceStream.readShort();

            for (i = 0; i < count; i++)
            {

              String cacheBuf = resourceStream.readUTF();
              if (stringIndex == -2)
              {
                brandStrings[writeIndex] = cacheBuf;
                writeIndex++;

              }
              else if (stringIndex == i)
              {
                return cacheBuf;

              }
            }
          }
          else
          { // reading static
            resourceStream.skip(staticStart - currPos);
            short count = resourceStream.readShort();
            for (i = 0; i < count; i++)
            {
              String cacheBuf = resourceStream.readUTF();
              if (brandIndex == -2)
              {
                staticStrings[writeIndex] = cacheBuf;
                writeIndex++;

              }
              else if (brandIndex == i)
              {
                return cacheBuf;

              }
            }
          }

          closeResource();
        }
      }
    }
    catch (Exception ex)
    {
      DebugLog.logException("cacheLocalMain", ex);
      
    }
    finally
    {
      closeResource();
    }
    return result;

  }

  /**
   * Only name is kept; logo and index are ignored.
   */
  public static final void setBrand(String name, String logo, int index)
  {
    brandName = name;
  }

  /**
   * Gets string in current locale with specified index.
   * 
   * @param index
   *            index of item in string translation file
   * @return string at position <code>index</code> within the string
   *         translation file
   */
  public static final synchronized String getString(int index)
  {
    return getFormattedString(index, null);
  }

  /**
   * Gets string in current locale with specified index.
   * 
   * @param index
   *            index of item in string translation file
   * @param arguments
   *            string to format. %1, %2, ..., %n are replaced by
   *            corresponding arguments array item.
   * @return string at position <code>index</code> within the string
   *         translation file
   */
  public static final synchronized String getFormattedString(int index,
      String[] arguments)
  {
    String cached = null, str = null;
    // Indices 1000 and up address brand strings, e.g. 1086 reads brandStrings[86]. Lower indices
    // read the static strings, which are loaded once.
    if (index >= 1000)
    {
      // This is a reference comparison: a different String object with the same text still
      // triggers a reload.
      if (brandName != cachedBrand)
      {
        DebugLog.log("Caching new brand strings");
        cachedBrand = brandName;
        readStrings(-1, -2);
      }
      cached = brandStrings[index - 1000];
    }
    else
    {
      if (staticStrings == null)
      {
        readStrings(-2, -1);
      }
      cached = staticStrings[index];

    }

    // Unfilled slots yield "NoLang".
    if (cached != null)
    {
      str = formatArgs(cached, arguments); // format %i to
                                                // arguments[i]
    }
    else
    {
      str = "NoLang";
    }
    return str;
  }
}
