package cfdp.engine.ampcs;

/**
 *
 * This enum provides a singleton that provides access to the in-use product plugin.
 */
public enum ProductPluginUtil {
  INSTANCE;

  /**
   * Null until setPlugin is called; MetadataFileUtil invokes the plugin without checking for null.
   */
  private ICfdpAmpcsProductPlugin plugin;

  /**
   * This method is used to configure the plugin for the ampcs.cfdp engine.
   * @param plugin The ICfdpAmpcsProductPlugin implementation to be used for product generation.
   */
  public void setPlugin(ICfdpAmpcsProductPlugin plugin) {
    this.plugin = plugin;
  }

  /**
   * This method is used by the ampcs.cfdp engine to get the plugin.
   * @return The product plugin, or null if none has been set
   */
  public ICfdpAmpcsProductPlugin getPlugin() {
    return plugin;
  }
}
