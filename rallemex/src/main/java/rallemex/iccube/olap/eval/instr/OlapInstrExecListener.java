package rallemex.iccube.olap.eval.instr;

/**
 * Listens to the execution of the instructions of a statement.
 */
public interface OlapInstrExecListener {
}
