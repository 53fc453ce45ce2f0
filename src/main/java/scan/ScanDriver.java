/*
 * Base class for the scan backends: subclasses implement start and stop and keep the scanning flag
 * up to date.
 */
package scan;

public abstract class ScanDriver {
    protected boolean scanning;

    public abstract void start();

    public abstract void stop();
}
