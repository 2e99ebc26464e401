/*
 * Drives in-app billing through the store's binder service. startSetup binds, then records whether
 * in-app items and subscriptions are supported, and only after that may the purchase flow and the
 * inventory query run. At most one of these asynchronous operations runs at a time: flagStartAsync
 * and flagEndAsync guard a flag under mAsyncInProgressLock, and dispose throws while it is set. A
 * subscription purchase spans two calls: launchSubscriptionPurchaseFlow stores the request code
 * and the listener, and handleActivityResult picks them up from the activity's result.
 * queryInventoryAsync does its service calls on a worker thread and posts the listener to the main
 * thread.
 */
package com.allevan.graava.utils.inAppBilling;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the store's in-app billing service (version 3) over its binder: binds to it, asks which products it
 * lists and which purchases it holds, and starts a purchase. Every purchase the store hands back is checked
 * against the app's public key; one whose signature does not verify is never reported as bought.
 */
public class IabHelper {

    private static final String TAG = IabHelper.class.getSimpleName();

    /**
     * Package-visible so that IabResult.isSuccess can compare against it.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * The helper's own codes are negative, which keeps them apart from the store's response codes;
     * IabResult carries either kind.
     */
    private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final int IABHELPER_VERIFICATION_FAILED = -1003;
    private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    private static final int IABHELPER_USER_CANCELLED = -1005;
    private static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    private static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

    /**
     * Billing API version passed on every service call, and checked by isBillingSupported during
     * setup.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Keys of the bundles and intents that the billing service reads and writes; they must match
     * the service's names exactly.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    /**
     * Application context, so the helper keeps no activity alive; dispose sets it to null.
     */
    private Context mContext;
    private String mSignatureBase64;
    /**
     * Binder proxy, valid only between onServiceConnected and a disconnect or dispose.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Set only after the in-app check succeeds; checkSetupDone uses it to gate the purchase flow
     * and the inventory query.
     */
    private boolean mSetupDone;
    /**
     * Checked before the setup listener and the inventory listener are called.
     */
    private boolean mDisposed;
    /**
     * Whether the subs type passed isBillingSupported; it gates the subscription purchase and the
     * subscription half of the inventory query.
     */
    private boolean mSubscriptionsSupported;

    /**
     * Guards the async flag and the operation name, which both the main thread and the inventory
     * worker thread touch.
     */
    private final Object mAsyncInProgressLock = new Object();
    private boolean mAsyncInProgress;
    private String mAsyncOperation = "";

