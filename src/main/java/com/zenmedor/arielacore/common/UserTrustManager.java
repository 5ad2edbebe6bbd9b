package com.zenmedor.arielacore.common;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * X509 trust manager that accepts a server chain if the platform CA store trusts it, or failing
 * that, if the per-app PKCS12 store loaded from the cache directory trusts it.
 */
public class UserTrustManager implements X509TrustManager {

    private static final String TAG = Utils.makeTAG(UserTrustManager.class);

    private Context mContext;

    private X509TrustManager defaultTrustManager;
    private X509TrustManager platformTrustManager;
    private KeyStore appKeyStore;
    private File keyStoreFile;

    protected ArrayList<X509TrustManager> x509TrustManagers = new ArrayList<X509TrustManager>();

    public UserTrustManager(Context context) {
        File ctx = context.getCacheDir();
        mContext = context;

        // Order matters: the trust managers built by getTrustManager are initialised from
        // appKeyStore, so the store must be loaded first.
        appKeyStore = loadAppKeyStore();
        defaultTrustManager = getTrustManager();
        platformTrustManager = loadPlatformTrustManager();
    }

    private static X509TrustManager loadPlatformTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system default trust anchors.
            factory.init((KeyStore) null);
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    return (X509TrustManager) trustManager;
                }
            }
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "loadPlatformTrustManager()", e);
        }
        // Null when no X509 manager is found or the factory fails; checkServerTrusted then skips
        // straight to the app store.
        return null;
    }

    private KeyStore loadAppKeyStore() {
        KeyStore keyStore = null;

        try {
            keyStore = KeyStore.getInstance("PKCS12");
        } catch (KeyStoreException e) {
            Log.e(TAG, "loadAppKeyStore()", e);
            return null;
        }

        try {
            // Initialises an empty store first so a usable, empty KeyStore is still returned when
            // the file is absent or its password is wrong.
            keyStore.load(null, null);
        } catch (NoSuchAlgorithmException | CertificateException | IOException e) {
            Log.e(TAG, "loadAppKeyStore(" + keyStoreFile + ")", e);
        }

        FileInputStream is = null;

        try {
            File fileDir = mContext.getCacheDir();
            keyStoreFile = new File(fileDir + File.separator + "user_custom_certificate.pfx");
            // An unset password becomes an empty char array, not null, when the file is opened.
            String pwd = Utils.getSharedStringValue(mContext, "setting_key_certificate_password", "");
            is = new FileInputStream(keyStoreFile);

            keyStore.load(is, pwd.toCharArray());
        } catch (NoSuchAlgorithmException | CertificateException | IOException e) {
            Log.e(TAG, "loadAppKeyStore(" + keyStoreFile + ") - exception loading file key store",
                    e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e(TAG, "loadAppKeyStore(" + keyStoreFile + ") - exception closing file key"
                            + " store input stream", e);
                }
            }
        }

        return keyStore;
    }

    private X509TrustManager getTrustManager() {

        TrustManagerFactory trustManagerFactory = null;

        try {
            trustManagerFactory = TrustManagerFactory.getInstance("X509");
            trustManagerFactory.init(appKeyStore);
            TrustManager trustManagers[] = trustManagerFactory.getTrustManagers();
            for (TrustManager trustManager : trustManagers) {
                if (trustManager instanceof X509TrustManager) {
                    x509TrustManagers.add((X509TrustManager) trustManager);
                }
            }
            // Throws on an empty list, which the catch turns into a null return; the list itself
            // may hold several managers and all are tried in checkServerTrusted.
            return x509TrustManagers.get(0);
        } catch (Exception e) {
            Log.e(TAG, "getTrustManager(" + appKeyStore + ")", e);
        }

        return null;
    }

    public SSLSocketFactory getSocketFactory() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // This object is the only trust manager, so every server chain goes through
            // checkServerTrusted below.
            TrustManager[] trust = new TrustManager[]{ this };
            String pwd = Utils.getSharedStringValue(mContext, "setting_key_certificate_password", "");
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The key store password must match the one used to load the file, or init fails and
            // the method returns null.
            keyManagerFactory.init(appKeyStore, pwd.toCharArray());
            KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();
            context.init(keyManagers, trust, new SecureRandom());
            return context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "getSocketFactory: exception = " + e.toString());
            return null;
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String s) {
        Log.e(TAG, "checkClientTrusted: called" );
        try {
            // A rejection is logged and swallowed, so the method never throws; if
            // defaultTrustManager is null this throws NullPointerException instead.
            defaultTrustManager.checkClientTrusted(x509Certificates, s);
        } catch (CertificateException e) {
            Log.e(TAG, "checkClientTrusted: exception = " + e.toString());
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String s)
            throws CertificateException {
        // Keeps the first failure seen, preferring the platform one, so the rethrown reason is the
        // most informative.
        CertificateException failure = null;
        if (platformTrustManager != null) {
            try {
                platformTrustManager.checkServerTrusted(x509Certificates, s);
                return;
            } catch (CertificateException e) {
                failure = e;
            }
        }
        for (X509TrustManager tm : x509TrustManagers) {
            try {
                tm.checkServerTrusted(x509Certificates, s);
                return;
            } catch (CertificateException e) {
                if (failure == null) {
                    failure = e;
                }
            }
        }
        // Reached only when no manager accepted the chain.
        throw failure != null ? failure : new CertificateException("No trust manager available");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        ArrayList<X509Certificate> list = new ArrayList<X509Certificate>();

        // Lists only issuers from the app store, not platform CAs.
        for (X509TrustManager tm : x509TrustManagers) {
            list.addAll(Arrays.asList(tm.getAcceptedIssuers()));
        }

        return list.toArray(new X509Certificate[list.size()]);
    }
}
