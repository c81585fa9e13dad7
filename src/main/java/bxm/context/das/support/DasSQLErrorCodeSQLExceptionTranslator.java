/*
 * Turns JDBC SQLExceptions into the application's own DataAccessException subtypes using the
 * vendor error-code tables the Spring superclass loads for the data source. customTranslate first
 * unwraps a batch failure, then tries configured custom translations, then a fixed sequence of
 * code categories, and finally a timeout check that throws a service timeout error when the
 * current trace context carries a forced timeout. Returning null leaves the exception to the
 * superclass's remaining translation steps. isDuplicatedKeyException reuses the same code tables
 * for a simple yes/no check.
 */
package bxm.context.das.support;

import bxm.common.Context;
import bxm.common.ContextTrace;
import bxm.context.das.DasBadSqlGrammarException;
import bxm.context.das.DasCannotAcquireLockException;
import bxm.context.das.DasCannotSerializeTransactionException;
import bxm.context.das.DasDataAccessResourceFailureException;
import bxm.context.das.DasDataIntegrityViolationException;
import bxm.context.das.DasDeadlockLoserDataAccessException;
import bxm.context.das.DasDuplicateKeyException;
import bxm.context.das.DasInvalidResultSetAccessException;
import bxm.context.das.DasPermissionDeniedDataAccessException;
import bxm.context.das.DasTransientDataAccessResourceException;
import bxm.instance.ServiceOperationTimedOutException;

import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.util.Arrays;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.support.CustomSQLErrorCodesTranslation;
import org.springframework.jdbc.support.SQLErrorCodeSQLExceptionTranslator;
import org.springframework.util.StringUtils;

