package apptentive.com.android.core

/**
 * This exception will be thrown to indicate a serious problem with the Apptentive Android SDK.
 */
class ApptentiveException(message: String, cause: Throwable?) : Exception(message, cause)
