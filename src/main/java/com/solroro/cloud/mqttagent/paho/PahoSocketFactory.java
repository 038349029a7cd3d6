/*
 * Builds a TLS socket factory from three base64-encoded DER inputs. The CA certificate is the only
 * entry in the trust store. The client certificate and its PKCS#8 private key form the single key
 * entry presented to the server. Both stores are created empty in memory with the caller's store
 * type, so nothing is read from files. One password protects the key entry and also unlocks it for
 * the key manager, so it must not be null.
 */
package com.solroro.cloud.mqttagent.paho;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds the SSL socket factory for a secure MQTT connection: it trusts the CA certificate and
 * presents the client certificate and key. Each input is base64 of DER (X.509 certificates, a
 * PKCS#8 key).
 */
public class PahoSocketFactory
{
    public static SSLSocketFactory getSocketFactoryFromBase64(String caCrtBase64, String clientCrtBase64, String clientKeyBase64, String password, String keyStoreType)
            throws UnrecoverableKeyException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
    {
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        Certificate caCrt = certificateFactory.generateCertificate(new ByteArrayInputStream(decode(caCrtBase64)));
        Certificate clientCrt = certificateFactory.generateCertificate(new ByteArrayInputStream(decode(clientCrtBase64)));
        PrivateKey clientKey;
        try
        {
            // The key algorithm comes from the client certificate's public key, so for an RSA
            // certificate the key bytes are parsed as an RSA PKCS#8 key. A key of another
            // algorithm or another encoding fails here.
            clientKey = KeyFactory.getInstance(clientCrt.getPublicKey().getAlgorithm()).generatePrivate(new PKCS8EncodedKeySpec(decode(clientKeyBase64)));
        }
        catch (InvalidKeySpecException ex)
        {
            // Rewrapped so that a bad key surfaces as one of the exceptions this method declares.
            // Only the message of the original is kept.
            throw new UnrecoverableKeyException("Invalid client key: " + ex.getMessage());
        }

        KeyStore trustStore = KeyStore.getInstance(keyStoreType);
        // Loading with a null stream initializes an empty store; without it, setCertificateEntry
        // would fail because the store is not initialized.
        trustStore.load(null, null);
        trustStore.setCertificateEntry("ca", caCrt);
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(trustStore);

        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        keyStore.load(null, null);
        keyStore.setKeyEntry("client", clientKey, password.toCharArray(), new Certificate[] { clientCrt });
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, password.toCharArray());

        SSLContext sslContext = SSLContext.getInstance("TLS");
        // A null SecureRandom makes the context use the platform's default source of randomness.
        sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
        return sslContext.getSocketFactory();
    }

    private static byte[] decode(String base64) throws CertificateException
    {
        // A null input becomes a CertificateException, so a missing client certificate or key is
        // reported the same way as one that does not parse.
        if (base64 == null)
        {
            throw new CertificateException("Missing certificate or key");
        }
        // The MIME decoder ignores line breaks and other non-alphabet characters, so wrapped
        // base64 bodies decode as well as single-line ones.
        return Base64.getMimeDecoder().decode(base64);
    }
}
