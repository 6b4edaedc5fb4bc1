package ai.openpush.android

import java.util.Date

/** How a verification code is sent. */
enum class OpenPushVerifyChannel { AUTO, SMS, WHATSAPP }

/** Where a verification stands. */
enum class OpenPushVerificationStatus { PENDING, APPROVED, CANCELED, EXPIRED }

/** A phone verification as the server reports it. */
data class OpenPushVerification(
    val id: String,
    val maskedNumber: String,
    val channel: OpenPushVerifyChannel,
    val status: OpenPushVerificationStatus,
    val attempts: Int,
    val expiresAt: Date?,
)

/** Why a verification call failed; [code] holds the server's codes and NETWORK for no answer. */
data class OpenPushVerifyError(val code: Code, val message: String) {
    enum class Code { NO_CREDIT, NETWORK, INVALID_PHONE, INVALID_CODE, MAX_ATTEMPTS, EXPIRED, NOT_FOUND, NOT_PENDING, UNKNOWN }
}

sealed class OpenPushVerifyResult {
    data class Success(val verification: OpenPushVerification) : OpenPushVerifyResult()
    data class Failure(val error: OpenPushVerifyError) : OpenPushVerifyResult()
}
