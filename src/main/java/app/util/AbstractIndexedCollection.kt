package app.util

/** Base of AbstractIndexedList: Kotlin's read-only AbstractCollection. */
internal abstract class AbstractIndexedCollection<E> protected constructor() : AbstractCollection<E>()
