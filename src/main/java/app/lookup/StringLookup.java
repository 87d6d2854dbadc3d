package app.lookup;

public abstract class StringLookup {
    private static final String[] defaults = new String[1];
    static {
        defaults[0] = "";
    }
    
    /**
     * Passes each key to ValueResolver.resolve with the same one-element defaults array.
     */
    public static String lookup(long key) {
    	return ValueResolver.resolve(key, defaults);
    }
}
