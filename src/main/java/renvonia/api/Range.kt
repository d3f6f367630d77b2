package renvonia.api

public data class Range(val start: Loc, val end: Loc) {
    /** True if (line0, col0) falls within [start, end). */
    public fun contains(line0: Int, col0: Int): Boolean {
        // Start is inclusive and end exclusive, so a range where start equals end contains no
        // position.
        val afterStart = line0 > start.line0 || (line0 == start.line0 && col0 >= start.col0)
        val beforeEnd  = line0 < end.line0   || (line0 == end.line0   && col0 <  end.col0)
        return afterStart && beforeEnd
    }

    /**
     * True if [line0] lies within this range's lines and the range covers at
     * least one column on it. An empty single-line range covers no line, and
     * a range ending at column 0 doesn't cover its last line.
     */
    public fun containsLine(line0: Int): Boolean {
        // Lines outside the span are rejected first, so a reversed range, where end precedes
        // start, covers no line at all.
        if (line0 < start.line0 || line0 > end.line0) return false
        if (start.line0 == end.line0) return start.col0 < end.col0
        if (line0 == end.line0) return end.col0 > 0
        return true
    }
}
