// Stand-in for the monitoring SDK's gesture listener: the transaction of its current gesture.
package io.sentry.android.core.internal.gestures

import io.sentry.ITransaction

class g_2(var transaction: ITransaction? = null)
