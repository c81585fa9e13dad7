package bxm.instance.instrument;

import java.lang.instrument.ClassFileTransformer;
import java.util.List;

/**
 * Tells an InstrumentableClassLoader which transformers apply to a class.
 */
public interface InstrumentTargetFilter {

    /**
     * Returns the transformers to apply to the named class, in order. An empty list (or null)
     * means the class is not instrumented.
     */
    List<ClassFileTransformer> checkIfInstrumentable(String targetClass);
}
