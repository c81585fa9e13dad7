/*
 * Implements every SqlSessionIOHandler hook by writing trace logs only. Each Object overload
 * unwraps an IOmmObject, the IOmmObject values of a HashMap (parameters only) or the IOmmObject
 * elements of a List, and forwards each one to the IOmmObject overload. That overload looks up
 * field descriptors by the object's class name and logs the name, length, format and encrypt value
 * of each field. None of these methods writes a value back into the parameter or result.
 */
package bxm.context.das.session;

import bxm.omm.root.IOmmObject;
import bxm.request.support.IOmmFieldProperties;
import bxm.request.support.IOmmFieldType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.mapping.SqlCommandType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default {@link SqlSessionIOHandler} that only writes trace logs of parameters, results and their field descriptors.
 * 
 * 
 */
public class SqlSessionIOHandlerAdaptor implements SqlSessionIOHandler {
    // =========================================
    // Fields
    // =========================================
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    // =========================================
    // Methods for/from SuperClass/Interfaces
    // =========================================

    @Override
    public void preProcessParam(SqlCommandType command, String mapperId, Object param, IOmmFieldProperties ommFieldProperties) {
        // Only a HashMap or a subclass is searched, so a TreeMap parameter falls into the skipped
        // branch. Search goes one level deep: a List held inside the map is not examined.
        if (param instanceof IOmmObject) {
            logger.trace("mapperId [{}] - preprocess is delegated. param type : [{}]", mapperId, param.getClass().getName());
            preProcessParam(command, mapperId, (IOmmObject) param, ommFieldProperties);
        } else if (param instanceof HashMap) {
            HashMap map = (HashMap) param;

            for (Object value : map.values()) {
                if (value instanceof IOmmObject) {
                    logger.trace("mapperId [{}] - preprocess is delegated in Map. param type : [{}]", mapperId, param.getClass().getName());
                    preProcessParam(command, mapperId, (IOmmObject) value, ommFieldProperties);
                }
            }
        } else if (param instanceof List) {
            List params = (List) param;
            for (int i = 0; i < params.size(); i++) {
                if (params.get(i) instanceof IOmmObject) {
                    logger.trace("mapperId [{}] - preprocess is delegated in List. param type : [{}]", mapperId, param.getClass().getName());
                    preProcessParam(command, mapperId, (IOmmObject) params.get(i), ommFieldProperties);
                }
            }
        } else {
            // A null parameter ends up here; the conditional stops the log call from calling
            // getClass on it.
            logger.trace("mapperId [{}] - preprocess is skipped. param : [{}], param type : [{}]", mapperId, param, param != null ? param.getClass().getName() : null);
        }
    }

    @Override
    public void preProcessParam(SqlCommandType command, String statement, IOmmObject param, IOmmFieldProperties omm) {
        // The descriptors are keyed by the fully qualified class name of the parameter, so param
        // must be non-null; every descriptor in the returned map is logged in its iteration order.
        Map<String, IOmmFieldType> fieldDescriptors = omm.getFieldDescriptors(param.getClass().getName());

        for (IOmmFieldType field : fieldDescriptors.values()) {
            logger.trace("field name : [{}], length : [{}], format : [{}], ecrypt : [{}]", field.getName(), field.getLength(), field.getFormat(), field.getEncrypt());
        }
    }

    @Override
    public void postProcessParam(SqlCommandType command, String mapperId, Object param, IOmmFieldProperties ommFieldProperties) {
        // Same dispatch as preProcessParam, applied to the parameter after the statement has run.
        if (param instanceof IOmmObject) {
            logger.trace("mapperId [{}] - postprocess input is delegated. param type : [{}]", mapperId, param.getClass().getName());
            postProcessParam(command, mapperId, (IOmmObject) param, ommFieldProperties);
        } else if (param instanceof HashMap) {
            HashMap map = (HashMap) param;

            for (Object value : map.values()) {
                if (value instanceof IOmmObject) {
                    logger.trace("mapperId [{}] - postprocess input is delegated in Map. param type : [{}]", mapperId, param.getClass().getName());
                    postProcessParam(command, mapperId, (IOmmObject) value, ommFieldProperties);
                }
            }
        } else if (param instanceof List) {
            List params = (List) param;
            for (int i = 0; i < params.size(); i++) {
                if (params.get(i) instanceof IOmmObject) {
                    logger.trace("mapperId [{}] - postprocess input is delegated in List. param type : [{}]", mapperId, param.getClass().getName());
                    postProcessParam(command, mapperId, (IOmmObject) params.get(i), ommFieldProperties);
                }
            }
        } else {
            logger.trace("mapperId [{}] - postprocess input is skipped. param : [{}], param type : [{}]", mapperId, param, param != null ? param.getClass().getName() : null);
        }
    }

    @Override
    public void postProcessParam(SqlCommandType command, String statement, IOmmObject param, IOmmFieldProperties omm) {
        // Same lookup and logging as the pre-process overload, applied after the statement has
        // run.
        Map<String, IOmmFieldType> fieldDescriptors = omm.getFieldDescriptors(param.getClass().getName());

        for (IOmmFieldType field : fieldDescriptors.values()) {
            logger.trace("field name : [{}], length : [{}], format : [{}], ecrypt : [{}]", field.getName(), field.getLength(), field.getFormat(), field.getEncrypt());
        }
    }

    @Override
    public void postProcessResult(SqlCommandType command, String statementId, Object resultObject, IOmmFieldProperties ommFieldProperties) {
        // Results are unwrapped only from an IOmmObject or a List; unlike parameters, a HashMap
        // result is not searched.
        if (resultObject instanceof IOmmObject) {
            logger.trace("mapperId [{}] - postprocess is delegate. result type : [{}]", statementId, resultObject.getClass().getName());
            postProcessResult(command, statementId, (IOmmObject) resultObject, ommFieldProperties);
        } else if (resultObject instanceof List) {
            List results = (List) resultObject;

            for (Iterator iter = results.iterator(); iter.hasNext();) {
                Object result = iter.next();
                // Non-IOmmObject elements, including null entries, are passed over without a log
                // line.
                if (result instanceof IOmmObject) {
                    logger.trace("mapperId [{}] - postprocess is delegate in List. result type : [{}]", statementId, result.getClass().getName());
                    postProcessResult(command, statementId, (IOmmObject) result, ommFieldProperties);
                }
            }
        } else if (resultObject == null) {
            logger.trace("mapperId [{}] - postprocess is skipped. result : [{}]", statementId, resultObject);
        } else {
            logger.trace("mapperId [{}] - postprocess is skipped. result : [{}], result type : [{}]", statementId, resultObject, resultObject.getClass());
        }
    }

    @Override
    public void postProcessResult(SqlCommandType command, String statement, IOmmObject resultObject, IOmmFieldProperties omm) {
        // Logs the result class once, then one line per field descriptor found for that class.
        Map<String, IOmmFieldType> fieldDescriptors = omm.getFieldDescriptors(resultObject.getClass().getName());

        logger.trace("result type : {}", resultObject.getClass().getName());
        for (IOmmFieldType field : fieldDescriptors.values()) {
            logger.trace("field name : [{}], length : [{}], format : [{}], ecrypt : [{}]", field.getName(), field.getLength(), field.getFormat(), field.getEncrypt());
        }
    }
}
