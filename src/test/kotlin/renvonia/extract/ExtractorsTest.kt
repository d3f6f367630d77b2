/*
 * Runs one extractor directly on a source string, with no store or resolution, and compares a flat
 * text rendering of its output against fixed expectations. facts() prints each type, part, method
 * and ref as one line, with ranges as 0-based line:column pairs over the trimIndent-ed text, so a
 * change in any field, position or order fails the comparison. The five language tests share the
 * same Cart shape, which puts their differences side by side: implicit constructors, top-level
 * owners, import refs and receiver hints. The last three tests cover class headers, UTF-16 columns
 * on non-ASCII text and recovery after a syntax error.
 */
package renvonia.extract

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import renvonia.api.Lang
import renvonia.api.Range
import renvonia.api.TypeKind
import renvonia.index.DefaultRenvoNiaIndexer
import renvonia.index.FileExtraction
import renvonia.index.ScanFile
import java.nio.file.Path

/** Each language's extractor, as DefaultRenvoNiaIndexer creates them, on one small file. */
class ExtractorsTest {
    /**
     * The map comes from a fresh DefaultRenvoNiaIndexer, so each language runs with the extractor
     * setup that indexing uses; getValue throws for a language with no entry.
     */
    private val extractors: Map<Lang, LanguageExtractor> = DefaultRenvoNiaIndexer().extractors

    private fun extract(lang: Lang, relPath: String, text: String): FileExtraction =
        extractors.getValue(lang).extract(ScanFile(relPath, Path.of(relPath), lang, 7L), text.trimIndent())

    /**
     * Renders a range as startLine:startCol-endLine:endCol, all 0-based; for example, 4:6-4:10 is
     * the name Cart after 'class ' on the fifth line.
     */
    private fun Range.show() = "${start.line0}:${start.col0}-${end.line0}:${end.col0}"

    /** Types with their parts, methods with owner and ranges, distinct refs with their caller. */
    private fun FileExtraction.facts(): List<String> {
        // Parts and refs hold only ids, so these maps turn them back into the type's fqn and the
        // caller's name; a ref made outside every method, such as an import or a field
        // initializer, finds no entry and prints in=null.
        val typeFqn = typeSymbols.associate { it.id to it.fqn }
        val methodName = methods.associate { it.id to it.name }
        // Types come first, then parts, methods and refs, each in the order the extractor returned
        // them; distinct applies only to refs and collapses refs that render identically, and a
        // ref without a hint prints recv=null:null.
        return typeSymbols.map { "type ${it.fqn} ${it.kind}" } +
            typeParts.map { "part ${typeFqn[it.typeId]} ${it.nameRange.show()} partial=${it.isPartial} supers=${it.supers.map { s -> s.simpleName }}" } +
            methods.map {
                "method ${it.fqn} owner=${it.ownerTypeFqn} name=${it.nameRange.show()} " +
                    "lines=${it.declRange.start.line0}-${it.declRange.end.line0} body=${it.bodyRange?.show()} params=${it.sig.paramNames}"
            } +
            refs.map {
                "ref ${it.kind} ${it.calleeName} q=${it.qualifierText} args=${it.argCount} at=${it.calleeNameRange.show()} " +
                    "in=${methodName[it.callerMethodId]} recv=${it.hint?.receiverKind}:${it.hint?.receiverTypeFqnHint}"
            }.distinct()
    }

    @Test
    fun kotlin() {
        // The primary constructor becomes <init>/1 under the class's name range, with body=null
        // and the whole class as its lines; the import yields a METHOD_REFERENCE with args=-1 at
        // column 17, after 'import shop.util.', and Base() in the header is a CTOR_CALL at 4:38
        // made outside every method. log.info gets VALUE_NAME with no type hint here.
        assertEquals(
            listOf(
                "type kotlin:shop.core:Cart CLASS",
                "part kotlin:shop.core:Cart 4:6-4:10 partial=false supers=[Base]",
                "method kotlin:shop.core:Cart#<init>/1 owner=kotlin:shop.core:Cart name=4:6-4:10 lines=4-11 body=null params=[log]",
                "method kotlin:shop.core:Cart#add/1 owner=kotlin:shop.core:Cart name=5:8-5:11 lines=5-8 body=5:26-8:5 params=[item]",
                "method kotlin:shop.core:Cart#total/1 owner=kotlin:shop.core:Cart name=10:16-10:21 lines=10-10 body=10:35-10:38 params=[n]",
                "ref METHOD_REFERENCE Logger q=shop.util args=-1 at=2:17-2:23 in=null recv=null:null",
                "ref CTOR_CALL Base q=null args=0 at=4:38-4:42 in=null recv=NONE:null",
                "ref CALL total q=null args=1 at=6:8-6:13 in=add recv=IMPLICIT_THIS:kotlin:shop.core:Cart",
                "ref CALL info q=log args=1 at=7:12-7:16 in=add recv=VALUE_NAME:null",
            ),
            extract(Lang.KOTLIN, "src/Cart.kt", """
                package shop.core

                import shop.util.Logger

                class Cart(private val log: Logger) : Base() {
                    fun add(item: String) {
                        total(1)
                        log.info(item)
                    }

                    private fun total(n: Int): Int = n
                }
            """).facts(),
        )
    }

