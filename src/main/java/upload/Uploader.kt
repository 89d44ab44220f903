/*
 * Gives upload work access to the EventStore; EventStoreTest runs it as the kind 28 payload.
 */
package upload

import persistence.EventStore

class Uploader(val eventStore: EventStore)
