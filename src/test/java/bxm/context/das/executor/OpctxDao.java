/*
 * Binds OpctxDao.xml's statements on OPCTX_T to methods and picks the executor per method. The
 * streamed selects, the handler select and the queued inserts use CONNECTED_BATCH, insertNow uses
 * BATCH, and the methods without an annotation run on the session's default executor.
 */
package bxm.context.das.executor;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;

import bxm.container.annotation.BxmDataAccess;
import bxm.container.das.DasExecutor;
import bxm.container.das.ExecutorType;

/**
 * The DAO of the table OPCTX_T (OpctxDao.xml).
 */
@BxmDataAccess(datasource = "main", mapper = "classpath:bxm/context/das/executor/OpctxDao.xml")
public interface OpctxDao {

	@DasExecutor(executor = ExecutorType.CONNECTED_BATCH)
	List<OpctxFixture.Row> selectConnected();

	@DasExecutor(executor = ExecutorType.CONNECTED_BATCH)
	List<OpctxFixture.Row> selectConnectedWithEmptyRow();

	@DasExecutor(executor = ExecutorType.CONNECTED_BATCH)
	void selectConnectedEach(ResultHandler handler);

	/**
	 * With a RowBounds limit, DasUtils.existNextResult can tell whether rows were left unread.
	 */
	List<OpctxFixture.Row> select(RowBounds rowBounds);

	List<OpctxFixture.Row> selectPage(@Param("pageCount") int pageCount);

	/**
	 * Inside a transaction this insert is queued and returns ConnectedBatchExecutor's constant
	 * until a flush or the commit sends it.
	 */
	@DasExecutor(executor = ExecutorType.CONNECTED_BATCH)
	int insert(@Param("id") int id, @Param("name") String name);

	/**
	 * Runs at once and returns the real count of 1, leaving nothing for flushStatements.
	 */
	@DasExecutor(executor = ExecutorType.BATCH)
	int insertNow(@Param("id") int id, @Param("name") String name);

	@DasExecutor(executor = ExecutorType.CONNECTED_BATCH)
	int insertSlow(@Param("ms") int ms);

	List<OpctxFixture.Row> selectSlow(@Param("ms") int ms, @Param("rows") int rows);

	@DasExecutor(executor = ExecutorType.CONNECTED_BATCH)
	List<OpctxFixture.Row> selectSlowConnected(@Param("ms") int ms);
}