    @Test
    fun java() {
        // No constructor is declared, yet <init>/0 appears with the class name range and the class
        // body 4:48-13:1 as its body, and both the extends name and the implements name land in
        // supers. The field initializer new Logger() is a CTOR_CALL with no caller, and unlike in
        // Kotlin, log.info carries a receiver type hint.
        assertEquals(
            listOf(
                "type java:shop.core:Cart CLASS",
                "part java:shop.core:Cart 4:13-4:17 partial=false supers=[Base, Sized]",
                "method java:shop.core:Cart#<init>/0 owner=java:shop.core:Cart name=4:13-4:17 lines=4-13 body=4:48-13:1 params=[]",
                "method java:shop.core:Cart#add/1 owner=java:shop.core:Cart name=7:16-7:19 lines=7-10 body=7:33-10:5 params=[item]",
                "method java:shop.core:Cart#total/1 owner=java:shop.core:Cart name=12:8-12:13 lines=12-12 body=12:21-12:34 params=[n]",
                "ref METHOD_REFERENCE Logger q=shop.util args=-1 at=2:17-2:23 in=null recv=null:null",
                "ref CTOR_CALL Logger q=null args=0 at=5:35-5:41 in=null recv=NONE:null",
                "ref CALL total q=null args=1 at=8:8-8:13 in=add recv=IMPLICIT_THIS:java:shop.core:Cart",
                "ref CALL info q=log args=1 at=9:12-9:16 in=add recv=VALUE_NAME:java:shop.core:Logger",
            ),
            extract(Lang.JAVA, "src/Cart.java", """
                package shop.core;

                import shop.util.Logger;

                public class Cart extends Base implements Sized {
                    private final Logger log = new Logger();

                    public void add(String item) {
                        total(1);
                        log.info(item);
                    }

                    int total(int n) { return n; }
                }
            """).facts(),
        )
    }

    @Test
    fun javaScript() {
        // With no package, the module is the path without its extension, src/cart, and start
        // belongs to the pseudo owner cart, which is the file stem left as is. The import './log'
        // becomes the qualifier src/log, the literal text new Cart() is add's qualifier and
        // carries a Cart hint, this.total gets the receiver kind THIS, and the class gets a
        // synthetic <init>/0 whose body is the class body.
        assertEquals(
            listOf(
                "type javascript:src/cart:Cart CLASS",
                "part javascript:src/cart:Cart 6:6-6:10 partial=false supers=[Base]",
                "method javascript:src/cart:cart#start/0 owner=javascript:src/cart:cart name=2:9-2:14 lines=2-4 body=2:17-4:1 params=[]",
                "method javascript:src/cart:Cart#<init>/0 owner=javascript:src/cart:Cart name=6:6-6:10 lines=6-12 body=6:24-12:1 params=[]",
                "method javascript:src/cart:Cart#add/1 owner=javascript:src/cart:Cart name=7:2-7:5 lines=7-10 body=7:12-10:3 params=[item]",
                "method javascript:src/cart:Cart#total/1 owner=javascript:src/cart:Cart name=11:2-11:7 lines=11-11 body=11:11-11:24 params=[n]",
                "ref METHOD_REFERENCE logger q=src/log args=-1 at=0:9-0:15 in=null recv=null:null",
                "ref CTOR_CALL Cart q=null args=0 at=3:6-3:10 in=start recv=NONE:null",
                "ref CALL add q=new Cart() args=1 at=3:13-3:16 in=start recv=VALUE_NAME:javascript:src/cart:Cart",
                "ref CALL total q=this args=1 at=8:9-8:14 in=add recv=THIS:javascript:src/cart:Cart",
                "ref CALL info q=logger args=1 at=9:11-9:15 in=add recv=VALUE_NAME:null",
            ),
            extract(Lang.JAVASCRIPT, "src/cart.js", """
                import { logger } from './log';

                function start() {
                  new Cart().add('x');
                }

                class Cart extends Base {
                  add(item) {
                    this.total(1);
                    logger.info(item);
                  }
                  total(n) { return n; }
                }
            """).facts(),
        )
    }

