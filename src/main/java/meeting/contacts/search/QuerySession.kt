package meeting.contacts.search

/**
 * One account search: the typed input, the lookup running for it and its answer. Editing the
 * input makes a running lookup stale, so its late answer is refused by [completed] and [failed].
 */
class QuerySession {
    private var input = ""
    private var running: QueryAttempt? = null
    private var phase = QueryPhase.IDLE
    private var candidate: QueryCandidate? = null
    private var selection: QuerySelection? = null
    private var closed = false

    /** Takes new input; false when nothing changed or the session is closed. */
    fun edit(raw: String): Boolean {
        if (closed || raw == input) return false
        input = raw
        running = null
        candidate = null
        selection = null
        phase = QueryPhase.IDLE
        return true
    }

    /** Starts a lookup of the input; null while one runs or when the input is no six-digit account. */
    fun query(): QueryAttempt? {
        if (closed || running != null) return null
        if (!input.matches(Regex("[0-9]{6}"))) {
            phase = QueryPhase.INVALID
            return null
        }
        candidate = null
        selection = null
        phase = QueryPhase.SEARCHING
        return QueryAttempt(input).also { running = it }
    }

    fun completed(attempt: QueryAttempt, result: LookupResult): Boolean {
        if (closed || attempt !== running) return false
        running = null
        when (result) {
            is LookupResult.Found -> {
                candidate = result.candidate
                selection = QuerySelection(result.candidate.targetId)
                phase = QueryPhase.FOUND
            }
            LookupResult.NotFound -> phase = QueryPhase.NOT_FOUND
        }
        return true
    }

    fun failed(attempt: QueryAttempt): Boolean {
        if (closed || attempt !== running) return false
        running = null
        phase = QueryPhase.FAILED
        return true
    }

    fun snapshot(): QuerySnapshot = QuerySnapshot(input, phase, candidate)

    fun selection(): QuerySelection? = selection

    fun isCurrentSelection(selection: QuerySelection): Boolean = !closed && selection === this.selection

    fun close() {
        closed = true
        running = null
        selection = null
    }
}

/** One lookup of [input]; compared by identity. */
class QueryAttempt internal constructor(val input: String)

/** The candidate that a finished lookup selected; compared by identity. */
class QuerySelection internal constructor(val targetId: String)

data class QueryCandidate(val targetId: String, val canRequest: Boolean)

sealed class LookupResult {
    data class Found(val candidate: QueryCandidate) : LookupResult()
    object NotFound : LookupResult()
}

enum class QueryPhase { IDLE, INVALID, SEARCHING, FOUND, NOT_FOUND, FAILED }

data class QuerySnapshot(
    val input: String = "",
    val phase: QueryPhase = QueryPhase.IDLE,
    val candidate: QueryCandidate? = null,
)
