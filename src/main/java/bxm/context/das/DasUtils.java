package bxm.context.das;

import bxm.context.das.executor.ConnectedDasIterator;
import bxm.context.das.executor.ConnectedDasResultList;
import bxm.context.das.executor.DasResultList;
import bxm.context.das.session.ManagedSqlSessionUtils;

import java.util.Iterator;
import java.util.List;

import org.apache.ibatis.executor.BatchResult;

public abstract class DasUtils {

	public static final String SQL_SESSIONFACTORY_PREFIX = "datasource.";

	/**
	 * dasExecutor 리스트 조회에 의해 생긴 DB connection을 close시킨다
	 * 
	 * @param Iterator dasIterator : close 대상
	 * 
	 * @return disconnect 여부
	 */
	public static boolean disconnectDasExecutor(Iterator dasIterator) {
		// Only a ConnectedDasIterator is disconnected. For any other iterator, including null,
		// nothing happens and false is returned.
		if (dasIterator instanceof ConnectedDasIterator) {
			((ConnectedDasIterator) dasIterator).disconnect();
			return true;
		}

		return false;
	}

	/**
	 * dasExecutor 리스트 조회에 의해 생긴 DB connection을 close시킨다
	 * 
	 * @param List dasList : close 대상
	 * 
	 * @return disconnect 여부
	 */
	public static boolean disconnectDasExecutor(List dasList) {
		// Only a ConnectedDasResultList is disconnected. Other lists and null return false.
		if (dasList instanceof ConnectedDasResultList) {
			((ConnectedDasResultList) dasList).disconnect();
			return true;
		}

		return false;
	}
	
	public static boolean existNextResult(List dasList) {
		// Lists that are not a DasResultList, including null, report that no further results
		// exist.
		if (dasList instanceof DasResultList) {
			return ((DasResultList) dasList).existNextResult();
		}
		return false;
	}
	
	public static List<BatchResult> flushStatements() {
		return ManagedSqlSessionUtils.flushStatements();
	}
}
