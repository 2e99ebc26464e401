/*
 * Drives a real IabHelper against the PaidStore binder to fill IabKeyStore, then checks the
 * watermark flag. Each test installs the in-memory key store and clears IabKeyStore's singleton
 * first, so state from an earlier test is not reused. The helper verifies purchases with the test
 * public key, so the signed purchase passes, and its purchase time decides whether the grant
 * holds: 300 days ago keeps it, 400 days ago drops it.
 */
package com.allevan.graava.billing;

import com.allevan.graava.utils.inAppBilling.IabHelper;
import com.allevan.graava.utils.inAppBilling.IabKeyStore;
import com.allevan.graava.utils.inAppBilling.InAppProduct;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static com.allevan.graava.billing.BillingTestSupport.idleUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * IabKeyStore fed by IabHelper from a store that test code sets to paid (signed with a test key, never the app's).
 * Runs on AndroidKeyStoreFixture: Robolectric has no AndroidKeyStore.
 */
@RunWith(RobolectricTestRunner.class)
public class IabKeyStoreTest {
    /**
     * 86,400,000 ms, declared as long, so 400 * DAY (34,560,000,000) does not overflow int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Before
    public void setUp() throws Exception {
        // The provider must be registered before IabKeyStore is created again, since the new
        // instance is created after this point.
        AndroidKeyStoreFixture.install();
        BillingTestSupport.restartIabKeyStore();
    }

    @Test
    public void paidPurchaseIsRecordedAndOpensTheWatermarkGate() throws Exception {
        // 300 days back lies inside a one-year window, so the subscription still counts.
        restoreFromPaidStore(System.currentTimeMillis() - 300 * DAY);
        // Only the watermark sku was sold, so the HD video flag stays off.
        assertTrue(IabKeyStore.getInstance().watermarkRemovePurchased());
        assertFalse(IabKeyStore.getInstance().hdVideoPurchased());

        // Read back from the encrypted preferences after a restart.
        BillingTestSupport.restartIabKeyStore();
        // The second instance finds the purchase without querying the store again.
        assertTrue(IabKeyStore.getInstance().watermarkRemovePurchased());
    }

    @Test
    public void purchaseOlderThanAYearIsDropped() throws Exception {
        // 400 days back lies outside a year, so setInventory leaves the watermark flag off.
        restoreFromPaidStore(System.currentTimeMillis() - 400 * DAY);
        assertFalse(IabKeyStore.getInstance().watermarkRemovePurchased());
    }

    private void restoreFromPaidStore(long purchaseTime) throws Exception {
        BillingTestSupport.installStore(new BillingTestSupport.PaidStore(InAppProduct.WATERMARK.id, purchaseTime));
        // The helper verifies signatures with the test key, which matches the one PaidStore signs
        // with.
        IabHelper helper = new IabHelper(RuntimeEnvironment.getApplication(), BillingTestSupport.testPublicKey());
        final AtomicBoolean setUp = new AtomicBoolean();
        // Setup binds to the installed store asynchronously and reports on the main looper;
        // idleUntil below waits at most 500 rounds of 10 ms for the result.
        helper.startSetup(result -> setUp.set(result.isSuccess()));
        idleUntil(setUp::get);

        List<String> skus = new ArrayList<>();
        // Every product id is queried, so the inventory covers every sku IabKeyStore knows.
        for (InAppProduct product : InAppProduct.values()) {
            skus.add(product.id);
        }
        final AtomicBoolean done = new AtomicBoolean();
        // The callback hands the whole inventory to IabKeyStore, the same step the app takes, and
        // then marks completion.
        helper.queryInventoryAsync(true, null, skus, (result, inv) -> {
            IabKeyStore.getInstance().setInventory(inv);
            done.set(true);
        });
        idleUntil(done::get);
        // Fails here if the query callback did not arrive within the wait.
        assertTrue(done.get());
    }
}
