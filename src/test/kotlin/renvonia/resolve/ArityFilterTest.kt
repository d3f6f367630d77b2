/*
 * Checks applyArityFilterWithExtensionFallback, which keeps the candidate methods whose parameter
 * counts fit a call's argument count and names the tier of match it used.
 */
package renvonia.resolve

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import renvonia.api.Lang
import renvonia.api.Loc
import renvonia.api.MatchKind
import renvonia.api.MethodDecl
import renvonia.api.MethodSig
import renvonia.api.Range

class ArityFilterTest {
    private fun method(id: Long, required: Int, total: Int, varargs: Boolean = false): MethodDecl {
        val range = Range(Loc(1, 0, 0), Loc(1, 0, 1))
        return MethodDecl(
            id = id, lang = Lang.KOTLIN, fqn = "kotlin:app:A#f/$total", name = "f", ownerTypeId = 1,
            ownerTypeFqn = "kotlin:app:A", module = "app", fileId = 1, declRange = range, nameRange = range,
            bodyRange = range, sig = MethodSig(total, required, varargs, List(total) { "p$it" }),
        )
    }

    /**
     * Returns the ids that were kept, in candidate order, paired with the match kind.
     */
    private fun filter(candidates: List<MethodDecl>, argCount: Int, unknown: Boolean = false, receiver: Boolean = false) =
        applyArityFilterWithExtensionFallback(candidates, argCount, unknown, receiver).let { (kept, kind) -> kept.map { it.id } to kind }

    @Test
    fun `arity tiers are tried strictest first and an extension receiver counts as one more argument`() {
        val exact = method(1, required = 2, total = 2)
        val optional = method(2, required = 1, total = 3)
        val varargs = method(3, required = 4, total = 4, varargs = true)
        val all = listOf(exact, optional, varargs)

        // With 2 args, the exact method, 2 of 2, matches. The optional one, taking 1 to 3, would
        // also fit, but the exact tier is tried first.
        assertEquals(listOf(1L) to MatchKind.FULL_EXACT_ARITY, filter(all, 2))
        // With 1 arg there is no exact match, and the optional method accepts anything from 1 to
        // 3.
        assertEquals(listOf(2L) to MatchKind.FULL_OPTIONAL_ARITY, filter(all, 1))
        // 6 args exceed every total, so only the varargs method, which needs 4, is left.
        assertEquals(listOf(3L) to MatchKind.FULL_VARARGS, filter(all, 6))
        // An unknown count keeps all three candidates under the qualifier-hint kind.
        assertEquals(listOf(1L, 2L, 3L) to MatchKind.FULL_QUALIFIER_HINT, filter(all, -1, unknown = true))
        // Without a receiver, 1 arg fits no tier of a 2-parameter method, so nothing is kept and
        // the exact kind is reported.
        assertEquals(emptyList<Long>() to MatchKind.FULL_EXACT_ARITY, filter(listOf(exact), 1))
        // The extension receiver adds one argument, so 1 plus 1 meets exact's 2.
        assertEquals(listOf(1L) to MatchKind.FULL_EXACT_ARITY, filter(listOf(exact), 1, receiver = true))
    }
}
