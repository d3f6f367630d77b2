package renvonia.index.scip

import renvonia.api.MethodDecl
import renvonia.api.PropertyAccessorDirection

/**
 * [ScipIndex] の occurrence 列と、graph の [MethodDecl] 集合を position で突合して
 * 各 occurrence position の SCIP symbol を分類する。
 *
 * `declaration.nameRange.start` と SCIP definition の start が一致するものだけを
 * 「graph が知ってる宣言」として扱う。
 *
 * 1 つの symbol が複数の内部宣言に解決された場合は、最初に見つかった宣言を採用する。
 */
public object ScipJoiner {

    /** local symbol の prefix。例 `local 412`。 */
    private const val LOCAL_SYMBOL_PREFIX: String = "local "

    /**
     * 引数:
     *   - [index] parse 済み SCIP
     *   - [internalDecls] graph 上の MethodDecl 群 (全 file 分)
     *   - [relPathByFileId] fileId を scip 相対 path に変換する map
     *   - [internalAccessorRoles] accessor 宣言の declarationId → direction。
     */
    internal fun join(
        index: ScipIndex,
        internalDecls: List<MethodDecl>,
        relPathByFileId: Map<Long, String>,
        internalAccessorRoles: Map<Long, PropertyAccessorDirection> = emptyMap(),
    ): ScipJoinResult {
        // 1. SCIP 側の anchor: 「position → symbol 集合」+「symbol → 定義位置群」。
        val occurrencesByPosition: LinkedHashMap<ScipPositionKey, MutableSet<String>> = LinkedHashMap()
        // A symbol can have several definition positions, so each one is kept and tried against
        // the graph starts.
        val defsBySymbol: HashMap<String, MutableList<ScipPositionKey>> = HashMap()
        var multiLineSkipped = 0
        for (doc in index.documents) {
            for (occ in doc.occurrences) {
                val range = occ.range ?: continue
                // multi-line occurrence は position にも定義にも登録せず skip する
                if (range.startLine0 != range.endLine0) {
                    multiLineSkipped += 1
                    continue
                }
                val key = ScipPositionKey(
                    relativePath = doc.relativePath,
                    line0 = range.startLine0,
                    startCol0 = range.startCol0,
                    endCol0 = range.endCol0,
                )
                // Distinct symbols at one position collect into one ordered set, and repeated
                // occurrences of the same symbol collapse.
                occurrencesByPosition.getOrPut(key) { LinkedHashSet() }.add(occ.symbol)
                if (occ.isDefinition()) {
                    defsBySymbol.getOrPut(occ.symbol) { ArrayList() }.add(key)
                }
            }
        }
        // 2. graph 側の anchor: 「start → declarationId」。同じ start を共有する場合は後勝ち。
        val declByStart = HashMap<ScipStartKey, Long>()
        for (d in internalDecls) {
            val startKey = d.declarationStartKey(relPathByFileId) ?: continue
            // Decls sharing a start overwrite each other, so the last one in internalDecls wins.
            declByStart[startKey] = d.id
        }

        // 3. 各 occurrence position を分類。
        //    - LOCAL_SYMBOL_PREFIX のみ → localOnly カウント
        //    - 非 local が 1 つ → symbol -> internal/external を判定し entries へ
        //    - 非 local が複数 → multiSymbol カウント
        var internalDeclMatched = 0
        var internalDefNoGraphDecl = 0
        var external = 0
        var localOnly = 0
        var multiSymbol = 0
        val entries = LinkedHashMap<ScipPositionKey, ScipJoinCandidate>()
        for ((key, symbols) in occurrencesByPosition) {
            // Local symbols never join a declaration, so only non-local symbols decide how the
            // position is classified.
            val nonLocal = symbols.filterNot { it.startsWith(LOCAL_SYMBOL_PREFIX) }.distinct()
            if (nonLocal.isEmpty()) {
                localOnly += 1
                continue
            }
            // An ambiguous position is counted and left out of entries entirely.
            if (nonLocal.size > 1) {
                multiSymbol += 1
                continue
            }
            val symbol = nonLocal[0]
            val defPositions = defsBySymbol[symbol]
            if (defPositions == null) {
                // With no definition anywhere in the index, the symbol is treated as coming from
                // an external dependency.
                entries[key] = ScipJoinCandidate.External(symbol)
                external += 1
                continue
            }
            // Definitions are matched by start only, ignoring end column, because graph nameRange
            // ends need not match SCIP ranges.
            val declIds = defPositions
                .asSequence()
                .map { ScipStartKey(it.relativePath, it.line0, it.startCol0) }
                .mapNotNull { declByStart[it] }
                .distinct()
                .toList()
            if (declIds.isNotEmpty()) {
                // accessor 宣言は direction ごとに最初の 1 件、ordinary 宣言は最初の 1 件を残す
                val accessorIds = declIds.filter { it in internalAccessorRoles }
                val ordinaryIds = declIds.filterNot { it in internalAccessorRoles }
                val accessorDeclsByDirection = buildMap<PropertyAccessorDirection, Long> {
                    for (id in accessorIds) {
                        val direction = internalAccessorRoles[id] ?: continue
                        // putIfAbsent keeps the first id per direction, following the order of the
                        // definition positions.
                        putIfAbsent(direction, id)
                    }
                }
                entries[key] = ScipJoinCandidate.Internal(
                    declId = declIds.first(),
                    accessorDeclIds = accessorDeclsByDirection,
                    ordinaryDeclId = ordinaryIds.firstOrNull(),
                )
                internalDeclMatched += 1
                continue
            }
            // symbol の定義位置は存在するが、graph 側の decl 群とマッチしない
            entries[key] = ScipJoinCandidate.LocalUndeclared(symbol)
            internalDefNoGraphDecl += 1
        }

        // positionMiss: nameRange start がどの SCIP occurrence の start とも一致しない declaration の数
        val occurrenceStartKeys = occurrencesByPosition.keys.mapTo(HashSet()) {
            ScipStartKey(it.relativePath, it.line0, it.startCol0)
        }
        var positionMiss = 0
        for (decl in internalDecls) {
            // Declarations whose file has no relative path are skipped here and are not counted as
            // misses.
            val startKey = decl.declarationStartKey(relPathByFileId) ?: continue
            if (startKey !in occurrenceStartKeys) {
                positionMiss += 1
            }
        }

        val stats = ScipJoinStats(
            internalDeclMatched = internalDeclMatched,
            internalDefNoGraphDecl = internalDefNoGraphDecl,
            external = external,
            positionMiss = positionMiss,
            localOnly = localOnly,
            multiSymbol = multiSymbol,
            multiLineSkipped = multiLineSkipped,
        )
        return ScipJoinResult(entries, stats)
    }

    /**
     * Returns null when the file id has no mapping, which drops the declaration from both matching
     * and miss counting.
     */
    private fun MethodDecl.declarationStartKey(relPathByFileId: Map<Long, String>): ScipStartKey? {
        val relativePath = relPathByFileId[fileId] ?: return null
        return ScipStartKey(relativePath, nameRange.start.line0, nameRange.start.col0)
    }
}
