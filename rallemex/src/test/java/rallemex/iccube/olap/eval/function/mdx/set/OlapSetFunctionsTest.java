/*
 * Exercises the MDX Filter, NonEmpty and Zip set functions against a local cluster whose facts
 * hold every third of 40 members. Each call wraps the function and constant-set arguments in a
 * function-call instruction, prepares it for a statement and evaluates it in a GFContext. The
 * statement's properties choose the processing mode, a tuple list size limit and the cell thread
 * count. Filter and NonEmpty are run in every mode. The tests check the results in set order, an
 * optional count limit, the thread used and the error codes and messages.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.cluster.master.local.M_LocalCluster;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapAbstractScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapBooleanEntity;
import rallemex.iccube.olap.entity.scalar.OlapEmptyEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.evaluator.OlapMdxExecutors;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapConstantInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;

import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OlapSetFunctionsTest {

    /**
     * Every Filter and NonEmpty case is repeated in each of these processing modes.
     */
    private static final List<String> MODES = List.of("LAMBDA", "ITERATOR", "ITERATOR_ST");
    /** 40 members m0..m39 of [Geo]; the facts hold every third one. */
    private static final M_LocalCluster CLUSTER = new M_LocalCluster(IntStream.range(0, 40).filter(i -> i % 3 == 0)
        .mapToObj(i -> new M_LocalCluster.FactRow(i, "m" + i)).toList());
    /**
     * Shared by the tests that do not vary the mode; set also takes its dimensionality cache from
     * it.
     */
    private static final OlapMdxStatementExecutionContext STATEMENT = statement("ITERATOR", "100");

    /**
     * internalTupleListCount caps the tuple list size; filterErrors shows that a cap of 5 fails on
     * 40 tuples. mdxCellThreadCount sets the cell thread count to 2.
     */
    private static OlapMdxStatementExecutionContext statement(String mode, String internalTupleListCount) {
        Properties properties = new Properties();
        properties.setProperty("mdxEvalFilterProcessingMode", mode);
        properties.setProperty("internalTupleListCount", internalTupleListCount);
        properties.setProperty("mdxCellThreadCount", "2");
        OlapProperties props = new OlapProperties(properties);
        return new OlapMdxStatementExecutionContext(new OlapEngineRequestContext(CLUSTER), props, new OlapMdxExecutors(props));
    }

    /**
     * Builds a constant set of size one-member tuples of the given hierarchy, with members named
     * prefix followed by 0 to size - 1.
     */
    private static OlapInstr set(String hierarchy, String prefix, int size) {
        var dimensionality = STATEMENT.getTupleDimensionalityCache().instance(List.of(hierarchy));
        return new OlapConstantInstr(OlapSetFactory.instance(IntStream.range(0, size)
            .mapToObj(i -> new OlapTuple(dimensionality, new OlapMember(hierarchy, prefix + i, false, false))).toList()));
    }

    private static OlapTupleSet<?> eval(OlapMdxStatementExecutionContext statement, OlapFunction function, OlapInstr... args) {
        // This location string is what error messages quote, as in "Filter() at 1:1-1:40".
        var call = new OlapFunctionCallInstr("1:1-1:40", function, args);
        return (OlapTupleSet<?>) call.prepare(statement).eval(new GFContext(statement));
    }

    private static List<String> names(OlapTupleSet<?> set) {
        return IntStream.range(0, set.size()).mapToObj(i -> set.get(i).toString()).toList();
    }

    /**
     * Parses everything after the first character of the current member's unique name, so a
     * one-letter prefix is assumed; for example m12 gives 12.
     */
    private static int index(GFContext context) {
        return Integer.parseInt(context.getCurrentTuple().getMembers().get(0).getUniqueName().substring(1));
    }

    /**
     * True only for even member numbers, so of m0..m39 it keeps m0, m2, ..., m38.
     */
    private static final OlapInstr EVEN = c -> ctx -> new OlapBooleanEntity(index(ctx) % 2 == 0);

    /**
     * A numeric constant passed as the optional last argument, which caps how many tuples are
     * returned.
     */
    private static OlapInstr limit(int limit) {
        return new OlapConstantInstr(new OlapNumericEntity(limit));
    }

    @Test
    void filterKeepsTheTuplesWhoseExpressionIsTrueInSetOrderInEveryMode() {
        List<String> expected = IntStream.range(0, 40).filter(i -> i % 2 == 0).mapToObj(i -> "[m" + i + "]").toList();
        for (String mode : MODES) {
            // Collects the name of every thread that evaluated the expression, to tell which pool
            // each mode uses.
            Set<String> threads = ConcurrentHashMap.newKeySet();
            OlapInstr even = c -> ctx -> {
                threads.add(Thread.currentThread().getName());
                return EVEN.prepare(c).eval(ctx);
            };
            var statement = statement(mode, "100");
            assertEquals(expected, names(eval(statement, new OlapFilterFunction(), set("[Geo]", "m", 40), even)), mode);
            // Only ITERATOR mode evaluates on the mdx-cells threads; LAMBDA and ITERATOR_ST run
            // the expression on other threads.
            assertEquals(mode.equals("ITERATOR"), threads.stream().anyMatch(t -> t.startsWith("mdx-cells")), mode);
            // With a limit of 2, the first two matches in set order are kept and the rest are
            // dropped.
            assertEquals(List.of("[m0]", "[m2]"), names(eval(statement, new OlapFilterFunction(), set("[Geo]", "m", 40), EVEN, limit(2))), mode);
        }
    }

    @Test
    void filterErrors() {
        // A scalar that reports its type as String, so Filter gets a non-logical value where it
        // needs a condition.
        OlapInstr text = c -> ctx -> new OlapAbstractScalarEntity<>("yes") {
            @Override
            public String getFriendlyTypeName() {
                return "String";
            }
        };
        var mismatch = assertThrows(OlapEvaluationException.class, () -> eval(STATEMENT, new OlapFilterFunction(), set("[Geo]", "m", 3), text));
        assertEquals(OlapErrorCode.FUNCTION_ARGUMENT_TYPE_MISMATCH, mismatch.getErrorCode());
        assertTrue(mismatch.getMessage().contains("Filter() : argument logical_expression : scalar expected, not String"), mismatch.getMessage());

        // With a cap of 5 in LAMBDA mode, filtering 40 tuples exceeds the tuple list limit, and
        // the error names the call's location.
        var tooMany = assertThrows(OlapEvaluationException.class, () -> eval(statement("LAMBDA", "5"), new OlapFilterFunction(), set("[Geo]", "m", 40), EVEN));
        assertEquals(OlapErrorCode.TUPLE_LIST_TOO_LARGE, tooMany.getErrorCode());
        assertTrue(tooMany.getMessage().contains("Filter() at 1:1-1:40"), tooMany.getMessage());

        // Filter with only the set and no expression is rejected by argument count.
        var count = assertThrows(OlapEvaluationException.class, () -> eval(STATEMENT, new OlapFilterFunction(), set("[Geo]", "m", 3)));
        assertEquals(OlapErrorCode.FUNCTION_ARGUMENT_COUNT, count.getErrorCode());

        // An unknown mode already fails during prepare, before any evaluation; the message shows
        // the mode as null.
        var mode = assertThrows(RuntimeException.class, () -> new OlapFunctionCallInstr("1:1", new OlapFilterFunction(), set("[Geo]", "m", 3), EVEN).prepare(statement("NONE", "100")));
        assertEquals("internal error : unexpected Filter() processing mode [null]", mode.getMessage());
    }

    @Test
    void nonEmptyKeepsTheTuplesWhoseValueIsNotEmpty() {
        // With no expression, only members that have facts survive; among m0..m19 these are the
        // multiples of 3.
        List<String> withFacts = List.of("[m0]", "[m3]", "[m6]", "[m9]", "[m12]", "[m15]", "[m18]");
        OlapInstr evenOrEmpty = c -> ctx -> index(ctx) % 2 == 0 ? new OlapNumericEntity(1) : OlapEmptyEntity.INSTANCE;
        for (String mode : MODES) {
            var statement = statement(mode, "100");
            assertEquals(withFacts, names(eval(statement, new OlapNonEmptyFunction(), set("[Geo]", "m", 20))), mode);
            // With an expression, tuples whose value is empty are removed; here the odd members
            // are removed, leaving m0, m2 and m4 out of five.
            assertEquals(List.of("[m0]", "[m2]", "[m4]"), names(eval(statement, new OlapNonEmptyFunction(), set("[Geo]", "m", 5), evenOrEmpty)), mode);
            // The value is read from the cluster, and a limit of 2 keeps only the first two
            // members with facts.
            assertEquals(List.of("[m0]", "[m3]"), names(eval(statement, new OlapNonEmptyFunction(), set("[Geo]", "m", 20), c -> ctx -> CLUSTER.getTupleValue(ctx.getCurrentTuple()), limit(2))), mode);
        }
    }

    @Test
    void zipJoinsTheIthTuplesOfEachSet() {
        // A two-tuple first set zipped with a three-tuple second yields two joined tuples.
        var zipped = eval(STATEMENT, new OlapZipFunction(), set("[Geo]", "m", 2), set("[Time]", "t", 3));
        assertEquals(List.of("[m0, t0]", "[m1, t1]"), names(zipped));
        // Each joined tuple takes the cached dimensionality of the combined hierarchies, the same
        // instance the cache hands out.
        assertSame(STATEMENT.getTupleDimensionalityCache().instance(List.of("[Geo]", "[Time]")), zipped.get(1).getDimensionality());

        var mismatch = assertThrows(OlapEvaluationException.class, () -> eval(STATEMENT, new OlapZipFunction(), set("[Geo]", "m", 3), set("[Time]", "t", 3), set("[Year]", "y", 2)));
        assertEquals(OlapErrorCode.SET_SIZE_MISMATCH, mismatch.getErrorCode());
        // Sizes 3, 3 and 2 are rejected, and the message lists every set's size in argument order.
        assertTrue(mismatch.getMessage().endsWith("Zip() : [3, 3, 2]"), mismatch.getMessage());
    }

}