public class DasSQLErrorCodeSQLExceptionTranslator extends
		SQLErrorCodeSQLExceptionTranslator {

	private Logger logger = LoggerFactory.getLogger(DasSQLErrorCodeSQLExceptionTranslator.class);
	
	/**
	 * Compared by string equality with the extracted code, so it matches only when translation
	 * uses the numeric vendor code rather than the SQL state.
	 */
	private String ORACLE_TIMEOUTRELATED_ERRORCODE = "1013";
	
	/**
	 * The superclass resolves the error-code tables for the database behind this data source;
	 * every lookup below depends on them.
	 */
	public DasSQLErrorCodeSQLExceptionTranslator(DataSource dataSource) {
		super(dataSource);
	}

	/**
	 * Unlike customTranslate, this does not unwrap a BatchUpdateException, so a duplicate key
	 * inside a batch is reported only if the outer exception itself carries the code; a null SQL
	 * state gives false.
	 */
	public boolean isDuplicatedKeyException(SQLException sqlEx){
		// The binary search assumes the code array is sorted. As in customTranslate, the SQL state
		// is compared where the vendor's codes are SQL states.
		String errorCode = getSqlErrorCodes().isUseSqlStateForTranslation() ? sqlEx.getSQLState()
				: Integer.toString(sqlEx.getErrorCode());
		if (errorCode != null && Arrays.binarySearch(getSqlErrorCodes().getDuplicateKeyCodes(), errorCode) >= 0) {
			return true;
		}
		return false;
	}
	
	@Override
	protected DataAccessException customTranslate(String task, String sql,
			SQLException sqlEx) {
		// The outer batch exception often carries no useful code, so the chained exception is
		// preferred when it has one.
		if(sqlEx instanceof BatchUpdateException){
			if(sqlEx.getNextException() != null){
				SQLException nestedSqlEx = sqlEx.getNextException();
				// The nested exception replaces the outer one only if it has a positive vendor
				// code or a SQL state; otherwise lookups below would run on an empty code and
				// match nothing.
				if(nestedSqlEx.getErrorCode() > 0 || nestedSqlEx.getSQLState() != null){
					logger.debug("Using nested SQLException from the BatchUpdateException.");
					sqlEx = nestedSqlEx;
				}
			}
		}
		// Without code tables nothing can be matched, so control goes straight to the debug log
		// and null.
		if(getSqlErrorCodes() != null){
			String errorCode = null;
			if(getSqlErrorCodes().isUseSqlStateForTranslation()){
				errorCode = sqlEx.getSQLState();
			}else{
				errorCode = Integer.toString(sqlEx.getErrorCode());
			}
			if(errorCode != null){
				CustomSQLErrorCodesTranslation[] customTranslations = getSqlErrorCodes().getCustomTranslations();
				if (customTranslations != null) {
					// The first custom translation whose code list contains the code and whose
					// exception can be created wins; if creation returns null, later custom
					// entries and the standard categories are still tried.
					for (CustomSQLErrorCodesTranslation customTranslation : customTranslations) {
						if (Arrays.binarySearch(customTranslation.getErrorCodes(), errorCode) >= 0 &&
								customTranslation.getExceptionClass() != null) {
							DataAccessException customException =
									createCustomException(task, sql, sqlEx, customTranslation.getExceptionClass());
							if (customException != null) {
								translationLog(task, sql, sqlEx, true);
								return customException;
							}
						}
					}
				}
				// Categories are tested in this fixed order, so a code listed in two tables is
				// translated by the earlier one, for example bad grammar before duplicate key.
				if (Arrays.binarySearch(getSqlErrorCodes().getBadSqlGrammarCodes(), errorCode) >= 0) {
					translationLog(task, sql, sqlEx, false);
					return new DasBadSqlGrammarException(task, sql, sqlEx);
				}
				else if (Arrays.binarySearch(getSqlErrorCodes().getInvalidResultSetAccessCodes(), errorCode) >= 0) {
					translationLog(task, sql, sqlEx, false);
					return new DasInvalidResultSetAccessException(task, sql, sqlEx);
				}
				else if (Arrays.binarySearch(getSqlErrorCodes().getDuplicateKeyCodes(), errorCode) >= 0) {
					translationLog(task, sql, sqlEx, false);
					return new DasDuplicateKeyException(buildMessage(task, sql, sqlEx), sqlEx);
				}
				else if (Arrays.binarySearch(getSqlErrorCodes().getDataIntegrityViolationCodes(), errorCode) >= 0) {
					translationLog(task, sql, sqlEx, false);
					return new DasDataIntegrityViolationException(buildMessage(task, sql, sqlEx), sqlEx);
				}
				else if (Arrays.binarySearch(getSqlErrorCodes().getPermissionDeniedCodes(), errorCode) >= 0) {
					translationLog(task, sql, sqlEx, false);
					return new DasPermissionDeniedDataAccessException(buildMessage(task, sql, sqlEx), sqlEx);
				}
				else if (Arrays.binarySearch(getSqlErrorCodes().getDataAccessResourceFailureCodes(), errorCode) >= 0) {
					translationLog(task, sql, sqlEx, false);
					return new DasDataAccessResourceFailureException(buildMessage(task, sql, sqlEx), sqlEx);
				}
				else if (Arrays.binarySearch(getSqlErrorCodes().getTransientDataAccessResourceCodes(), errorCode) >= 0) {
					translationLog(task, sql, sqlEx, false);
					return new DasTransientDataAccessResourceException(buildMessage(task, sql, sqlEx), sqlEx);
				}
				else if (Arrays.binarySearch(getSqlErrorCodes().getCannotAcquireLockCodes(), errorCode) >= 0) {
					translationLog(task, sql, sqlEx, false);
					return new DasCannotAcquireLockException(buildMessage(task, sql, sqlEx), sqlEx);
				}
				else if (Arrays.binarySearch(getSqlErrorCodes().getDeadlockLoserCodes(), errorCode) >= 0) {
					translationLog(task, sql, sqlEx, false);
					return new DasDeadlockLoserDataAccessException(buildMessage(task, sql, sqlEx), sqlEx);
				}
				else if (Arrays.binarySearch(getSqlErrorCodes().getCannotSerializeTransactionCodes(), errorCode) >= 0) {
					translationLog(task, sql, sqlEx, false);
					return new DasCannotSerializeTransactionException(buildMessage(task, sql, sqlEx), sqlEx);
				}
				else if (errorCode.equals(ORACLE_TIMEOUTRELATED_ERRORCODE)){
					Context traceContext = ContextTrace.getCurrentContext();
					long frcdTimeOut = -1;
					// The forced timeout is read once and kept for the exception; a missing
					// context or a timeout of zero or less skips the throw and the method falls
					// through to return null.
					if(traceContext != null && (frcdTimeOut = traceContext.getForcedTimeout()) > 0){
						logger.debug("sql timeout occured : service [{}], operation [{}], task [{}]", traceContext.getServiceName(), traceContext.getServiceOperationName(), task);
						// Thrown instead of returned, so it bypasses the superclass's translation;
						// the long timeout is narrowed to int, so 30000 stays 30000 but values
						// above Integer.MAX_VALUE would wrap.
						throw new ServiceOperationTimedOutException(traceContext.getServiceName(), traceContext.getServiceOperationName(), (int)frcdTimeOut, 
								"TimeOut occurred while processing Operation [" + traceContext.getServiceOperationName() + "] of Service " +
										"["+traceContext.getServiceName()+"]. " + (StringUtils.hasText(task) ? "\n Related dbio ["+task+"]." : ""));
					}
				}
			}
		}
		
		// Reached whenever no branch returned or threw, including when the code is null.
		logger.debug("Unable to translate SQLException with [{}], will now try the fallback translator.",
				(getSqlErrorCodes() != null && getSqlErrorCodes().isUseSqlStateForTranslation() ?
				"SQL state [" + sqlEx.getSQLState() + "], error code [" + sqlEx.getErrorCode() + "]" :
				"Error code [" + sqlEx.getErrorCode() + "].")
		);

		// We couldn't identify it more precisely.
		return null;
	}
	
	/**
	 * Shared by every successful translation branch so each records the same SQL state, code,
	 * message, SQL and task at debug level.
	 */
	private void translationLog(String task, String sql, SQLException sqlEx, boolean custom) {
		logger.debug("SQLException with SQL state [{}], error code [{}], message [{}]; SQL was [{}] for task [{}].",
				sqlEx.getSQLState(), sqlEx.getErrorCode(), sqlEx.getMessage(), sql, task);
	}

}
