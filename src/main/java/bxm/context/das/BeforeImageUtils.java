package bxm.context.das;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Writer;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Map;

import oracle.sql.TIMESTAMP;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BeforeImageUtils {
	
	private static Logger logger = LoggerFactory.getLogger(BeforeImageUtils.class);
	
	private static final String INSERT_SQL_TYPE_CD = "I";
	private static final String UPDATE_SQL_TYPE_CD = "U";
	private static final String DELETE_SQL_TYPE_CD = "D";
	private static final String MERGE_SQL_TYPE_CD = "M";
	private static final String SELECT_SQL_TYPE_CD = "S";

	/**
	 * 변환 대상 타입이 문자열인 경우 Clob으로 변환한다.
	 * 
	 * @param String conversionTarget : 변환 대상
	 * @param Connection conn : 변환을 위해 필요
	 * 
	 * @return Clob 타입
	 * 
	 * @throws IOException
	 * @throws SQLException
	 */
	public static Clob convertStringToClob(String conversionTarget, Connection conn) throws IOException, SQLException {
		Clob myClob = conn.createClob();
		// JDBC stream positions are 1-based, so writing starts at the first character of the new
		// Clob.
		Writer clobWriter = myClob.setCharacterStream(1);
		// A null conversionTarget throws NullPointerException here, after the Clob has already
		// been created.
		clobWriter.write(conversionTarget.toCharArray());
		clobWriter.flush();
		// The writer is flushed and closed before the Clob is returned, so the stream is finished
		// when the caller gets it.
		clobWriter.close();
		return myClob;
	}
	
	/**
	 * 이미지 저장을 위해 Json 형태로 변환한다.
	 * 
	 * @param Map<String, Object> map : 변환 대상 Map
	 * 
	 * @return 변환된 json
	 * 
	 * @throws JsonProcessingException
	 */
	public static String writeValueAsString(Map<String, Object> map) throws JsonProcessingException {
		// A new ObjectMapper is built on every call, and each map key becomes a JSON field name.
		ObjectMapper objectMapper = new ObjectMapper();
		return objectMapper.writeValueAsString(map);
	}
	
	/**
	 * 타입에 따라 Json 변환 방법을 나누어 처리한다.
	 * 
	 * @param ResultSetMetaData metaData
	 * @param int i : Map에 put하기 위한 Key 인덱스
	 * @param Map<String, Object> map : Json 형태로 변환되는 변환 대상
	 * @param Object bd : 데이터
	 * 
	 * @throws JsonProcessingException
	 * @throws SQLException
	 */
	public static void distinguishTypeAndwriteValueAsString(ResultSetMetaData metaData, int i, Map<String, Object> map, Object bd) throws JsonProcessingException, SQLException {
		// 오라클 oracle.sql.TIMESTAMP 타입은 stringValue()로 문자열 변환하여 저장
		if (bd instanceof TIMESTAMP) {
			logger.info("bd : [{}]", bd);
			TIMESTAMP ts = (TIMESTAMP) bd;
			map.put(metaData.getColumnName(i), ts != null? ts.stringValue(): "Na");
		} else {
			// Null values are stored as the string "Na", not JSON null. A repeated column name
			// overwrites the earlier entry in the map.
			map.put(metaData.getColumnName(i), bd != null? bd: "Na");
		}
	}
	
	/**
	 * sql type를 구분해준다.
	 * 
	 * @param String statement : sql 종류 (select, update, merge, delete, insert)
	 * 
	 * @return Sql type code
	 */
	public static String getSqlType(String statement) {
		// Null maps to "N", which is none of the five type codes, and does not throw.
		if (statement ==  null) {
			return "N";
		}
		
		// Matching ignores case but must be exact: "SELECT" gives "S", while " select" falls
		// through to the exception.
		if ("select".equals(statement.toLowerCase())) {
			return SELECT_SQL_TYPE_CD;
		}
		if ("update".equals(statement.toLowerCase())) {
			return UPDATE_SQL_TYPE_CD;
		}
		if ("merge".equals(statement.toLowerCase())) {
			return MERGE_SQL_TYPE_CD;
		}
		if ("delete".equals(statement.toLowerCase())) {
			return DELETE_SQL_TYPE_CD;
		}
		if ("insert".equals(statement.toLowerCase())) {
			return INSERT_SQL_TYPE_CD;
		}
		
		// Any other value, including an empty string, is logged and rejected.
		logger.error("Invalid argument. statement : [{}]  // ex) select, update, merge, delete, insert", statement);
		throw new IllegalArgumentException("Invalid argument.");
	}
}
