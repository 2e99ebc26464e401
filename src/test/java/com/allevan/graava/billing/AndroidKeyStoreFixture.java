/*
 * Registers a JCA provider named AndroidKeyStore that maps its KeyStore service to the nested
 * Store and its RSA KeyPairGenerator service to the nested Generator. Generator makes an ordinary
 * 2048-bit RSA pair and files the private key, with a KeyCertificate carrying the public key, in
 * the static ENTRIES map under the alias from the KeyPairGeneratorSpec. Store reads, lists and
 * deletes entries in that same map. install() has to run before the code under test asks for the
 * provider, and entries stay in the map across install() calls for as long as this class stays
 * loaded.
 */
package com.allevan.graava.billing;

import android.security.KeyPairGeneratorSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test-only stand-in for the device's "AndroidKeyStore" provider, which Robolectric does not have: RSA key pairs
 * made through a KeyPairGeneratorSpec are kept in memory under their alias, as the device keeps them in its store.
 */
public final class AndroidKeyStoreFixture {
    /**
     * One map shared by every Generator and Store instance. The map is keyed by alias, so
     * generating the same alias again replaces the earlier entry.
     */
    private static final Map<String, KeyStore.PrivateKeyEntry> ENTRIES = new ConcurrentHashMap<>();

    public static void install() {
        // Replaced each time, so the provider's classes are those of the current Robolectric sandbox.
        Security.removeProvider("AndroidKeyStore");
        // The provider names its implementations by class name, and the JCA framework creates them
        // reflectively; both nested classes are public and static with implicit no-argument
        // constructors, which that needs.
        Security.addProvider(new java.security.Provider("AndroidKeyStore", "1.0", "in-memory test key store") {
            {
                put("KeyStore.AndroidKeyStore", Store.class.getName());
                put("KeyPairGenerator.RSA", Generator.class.getName());
            }
        });
    }

    public static class Generator extends KeyPairGeneratorSpi {
        private String alias;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            // Only the spec-based initialize is supported, since the alias comes from the spec.
            throw new UnsupportedOperationException("AndroidKeyStore needs a KeyPairGeneratorSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            // Any other parameter type throws ClassCastException. The spec's key size is ignored,
            // and generateKeyPair always makes 2048-bit keys.
            alias = ((KeyPairGeneratorSpec) params).getKeystoreAlias();
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                // This provider also registers KeyPairGenerator.RSA, but addProvider appends it
                // after the existing providers, so this lookup resolves to an earlier RSA provider
                // rather than back to Generator.
                KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
                rsa.initialize(2048);
                KeyPair pair = rsa.generateKeyPair();
                // The entry must hold a certificate chain of at least one certificate, hence the
                // KeyCertificate. If initialize was never called, alias is null and
                // ConcurrentHashMap rejects the null key, which surfaces as IllegalStateException.
                ENTRIES.put(alias, new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[]{new KeyCertificate(pair.getPublic())}));
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static class Store extends KeyStoreSpi {
        /**
         * An unknown alias yields null, which KeyStore.getEntry passes on to its caller.
         */
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) { return ENTRIES.get(alias); }
        @Override public Key engineGetKey(String alias, char[] password) { return ENTRIES.containsKey(alias) ? ENTRIES.get(alias).getPrivateKey() : null; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return ENTRIES.containsKey(alias) ? ENTRIES.get(alias).getCertificateChain() : null; }
        @Override public Certificate engineGetCertificate(String alias) { return ENTRIES.containsKey(alias) ? ENTRIES.get(alias).getCertificate() : null; }
        /**
         * No creation time is kept for an entry.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        /**
         * Deleting an unknown alias is a no-op.
         */
        @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(ENTRIES.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }
        @Override public int engineSize() { return ENTRIES.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return ENTRIES.containsKey(alias); }
        /**
         * Every entry is a key entry; trusted-certificate entries are never stored.
         */
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
        /**
         * Loading is accepted and does nothing, so the usual KeyStore.load(null) call before first
         * use succeeds and leaves the map as it is.
         */
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    // Carries the public key of a pair, as the device's self-signed certificate does.
    static class KeyCertificate extends Certificate {
        private final PublicKey key;

        KeyCertificate(PublicKey key) {
            // The certificate type string only labels these objects.
            super("AndroidKeyStoreFixture");
            this.key = key;
        }

        /**
         * The encoding is the public key's own bytes, not a certificate structure.
         */
        @Override public byte[] getEncoded() { return key.getEncoded(); }
        /**
         * Verification accepts any key without checking a signature.
         */
        @Override public void verify(PublicKey k) { }
        @Override public void verify(PublicKey k, String sigProvider) { }
        @Override public String toString() { return "KeyCertificate " + key.getAlgorithm(); }
        @Override public PublicKey getPublicKey() { return key; }
    }
}
