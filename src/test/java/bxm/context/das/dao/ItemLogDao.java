/*
 * Declares statements on the ITEM table, with their SQL in the classpath mapper XML and
 * annotations that ask the container for extra handling. Rename and delete record history, insert
 * writes a DW log, deleteLogged does both, the three list inserts are list updates, and the
 * selects taking a LockUpdate return their result wrapped in a LockUpdater.
 */
package bxm.context.das.dao;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import bxm.container.annotation.BxmDataAccess;
import bxm.container.das.DasDWLogging;
import bxm.container.das.DasHistory;
import bxm.container.das.DasListUpdate;
import bxm.context.das.LockUpdate;
import bxm.context.das.LockUpdater;

/**
 * A DAO of the table ITEM using history and DW logging, list and lock updates.
 */
@BxmDataAccess(datasource = "main", mapper = "classpath:bxm/context/das/dao/ItemLogDao.xml")
public interface ItemLogDao {

	@DasHistory(table = "ITEM")
	int rename(@Param("id") int id, @Param("name") String name);

	@DasHistory(table = "ITEM")
	int delete(int id);

	@DasDWLogging(table = "DW_ITEM")
	int insert(Item item);

	@DasHistory(table = "ITEM")
	@DasDWLogging(table = "DW_ITEM")
	int deleteLogged(int id);

	@DasListUpdate
	int insertAll(List<Item> items);

	@DasListUpdate
	int insertBoth(List<Item> items, List<Item> more);

	@DasListUpdate
	int insertNamed(@Param("items") List<Item> items);

	LockUpdater<Item> selectOne(int id, LockUpdate lock);

	List<Item> selectFrom(int fromId);

	/**
	 * Overloads selectFrom: the one-argument form returns the plain list, while passing a
	 * LockUpdate wraps the same list in a LockUpdater.
	 */
	LockUpdater<List<Item>> selectFrom(int fromId, LockUpdate lock);
}
