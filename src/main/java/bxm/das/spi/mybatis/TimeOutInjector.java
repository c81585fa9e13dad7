package bxm.das.spi.mybatis;

import bxm.common.Context;
import bxm.common.ContextTrace;
import bxm.container.Operationcontext;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Properties;

import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 현재 service operation의 남은 시간을 statement의 query timeout으로 지정하는 mybatis plugin이다.<br/>
 * 남은 시간이 없으면 statement를 실행하기 전에 operation timeout 예외가 발생한다.
 */
@Intercepts({ @Signature(type = StatementHandler.class, method = "prepare", args = { Connection.class }) })
public class TimeOutInjector implements Interceptor {

	private static final Logger logger = LoggerFactory.getLogger(TimeOutInjector.class);

	@Override
	public Object intercept(Invocation invocation) throws Throwable {
		Statement statement = (Statement) invocation.proceed();
		Context context = ContextTrace.getCurrentContext();
		if (context != null) {
			long remainTimeout = Operationcontext.checkRemainTimeout(context);
			if (remainTimeout != -1) {
				// seconds, rounded up so that less than a second left still gives a timeout
				int seconds = (int) ((remainTimeout + 999) / 1000);
				// a shorter timeout of the statement itself stays
				if (statement.getQueryTimeout() == 0 || seconds < statement.getQueryTimeout()) {
					statement.setQueryTimeout(seconds);
					logger.trace("query timeout [{}]s of statement [{}] is set from remaining time [{}]ms.", seconds, statement, remainTimeout);
				}
			}
		}
		return statement;
	}

	@Override
	public Object plugin(Object target) {
		return Plugin.wrap(target, this);
	}

	@Override
	public void setProperties(Properties properties) {
		// no properties
	}
}
