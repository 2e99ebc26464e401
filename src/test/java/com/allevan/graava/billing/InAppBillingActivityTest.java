/*
 * Runs InAppBillingActivity against two billing binders: the plain InAppBillingService, which
 * answers unpaid, and PaidStore, which returns one signed watermark subscription. Each test
 * installs the in-memory key store and resets IabKeyStore first, then builds the activity and
 * waits until IabKeyStore holds an inventory, which marks the end of the activity's query. The
 * first test checks the shown prices and that a purchase attempt ends in a failure dialog. The
 * second opens the screen in restore mode and checks that the signed purchase is not accepted.
 */
package com.allevan.graava.billing;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.allevan.graava.R;
import com.allevan.graava.utils.inAppBilling.IabKeyStore;
import com.allevan.graava.utils.inAppBilling.InAppProduct;
import com.allevan.graava.views.activities.InAppBillingActivity;
import com.android.vending.billing.InAppBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.allevan.graava.billing.BillingTestSupport.idleUntil;
import static com.allevan.graava.billing.BillingTestSupport.installStore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The purchases screen against the billing stand-in, which answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class InAppBillingActivityTest {

    @Before
    public void setUp() throws Exception {
        // The provider goes in before IabKeyStore is recreated by the activity.
        AndroidKeyStoreFixture.install();
        BillingTestSupport.restartIabKeyStore();
    }

    @Test
    public void listsProductsWithPricesAndPurchaseEndsUnpaid() throws Exception {
        // The binder must be installed before the activity is built, since the activity binds
        // during setup.
        installStore(new InAppBillingService());
        InAppBillingActivity activity = Robolectric.buildActivity(InAppBillingActivity.class).setup().get();
        // Waits at most about 5 s, idling the main looper; the assertions below fail if the
        // inventory never arrived.
        idleUntil(() -> IabKeyStore.getInstance().getInventory() != null);

        Button watermark = activity.findViewById(R.id.watermark_purchase_button);
        // Each purchase button shows its product's price as its label.
        assertEquals("$0.99", watermark.getText().toString());
        assertEquals("$3.99", ((Button) activity.findViewById(R.id.pack_purchase_button)).getText().toString());
        // The purchased mark stays hidden because the store holds no purchase.
        assertEquals(View.GONE, activity.findViewById(R.id.watermark_purchased_imageview).getVisibility());

        // Clicking starts the purchase flow; idling the main looper lets its result show as an
        // alert dialog.
        watermark.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The full message is the assertion text, so a failure shows what appeared; startsWith
        // allows further detail after the expected text.
        assertTrue(message, message.startsWith(activity.getString(R.string.purchase_transaction_failed)));
        assertFalse(IabKeyStore.getInstance().watermarkRemovePurchased());
        // The purchase button remains, as no purchase was recorded.
        assertEquals(View.VISIBLE, watermark.getVisibility());
    }

    @Test
    public void restoredPurchaseFailsTheCheckAgainstThePlaceholderKey() throws Exception {
        // A store that holds a signed watermark purchase; the app's key is the placeholder, so it can't verify.
        installStore(new BillingTestSupport.PaidStore(InAppProduct.WATERMARK.id, System.currentTimeMillis()));
        // The restore extra makes the screen restore purchases from the store.
        Intent restore = new Intent(RuntimeEnvironment.getApplication(), InAppBillingActivity.class)
                .putExtra(InAppBillingActivity.RESTORE_PURCHASES_EXTRA_KEY, true);
        InAppBillingActivity activity = Robolectric.buildActivity(InAppBillingActivity.class, restore).setup().get();
        idleUntil(() -> IabKeyStore.getInstance().getInventory() != null);

        // An empty purchase list means the signed watermark purchase was dropped before it reached
        // the inventory.
        assertTrue(IabKeyStore.getInstance().getInventory().getAllPurchases().isEmpty());
        assertFalse(IabKeyStore.getInstance().watermarkRemovePurchased());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.watermark_purchase_button).getVisibility());
    }
}
