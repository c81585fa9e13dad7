package bxm.context.das.executor;

import org.apache.ibatis.executor.Executor;

/**
 * provide method to get executor instance.
 * @see Executor
 */
public interface ExecutorAware {
    /**
     * 
     * @return the Executor instance 
     */
    public Executor getExecutor();
}
