import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Texts of one language, read from a UTF-8 resource of key=value lines. A key that repeats gives
 * the next line of that key's list, and get returns the first line.
 */
final class LocaleStrings {
    private Hashtable lists = new Hashtable();

    public LocaleStrings(String name) throws IOException {
        InputStreamReader reader = new InputStreamReader(getClass().getResourceAsStream(name), "UTF-8");
        StringBuffer line = new StringBuffer();
        int c;
        do {
            c = reader.read();
            if (c == '\n' || c == -1) {
                addLine(line.toString());
                line.setLength(0);
            } else if (c != '\r') {
                line.append((char) c);
            }
        } while (c != -1);
        reader.close();
    }

    private final void addLine(String line) {
        // Lines without '=' are skipped.
        int split = line.indexOf('=');
        if (split < 0) {
            return;
        }
        String key = line.substring(0, split);
        Vector list = (Vector) lists.get(key);
        if (list == null) {
            list = new Vector();
            lists.put(key, list);
        }
        list.addElement(line.substring(split + 1));
    }

    public final String get(String key) {
        return getLine(key, 0);
    }

    public final String getLine(String key, int index) {
        return (String) ((Vector) lists.get(key)).elementAt(index);
    }

    public final String[] getLines(String key) {
        Vector list = (Vector) lists.get(key);
        String[] lines = new String[list.size()];
        list.copyInto(lines);
        return lines;
    }

    public final void release() {
        lists.clear();
    }
}
