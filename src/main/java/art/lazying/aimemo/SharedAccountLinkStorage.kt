/*
 * Contract for keeping one pending link attempt and reporting the current link session.
 * saveAccountLink declares the key store, cipher, I/O and JSON exceptions it may throw, and
 * SharedAccountLink treats any of them as a failed start.
 */
package art.lazying.aimemo

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

import org.json.JSONException

/** Encrypted storage for pending account link attempts. */
interface SharedAccountLinkStorage {
    fun loadAccountLink(): SharedLinkAttempt?

    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
        JSONException::class,
    )
    fun saveAccountLink(attempt: SharedLinkAttempt)
    /**
     * SharedAccountLink always passes the generation of the attempt it loaded or created.
     */
    fun clearAccountLink(generation: String)
    /**
     * Sessions are compared with == across calls, so equal sessions must compare equal for an
     * attempt to stay current.
     */
    fun linkSession(): SharedLinkSession?
}