    /**
     * State of the pending purchase flow. handleActivityResult matches results against the code,
     * and a null listener means no flow is pending.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /**
     * Thrown when an operation is asked for while another asynchronous one (a purchase or an inventory query)
     * has not finished.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    /**
     * Binds to the store's billing service and checks that it supports version 3 billing. The listener hears
     * the outcome once the service answered (or at once when there is no service to bind to).
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The connection callbacks arrive on the main thread after bindService returns, so setup
        // finishes there and not inside startSetup.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after dispose is ignored, and the listener is not
                // called.
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(service);
                if (mService == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                String packageName = mContext.getPackageName();
                try {
                    // In-app support is required: a non-OK code goes to the listener unchanged,
                    // and setup stays undone.
                    int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                    // Subscription support is optional. Its absence only leaves
                    // mSubscriptionsSupported false, and setup still succeeds.
                    response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS);
                    mSubscriptionsSupported = response == BILLING_RESPONSE_RESULT_OK;
                    mSetupDone = true;
                } catch (RemoteException e) {
                    Log.e(TAG, "startSetup", e);
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                    return;
                }
                // Reached only when in-app billing is supported and neither check threw.
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The service went away. The binding remains, so onServiceConnected may run again
                // when the service comes back, which reruns the checks and calls the listener
                // again.
                mService = null;
            }
        };

        // The explicit package limits the bind to the store's app; newer Android versions reject
        // implicit service intents.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // bindService returns false when there is no such service to bind to, and then the
        // listener hears the failure before startSetup returns.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Unbinds from the service. Not allowed while a purchase or a query is running.
     */
    public void dispose() throws IabAsyncInProgressException {
        // Only the flag check holds the lock; the unbinding runs outside it.
        synchronized (mAsyncInProgressLock) {
            if (mAsyncInProgress) {
                throw new IabAsyncInProgressException("Can't dispose because an async operation ("
                        + mAsyncOperation + ") is in progress.");
            }
        }
        mSetupDone = false;
        // mServiceConn is null if startSetup never ran, and mContext is null after an earlier
        // dispose, so a second dispose does not unbind again.
        if (mServiceConn != null && mContext != null) {
            mContext.unbindService(mServiceConn);
        }
        mDisposed = true;
        mContext = null;
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Asks the store for a buy intent for the subscription sku and starts it; the result comes back to the
     * activity's onActivityResult, which hands it to handleActivityResult.
     */
    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        // Throws IllegalStateException before setup has finished, and IabAsyncInProgressException
        // while a query or another purchase is running.
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");

        // The async flag is cleared before each early listener call, so the listener may start
        // another operation at once.
        if (!mSubscriptionsSupported) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE,
                    "Subscriptions are not available."), null);
            return;
        }

        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
                    ITEM_TYPE_SUBS, extraData);
            // A bundle without RESPONSE_CODE counts as a bad response.
            int response = buyIntentBundle.getInt(RESPONSE_CODE, IABHELPER_BAD_RESPONSE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                Log.w(TAG, "Unable to buy item " + sku + ", response " + response);
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // Stored before the intent starts, because the result reaches handleActivityResult
            // only after this method returns; the async flag stays set until then.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The empty Intent and the zero flags add nothing to the store's intent.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Log.e(TAG, "SendIntentException while launching purchase flow for sku " + sku, e);
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException while launching purchase flow for sku " + sku, e);
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Handles the result of the store's purchase screen. Returns false when the result is not the one of the
     * purchase flow this helper started.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with another request code, or one that arrives when no flow is pending, returns
        // false and leaves the async flag untouched.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;

        // The listener is taken and cleared before it is called, so a second delivery of the same
        // result returns false and the listener hears only once.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        flagEndAsync();

        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }

        // A missing response code counts as a bad response. Success therefore needs both the
        // activity's RESULT_OK and a store code of 0.
        int responseCode = data.getIntExtra(RESPONSE_CODE, IABHELPER_BAD_RESPONSE);
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            // Purchase data is parsed only after its signature verifies; a failed check is
            // reported with a null purchase.
            if (!verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                        "Signature verification failed."), null);
                return true;
            }
            Purchase purchase;
            try {
                purchase = new Purchase(purchaseData);
            } catch (JSONException e) {
                Log.e(TAG, "Failed to parse purchase data.", e);
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * Queries the store on a worker thread for the purchases it holds and, if asked, the details of the given
     * products; the listener is called on the main thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        // Bound to the main looper, so the listener runs on the main thread whichever thread
        // called.
        final Handler handler = new Handler(Looper.getMainLooper());
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        // The blocking binder calls run on this worker thread, off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inv = new Inventory();
                // The steps run in order, each only while every earlier one returned OK, and the
                // first failing code becomes the result. For example, a failed in-app purchase
                // query skips the in-app details and the whole subscription part.
                int response = queryPurchases(inv, ITEM_TYPE_INAPP);
                if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                    response = querySkuDetails(inv, ITEM_TYPE_INAPP, moreItemSkus);
                }
                // Without subscription support the inventory holds only in-app data and still
                // counts as a success.
                if (response == BILLING_RESPONSE_RESULT_OK && mSubscriptionsSupported) {
                    response = queryPurchases(inv, ITEM_TYPE_SUBS);
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                        response = querySkuDetails(inv, ITEM_TYPE_SUBS, moreSubsSkus);
                    }
                }
                final IabResult result = response == BILLING_RESPONSE_RESULT_OK
                        ? new IabResult(response, "Inventory refresh successful.")
                        : new IabResult(response, "Error refreshing inventory.");
                // The flag is cleared on the worker thread before the listener is posted, so the
                // listener can start a new operation.
                flagEndAsync();
                // A helper disposed while the query ran posts nothing, and a failed query hands
                // the listener a null inventory.
                if (!mDisposed && listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onQueryInventoryFinished(result, result.isSuccess() ? inv : null);
                        }
                    });
                }
            }
        }).start();
    }

    // Adds the purchases of one item type the store holds; a purchase whose signature fails is left out.
    private int queryPurchases(Inventory inv, String itemType) {
        // A null token asks the service for the first page.
        String continueToken = null;
        try {
            // The store answers in pages. Each page holds purchase strings and their signatures at
            // matching indices, plus a token for the next page; the loop ends when the token is
            // null or empty.
            do {
                Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
                int response = ownedItems.getInt(RESPONSE_CODE, IABHELPER_BAD_RESPONSE);
                // A failing page ends the query with its code, and the purchases from earlier
                // pages stay in the inventory.
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    return response;
                }
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
                if (purchaseDataList == null || signatureList == null) {
                    return IABHELPER_BAD_RESPONSE;
                }
                for (int i = 0; i < purchaseDataList.size(); i++) {
                    String purchaseData = purchaseDataList.get(i);
                    // If the data list is longer than the signature list, the extra purchases get
                    // no signature, and verifyPurchase rejects them.
                    String signature = i < signatureList.size() ? signatureList.get(i) : null;
                    if (verifyPurchase(mSignatureBase64, purchaseData, signature)) {
                        // The inventory is keyed by sku, so a later purchase of the same sku
                        // replaces an earlier one.
                        inv.addPurchase(new Purchase(purchaseData));
                    } else {
                        Log.w(TAG, "Purchase signature verification FAILED, purchase left out: " + purchaseData);
                    }
                }
                continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
            } while (!TextUtils.isEmpty(continueToken));
        } catch (RemoteException e) {
            Log.e(TAG, "queryPurchases", e);
            return IABHELPER_REMOTE_EXCEPTION;
        } catch (JSONException e) {
            Log.e(TAG, "queryPurchases", e);
            return IABHELPER_BAD_RESPONSE;
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    // Adds the store's details of the given products of one item type.
    private int querySkuDetails(Inventory inv, String itemType, List<String> skus) {
        // With no skus to ask about, the step counts as a success without any service call.
        if (skus == null || skus.isEmpty()) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        Bundle querySkus = new Bundle();
        // Copied into an ArrayList because the bundle stores only that list type.
        querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<>(skus));
        try {
            Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, querySkus);
            int response = skuDetails.getInt(RESPONSE_CODE, IABHELPER_BAD_RESPONSE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> detailsList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
            if (detailsList == null) {
                return IABHELPER_BAD_RESPONSE;
            }
            // Each entry is one product's JSON. An entry that does not parse ends the step as a
            // bad response, and the details added before it are kept.
            for (String details : detailsList) {
                inv.addSkuDetails(new SkuDetails(details));
            }
        } catch (RemoteException e) {
            Log.e(TAG, "querySkuDetails", e);
            return IABHELPER_REMOTE_EXCEPTION;
        } catch (JSONException e) {
            Log.e(TAG, "querySkuDetails", e);
            return IABHELPER_BAD_RESPONSE;
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * True only when signature is the store's SHA1withRSA signature of signedData under the given
     * X.509-encoded, base64 public key. A key that can't be read fails every purchase.
     */
    private static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // A null or empty key, data string or signature fails at once, before any decoding.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Log.w(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        try {
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            // The signed bytes are the UTF-8 encoding of the exact purchase string the store sent,
            // so that string must reach here unchanged.
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(TAG, "Purchase verification failed: " + e);
            return false;
        }
    }

    /**
     * The exception is unchecked and fires before any async flag is set, so a refused call leaves
     * no flag behind.
     */
    private void checkSetupDone(String operation) {
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * The check and the set happen under one lock, so two threads cannot both start an operation.
     */
    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        synchronized (mAsyncInProgressLock) {
            if (mAsyncInProgress) {
                throw new IabAsyncInProgressException("Can't start async operation (" + operation
                        + ") because another async operation (" + mAsyncOperation + ") is in progress.");
            }
            mAsyncOperation = operation;
            mAsyncInProgress = true;
        }
    }

    /**
     * Clearing has no effect when nothing is running, which lets every early-return path call it.
     */
    private void flagEndAsync() {
        synchronized (mAsyncInProgressLock) {
            mAsyncOperation = "";
            mAsyncInProgress = false;
        }
    }
}
