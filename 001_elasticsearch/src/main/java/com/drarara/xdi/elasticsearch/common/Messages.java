/*
 * Looks up user-facing message patterns by key in a resource bundle and formats the ones that take
 * an id. Callers pass the public key constants to getString, or use the two format helpers for the
 * private id keys.
 */
package com.drarara.xdi.elasticsearch.common;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
    private static final String BUNDLE_NAME = "com.drarara.xdi.elasticsearch.common.messages";//$NON-NLS-1$

    private static final String ID_NOT_FOUND = "ID_NOT_FOUND";
    private static final String ID_FOUND = "ID_FOUND";
    
    public static final String INCONSISTENT_UNIT = "INCONSISTENT_UNIT";
    public static final String NO_TYPE = "NO_TYPE";
    public static final String UNKNOWN_TYPE = "UNKNOWN_TYPE";
    public static final String UNKNOWN_FIELD = "UNKNOWN_FIELD";
    public static final String WRONG_TYPE = "WRONG_TYPE";
    
    public static final String UNKNOWN_OPERATOR = "UNKNOWN_OPERATOR";
    public static final String NO_OPERATOR = "UNKNOWN_OPERATOR";

    /**
     * Loaded once at class initialization; if the bundle cannot be found, getBundle throws and the
     * class fails to initialize.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
    }

    /**
     * A missing key never throws; it returns the key between exclamation marks, for example
     * "!NO_TYPE!".
     */
    public static String getString(final String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (final MissingResourceException e) {
            return '!' + key + '!';
        }
    }
    
	/**
	 * The bundle pattern goes through String.format so the id fills its specifier. If the key is
	 * missing, the marked key text has no specifier, so the id does not appear.
	 */
	public static String formatIdNotFound(final String id) {
		return String.format(Messages.getString(Messages.ID_NOT_FOUND), id);

	}

	public static String formatIdFound(final String id) {
		return String.format(Messages.getString(Messages.ID_FOUND), id);

	}
}
