package cfdp.engine.ampcs;

/**
 * This enum provides methods that configure and access the in-use implementation of @IStatManager.
 */
public enum StatUtil {
    INSTANCE;

    /**
     * Null until setStatManager is called; there is no default implementation to fall back on.
     */
    private IStatManager statManager;

    /**
     * This method configures the @IStatManager implementation to be used by ampcs.cfdp.
     * @param statManager The implementation to be used.
     */
    public void setStatManager(IStatManager statManager) {
        this.statManager = statManager;
    }

    /**
     * This method provides ampcs.cfdp access to the in-use @IStatManager implementation.
     * @return  The supplied implementation, or null if the set method has not been called.
     */
    public IStatManager getStatManager() {
        return statManager;
    }
}
