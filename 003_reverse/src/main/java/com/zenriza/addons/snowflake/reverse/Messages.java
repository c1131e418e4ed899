/*
 * Holds this package's localized strings; the static block fills each public String field from the
 * messages bundle, matching field names to bundle keys.
 */
package com.zenriza.addons.snowflake.reverse;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
  private static final String BUNDLE_NAME = "com.zenriza.addons.snowflake.reverse.messages"; //$NON-NLS-1$
  public static String JsonStructureControlFactory_1;
  public static String JsonToSchemaConverter_4;
  public static String ReverseVariant_invalidRequirements;
  static {
    // initialize resource bundle
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }

  private Messages() {}
}
