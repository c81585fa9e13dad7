package bxm.context.das.dao;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.MapKey;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;

import bxm.container.annotation.BxmDataAccess;

/**
 * The DAO of the table ITEM, on the application data source "main".
 */
@BxmDataAccess(datasource = "main", mapper = "classpath:bxm/context/das/dao/ItemDao.xml")
public interface ItemDao {

	int insert(Item item);

	int rename(@Param("id") int id, @Param("name") String name);

	int delete(int id);

	Item selectOne(int id);

	List<Item> selectAll(RowBounds rowBounds);

	List<Item> selectFrom(@Param("fromId") int fromId, @Param("pageCount") int pageCount);

	@MapKey("id")
	Map<Integer, Item> selectByName(@Param("name") String name);

	void selectEach(ResultHandler handler);

	/** The query timeout (ms) H2 runs the statement with. */
	int queryTimeout();

	/** Has no statement in the mapper. */
	int count();
}
