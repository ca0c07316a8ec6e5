/*
 * Loads the locale table from a bundled resource once, when the class loads. loadStrings then
 * picks a locale and fills the string table from that locale's file. Each table row holds a locale
 * name, a language name, a file and a bracketed list of hex character ranges, which currentRanges
 * parses on request. If reading the table fails, the arrays stay unset or partly filled and no
 * error is reported.
 */
package unnamed;

import com.velvavio.j2me.browser.nWeb;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

public final class Localization {
   private static String[] languageNames;
   public static String[] localeNames;
   private static String[] localeFiles;
   private static String[] localeRanges;

   static {
      try {
         String[] lines = readLines("/langs.txt");
         localeNames = new String[lines.length - 1];
         languageNames = new String[lines.length - 1];
         localeFiles = new String[lines.length - 1];
         localeRanges = new String[lines.length - 1];

         // The last split element is skipped; it is empty when the file ends with a newline. Each
         // kept line must have at least four '/'-separated fields.
         for(int i = 0; i < lines.length - 1; ++i) {
            String[] fields = StringUtil.split(lines[i], '/');
            localeNames[i] = fields[0];
            languageNames[i] = fields[1];
            localeFiles[i] = fields[2];
            localeRanges[i] = fields[3];
         }
      } catch (Exception e) {
         ;
      }

   }

   private static String[] readLines(String path) throws IOException {
      InputStreamReader reader = new InputStreamReader(nWeb.instance.getClass().getResourceAsStream(path), "UTF-8");
      StringBuffer text = new StringBuffer(1536);
      char[] chunk = new char[512];

      int read;
      while((read = reader.read(chunk)) != -1) {
         text.append(chunk, 0, read);
      }

      String[] lines = StringUtil.split(text.toString(), '\n');
      reader.close();
      return lines;
   }

   public static final int indexOfLocale(String locale) {
      for(int i = 0; i < localeNames.length; ++i) {
         if(locale.equals(localeNames[i])) {
            return i;
         }
      }

      // A locale not in the table falls back to the first entry.
      return 0;
   }

   public static final void loadStrings() {
      int localeIndex = 0;
      // A locale the user chose wins. Otherwise the device's microedition.locale property is
      // matched, and the result is saved back to the options.
      if("Enabled".equals(Options.getValue(Options.MEDIA_LANGUAGE_CHANGED))) {
         localeIndex = Options.getLanguageIndex(false);
      } else {
         String property;
         if((property = System.getProperty("microedition.locale")) != null) {
            localeIndex = indexOfLocale(property);
         }

         Options.setValueAndNotify(Options.MEDIA_LANGUAGE, localeNames[localeIndex], true);
      }

      String path = "/" + localeNames[localeIndex] + "-strings.str";

      try {
         String[] lines = readLines(path);

         // Line i becomes string id i. As with the table, the final split element is skipped, and
         // a missing or unreadable file leaves the strings unchanged.
         for(int i = lines.length - 2; i >= 0; --i) {
            Strings.put(i, lines[i]);
         }
      } catch (Exception e) {
         ;
      }

      // Commands are rebuilt after loading, even when loading failed.
      CommandSet.initCommands();
   }

   public static final String currentLocale() {
      return localeNames[Options.getLanguageIndex(false)];
   }

   public static final int[] currentRanges() {
      return parseRanges(Options.getLanguageIndex(false));
   }

   // Parses hex ranges written as "[start-end][start-end]..." into start/end pairs.
   private static int[] parseRanges(int localeIndex) {
      String ranges;
      // Null or empty ranges give an empty array, and so does text not wrapped in brackets.
      if((ranges = localeRanges[localeIndex]) != null) {
         if(ranges.length() == 0) {
            return new int[0];
         }
      } else {
         return new int[0];
      }

      if(ranges.startsWith("[") && ranges.endsWith("]")) {
         String inner = ranges.substring(1, ranges.length() - 1);
         Vector bounds = new Vector(0, 2);
         String[] parts = StringUtil.splitOn(inner, "][");

         for(int i = 0; i < parts.length; ++i) {
            try {
               String[] pair;
               // A part without '-' uses its one value for both ends, so "[0400-04FF][0020]"
               // yields 0x400, 0x4FF, 0x20, 0x20. A part with bad hex is dropped whole, because
               // both values are parsed before either is added.
               Integer low = Integer.valueOf((pair = StringUtil.split(parts[i], '-'))[0], 16);
               Integer high = Integer.valueOf(pair[pair.length - 1], 16);
               bounds.addElement(low);
               bounds.addElement(high);
            } catch (NumberFormatException e) {
               ;
            }
         }

         int[] result = new int[bounds.size()];

         for(int i = 0; i < result.length; ++i) {
            result[i] = ((Integer)bounds.elementAt(i)).intValue();
         }

         return result;
      } else {
         return new int[0];
      }
   }
}
