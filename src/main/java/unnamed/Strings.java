package unnamed;

// The texts of the current language: string k is line k of /<language>-strings.str (Localization)
public final class Strings {
    private static String[] table = new String[0];

    // Returns the stored instance itself (KeyMapper compares soft-key labels by reference); "" if missing
    public static final String get(int id) {
        String[] texts = table;
        if (id >= 0 && id < texts.length && texts[id] != null) {
            return texts[id];
        }
        return "";
    }

    // Localization puts the lines from the last one down, so the first call sizes the table
    public static final synchronized void put(int id, String value) {
        if (id < 0) {
            return;
        }
        if (id >= table.length) {
            String[] grown = new String[id + 1];
            System.arraycopy(table, 0, grown, 0, table.length);
            table = grown;
        }
        table[id] = value;
    }
}
