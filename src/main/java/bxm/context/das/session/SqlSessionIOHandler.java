/*
 * Declares hooks around a mapper statement that receive the command type, a statement id, the
 * parameter or result, and field properties that give descriptors per class name, with an overload
 * for general objects and one for IOmmObject values.
 */
package bxm.context.das.session;

import bxm.omm.root.IOmmObject;
import bxm.request.support.IOmmFieldProperties;

import org.apache.ibatis.mapping.SqlCommandType;

/**
 * field 정의서 기준으로 length, type 다시 처리.
 */
public interface SqlSessionIOHandler {
	public static final String INPUT_BACKUP_POSTFIX = "__BACKUP__";
	
	// Pre process
	public void preProcessParam(SqlCommandType command, String statementId, Object param, IOmmFieldProperties omm);
	/**
	 * Overloads are chosen by static type at compile time, so an IOmmObject passed as an Object
	 * reaches the Object overload.
	 */
	public void preProcessParam(SqlCommandType command, String statementId, IOmmObject param, IOmmFieldProperties omm);
	
	// Post process
	public void postProcessParam(SqlCommandType command, String mapperId, Object param, IOmmFieldProperties ommFieldProperties);
	public void postProcessParam(SqlCommandType command, String mapperId, IOmmObject param, IOmmFieldProperties ommFieldProperties);
	public void postProcessResult(SqlCommandType command, String statementId, Object resultObject, IOmmFieldProperties omm);
	public void postProcessResult(SqlCommandType command, String statementId, IOmmObject resultObject, IOmmFieldProperties ommFieldProperties);
}
