import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Component which provides the functionality of loading localized strings
 * from the application strings file.
 */
public final class LocalStrings {

	private Hashtable strings;
	
	private static LocalStrings instance = null;
	
	/**
	 * Construct the localized strings component by parsing localized strings resource.
	 */
	private LocalStrings(String file) throws IOException {
		strings = new Hashtable();
		
		// determine the locale setting
		String local = System.getProperty("microedition.locale").substring(0, 2);
		
		StringBuffer buf = new StringBuffer();
		buf.append("/");
		buf.append(file);
		buf.append("_");
		buf.append(local);
		buf.append(".properties");
		
		// load the localized strings file
		InputStream inputStream = this.getClass().getResourceAsStream(buf.toString());
		// Fall back to the file without a language suffix.
		if (inputStream == null) {
			// if local cant be found, load default
			buf = new StringBuffer();
			buf.append("/");
			buf.append(file);
			buf.append(".properties");
			inputStream = this.getClass().getResourceAsStream(buf.toString());
		}
		
		int b = 0;
		StringBuffer buffer = new StringBuffer();
		
		// the end of the file ends its last line too
		while (b != -1) {
			b = inputStream.read();
			if (b == -1 || b == '\n' || b == '\r') {

				String statement = buffer.toString();
				int separator = statement.indexOf("=");
				
				buffer = new StringBuffer();
				
				// skip blank lines and lines without a key
				if (separator >= 0) {
					String key = statement.substring(0, separator).trim();
					String value = statement.substring(separator + 1, statement.length()).trim();
					
					strings.put(key, value);
				}
				continue;
			}
			
			// Each byte is decoded on its own, so every character must fit in one byte.
			buffer.append(new String(new byte[] { (byte) b }));
		}
		inputStream.close();
		
		System.gc();
	}

	/**
	 * Initialize the instance of the strings component
	 * 
	 * @throws IOException
	 */
	public static final void init(String type) throws IOException {
		// Only the first call loads a file; later calls with another name change nothing.
		if (instance == null) {
			instance = new LocalStrings(type);
		}
	}
	
	/**
	 * Returns a instance of the strings component.
	 */
	public static final LocalStrings getInstance() {
		// Null until init has run.
		return instance;
	}
	
	/**
	 * Retrieves a localized string value.
	 * 
	 * @param key The key for the string
	 * @return The local value of the string
	 */
	public final String get(String key) {
		return (String) strings.get(key);
	}
}
