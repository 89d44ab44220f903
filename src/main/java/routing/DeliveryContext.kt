package routing

// One transport context: where a batch of events goes, and how urgently.
data class DeliveryContext(val backendName: String, val extras: String?, val priority: Int)
