// Stand-in for the monitoring SDK's id: EMPTY_ID, or a new random one.
package io.sentry.protocol

import java.util.UUID

data class SentryId(val uuid: UUID = UUID.randomUUID()) {
    companion object {
        val EMPTY_ID = SentryId(UUID(0, 0))
    }
}
