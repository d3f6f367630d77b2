/*
 * Decodes raw SCIP protobuf bytes into the retained index subset, one message level at a time. The
 * top-level loop reads each tag and passes the metadata or document payload to its own sub-parser.
 * Each sub-parser opens a fresh ScipWireReader over just that slice and skips unknown fields by
 * wire type. Documents decode their occurrences, whose range arrives either as a deprecated packed
 * list or as one of two structured messages. Absent fields keep their defaults, a repeated scalar
 * field overwrites the earlier value, and parse wraps any other Exception so callers see one
 * exception type.
 */
package renvonia.index.scip

import kotlin.text.Charsets

internal object ScipIndexParser {
    /**
     * Parses a complete SCIP index, wrapping any unexpected decode failure in [ScipParseException].
     * A [ScipParseException] raised while decoding propagates unchanged.
     */
    fun parse(bytes: ByteArray): ScipIndex {
        return try {
            parseIndex(bytes)
        } catch (exception: ScipParseException) {
            throw exception
        } catch (exception: Exception) {
            throw ScipParseException("Failed to parse SCIP index bytes: ${exception.message}", exception)
        }
    }

    private fun parseIndex(bytes: ByteArray): ScipIndex {
        val reader = ScipWireReader(bytes)
        var encoding = ScipTextEncoding.UNSPECIFIED
        val documents = mutableListOf<ScipDocument>()
        while (reader.hasRemaining()) {
            val tag = reader.readTag()
            when (tag.fieldNumber) {
                // If metadata appears more than once, the encoding from the last occurrence wins,
                // while documents accumulate in the order they are read.
                1 -> encoding = parseMetadata(reader.readLengthDelimited())
                2 -> documents += parseDocument(reader.readLengthDelimited())
                else -> reader.skipField(tag.wireType)
            }
        }
        return ScipIndex(textDocumentEncoding = encoding, documents = documents)
    }

    private fun parseMetadata(bytes: ByteArray): ScipTextEncoding {
        val reader = ScipWireReader(bytes)
        var encoding = ScipTextEncoding.UNSPECIFIED
        while (reader.hasRemaining()) {
            val tag = reader.readTag()
            if (tag.fieldNumber == 4) {
                // Varints are read as 64-bit values; toInt keeps the low 32 bits, matching
                // protobuf's int32 enum encoding, and fromWireValue maps the number to an enum
                // entry.
                encoding = ScipTextEncoding.fromWireValue(reader.readVarint().toInt())
            } else {
                reader.skipField(tag.wireType)
            }
        }
        return encoding
    }

    private fun parseDocument(bytes: ByteArray): ScipDocument {
        val reader = ScipWireReader(bytes)
        var relativePath: String? = null
        var positionEncoding = ScipPositionEncoding.UNSPECIFIED
        val occurrences = mutableListOf<ScipOccurrence>()
        while (reader.hasRemaining()) {
            val tag = reader.readTag()
            when (tag.fieldNumber) {
                // The string payload is decoded as UTF-8, and a repeated field 1 overwrites the
                // earlier path.
                1 -> relativePath = reader.readLengthDelimited().toString(Charsets.UTF_8)
                2 -> occurrences += parseOccurrence(reader.readLengthDelimited())
                6 -> positionEncoding = ScipPositionEncoding.fromWireValue(reader.readVarint().toInt())
                else -> reader.skipField(tag.wireType)
            }
        }
        return ScipDocument(
            relativePath = relativePath.orEmpty().also {
                if (relativePath.isNullOrEmpty()) {
                    throw ScipParseException("Document is missing a required relative_path")
                }
            },
            occurrences = occurrences,
            positionEncoding = positionEncoding
        )
    }

    private fun parseOccurrence(bytes: ByteArray): ScipOccurrence {
        val reader = ScipWireReader(bytes)
        // Range fields 1, 8 and 9 all write the same slot; the last one read wins.
        var range: ScipRange? = null
        // Without fields 2 and 3, an occurrence has an empty symbol and roles 0, which has no
        // definition bit set; with no range field, range stays null.
        var symbol = ""
        var symbolRoles = 0
        while (reader.hasRemaining()) {
            val tag = reader.readTag()
            when (tag.fieldNumber) {
                // The packed range is one length-delimited payload holding a list of varints;
                // readPackedVarints splits it into ints before the element count picks the layout.
                1 -> range = decodeDeprecatedRange(ScipWireReader.readPackedVarints(reader.readLengthDelimited()))
                2 -> symbol = reader.readLengthDelimited().toString(Charsets.UTF_8)
                3 -> symbolRoles = reader.readVarint().toInt()
                8 -> range = decodeSingleLineRange(reader.readLengthDelimited())
                9 -> range = decodeMultiLineRange(reader.readLengthDelimited())
                else -> reader.skipField(tag.wireType)
            }
        }
        return ScipOccurrence(range = range, symbol = symbol, symbolRoles = symbolRoles)
    }

    /**
     * Deprecated packed `range`: 3 elements = single line
     * `[start_line, start_character, end_character]`; 4 = multiline
     * `[start_line, start_character, end_line, end_character]`.
     */
    private fun decodeDeprecatedRange(values: List<Int>): ScipRange {
        return when (values.size) {
            // Three elements reuse the start line as the end line, so [5, 2, 9] gives (5,2)-(5,9).
            3 -> ScipRange(
                startLine0 = values[0],
                startCol0 = values[1],
                endLine0 = values[0],
                endCol0 = values[2]
            )
            4 -> ScipRange(
                startLine0 = values[0],
                startCol0 = values[1],
                endLine0 = values[2],
                endCol0 = values[3]
            )
            else -> throw ScipParseException(
                "Occurrence.range must have exactly 3 or 4 packed elements, got ${values.size}"
            )
        }
    }

    /** Structured single-line range: `start_line=1, start_character=2, end_character=3`. */
    private fun decodeSingleLineRange(bytes: ByteArray): ScipRange {
        val reader = ScipWireReader(bytes)
        var line = 0
        var startCharacter = 0
        var endCharacter = 0
        while (reader.hasRemaining()) {
            val tag = reader.readTag()
            when (tag.fieldNumber) {
                1 -> line = reader.readVarint().toInt()
                2 -> startCharacter = reader.readVarint().toInt()
                3 -> endCharacter = reader.readVarint().toInt()
                else -> reader.skipField(tag.wireType)
            }
        }
        // Missing subfields stay 0, so an empty single-line message yields the range (0,0)-(0,0)
        // rather than an error.
        return ScipRange(line, startCharacter, line, endCharacter)
    }

    /** Structured multiline range: `start_line=1, start_character=2, end_line=3, end_character=4`. */
    private fun decodeMultiLineRange(bytes: ByteArray): ScipRange {
        val reader = ScipWireReader(bytes)
        var startLine = 0
        var startCharacter = 0
        var endLine = 0
        var endCharacter = 0
        while (reader.hasRemaining()) {
            val tag = reader.readTag()
            when (tag.fieldNumber) {
                1 -> startLine = reader.readVarint().toInt()
                2 -> startCharacter = reader.readVarint().toInt()
                3 -> endLine = reader.readVarint().toInt()
                4 -> endCharacter = reader.readVarint().toInt()
                else -> reader.skipField(tag.wireType)
            }
        }
        // Unlike the packed form, this does not check that fields 1 to 4 were present, so omitted
        // lines or columns silently become 0.
        return ScipRange(startLine, startCharacter, endLine, endCharacter)
    }
}