    @Test
    fun typeScript() {
        // The facts match the JavaScript test except that type annotations move the body starts
        // right, so start's body begins at column 23 after ': void', and implements adds Sized to
        // supers.
        assertEquals(
            listOf(
                "type typescript:src/cart:Cart CLASS",
                "part typescript:src/cart:Cart 6:6-6:10 partial=false supers=[Base, Sized]",
                "method typescript:src/cart:cart#start/0 owner=typescript:src/cart:cart name=2:9-2:14 lines=2-4 body=2:23-4:1 params=[]",
                "method typescript:src/cart:Cart#<init>/0 owner=typescript:src/cart:Cart name=6:6-6:10 lines=6-12 body=6:41-12:1 params=[]",
                "method typescript:src/cart:Cart#add/1 owner=typescript:src/cart:Cart name=7:2-7:5 lines=7-10 body=7:26-10:3 params=[item]",
                "method typescript:src/cart:Cart#total/1 owner=typescript:src/cart:Cart name=11:2-11:7 lines=11-11 body=11:27-11:40 params=[n]",
                "ref METHOD_REFERENCE logger q=src/log args=-1 at=0:9-0:15 in=null recv=null:null",
                "ref CTOR_CALL Cart q=null args=0 at=3:6-3:10 in=start recv=NONE:null",
                "ref CALL add q=new Cart() args=1 at=3:13-3:16 in=start recv=VALUE_NAME:typescript:src/cart:Cart",
                "ref CALL total q=this args=1 at=8:9-8:14 in=add recv=THIS:typescript:src/cart:Cart",
                "ref CALL info q=logger args=1 at=9:11-9:15 in=add recv=VALUE_NAME:null",
            ),
            extract(Lang.TYPESCRIPT, "src/cart.ts", """
                import { logger } from './log';

                function start(): void {
                  new Cart().add('x');
                }

                class Cart extends Base implements Sized {
                  add(item: string): void {
                    this.total(1);
                    logger.info(item);
                  }
                  total(n: number): number { return n; }
                }
            """).facts(),
        )
    }

    @Test
    fun cSharp() {
        // The two partial declarations form one type symbol with two parts, each with its own name
        // range and supers, and Total, declared in the second part, still gets the Cart hint when
        // Add in the first part calls it. The using directive yields a METHOD_REFERENCE named
        // __namespace__ that spans all 16 characters of 'using Shop.Util;', and no <init> is
        // produced.
        assertEquals(
            listOf(
                "type csharp:Shop.Core:Cart CLASS",
                "part csharp:Shop.Core:Cart 4:25-4:29 partial=true supers=[Base]",
                "part csharp:Shop.Core:Cart 15:25-15:29 partial=true supers=[]",
                "method csharp:Shop.Core:Cart#Add/1 owner=csharp:Shop.Core:Cart name=8:20-8:23 lines=8-12 body=9:8-12:9 params=[item]",
                "method csharp:Shop.Core:Cart#Total/1 owner=csharp:Shop.Core:Cart name=17:20-17:25 lines=17-17 body=17:33-17:46 params=[n]",
                "ref METHOD_REFERENCE __namespace__ q=Shop.Util args=-1 at=0:0-0:16 in=null recv=null:null",
                "ref CTOR_CALL Logger q=null args=0 at=6:42-6:48 in=null recv=NONE:null",
                "ref CALL Total q=null args=1 at=10:12-10:17 in=Add recv=IMPLICIT_THIS:csharp:Shop.Core:Cart",
                "ref CALL Info q=log args=1 at=11:16-11:20 in=Add recv=VALUE_NAME:csharp:Shop.Core:Logger",
            ),
            extract(Lang.CSHARP, "src/Cart.cs", """
                using Shop.Util;

                namespace Shop.Core
                {
                    public partial class Cart : Base
                    {
                        private readonly Logger log = new Logger();

                        public void Add(string item)
                        {
                            Total(1);
                            log.Info(item);
                        }
                    }

                    public partial class Cart
                    {
                        private int Total(int n) { return n; }
                    }
                }
            """).facts(),
        )
    }

