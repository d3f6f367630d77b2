package renvonia.index.scip

/**
 * SCIP 側の position matching が成功/失敗したパターンの集計。診断用。
 */
public data class ScipJoinStats(
    /** SCIP definition と MethodDecl.nameRange の start が一致し、内部宣言に解決された position の数。 */
    val internalDeclMatched: Int = 0,
    /**
     * SCIP 内に定義はあるが、graph 側に対応する MethodDecl がない position の数。
     * 典型例: ローカル変数 / コンストラクタ引数 / lambda param など、graph が宣言として
     * 持たない entity。
     */
    val internalDefNoGraphDecl: Int = 0,
    /** SCIP 内に定義が無い (外部 dep) symbol に解決された position の数。 */
    val external: Int = 0,
    /** MethodDecl の nameRange が SCIP occurrences の start とマッチしなかった数。 */
    val positionMiss: Int = 0,
    /** local symbol (`local N`) しか持たない position の数 (ローカル変数 / param 等)。 */
    val localOnly: Int = 0,
    /** 同じ position に 2 個以上の非 local symbol が付いた数。 */
    val multiSymbol: Int = 0,
    /** occurrence が複数行にまたがるため skip した件数。 */
    val multiLineSkipped: Int = 0,
) {
    public companion object {
        /**
         * Shared all-zero instance, valid only because the data class is immutable; every counter
         * defaults to zero, so this equals a fresh ScipJoinStats().
         */
        public val ZERO: ScipJoinStats = ScipJoinStats()
    }
}
