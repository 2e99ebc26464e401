/*
 * Keeps a local record of which in-app products are owned and until when, for use by the feature
 * checks. Each record is a shared-preferences entry. Its key is the Base64 SHA-256 digest of the
 * product id. Its value is the expiry time in milliseconds, encrypted with an RSA key pair held in
 * the Android Keystore. The single instance opens the keystore, creates the key pair if it is
 * absent, then loads unexpired records into an in-memory set that the purchase query methods read.
 * setInventory and storeItemPurchased write or delete stored entries from billing results.
 */
package com.allevan.graava.utils.inAppBilling;

import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.allevan.graava.Graava;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

public class IabKeyStore {

    private static String TAG = IabKeyStore.class.getSimpleName();
    /**
     * Alias of the keystore key pair; the same alias is used to create the pair, to encrypt values
     * and to decrypt them.
     */
    private static String KEY_NAME = "IabKey";
    private static IabKeyStore instance;
    /**
     * Products with a stored, unexpired record. It is filled at construction and by
     * storeItemPurchased, and read by every purchase query.
     */
    private Set<InAppProduct> purchasedProducts;
    private KeyStore keyStore;
    private Inventory inventory;

    /**
     * The order matters: the keystore must be loaded before the alias can be checked, and the key
     * pair must exist before stored values can be decrypted. Any exception is only logged.
     */
    private IabKeyStore() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            createKeyPairIfNeeded();
            loadPurchasedItemsFromKeyStore();
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Creates the instance on the first call, so the keystore work and the reading of preferences
     * run then.
     */
    public static IabKeyStore getInstance() {
        if (instance == null) {
            instance = new IabKeyStore();
        }
        return instance;
    }

    public Inventory getInventory() {
        return inventory;
    }

    /**
     * Each PURCHASED entry is stored with an expiry one year after its purchase time. Any other
     * state deletes that SKU's stored entry.
     */
    public void setInventory(Inventory inventory) {
        this.inventory = inventory;


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Graava.getAppContext());