    @Test
    fun `header words decide the kind, supertypes keep their own places, fields, receivers and casts give their own types`() {
        // In this header, 'extends' occurs only inside the type parameter list, and Item occurs
        // both as a generic argument and as a supertype.
        val fx = extract(Lang.JAVA, "src/Cart.java", """
            class Cart<T extends Object> implements Comparable<Item>, Item {
                Bar helper;
                Foo copy = helper;
                Cart other;
                void run(Object o) {
                    helper.go();
                    other.helper.go();
                    take((Bar) o);
                }
            }
        """)
        assertEquals(TypeKind.CLASS, fx.typeSymbols.single().kind)
        // Comparable starts at column 40 and the second Item at column 58; the Item inside
        // Comparable<Item> is not a supertype of its own, and the simple name drops the generic
        // argument.
        assertEquals(listOf("Comparable 0:40", "Item 0:58"), fx.typeParts.single().supers.map { "${it.simpleName} ${it.nameRange.start.line0}:${it.nameRange.start.col0}" })
        // A field receiver gets its declared type with EXACT confidence; for other.helper the hint
        // is Cart, the type of the first segment other, with only INFERRED confidence.
        assertEquals(
            listOf("helper java::Bar EXACT", "other.helper java::Cart INFERRED"),
            fx.refs.filter { it.calleeName == "go" }.map { "${it.qualifierText} ${it.hint?.receiverExprTypeFqnHint} ${it.hint?.receiverEvidenceConfidence}" },
        )
        // The cast (Bar) o gives the positional argument the type Bar in the file's empty module,
        // java::Bar.
        assertEquals("java::Bar", fx.refs.single { it.calleeName == "take" }.callArgHints?.positional?.single()?.type?.fqn)
        // "x == 1" compares; only "y = 2" names an argument.
        val kt = extract(Lang.KOTLIN, "src/k.kt", "fun f(x: Int) { g(x == 1, y = 2) }")
        assertEquals(listOf("y"), kt.refs.single { it.calleeName == "g" }.namedArgNames)
    }

    @Test
    fun columnsAreUtf16UnitsOnALineWithNonAsciiText() {
        // A leading BOM, two-byte and three-byte letters, a surrogate pair and a U+FEFF inside a
        // string all shift UTF-8 byte columns away from UTF-16 ones.
        val fx = extract(Lang.JAVA, "U.java", "\uFEFFclass Ü { String s = \"日本😀\uFEFF\"; void ä() { bar(); } void bar() {} }")
        // Columns count UTF-16 units: the BOM takes column 0, so Ü sits at 7, and 😀 fills columns
        // 25 and 26, which puts ä at 36 and the call to bar at 42.
        assertEquals(
            listOf(
                "type java::Ü CLASS",
                "part java::Ü 0:7-0:8 partial=false supers=[]",
                "method java::Ü#<init>/0 owner=java::Ü name=0:7-0:8 lines=0-0 body=0:9-0:66 params=[]",
                "method java::Ü#ä/0 owner=java::Ü name=0:36-0:37 lines=0-0 body=0:40-0:50 params=[]",
                "method java::Ü#bar/0 owner=java::Ü name=0:56-0:59 lines=0-0 body=0:62-0:64 params=[]",
                "ref CALL bar q=null args=0 at=0:42-0:45 in=ä recv=IMPLICIT_THIS:java::Ü",
            ),
            fx.facts(),
        )
    }

    @Test
    fun fileWithSyntaxErrorStillGivesItsIntactDeclarationsAndCalls() {
        // void bad( { leaves a parameter list open, and the class After follows the damaged one.
        val fx = extract(Lang.JAVA, "Broken.java", """
            class Broken {
                void ok() { helper(); }
                void bad( {
            }
            class After { void x() { y(); } }
        """)
        // Each class keeps an implicit <init>, and bad is still reported even though its header is
        // broken.
        assertEquals(listOf("<init>", "ok", "bad", "<init>", "x"), fx.methods.map { it.name })
        // single requires each ref's callerMethodId to match exactly one reported method; bad
        // contributes no ref.
        assertEquals(listOf("helper in ok", "y in x"), fx.refs.map { r -> "${r.calleeName} in ${fx.methods.single { it.id == r.callerMethodId }.name}" })
    }
}
