/*
 * Defers a log argument's text until the logger renders it; each toString call runs the supplier
 * again, and a null result prints as "null".
 */
package net.brilara.cryptography;

import java.util.function.Supplier;

/**
 * Log argument whose text is only built when the log statement is written.
 */
public class LazyLog {

    private final Supplier<?> supplier;

    /**
     * @param supplier
     *            Supplies the object to log.
     */
    public LazyLog(final Supplier<?> supplier) {
        this.supplier = supplier;
    }

    @Override
    public String toString() {
        return String.valueOf(supplier.get());
    }
}