        for (Purchase purchase : inventory.getAllPurchases()) {
            //if the purchase state is purchased then save else remove
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                //only when purchase state is purchased calculate the expiration date
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(purchase.getPurchaseTime());
                // One calendar year is added, so a purchase made on 5 March expires on 5 March of
                // the next year, whatever the year's length.
                calendar.add(Calendar.YEAR, 1);
                long expirationDateTimeMilliSeconds = calendar.getTimeInMillis();
                storeItemPurchased(purchase.getSku(), expirationDateTimeMilliSeconds);
            } else {
                //we don't need the expiration date we need to remove that purchase
                removeEntryForProduct(purchase.getSku(), prefs);
            }
        }
    }

    /**
     * SKUs that do not match a product are ignored. An expiry that has already passed is neither
     * stored nor added to the in-memory set.
     */
    public void storeItemPurchased(String sku, long expirationDateMilliSeconds) {

        //make sure we support this product
        InAppProduct product = InAppProduct.fromString(sku);
        if (product == null) {
            return;
        }

        //do not save it if it already expired
        if (expirationDateMilliSeconds > System.currentTimeMillis()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Graava.getAppContext());

            String finalKey = encryptString(sku, true);
            String finalValue = encryptString(String.valueOf(expirationDateMilliSeconds), false);
            // commit writes synchronously here, while removeEntryForProduct uses the asynchronous
            // apply.
            prefs.edit().putString(finalKey, finalValue).commit();
            purchasedProducts.add(product);
        }
    }

    /**
     * Each feature check also returns true when the premium pack is owned.
     */
    public boolean watermarkRemovePurchased() {
        return purchasedProducts.contains(InAppProduct.WATERMARK) || premiumPackPurchased();
    }

    public boolean hdVideoPurchased() {
        return purchasedProducts.contains(InAppProduct.HDVIDEO) || premiumPackPurchased();
    }

    public boolean durationPurchased() {
        return purchasedProducts.contains(InAppProduct.DURATION) || premiumPackPurchased();
    }

    public boolean premiumPackPurchased() {
        return purchasedProducts.contains(InAppProduct.PACK);
    }

    /**
     * A product whose stored expiry lies in the future is counted as owned. A past expiry has its
     * entry deleted. Entries that are missing or can't be read are skipped.
     */
    private void loadPurchasedItemsFromKeyStore() {
        purchasedProducts = new HashSet<>();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Graava.getAppContext());

        for (InAppProduct product : InAppProduct.values()) {
            Long expirationDate = getExpirationDateMillisForPurchasedProduct(product.id, prefs);
            if (expirationDate != null) {
                if (expirationDate > System.currentTimeMillis()) {
                    purchasedProducts.add(product);
                } else {
                    removeEntryForProduct(product.id, prefs);
                }
            }
        }
    }

    /**
     * Finds the entry by hashing the id the same way it was stored. It returns null when the entry
     * is absent, can't be decrypted, or isn't a number.
     */
    private Long getExpirationDateMillisForPurchasedProduct(String productId, SharedPreferences prefs) {

        String finalKey = encryptString(productId, true);
        String finalValue = prefs.getString(finalKey, null);

        // decryptString returns null for null input, so a missing entry ends up as null here
        // without trying to decrypt.
        finalValue = decryptString(finalValue);
        if (finalValue == null) {
            return null;
        } else {
            try {
                Long expirationDate = Long.parseLong(finalValue);
                return expirationDate;
            } catch (NumberFormatException e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
        return null;
    }

    /**
     * The key must be hashed exactly as in storeItemPurchased, or the entry won't be found.
     */
    private void removeEntryForProduct(String productId, SharedPreferences prefs) {
        String finalkey = encryptString(productId, true);
        prefs.edit().remove(finalkey).apply();
    }


    /**
     * Generates a new RSA key pair entry in the Android Keystore by
     * using the KeyPairGenerator API, unless one already exists.
     */
    private void createKeyPairIfNeeded() {
        // Failures are logged and reported to Crashlytics. Later encryptString and decryptString
        // calls then return null if the pair is still missing.
        try {
            // Check if we have already generated a key pair.
            if (!keyStore.containsAlias(KEY_NAME)) {
                // Generate a key pair for encryption
                Calendar start = Calendar.getInstance();
                Date startDate = start.getTime();
                Calendar end = Calendar.getInstance();
                // The self-signed certificate for the pair is valid from now until 50 years from
                // now.
                end.add(Calendar.YEAR, 50);
                Date endDate = end.getTime();
                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(
                        Graava.getAppContext())
                        .setAlias(KEY_NAME)
                        .setStartDate(startDate)
                        .setEndDate(endDate)
                        .setSubject(new X500Principal("CN=Graava"))
                        .setSerialNumber(BigInteger.ONE)
                        .build();
                KeyPairGenerator kpg = KeyPairGenerator.getInstance(
                        "RSA", "AndroidKeyStore");
                kpg.initialize(spec);
                kpg.generateKeyPair();
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            Crashlytics.getInstance().core.logException(e);
        }

    }

    /*
    If isKey is true the value is hashed with SHA-256, otherwise it is encrypted
    with the public key of the key pair saved in the keystore
     */
    private String encryptString(String value, boolean isKey) {
        // Stays null when the value is null or when any step fails.
        String finalValue = null;
        if (value != null) {
            if (isKey) {

                try {
                    MessageDigest md = MessageDigest.getInstance("SHA-256");
                    byte[] messageDigest = md.digest(value.getBytes("UTF-8"));
                    // DEFAULT Base64 inserts line breaks; removing them gives a single-line key.
                    // The digest is deterministic, so the same id always maps to the same key,
                    // which is how later lookups find the entry.
                    finalValue = Base64.encodeToString(messageDigest, Base64.DEFAULT).replace("\n", "");
                } catch (NoSuchAlgorithmException | UnsupportedEncodingException e1) {
                    //do nothing
                }
            } else {

                try {
                    // Only the public key is needed to encrypt; it is read from the certificate of
                    // the keystore entry.
                    KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(KEY_NAME, null);
                    RSAPublicKey publicKey = (RSAPublicKey) privateKeyEntry.getCertificate().getPublicKey();

                    // Encrypt the text
                    Cipher inputCipher;
                    // Below Android N, the AndroidOpenSSL provider is named explicitly; from N on,
                    // the default provider is used.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        inputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    } else {
                        inputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
                    }

                    inputCipher.init(Cipher.ENCRYPT_MODE, publicKey);

                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    CipherOutputStream cipherOutputStream = new CipherOutputStream(
                            outputStream, inputCipher);
                    cipherOutputStream.write(value.getBytes("UTF-8"));
                    // Closing the stream runs the final RSA block; the output is empty until this
                    // close.
                    cipherOutputStream.close();

                    // Unlike keys, the encrypted value keeps Base64's line breaks; Base64.decode
                    // in decryptString accepts them.
                    finalValue = Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);

                } catch (Exception e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                    Crashlytics.getInstance().core.logException(e);
                }

            }
        }

        return finalValue;
    }

    /**
     * Reverses the value path of encryptString with the private key. It returns null for null
     * input or on any failure.
     */
    private String decryptString(String value) {

        if (value == null) {
            return null;
        } else {
            String finalValue = null;
            try {
                KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(KEY_NAME, null);

                Cipher output;
                // From Android M on, the default provider is used; below M, AndroidOpenSSL is
                // named, matching the encrypt side's provider choice for older versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    output = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    output.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());
                } else {
                    output = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
                    RSAPrivateKey privateKey = (RSAPrivateKey) privateKeyEntry.getPrivateKey();
                    output.init(Cipher.DECRYPT_MODE, privateKey);
                }

                CipherInputStream cipherInputStream = new CipherInputStream(
                        new ByteArrayInputStream(Base64.decode(value, Base64.DEFAULT)), output);

                // Reads the plaintext one byte at a time into a list, then copies it into an array
                // for UTF-8 decoding.
                ArrayList<Byte> values = new ArrayList<>();
                int nextByte;
                while ((nextByte = cipherInputStream.read()) != -1) {
                    values.add((byte) nextByte);
                }

                byte[] bytes = new byte[values.size()];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = values.get(i);
                }

                finalValue = new String(bytes, 0, bytes.length, "UTF-8");
            } catch (Exception e) {

                Log.e(TAG, Log.getStackTraceString(e));
                Crashlytics.getInstance().core.logException(e);
            }

            return finalValue;
        }
    }
}
