/*
 * Boolean ThreadLocal whose value on each thread starts as whatever the supplier returns when that
 * thread first reads it.
 */
package ai.openpush.unity;

import java.util.function.Supplier;

// ThreadLocal whose initial value comes from a supplier.
final class SupplierThreadLocal extends ThreadLocal<Boolean> {
    private final Supplier<Boolean> initialValueSupplier;

    SupplierThreadLocal(Supplier<Boolean> initialValueSupplier) {
        this.initialValueSupplier = initialValueSupplier;
    }

    @Override
    protected Boolean initialValue() {
        return initialValueSupplier.get();
    }
}
