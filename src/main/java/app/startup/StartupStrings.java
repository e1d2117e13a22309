package app.startup;

public abstract class StartupStrings {
   /**
    * Resource id of the string that marks a metadata entry as a startup component.
    */
   public static final int metaDataKey = 2131951650;
}
