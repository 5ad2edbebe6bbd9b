package com.zenmedor.arielacore.common;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class ArielaTrustManager implements X509TrustManager {
    private static final String TAG = Utils.makeTAG(ArielaTrustManager.class);

    private static String KEYSTORE_FILE = "KeyStore.bks";

    private X509TrustManager defaultTrustManager;
    private KeyStore appKeyStore;
    private File keyStoreFile;

    public ArielaTrustManager(Context context, String ksFileName) {
        // set up the trust manager backed by an application-specific key store
        File fileDir = context.getCacheDir();
        if (TextUtils.isEmpty(ksFileName)) {
            ksFileName = KEYSTORE_FILE;
        }
        keyStoreFile = new File(fileDir + File.separator + ksFileName);

        appKeyStore = loadAppKeyStore();
        defaultTrustManager = getTrustManager();
    }

    public ArielaTrustManager(Context context) {
        // set up the trust manager backed by an application-specific key store
        File fileDir = context.getCacheDir();
        keyStoreFile = new File(fileDir + File.separator + KEYSTORE_FILE);

        appKeyStore = loadAppKeyStore();
        defaultTrustManager = getTrustManager();
    }

    /**
     * Loads the locally stored application key store
     */
    private KeyStore loadAppKeyStore() {
        KeyStore localTrustStore;
        try {
            localTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        } catch (KeyStoreException e) {
            Log.e(TAG, "getAppKeyStore()", e);
            return null;
        }
        try {
            localTrustStore.load(null, null);
        } catch (NoSuchAlgorithmException | CertificateException | IOException e) {
            Log.e(TAG, "getAppKeyStore(" + keyStoreFile + ")", e);
        }
        InputStream in = null;
        try {
            in = new FileInputStream(keyStoreFile);
            localTrustStore.load(in, "MTM".toCharArray());
        } catch (NoSuchAlgorithmException | CertificateException | IOException e) {
            Log.e(TAG, "getAppKeyStore(" + keyStoreFile + ") - exception loading file key store", e);
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e(TAG, "getAppKeyStore(" + keyStoreFile + ") - exception closing file key store input stream", e);
                }
            }
        }
        return localTrustStore;
    }

    /**
     * Returns a X509 trust manager that is built for the keyStore
     * instantiated in the constructor.
     */
    private X509TrustManager getTrustManager() {
        X509TrustManager x509tm = null;
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
            tmf.init(appKeyStore);

            TrustManager tms[] = tmf.getTrustManagers();
            for (TrustManager tm : tms) {
                if (tm instanceof X509TrustManager) {
                    x509tm = (X509TrustManager) tm;
                    break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getTrustManager(" + appKeyStore + ")", e);
        }
        return x509tm;
    }

    public SSLSocketFactory getSocketFactory() {
        SSLContext context = null;
        try {
            context = SSLContext.getInstance("TLS");
            TrustManager[] tmlist = {this};
            context.init(null, tmlist, new SecureRandom());
            return context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "getSocketFactory: exception = " + e.toString());
        }

        return null;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        Log.e(TAG, "checkClientTrusted: called");
        try {
            defaultTrustManager.checkClientTrusted(chain, authType);
        } catch (CertificateException ce) {
            Log.e(TAG, "checkClientTrusted: exception = " + ce.toString());
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        Log.e(TAG, "checkServerTrusted: called");
        try {
            defaultTrustManager.checkServerTrusted(chain, authType);
        } catch (CertificateException ce) {
            Log.e(TAG, "checkServerTrusted: defaultTrustManager failed", ce);
            interactCert(chain, authType, ce);
        }
    }

    void interactCert(X509Certificate[] chain, String authType, CertificateException ce) throws CertificateException {
        storeCert(chain[0]);     // automatically add cert
    }

    void storeCert(String sName, Certificate cert) {
        try {
            Log.e(TAG, "~~~~alias = " + sName + " cert = " +cert.toString());
            appKeyStore.setCertificateEntry(sName, cert);
        } catch (Exception e) {
            Log.e(TAG, "storeCert(" + cert + ")", e);
            return;
        }
        keyStoreUpdated();
    }

    void keyStoreUpdated() {
        // update trust manager
        defaultTrustManager = getTrustManager();

        // store to file
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(keyStoreFile);
            appKeyStore.store(fout, "MTM".toCharArray());
        } catch (Exception e) {
            Log.e(TAG, "storeCert(" + keyStoreFile + ")", e);
        } finally {
            if (null != fout) {
                try {
                    fout.close();
                } catch (IOException e) {
                    Log.e(TAG, "storeCert(" + keyStoreFile + ")", e);
                }
            }
        }
    }


    private void storeCert(X509Certificate cert) {
        String sSubjectName;
        sSubjectName = cert.getSubjectDN().toString();
        storeCert(sSubjectName, cert);

    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return defaultTrustManager.getAcceptedIssuers();
    }
}
