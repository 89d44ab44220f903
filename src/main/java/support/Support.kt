package support

import io.sentry.cache.PersistingScopeObserver
import java.net.URL
import model.BatchedRequest

// One upload: [body] is posted to [url], with [apiKey] when there is one.
class HttpRequest(val url: URL, val body: BatchedRequest, val apiKey: String? = null)

// Converts the breadcrumbs that [observer] persists.
class BreadcrumbConverter(val observer: PersistingScopeObserver)
