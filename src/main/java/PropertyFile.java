import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A text or data file of the game: UTF-8 lines of key=value, read from the jar's root. Lines
 * without '=' are skipped. Values are kept as written, so the two characters backslash and n stay
 * for wrapText to break lines on.
 */
public class PropertyFile {
    /** Separates the entries of an array value, so that an entry may hold commas. */
    private static final char ARRAY_SEPARATOR = '|';

    private Hashtable values = new Hashtable();

    /**
     * Read the resource /name.
     *
     * @throws Exception
     *             if the resource is absent or can't be read
     */
    public PropertyFile(String name) throws Exception {
        InputStream in = getClass().getResourceAsStream("/" + name);

        if (in == null) {
            throw new Exception(name + " not found");
        }

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;

        try {
            while ((n = in.read(buffer)) > 0) {
                data.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }

        String text = new String(data.toByteArray(), "UTF-8");
        int start = 0;

        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }

            String line = text.substring(start, end);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }

            int eq = line.indexOf('=');
            if (eq > 0) {
                values.put(line.substring(0, eq), line.substring(eq + 1));
            }

            start = end + 1;
        }
    }

    /** Return the value as written, or null for a missing key. */
    public String getString(String key) {
        return (String) values.get(key);
    }

    /** Return the entries of a value split at ARRAY_SEPARATOR, or null for a missing key. */
    public String[] getStringArray(String key) {
        String value = getString(key);

        if (value == null) {
            return null;
        }

        Vector list = new Vector();
        int start = 0;
        int end;

        while ((end = value.indexOf(ARRAY_SEPARATOR, start)) >= 0) {
            list.addElement(value.substring(start, end));
            start = end + 1;
        }
        list.addElement(value.substring(start));

        String[] result = new String[list.size()];
        list.copyInto(result);
        return result;
    }
}
