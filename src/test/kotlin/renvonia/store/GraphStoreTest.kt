package renvonia.store

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import renvonia.api.Lang
import renvonia.api.Loc
import renvonia.api.MatchKind
import renvonia.api.MethodDecl
import renvonia.api.MethodSig
import renvonia.api.Range
import renvonia.api.Ref
import renvonia.api.RefKind
import renvonia.api.Resolution
import renvonia.api.SourceFile
import renvonia.api.TypeKind
import renvonia.api.TypeSymbol
import renvonia.util.Ids
import java.nio.file.Path

class GraphStoreTest {
    @Test
    fun `entities written and committed are read back from a read-only reopen`(@TempDir dir: Path) {
        val storeFile = dir.resolve("graph.sqlite")
        val file = SourceFile(Ids.fileId(Lang.KOTLIN, "src/A.kt"), "src/A.kt", Lang.KOTLIN, 42L, 10)
        fun range(startLine: Int, endLine: Int) = Range(Loc(file.id, startLine, 0), Loc(file.id, endLine, 1))
        val type = TypeSymbol(Ids.typeSymbolId("kotlin:app:p.A"), Lang.KOTLIN, "kotlin:app:p.A", "A", "app", TypeKind.CLASS)
        val method = MethodDecl(
            id = Ids.methodId("kotlin:app:p.A#run/1", file.id, range(2, 2)),
            lang = Lang.KOTLIN, fqn = "kotlin:app:p.A#run/1", name = "run",
            ownerTypeId = type.id, ownerTypeFqn = type.fqn, module = "app", fileId = file.id,
            declRange = range(1, 4), nameRange = range(1, 1), bodyRange = range(1, 4),
            sig = MethodSig(totalParams = 1, requiredParams = 1, hasVarargs = false, paramNames = listOf(null)),
        )
        val ref = Ref(
            id = Ids.refId(file.id, range(2, 2), "CALL"), lang = Lang.KOTLIN, kind = RefKind.CALL,
            callerMethodId = method.id, fileId = file.id, exprRange = range(2, 2), calleeName = "println",
            calleeNameRange = range(2, 2), qualifierText = null, argCount = 1, namedArgNames = emptyList(),
            resolution = Resolution(MatchKind.UNRESOLVED, null, longArrayOf()),
        )
        GraphStore(storeFile).use { store ->
            store.putSourceFile(file)
            store.putTypeSymbol(type)
            store.putTypeCore(type.toTypeCore())
            store.putMethod(method)
            store.putMethodCore(method.toMethodCore())
            store.putMethodSig(method.toMethodSigRecord())
            store.putRef(ref)
            store.putRawRef(ref.toRawRef())
            store.commit()
        }

        GraphStore(storeFile, StoreProfile.ANALYSIS_READ_ONLY).use { store ->
            assertEquals(listOf(method), store.hotMethodsByFqn(method.fqn))
            assertEquals(method, store.hotMethodAt("src/A.kt", 3))
            assertEquals(type, store.hotTypeByFqn(type.fqn))
            assertEquals(listOf(ref), store.hotRefsInFile("src/A.kt"))
            assertEquals(listOf(ref), store.hotRefsByCallerMethodId(method.id))
        }
    }
}
