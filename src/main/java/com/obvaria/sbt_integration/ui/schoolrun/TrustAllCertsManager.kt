/*
 * Checks certificate chains against the platform's default trust store: a TrustManagerFactory
 * using the default algorithm is initialised once per instance, and its X509TrustManager performs
 * both the client and the server check, whose exceptions reach the caller.
 */
package com.obvaria.sbt_integration.ui.schoolrun

import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class TrustAllCertsManager: X509TrustManager {
    // Platform trust manager that performs the actual certificate validation
    private val defaultTrustManager: X509TrustManager =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).run {
            init(null as KeyStore?)
            // Construction fails with NoSuchElementException if the factory offers no
            // X509TrustManager.
            trustManagers.filterIsInstance<X509TrustManager>().first()
        }

    override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
        defaultTrustManager.checkClientTrusted(chain, authType)
    }

    override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
        defaultTrustManager.checkServerTrusted(chain, authType)
    }

    override fun getAcceptedIssuers(): Array<out X509Certificate> {
        return arrayOf()
    }
}
