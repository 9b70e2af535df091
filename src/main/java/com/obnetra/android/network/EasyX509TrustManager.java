/*
 * Wraps the platform's default X509 trust manager. The constructor keeps the first manager that
 * the default factory returns for the given keystore. Client checks and the accepted issuer list
 * pass straight through to it.
 */
package com.obnetra.android.network;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that reorders the server certificate chain before delegating
 * the checks to the platform's default trust manager.
 */
public class EasyX509TrustManager implements X509TrustManager {

	private X509TrustManager standardTrustManager = null;

	public EasyX509TrustManager(KeyStore keystore)
			       throws NoSuchAlgorithmException, KeyStoreException {
    
		super();
		TrustManagerFactory factory =
			TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null keystore makes the factory use the platform's default trusted certificates.
		factory.init(keystore);

		TrustManager[] trustmanagers = factory.getTrustManagers();
		if (trustmanagers.length == 0) {
			throw new NoSuchAlgorithmException("no trust manager found");
		}
		// Only the first manager is kept; it is cast to X509TrustManager.
		this.standardTrustManager = (X509TrustManager) trustmanagers[0];
	}

	public void checkClientTrusted(X509Certificate[] certs, String authType)
			throws CertificateException {
		this.standardTrustManager.checkClientTrusted(certs, authType);
	}

	public void checkServerTrusted(X509Certificate[] certs, String authType)
			throws CertificateException {

		if (certs.length > 1) {
			// order certificates from bottom to top
			for (int nSelected = 0; nSelected < certs.length; nSelected++) {
				int allOK = nSelected;

				for (int nCurrent = nSelected + 1; nCurrent < certs.length;
					     nCurrent++) {
					if (certs[nSelected].getIssuerDN()
							.equals(certs[nCurrent].getSubjectDN())) {
						if (nCurrent != nSelected + 1) {
							X509Certificate certHelper = certs[nCurrent];
							certs[nCurrent] = certs[nSelected + 1];
							certs[nSelected + 1] = certHelper;
						}

						// -1 records that an issuer was found. Without a match, allOK keeps its
						// index and the outer loop stops, so a root or an unrelated certificate
						// ends the sorting.
						allOK = -1;

						break;
					}
				}

				if (allOK != -1)
					break;
			}
		}

		this.standardTrustManager.checkServerTrusted(certs, authType);
	}

	public X509Certificate[] getAcceptedIssuers() {
		return this.standardTrustManager.getAcceptedIssuers();
	}
}
