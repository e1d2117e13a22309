/*
 * Holds the resource id of the string that marks manifest startup entries.
 */
package app.startup;

import com.talvero.R;

public abstract class StartupStrings {
   public static final int metaDataKey = R.string.androidx_startup;
}
