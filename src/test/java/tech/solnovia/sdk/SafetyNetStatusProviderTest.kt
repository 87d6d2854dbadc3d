/*
 * Tests SafetyNetStatusProvider against a mocked SafetyNet client, which a static mock of
 * SafetyNet.getClient returns for the mocked context. With no user or an empty key, the provider
 * gives an empty string without attesting. A JWS is kept per user, so a second call does not
 * attest again. A call cancelled while attesting keeps nothing. After a failed attestation the
 * provider gives an empty string and attests again on the next call.
 */
package tech.solnovia.sdk

import android.content.Context
import com.google.android.gms.safetynet.SafetyNet
import com.google.android.gms.safetynet.SafetyNetApi
import com.google.android.gms.safetynet.SafetyNetClient
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.mockito.ArgumentMatchers.any
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.times
import org.mockito.Mockito.verify
import org.mockito.Mockito.verifyNoInteractions
import org.mockito.Mockito.`when`

class SafetyNetStatusProviderTest {
    private val context = mock(Context::class.java)
    private val client = mock(SafetyNetClient::class.java)
    /**
     * The static mock lives until closeMock; Mockito allows only one static mock of a class per
     * thread, so it has to be closed after each test.
     */
    private val safetyNet = mockStatic(SafetyNet::class.java).apply {
        `when`<SafetyNetClient> { SafetyNet.getClient(context) }.thenReturn(client)
    }

    @After
    fun closeMock() = safetyNet.close()

    /**
     * The key defaults to a non-empty value, so the user alone decides the early empty answer
     * unless a test passes another key.
     */
    private fun provider(userId: String?, key: String = "key") = SafetyNetStatusProvider(context, { key }, { userId })

    private fun attestationGives(jws: String) {
        val response = mock(SafetyNetApi.AttestationResponse::class.java)
        `when`(response.jwsResult).thenReturn(jws)
        // any() matches whatever arguments the provider passes, and Tasks.forResult gives a task
        // that is already complete.
        `when`(client.attest(any(), any())).thenReturn(Tasks.forResult(response))
    }

    @Test
    fun noUserOrKeyGivesEmptyWithoutAttesting() = runBlocking<Unit> {
        assertEquals("", provider(null).getSafetyNetStatus())
        assertEquals("", provider("user", key = "").getSafetyNetStatus())
        verifyNoInteractions(client)
    }

    @Test
    fun jwsIsKeptForTheUser() = runBlocking<Unit> {
        attestationGives("header.payload.signature")
        val provider = provider("user")
        assertEquals("header.payload.signature", provider.getSafetyNetStatus())
        assertEquals("header.payload.signature", provider.getSafetyNetStatus())
        // Two calls and one attest show that the JWS is kept.
        verify(client, times(1)).attest(any(), any())
    }

    @Test
    fun cancelledCallKeepsNothingForTheUser() = runBlocking<Unit> {
        val pending = TaskCompletionSource<SafetyNetApi.AttestationResponse>().task
        `when`(client.attest(any(), any())).thenReturn(pending)
        val provider = provider("user")
        // UNDISPATCHED runs the call until it suspends on the never-completed task, and then it is
        // cancelled; the next call attests afresh and gets the new JWS, so nothing was kept.
        launch(start = CoroutineStart.UNDISPATCHED) { provider.getSafetyNetStatus() }.cancelAndJoin()
        attestationGives("header.payload.signature")
        assertEquals("header.payload.signature", provider.getSafetyNetStatus())
    }

    @Test
    fun twoFailedAttemptsKeepAnEmptyResult() = runBlocking<Unit> {
        // Every attempt fails; two attests for two calls show the empty result is not kept in
        // place of retrying.
        `when`(client.attest(any(), any())).thenReturn(Tasks.forException(RuntimeException("unavailable")))
        val provider = provider("user")
        assertEquals("", provider.getSafetyNetStatus())
        assertEquals("", provider.getSafetyNetStatus())
        verify(client, times(2)).attest(any(), any())
    }
}
