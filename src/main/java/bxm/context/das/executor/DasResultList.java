package bxm.context.das.executor;

import java.util.ArrayList;

/**
 * List of fetched rows that also reports whether more rows exist; existNextRow is package-private
 * and stays false unless set.
 */
public class DasResultList<E> extends ArrayList<E> {

    private static final long serialVersionUID = -6827531246144111874L;
    /**
     * Whether a next result row exists.
     */
    boolean existNextRow = false;

    /**
     * @return existNextRow
     */
    public boolean existNextResult() {
        return existNextRow;
    }

}
