/*
 * Gets a SafetyNet attestation JWS for the current user and caches it per user id.
 * getSafetyNetStatus returns "" when the user id or API key is missing or empty. Otherwise it
 * returns the cached value, or calls attest with a fresh nonce up to two times, each attempt under
 * a timeout. Success, a Play-services-unavailable result, or failure of both attempts is cached,
 * so later calls for that user skip attestation.
 */
package tech.solnovia.sdk

import android.content.Context
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.safetynet.SafetyNet
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeout
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext

class SafetyNetStatusProvider(
    private val context: Context,
    private val safetyNetApiKeyProvider: () -> String,
    private val userIdProvider: () -> String?
) {
    private val random = SecureRandom()
    /**
     * Values may be "", which stands for a failed or unavailable attestation and is returned
     * as-is.
     */
    private val jwsByUserId = ConcurrentHashMap<String, String>()

    // 24 random bytes followed by the payload
    private fun generateNonce(payload: String): ByteArray =
        ByteArrayOutputStream().use { outputStream ->
            val bytes = ByteArray(24)
            // For payload "userId=abc" the nonce is 24 random bytes plus 10 UTF-8 bytes, 34 bytes
            // in total.
            random.nextBytes(bytes)
            outputStream.write(bytes)
            outputStream.write(payload.toByteArray(Charsets.UTF_8))
            outputStream.toByteArray()
        }

    internal suspend fun getSafetyNetStatus(): String {
        val userId =
            userIdProvider()?.takeIf { it.isNotEmpty() } ?: return ""

        val key = safetyNetApiKeyProvider().takeIf { it.isNotEmpty() } ?: return ""

        // Because "" is cached too, a user whose attestation failed gets "" here without a new
        // attempt.
        jwsByUserId[userId]?.let { return it }

        repeat(DEFAULT_MAX_ATTEMPTS) {
            runCatching {
                // A timeout is caught by runCatching and, with the caller still active, counts as
                // a failed attempt.
                withTimeout(SAFETYNET_PROVIDER_TIMEOUT) {
                    SafetyNet.getClient(context)
                        .attest(generateNonce("userId=$userId"), key)
                        .await()
                        .jwsResult
                }
            }.recoverCatching {
                // an empty result is cached instead of retrying
                if (it is GooglePlayServicesNotAvailableException) {
                    ""
                } else {
                    throw it
                }
            }.onFailure {
                // A cancelled caller stops here, without a retry and with nothing cached
                coroutineContext.ensureActive()
                logger.w(it) {
                    when (it) {
                        is ApiException -> "GoogleApiException, status code: ${it.statusCode}"
                        else -> it.message.orEmpty()
                    }
                }
            }.onSuccess {
                logger.d { "SafetyNet JWS obtained" }
            }.getOrNull()?.also {
                jwsByUserId[userId] = it
                return it
            }
        }

        // Reached only after both attempts failed.
        jwsByUserId[userId] = ""
        return ""
    }

    companion object : WithLogger() {
        private const val DEFAULT_MAX_ATTEMPTS = 2
        /**
         * Milliseconds, so one call can wait about 20 seconds across two attempts.
         */
        private const val SAFETYNET_PROVIDER_TIMEOUT = 10000L
    }
}
