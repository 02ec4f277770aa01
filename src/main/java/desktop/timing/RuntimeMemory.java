/*
 * A static, uninstantiable hook whose collect method does nothing.
 */
package desktop.timing;

/**
 * Memory policy for the desktop runtime.
 */
public final class RuntimeMemory {
    private RuntimeMemory() {
    }

    public static void collect() {
        // Deliberately empty: no explicit collection is requested.
    }
}
