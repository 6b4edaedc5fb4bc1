/*
 * Sends each SDK request as a blocking HTTP call with a JSON body to the base URL and returns its
 * status and text. Transport failures are turned into status 0 with a reason instead of throwing.
 */
package ai.openpush.android

import java.net.HttpURLConnection
import java.net.URL

/** The SDK's one HTTP path: JSON requests to the base URL given to [OpenPush.initialize]. */
object OpenPushBridge {
    /** A server answer; status 0 means no answer, and then [body] says why. */
    data class Response(val status: Int, val body: String?)

    @JvmStatic val appId: String? get() = OpenPush.appId
    @JvmStatic val token: String? get() = OpenPush.currentToken

    @JvmStatic
    fun receiptBody(types: List<String>, messageId: String, token: String, appId: String, extra: Map<String, Any?>): String =
        OpenPushPayload.receiptBody(types, messageId, token, appId, extra)

    @JvmStatic
    fun request(method: String, path: String, body: String?): Response {
        // Before initialize there is no base URL, and callers get the no-answer status.
        val base = OpenPush.baseUrl ?: return Response(0, "no base URL")
        return try {
            val connection = URL(base + path).openConnection() as HttpURLConnection
            connection.requestMethod = method
            // Both timeouts are 10 seconds; a timeout throws and ends up as status 0.
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val status = connection.responseCode
            // For status 400 and above the error stream holds the body, which may be null.
            val stream = if (status < 400) connection.inputStream else connection.errorStream
            Response(status, stream?.bufferedReader()?.use { it.readText() })
        } catch (e: Exception) {
            // Any exception, such as an unreachable host or a malformed URL, becomes status 0, and
            // callers treat that as a network failure.
            Response(0, e.message ?: e.toString())
        }
    }
}
