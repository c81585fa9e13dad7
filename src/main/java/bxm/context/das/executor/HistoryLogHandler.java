/*
 * Both methods share one path: read the GUID, transaction date and transaction code from the
 * current context, then for each key map select the target row by ROWID and insert one log row per
 * result. Each log row carries the key names and values, all column names, and the row's values
 * serialized into a CLOB. logBeforeData writes "B" as the type code and fills MODIFY_BEF_DATA;
 * logAfterData writes "F" and fills MODIFY_AFT_DATA. Statements are opened and closed per call,
 * while the connection and its transaction stay with the caller.
 */
package bxm.context.das.executor;

import bxm.common.Context;
import bxm.common.ContextTrace;
import bxm.common.util.StringUtils;
import bxm.common.util.ThreadSafeSimpleDateFormat;
import bxm.container.ServiceTraceContextImpl;
import bxm.context.das.BeforeImageUtils;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * 借助jdbc api按ROWID查询目标表的数据，
 * 将变更前/变更后的数据记录到表BXM_BEFORE_IMG_LOG中
 *
 */
public abstract class HistoryLogHandler {

    private static Logger logger = LoggerFactory.getLogger(HistoryLogHandler.class);
    /**
     * Cap, in characters, for the key-name, key-value and column-name lists; longer text is cut to
     * exactly 2000.
     */
    private static final int DEFAULT_MAX_MSG_LENGTH = 2000;
    /**
     * Key under which the transaction date is looked up in the context header's data container.
     */
    public static final Integer BXM_TRX_DATE = 111;
    /**
     * %TABLE% is swapped for the table name as plain text, so only the rowid is a bind parameter.
     */
    private static final String SELECT_TARGET_TABLE = "SELECT * FROM %TABLE% WHERE rowid= ?";
    private static final String INSERT_HLOG = "INSERT INTO BXM_DATA_HISTORY( PROC_DATE, PROC_ID, H_TYPE, PROC_SEQ, " +
            " NAMESPACE, ID, STATEMENT, TABLE_NAME, PK_COLUMN_NAMES, BEFORE_PK, " +
            " DATA_COLUMN_NAMES, BEFORE_DATA, AFTER_DATA, GUID, TRX_DATE)  VALUES( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * Sixteen parameters, bound by position below; the positions follow this column order.
     */
    private static final String INSERT_BEFORE_IMG_LOG = "Insert into BXM_BEFORE_IMG_LOG (TABLE_NM,TRX_DT,PROC_DTTM, " +
            " SQL_TYPE_CD, DATA_BEF_AFT_TYPE_CD, ROW_ID, " +
            " PK_COLUMN_NM_LIST, ALL_COLUMN_NM_LIST, PK_COLUMN_VAL_LIST, " +
            " MODIFY_BEF_DATA, MODIFY_AFT_DATA, SQL_INPUT_DATA, " +
            " TRX_CD, GUID, REVERT_RESULT_CD, NANO_PROC_DTTM) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * Records the current state of each keyed row before a change. beforeKeys holds one map per
     * row, with a ROWID entry plus key columns; an empty list runs no query and inserts nothing.
     */
    public static void logBeforeData(Connection connection,
                                     String className, String methodName,
                                     String statement, String table,
                                     List<Map<String, Object>> beforeKeys) throws Exception {
        PreparedStatement pstmt = null;
        PreparedStatement ustmt = null;
        ResultSet rset = null;
        Method md = null;
        Map<String, Object> map = new HashMap<String, Object>();
        try {
            Context context = ContextTrace.getLocalContext();
            // Without a context the GUID is "Na". Date and code stay empty unless the context is a
            // ServiceTraceContextImpl, and null header values also become empty strings.
            String guid = context != null ? context.getGUID() : "Na";
            String trxDate = "";
            String trxCode = "";
            if(context!=null && (context instanceof ServiceTraceContextImpl)){
                ServiceTraceContextImpl traceContext = (ServiceTraceContextImpl)context;
                trxDate = (String)traceContext.getContextHeader().getDataContainer().get(BXM_TRX_DATE);
                trxCode = traceContext.getContextHeader().getTransactionCode();
                trxDate = trxDate == null ? "" : trxDate;
                trxCode = trxCode == null ? "" : trxCode;
            }

            // Taken once per call, so every log row of one call shares this time; NANO_PROC_DTTM
            // in parameter 16 sets them apart.
            String procDate = ThreadSafeSimpleDateFormat.simpleFormatCurrentTime(new Date(System.currentTimeMillis()),
                    ThreadSafeSimpleDateFormat.Format.yyyyMMddHHmmssTT);

            pstmt = connection.prepareStatement(StringUtils.replace(SELECT_TARGET_TABLE, "%TABLE%", table));
            ustmt = connection.prepareStatement(INSERT_BEFORE_IMG_LOG);

            for (Map<String, Object> keyMap : beforeKeys) {
                Object rowId = keyMap.get("ROWID");
                try {
                    // The conversion method is looked up only once, from the class of the first
                    // ROWID, and reused for later keys. A class without a declared stringValue
                    // falls back to its own declared toString.
                    if (md == null) {
                        md = rowId.getClass().getDeclaredMethod("stringValue");
                    }
                } catch (Exception e) {
                    md = rowId.getClass().getDeclaredMethod("toString");
                }
                // The resulting string is both the query's bind value and the stored ROW_ID.
                rowId = md != null ? md.invoke(rowId) : rowId.toString();
                StringBuffer pkns = new StringBuffer();
                StringBuffer pks = new StringBuffer();
                // Every entry except ROWID feeds the key lists in the map's iteration order. For
                // example, a map iterating ROWID, ID=7, SEQ=2 gives names "ID,SEQ" and values
                // "7,2" once the trailing comma is removed below.
                for (Map.Entry<String, Object> pk : keyMap.entrySet()) {
                    if ("ROWID".equals(pk.getKey())) continue;
                    pkns.append(pk.getKey()).append(",");
                    pks.append(pk.getValue().toString()).append(",");
                }
                if (pkns.lastIndexOf(",") == (pkns.length() - 1)) {
                    pkns.deleteCharAt(pkns.length() - 1);
                }
                // A list longer than DEFAULT_MAX_MSG_LENGTH is cut to exactly 2000 characters,
                // which can split a name or value.
                if(pkns.length() > DEFAULT_MAX_MSG_LENGTH){
                    pkns.delete(DEFAULT_MAX_MSG_LENGTH, pkns.length());
                }
                if (pks.lastIndexOf(",") == (pks.length() - 1)) {
                    pks.deleteCharAt(pks.length() - 1);
                }
                if(pks.length() > DEFAULT_MAX_MSG_LENGTH){
                    pks.delete(DEFAULT_MAX_MSG_LENGTH, pks.length());
                }
                pstmt.setString(1, rowId.toString());
                rset = pstmt.executeQuery();
                ResultSetMetaData  metaData = rset.getMetaData();
                // Each row returned for the rowid produces one insert; a rowid that no longer
                // matches writes nothing.
                while (rset.next()) {
                    ustmt.setString(1, table);
                    ustmt.setString(2, trxDate);
                    ustmt.setString(3, procDate);
                    ustmt.setString(4, BeforeImageUtils.getSqlType(statement));
                    // DATA_BEF_AFT_TYPE_CD; logAfterData writes "F" here instead.
                    ustmt.setString(5, "B");
                    ustmt.setString(6, rowId.toString());
                    ustmt.setString(7, pkns.toString());
                    ustmt.setString(9, pks.toString());
                    // MODIFY_AFT_DATA and SQL_INPUT_DATA get the placeholder "Na" in a before
                    // image; parameters 8 and 10 are bound after the column loop.
                    ustmt.setClob(11, BeforeImageUtils.convertStringToClob("Na", connection));
                    ustmt.setClob(12, BeforeImageUtils.convertStringToClob("Na", connection));
                    ustmt.setString(13, trxCode);
                    ustmt.setString(14, guid);
                    ustmt.setString(15, "B");
                    ustmt.setString(16, String.valueOf(System.nanoTime()));
                    int ccnt = metaData.getColumnCount();
                    StringBuffer beforecName = new StringBuffer();
                    // JDBC columns are numbered from 1. The map is created once per call and
                    // shared by every row written in it; BeforeImageUtils fills it from each
                    // column's metadata and value.
                    for (int i = 1; i <= ccnt; i++) {
                        beforecName.append(metaData.getColumnName(i)).append(",");
                        Object bd = rset.getObject(i);
                        BeforeImageUtils.distinguishTypeAndwriteValueAsString(metaData, i, map, bd);
                    }
                    if (beforecName.lastIndexOf(",") == (beforecName.length() - 1)) {
                        beforecName.deleteCharAt(beforecName.length() - 1);
                    }
                    if(beforecName.length() > DEFAULT_MAX_MSG_LENGTH){
                        beforecName.delete(DEFAULT_MAX_MSG_LENGTH, beforecName.length());
                    }
                    // Parameter 8 is ALL_COLUMN_NM_LIST, the column names cut to 2000 characters;
                    // parameter 10 is MODIFY_BEF_DATA, the serialized value map.
                    ustmt.setClob(8, BeforeImageUtils.convertStringToClob(beforecName.toString(), connection));
                    ustmt.setClob(10, BeforeImageUtils.convertStringToClob(BeforeImageUtils.writeValueAsString(map), connection));
                    // Nothing is committed here; the insert joins whatever transaction the
                    // caller's connection holds.
                    ustmt.executeUpdate();
                }
            }
        } finally {
            // Statements are closed in reverse order of opening, and the connection is left open
            // for the caller.
            if (rset != null) {
                rset.close();
            }
            if (ustmt != null) {
                ustmt.close();
            }
            if (pstmt != null) {
                pstmt.close();
            }
        }
    }

