// Stand-in for the app store's billing service, which is not rebuilt: nothing is bought and every
// product answers unpaid; only a test's own call to markPaid marks one paid.
package billing;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Store {
    private static final Set<String> PAID = ConcurrentHashMap.newKeySet();

    public static boolean isPaid(String productId) {
        return PAID.contains(productId);
    }

    public static void markPaid(String productId) {
        PAID.add(productId);
    }
}
