package standin.billing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the app store's billing service, which is not rebuilt here. Every purchase answers
 * unpaid; only a test's own call to markPaidForTest makes the next purchase of a product paid.
 */
public final class BillingService {

    public interface PurchaseListener {
        void onPurchaseResult(String productId, boolean paid);
    }

    private static final Set<String> paidProducts = new HashSet<>();

    private BillingService() {
    }

    /**
     * Answers on the main thread, as the store does once its purchase screen closes.
     */
    public static void purchase(final String productId, final PurchaseListener listener) {
        final boolean paid = paidProducts.remove(productId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseResult(productId, paid);
            }
        });
    }

    /**
     * The stand-in store lists no prices: null, so the upgrade dialog keeps its layout's text.
     */
    public static String getPrice(String productId) {
        return null;
    }

    public static void markPaidForTest(String productId) {
        paidProducts.add(productId);
    }
}