    /**
     * Same flow as logBeforeData, used to capture rows after a change; only the type code and the
     * CLOB column that carries the values differ.
     */
    public static void logAfterData(Connection connection,
                                    String className, String methodName,
                                    String statement, String table,
                                    List<Map<String, Object>> beforeKeys) throws Exception {
        Method md = null;
        PreparedStatement pstmt = null;
        PreparedStatement ustmt = null;
        ResultSet rset = null;
        Map<String, Object> map = new HashMap<String, Object>();
        try {
            Context context = ContextTrace.getLocalContext();
            String guid = context != null ? context.getGUID() : "Na";
            String trxDate = "";
            String trxCode = "";
            if(context!=null && (context instanceof ServiceTraceContextImpl)){
                ServiceTraceContextImpl traceContext = (ServiceTraceContextImpl)context;
                trxDate = (String)traceContext.getContextHeader().getDataContainer().get(BXM_TRX_DATE);
                trxCode = traceContext.getContextHeader().getTransactionCode();
                trxDate = trxDate == null ? "" : trxDate;
                trxCode = trxCode == null ? "" : trxCode;
            }

            String procDate = ThreadSafeSimpleDateFormat.simpleFormatCurrentTime(new Date(System.currentTimeMillis()),
                    ThreadSafeSimpleDateFormat.Format.yyyyMMddHHmmssTT);

            pstmt = connection.prepareStatement(StringUtils.replace(SELECT_TARGET_TABLE, "%TABLE%", table));
            ustmt = connection.prepareStatement(INSERT_BEFORE_IMG_LOG);
            for (Map<String, Object> keyMap : beforeKeys) {
                Object rowId = keyMap.get("ROWID");
                try {
                    if (md == null) {
                        md = rowId.getClass().getDeclaredMethod("stringValue");
                    }
                } catch (Exception e) {
                    md = rowId.getClass().getDeclaredMethod("toString");
                }
                rowId = md != null ? md.invoke(rowId) : rowId.toString();
                StringBuffer pkns = new StringBuffer();
                StringBuffer pks = new StringBuffer();
                for (Map.Entry<String, Object> pk : keyMap.entrySet()) {
                    if ("ROWID".equals(pk.getKey())) continue;
                    pkns.append(pk.getKey()).append(",");
                    pks.append(pk.getValue().toString()).append(",");
                }
                if (pkns.lastIndexOf(",") == (pkns.length() - 1)) {
                    pkns.deleteCharAt(pkns.length() - 1);
                }
                if(pkns.length() > DEFAULT_MAX_MSG_LENGTH){
                    pkns.delete(DEFAULT_MAX_MSG_LENGTH, pkns.length());
                }
                if (pks.lastIndexOf(",") == (pks.length() - 1)) {
                    pks.deleteCharAt(pks.length() - 1);
                }
                if(pks.length() > DEFAULT_MAX_MSG_LENGTH){
                    pks.delete(DEFAULT_MAX_MSG_LENGTH, pks.length());
                }
                pstmt.setString(1, rowId.toString());
                rset = pstmt.executeQuery();
                ResultSetMetaData     metaData = rset.getMetaData();
                while (rset.next()) {
                    ustmt.setString(1, table);
                    ustmt.setString(2, trxDate);
                    ustmt.setString(3, procDate);
                    ustmt.setString(4, BeforeImageUtils.getSqlType(statement));
                    ustmt.setString(5, "F");
                    ustmt.setString(6, rowId.toString());
                    ustmt.setString(7, pkns.toString());
                    ustmt.setString(9, pks.toString());
                    // MODIFY_BEF_DATA and SQL_INPUT_DATA hold "Na" here, because an after image
                    // fills MODIFY_AFT_DATA instead.
                    ustmt.setClob(10, BeforeImageUtils.convertStringToClob("Na", connection));
                    ustmt.setClob(12, BeforeImageUtils.convertStringToClob("Na", connection));
                    ustmt.setString(13, trxCode);
                    ustmt.setString(14, guid);
                    ustmt.setString(15, "B");
                    ustmt.setString(16, String.valueOf(System.nanoTime()));
                    int ccnt = metaData.getColumnCount();
                    StringBuffer beforecName = new StringBuffer();
                    for (int i = 1; i <= ccnt; i++) {
                        beforecName.append(metaData.getColumnName(i)).append(",");
                        Object bd = rset.getObject(i);
                        BeforeImageUtils.distinguishTypeAndwriteValueAsString(metaData, i, map, bd);
                    }
                    if (beforecName.lastIndexOf(",") == (beforecName.length() - 1)) {
                        beforecName.deleteCharAt(beforecName.length() - 1);
                    }
                    if(beforecName.length() > DEFAULT_MAX_MSG_LENGTH){
                        beforecName.delete(DEFAULT_MAX_MSG_LENGTH, beforecName.length());
                    }
                    ustmt.setClob(8, BeforeImageUtils.convertStringToClob(beforecName.toString(), connection));
                    // Parameter 11 is MODIFY_AFT_DATA, the serialized values of this row.
                    ustmt.setClob(11, BeforeImageUtils.convertStringToClob(BeforeImageUtils.writeValueAsString(map), connection));
                    ustmt.executeUpdate();
                }
            }

        } finally {
            // As in logBeforeData, the connection stays open and owned by the caller.
            if (rset != null) {
                rset.close();
            }
            if (ustmt != null) {
                ustmt.close();
            }
            if (pstmt != null) {
                pstmt.close();
            }
        }
    }

}
