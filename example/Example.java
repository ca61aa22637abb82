/*
 * Builds a three-city in-memory cluster of sales facts and evaluates the MDX functions NonEmpty
 * and Filter by hand: a constant set of four Geo tuples is wrapped in function-call instructions,
 * each prepared against a statement context and then evaluated in a GFContext. Filter's condition
 * is an instruction written as a lambda that reads the current tuple's sales from the cluster.
 * Last, it intersects two roaring bitmaps, passing a callback that collects each common point into
 * a string and prints it.
 */
import rallemex.iccube.cluster.master.local.M_LocalCluster;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapBooleanEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.evaluator.OlapMdxExecutors;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.function.mdx.set.OlapFilterFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapNonEmptyFunction;
import rallemex.iccube.olap.eval.instr.OlapConstantInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.iccube.olap.index.bitmap.OlapBitmapCallback;

import java.util.List;
import java.util.Properties;

import org.roaringbitmap.buffer.MutableRoaringBitmap;
import org.roaringbitmap.buffer.RoaringBufferFastAggregation;

/**
 * The library's caller: evaluates Filter() and NonEmpty() over a few cities, then intersects two
 * roaring bitmaps.
 */
public class Example {

    public static void main(String[] args) {
        // the facts: sales per city
        M_LocalCluster cluster = new M_LocalCluster(List.of(
            new M_LocalCluster.FactRow(10, "[Geo].[Paris]"),
            new M_LocalCluster.FactRow(25, "[Geo].[Rome]"),
            new M_LocalCluster.FactRow(30, "[Geo].[Madrid]")));
        OlapProperties properties = new OlapProperties(new Properties());
        OlapMdxStatementExecutionContext statement = new OlapMdxStatementExecutionContext(
            new OlapEngineRequestContext(cluster), properties, new OlapMdxExecutors(properties));

        var geo = statement.getTupleDimensionalityCache().instance(List.of("[Geo]"));
        // Berlin is the one city with no fact row.
        OlapInstr cities = new OlapConstantInstr(OlapSetFactory.instance(List.of("Paris", "Berlin", "Rome", "Madrid").stream()
            .map(city -> new OlapTuple(geo, new OlapMember("[Geo]", "[Geo].[" + city + "]", false, false))).toList()));
        // the sales of the current city are above 20
        OlapInstr above20 = prepareContext -> context -> {
            // Sales come back as a Double; Rome at 25 and Madrid at 30 pass, Paris at 10 does not.
            Object sales = ((OlapNumericEntity) cluster.getTupleValue(context.getCurrentTuple())).doAsJavaNativeValue(Double.class);
            return new OlapBooleanEntity((Double) sales > 20);
        };

        GFContext context = new GFContext(statement);
        System.out.println("NonEmpty(cities) = " + new OlapFunctionCallInstr("1:1", new OlapNonEmptyFunction(), cities)
            .prepare(statement).eval(context));
        // Filter takes the NonEmpty call as its set, so the condition sees only the tuples
        // NonEmpty keeps.
        System.out.println("Filter(NonEmpty(cities), sales > 20) = " + new OlapFunctionCallInstr("1:1", new OlapFilterFunction(),
            new OlapFunctionCallInstr("1:8", new OlapNonEmptyFunction(), cities), above20).prepare(statement).eval(context));

        MutableRoaringBitmap evens = new MutableRoaringBitmap();
        MutableRoaringBitmap threes = new MutableRoaringBitmap();
        // Over 0 to 19, evens gets 0, 2 up to 18 and threes gets 0, 3 up to 18.
        for (int point = 0; point < 20; point++) {
            if (point % 2 == 0) {
                evens.add(point);
            }
            if (point % 3 == 0) {
                threes.add(point);
            }
        }
        StringBuilder points = new StringBuilder();
        // The bitmaps share 0, 6, 12 and 18, the multiples of 6 below 20.
        RoaringBufferFastAggregation.and(new OlapBitmapCallback() {
            @Override
            public void onApplied() {
                System.out.println("and(evens, multiples of 3) below 20 =" + points);
            }

            @Override
            public boolean onPoint(int point) {
                points.append(' ').append(point);
                return true;
            }
        }, evens, threes);
    }
}
