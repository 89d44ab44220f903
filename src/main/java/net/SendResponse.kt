/*
 * The outcome of one upload: the HTTP status, the redirect target if there is one, and the
 * milliseconds to wait.
 */
package net

import java.net.URL

data class SendResponse(val code: Int, val redirect: URL?, val nextRequestWaitMillis: Long)
