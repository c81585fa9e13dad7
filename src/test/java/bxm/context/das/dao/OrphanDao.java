package bxm.context.das.dao;

import bxm.container.annotation.BxmDataAccess;

/**
 * A DAO on a data source the application does not have.
 */
@BxmDataAccess(datasource = "missing", mapper = "classpath:bxm/context/das/dao/ItemDao.xml")
public interface OrphanDao {

	int delete(int id);
}
