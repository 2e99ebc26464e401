/*
 * Purchase screen for the WATERMARK, HDVIDEO, DURATION and PACK products. onCreate maps each
 * product id to its row, buy button and purchased marker, reads the extras, then starts IabHelper
 * setup behind a loading dialog. When setup finishes, the inventory is queried and cached in the
 * IabKeyStore singleton if purchases are being restored or nothing is cached yet; otherwise the
 * cached inventory is used directly. After that the rows are refreshed. A buy click launches a
 * subscription flow with a random payload. Its result reaches onActivityResult, which passes it to
 * the helper, and the helper then calls onIabPurchaseFinished to verify the payload and record a
 * one-year expiry.
 */
package com.allevan.graava.views.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.crashlytics.android.Crashlytics;
import com.allevan.graava.R;
import com.allevan.graava.utils.inAppBilling.IabHelper;
import com.allevan.graava.utils.inAppBilling.IabKeyStore;
import com.allevan.graava.utils.inAppBilling.IabResult;
import com.allevan.graava.utils.inAppBilling.InAppProduct;
import com.allevan.graava.utils.inAppBilling.Inventory;
import com.allevan.graava.utils.inAppBilling.Purchase;
import com.allevan.graava.utils.inAppBilling.SkuDetails;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InAppBillingActivity extends BaseGraavaActivity implements IabHelper.OnIabSetupFinishedListener, IabHelper.OnIabPurchaseFinishedListener {

  /**
   * Intent extra keys: a boolean that forces an inventory query, and a product id string whose row
   * is highlighted.
   */
  public static final String RESTORE_PURCHASES_EXTRA_KEY = "RESTORE_PURCHASES";
  public static final String HIGHLIGHTED_ITEM_EXTRA_KEY = "HIGHLIGHTED_ITEM";

  private static final String TAG = InAppBillingActivity.class.getSimpleName();

  /**
   * Passed to the purchase flow so the helper can recognise its own result in onActivityResult.
   */
  private static final int PURCHASE_REQUEST_CODE = 12121;

  // The helper object
  private IabHelper mHelper;
  /**
   * Keyed by product id; refreshPurchaseUIState looks up every InAppProduct value here, so each
   * value needs an entry in all three maps.
   */
  private Map<String, LinearLayout> layoutsMap;
  private Map<String, Button> buttonsMap;
  private Map<String, ImageView> purchasedImagesMap;

  private ProgressDialog mDialog;
  /**
   * When true, setup queries the store even if an inventory is already cached.
   */
  private boolean mRestorePurchases;

  private static final SecureRandom PAYLOAD_RANDOM = new SecureRandom();
  /**
   * Payload of the most recently launched purchase; only that one can pass verifyDeveloperPayload.
   */
  private String mDeveloperPayload;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_in_app_billing);

    layoutsMap = new HashMap<>();
    layoutsMap.put(InAppProduct.WATERMARK.id, (LinearLayout) findViewById(R.id.watermark_layout));
    layoutsMap.put(InAppProduct.HDVIDEO.id, (LinearLayout) findViewById(R.id.hdvideo_layout));
    layoutsMap.put(InAppProduct.DURATION.id, (LinearLayout) findViewById(R.id.duration_layout));
    layoutsMap.put(InAppProduct.PACK.id, (LinearLayout) findViewById(R.id.pack_layout));

    buttonsMap = new HashMap<>();
    buttonsMap.put(InAppProduct.WATERMARK.id, (Button) findViewById(R.id.watermark_purchase_button));
    buttonsMap.put(InAppProduct.HDVIDEO.id, (Button) findViewById(R.id.hdvideo_purchase_button));
    buttonsMap.put(InAppProduct.DURATION.id, (Button) findViewById(R.id.duration_purchase_button));
    buttonsMap.put(InAppProduct.PACK.id, (Button) findViewById(R.id.pack_purchase_button));

    purchasedImagesMap = new HashMap<>();
    purchasedImagesMap.put(InAppProduct.WATERMARK.id, (ImageView) findViewById(R.id.watermark_purchased_imageview));
    purchasedImagesMap.put(InAppProduct.HDVIDEO.id, (ImageView) findViewById(R.id.hdvideo_purchased_imageview));
    purchasedImagesMap.put(InAppProduct.DURATION.id, (ImageView) findViewById(R.id.duration_purchased_imageview));
    purchasedImagesMap.put(InAppProduct.PACK.id, (ImageView) findViewById(R.id.pack_purchased_imageview));

    Bundle intent = getIntent().getExtras();
    if (intent != null) {
      mRestorePurchases = intent.getBoolean(RESTORE_PURCHASES_EXTRA_KEY, false);

      InAppProduct highlightedProduct = InAppProduct.fromString(intent.getString(HIGHLIGHTED_ITEM_EXTRA_KEY));
      if (highlightedProduct != null) {
        layoutsMap.get(highlightedProduct.id).setBackgroundResource(R.color.iab_highlighted_product_color);
      }
    }

    String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    mHelper = new IabHelper(this, base64EncodedPublicKey);

    // Setup runs asynchronously with this activity as the listener; the loading dialog stays up
    // until setup, or the inventory query after it, completes.
    mHelper.startSetup(this);
    showLoadingDialog();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (mHelper != null) {
      try {
        // If an async operation is still running, dispose throws; the error is only printed.
        mHelper.dispose();
      } catch (IabHelper.IabAsyncInProgressException e) {
        e.printStackTrace();
      }
    }
    // Cleared in every case, so later helper callbacks return early through the null check in
    // onIabPurchaseFinished.
    mHelper = null;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
    // After onDestroy the helper is null and the result is not passed to either the helper or
    // super.
    if (mHelper != null) {
      // Pass on the activity result to the helper for handling
      if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
        // not handled, so handle it ourselves (here's where you'd
        // perform any handling of activity results not related to in-app
        // billing...
        super.onActivityResult(requestCode, resultCode, data);
      } else {
        Log.d(TAG, "onActivityResult handled by IABUtil.");
      }
    }
  }

  // updates UI to reflect model
  public void refreshPurchaseUIState() {
    // A product without SkuDetails has its row hidden; otherwise the button shows the price, and
    // being purchased swaps the button for the purchased image.
    for (InAppProduct product : InAppProduct.values()) {
      SkuDetails details = product.getDetails();
      if (details != null) {
      layoutsMap.get(product.id).setVisibility(View.VISIBLE);
        buttonsMap.get(product.id).setText(details.getPrice());
        boolean purchased = product.isPurchased();
        buttonsMap.get(product.id).setVisibility(purchased? View.GONE : View.VISIBLE);
        purchasedImagesMap.get(product.id).setVisibility(purchased? View.VISIBLE : View.GONE);
      } else {
        layoutsMap.get(product.id).setVisibility(View.GONE);
      }
    }
  }

  // Close screen.
  public void closeButtonClicked(View view) {
    finish();
  }

  public void onBackgroundClicked(View view) {
    finish();
  }

  // User clicked the "Watermark" button.
  public void onWatermarkItemClicked(View view) {
    startPurchase(InAppProduct.WATERMARK);
  }

  // User clicked the "HDVideo" button.
  public void onHDVideoItemClicked(View view) {
    startPurchase(InAppProduct.HDVIDEO);
  }

  // User clicked the "Duration" button.
  public void onDurationItemClicked(View view) {
    startPurchase(InAppProduct.DURATION);
  }

    // User clicked the "Pack" button.
  public void onPackItemClicked(View view) {
    startPurchase(InAppProduct.PACK);
  }

  private void startPurchase(InAppProduct product) {
    // Products already purchased are ignored, so no dialog is shown and no flow is launched.
    if (!product.isPurchased()) {
      showLoadingDialog();
      String developerPayload = generateDeveloperPayload();
      // Stored before the flow is launched so the completion callback can compare against it.
      mDeveloperPayload = developerPayload;
      try {
        mHelper.launchSubscriptionPurchaseFlow(this, product.id, PURCHASE_REQUEST_CODE, this, developerPayload);
      } catch (IabHelper.IabAsyncInProgressException e) {
        e.printStackTrace();
        Crashlytics.getInstance().core.logException(e);
      }
    }
  }

  @Override
  public void onIabSetupFinished(IabResult result) {

    if (result.isSuccess()) {
      Log.d(TAG, "In-app Billing successfully set up: " + result);
      // The setup was successful. Now check all the products that we care about
      if (mRestorePurchases || IabKeyStore.getInstance().getInventory() == null) {
        try {
          List<String> skuList = new ArrayList<>();
          for (InAppProduct product : InAppProduct.values()) {
            skuList.add(product.id);
          }
          mHelper.queryInventoryAsync(true, null, skuList, new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
              if (result.isFailure() || inv.getAllProductsSkus().isEmpty()) {
                // Passing true makes the activity close when the alert's OK button is tapped.
                complain(getString(R.string.purchase_no_products_found), true);
              } else {
                IabKeyStore.getInstance().setInventory(inv);
                refreshPurchaseUIState();
                dismissLoadingDialog();
              }
            }
          });
        } catch (IabHelper.IabAsyncInProgressException e) {
          e.printStackTrace();
          Crashlytics.getInstance().core.logException(e);
        }
      } else {
        // no need for IAB inventory, we already have it
        refreshPurchaseUIState();
        dismissLoadingDialog();
      }
    } else {
      Log.d(TAG, "Problem setting up In-app Billing: " + result);
      dismissLoadingDialog();
      complain(getString(R.string.purchase_cannot_perform), true);
    }
  }

  /**
   * Verifies the developer payload of a purchase.
   */
  boolean verifyDeveloperPayload(Purchase p) {
    String payload = p.getDeveloperPayload();
    /*
     * VERIFY THAT THE DEVELOPER PAYLOAD STRING MATCHES WHATEVER YOU SENT
     * OUT WHEN YOU INITIATED THE PURCHASE.
     *
     */

    return mDeveloperPayload != null && mDeveloperPayload.equals(payload);
  }

  private static String generateDeveloperPayload() {
    // 130 random bits written in base 32, giving at most 26 characters, since 130 / 5 = 26.
    return new BigInteger(130, PAYLOAD_RANDOM).toString(32);
  }

  // Callback for when a purchase is finished
  @Override
  public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
    Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

  // if we were disposed of in the meantime, quit.
    if (mHelper == null) return;

    if (result.isFailure()) {
      int error = result.getResponse();
      // Failures with response -1005 show no alert and are not reported, but the loading dialog is
      // still dismissed.
      if (error != -1005) {
        complain(getString(R.string.purchase_transaction_failed) + ": " + result, false);
        Crashlytics.getInstance().core.logException(new Exception("Error purchasing", new Throwable(result.toString())));
      }
      dismissLoadingDialog();
      return;
    }
    if (!verifyDeveloperPayload(purchase)) {
      complain("Error purchasing. Authenticity verification failed.", false);
      dismissLoadingDialog();
      return;
    }

    Log.d(TAG, "Purchase successful.");
    dismissLoadingDialog();

    // Expiry is the purchase time plus one calendar year in the default time zone, not a fixed
    // count of milliseconds.
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(purchase.getPurchaseTime());
    cal.add(Calendar.YEAR, 1);
    long expirationTimeMillis = cal.getTimeInMillis();
    IabKeyStore.getInstance().storeItemPurchased(purchase.getSku(), expirationTimeMillis);
    refreshPurchaseUIState();
    // Tells the calling activity that at least one purchase succeeded on this screen.
    setResult(Activity.RESULT_OK);
  }

  // ****************** UTILITY METHODS ***************************

  void showLoadingDialog() {
    // Any previous dialog is dismissed first so they do not stack; mDialog always points to the
    // newest one.
    dismissLoadingDialog();
    mDialog = new ProgressDialog(this);
    mDialog.setMessage(getString(R.string.please_wait));
    mDialog.setCancelable(false);
    mDialog.show();
  }

  void dismissLoadingDialog() {
    // Skips dismissal while the activity is finishing, and when no dialog is showing.
    if (mDialog != null && mDialog.isShowing() && !isFinishing())
      mDialog.dismiss();
  }

  /**
   * Logs at error level, then shows the same message in an alert.
   */
  void complain(String message, final boolean finishOnDismiss) {
    Log.e(TAG, "**** InAppBillingActivity Error: " + message);
    alert(message, finishOnDismiss);
  }

  void alert(String message, final boolean finishOnDismiss) {
    Log.d(TAG, "Showing alert dialog: " + message);
    new AlertDialog.Builder(this)
      .setTitle(R.string.error)
      .setMessage(message)
      .setPositiveButton("OK", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // Only tapping OK can close the activity; finishOnDismiss is false for purchase errors,
          // so the user stays on the screen.
          if (finishOnDismiss) {
            finish();
          }
        }
      })
      .create()
      .show();
  }

}
