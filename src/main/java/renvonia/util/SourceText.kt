package renvonia.util

/**
 * A file's text with its line starts, mapping between UTF-16 offsets, (line, column) pairs and the
 * UTF-8 / UTF-32 columns that parsers and indexes report.
 */
class SourceText(val text: String) {
    /**
     * Every '\n' starts a line, so text ending in a newline has an empty last line; "a\nb" gives
     * starts [0, 2].
     */
    private val lineStarts: IntArray = buildList {
        add(0)
        text.forEachIndexed { i, c -> if (c == '\n') add(i + 1) }
    }.toIntArray()

    val lineCount: Int get() = lineStarts.size

    /** UTF-16 offset of (line0, col0); both are clamped into the text. */
    fun offsetUtf16(line0: Int, col0: Int): Int {
        val line = line0.coerceIn(0, lineCount - 1)
        // A column past its line's end runs into the following lines; only the text's end bounds
        // it.
        return (lineStarts[line] + col0.coerceAtLeast(0)).coerceAtMost(text.length)
    }

    /** (line0, col0) of a UTF-16 offset. */
    fun lineColOfOffset(offset: Int): Pair<Int, Int> {
        val clamped = offset.coerceIn(0, text.length)
        var index = lineStarts.binarySearch(clamped)
        if (index < 0) index = -index - 2
        return index to (clamped - lineStarts[index])
    }

    /** The text of a line, without its line break. */
    fun lineAt(line0: Int): String {
        val start = lineStarts[line0]
        return text.substring(start, start + lineLengthUtf16(line0))
    }

    /** Length of a line in UTF-16 units, without its line break. */
    fun lineLengthUtf16(line0: Int): Int {
        val start = lineStarts[line0]
        var end = if (line0 + 1 < lineCount) lineStarts[line0 + 1] - 1 else text.length
        // A '\r' before the '\n' is left out, so CRLF lines measure the same as LF lines.
        if (end > start && text[end - 1] == '\r') end--
        return end - start
    }

    /** The text between two (line, UTF-16 column) positions. */
    fun slice(startLine0: Int, startCol0: Int, endLine0: Int, endCol0: Int): String {
        val start = offsetUtf16(startLine0, startCol0)
        val end = offsetUtf16(endLine0, endCol0)
        // Reversed or empty ranges give an empty string rather than throwing.
        return if (end <= start) "" else text.substring(start, end)
    }

    /**
     * UTF-16 column of a UTF-8 byte column on a line. A byte column inside a character or past the
     * line's end throws [IllegalArgumentException].
     */
    fun utf16ColumnFromUtf8(line0: Int, utf8Col: Int): Int =
        convertColumn(line0, utf8Col) { cp -> if (cp < 0x80) 1 else if (cp < 0x800) 2 else if (cp < 0x10000) 3 else 4 }

    /** UTF-16 column of a code-point column on a line. */
    fun utf16ColumnFromUtf32(line0: Int, utf32Col: Int): Int = convertColumn(line0, utf32Col) { 1 }

    private inline fun convertColumn(line0: Int, column: Int, unitsOf: (Int) -> Int): Int {
        require(line0 in 0 until lineCount && column >= 0) { "position $line0:$column is outside the text" }
        val line = lineAt(line0)
        var units = 0
        var i = 0
        while (units < column) {
            require(i < line.length) { "column $column is past the end of line $line0" }
            val cp = line.codePointAt(i)
            units += unitsOf(cp)
            i += Character.charCount(cp)
        }
        // units overshoots when a UTF-8 column falls inside a letter; "é" takes two bytes, so byte
        // column 1 throws.
        require(units == column) { "column $column is inside a character on line $line0" }
        return i
    }
}
