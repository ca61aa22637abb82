/*
 * Implements Zip, which combines its set arguments position by position into one set of joined
 * tuples. evalForCluster opens an iterator over each set, then works in rounds: each round takes
 * the next tuple from every set and joins them, so {a, b} and {x, y} give {(a, x), (b, y)}. The
 * rounds end when the first set runs out, and a later set running out first returns a
 * SET_SIZE_MISMATCH error.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.OlapTupleFactory;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapNonScalarEntityFunction;

import java.util.ArrayList;
import java.util.List;

public class OlapZipFunction extends OlapNonScalarEntityFunction {
    public final static String NAME = "Zip";
    /**
     * Accepts two to a thousand set arguments.
     */
    public final static OlapFunctionArgs ARGS = new OlapFunctionArgs(2, 1000);

    public OlapZipFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        // slow but simple eval()
        List<OlapIterator<? extends OlapTuple>> iterators = new ArrayList<>();
        // get iterators for all sets
        for (int argN = 0; argN < args.size(); argN++) {
            OlapTupleSet<? extends OlapTuple> set = args.toSet(context, argN, false);
            OlapIterator<? extends OlapTuple> iter = set.getIterator(false);
            // Reset before use so that each iterator starts from its set's first tuple.
            iter.reset();
            iterators.add(iter);
        }
        List<OlapTuple> combined = new ArrayList<>();
        boolean isNull = false;
        while (true) {
            OlapTuple[] tuples = new OlapTuple[iterators.size()];
            for (int i = 0; i < iterators.size(); i++) {
                OlapIterator<? extends OlapTuple> iter = iterators.get(i);
                // Every iterator is advanced in each round, even after the first one is exhausted,
                // before the round decides whether to stop.
                OlapTuple tuple = tuples[i] = iter.next();
                if (tuple == null) {
                    if (i == 0) {
                        isNull = true;
                    } else if (!isNull) {
                        // A later set ran out while the first still had tuples, so the error
                        // message lists each iterator's _sizeSlow value.
                        String message = iterators.stream().map(OlapIterator::_sizeSlow).toList().toString();
                        return (OlapNonScalarEntity) onFunctionError(
                            context,
                            OlapErrorCode.SET_SIZE_MISMATCH, message
                        );
                    }
                }
            }
            // Stops once the first set is exhausted, so an empty first set gives an empty result.
            if (isNull) {
                return OlapSetFactory.instance(combined);
            } else {
                // Joins this round's tuples in argument order into one tuple, using the context's
                // dimensionality cache.
                OlapTuple joined =
                    OlapTupleFactory.instance(context, context.getTupleDimensionalityCache(), null, tuples);
                combined.add(joined);
            }
        }
    }
}
