/*
 * Turns the rows of a MyBatis query into a list that reads from the still-open JDBC statement one
 * row at a time, instead of reading every row before returning. When no ResultHandler is given,
 * handleResultSets builds an anonymous ConnectedDasResultList whose iterator maps each row with
 * the inherited FastResultSetHandler helpers, moving through the statement's result sets in the
 * order of its result maps. At the last row or on an error the list disconnects, closing the
 * result set and statement and telling a ConnectedBatchExecutor. With the system property
 * connected.batch.async set, a ResultQueue thread reads ahead into a bounded queue while the
 * caller consumes. Row counts and predicted sizes are checked against limits from the
 * DataAccessContext and the current service trace context.
 */
package bxm.context.das.executor;

import bxm.common.Context;
import bxm.common.ContextTrace;
import bxm.common.util.StringUtils;
import bxm.container.ApplicationContainerLoader;
import bxm.container.ApplicationContextTrace;
import bxm.container.LApplicationContext;
import bxm.container.Operationcontext;
import bxm.container.ServiceTraceContextImpl;
import bxm.context.das.ConnectedBatchLimitExceededResultsException;
import bxm.context.das.logging.ConnectionLogger;
import bxm.instance.NestedRuntimeException;
import bxm.instance.config.LimitExceededAction;
import bxm.instance.das.DataAccessContext;
import bxm.omm.predict.Predictable;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.executor.parameter.ParameterHandler;
import org.apache.ibatis.executor.result.DefaultResultContext;
import org.apache.ibatis.executor.resultset.FastResultSetHandler;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ResultMap;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectedFastResultSetHandler extends FastResultSetHandler {

	private static Logger logger = LoggerFactory.getLogger(ConnectedFastResultSetHandler.class);

	/**
	 * Read once at class load, so a later change of the log level does not turn trace output on or
	 * off here.
	 */
	private final static boolean traceEnabled = logger.isTraceEnabled();
	private DataAccessContext dasContext;
	/**
	 * These switches are read once from system properties at class load; Boolean.valueOf gives
	 * false when a property is unset.
	 */
	private static boolean batchContext = Boolean.valueOf(System.getProperty(ApplicationContainerLoader.CONTAINER_FOR_BATCH));
	private static boolean batchOnlineContext = Boolean.valueOf(System.getProperty(ApplicationContainerLoader.CONTAINER_FOR_BATCH_ONLINE));
	private static boolean isStandAloneBatchContext = LApplicationContext.isBatchContextInStandAlone();
	private static boolean isConnectedBatchAsync = Boolean.valueOf(System.getProperty("connected.batch.async"));
	/**
	 * Default capacity of the read-ahead queue; the static block below overrides it only when the
	 * property is non-empty and passes StringUtils.isDigit, e.g. "500" gives 500.
	 */
	private static int connectedBatchAsyncQueueSize = 1000;

	static {
		String queueSize = System.getProperty("connected.batch.async.queue.size");
		if (StringUtils.hasText(queueSize) && StringUtils.isDigit(queueSize)) {
			connectedBatchAsyncQueueSize = Integer.parseInt(queueSize);
		}
	}

	/**
	 * dasContext may be null; the limit settings and the limit-exceeded action then fall back to
	 * their defaults.
	 */
	public ConnectedFastResultSetHandler(Executor executor, MappedStatement mappedStatement, ParameterHandler parameterHandler,
			ResultHandler resultHandler, BoundSql boundSql, RowBounds rowBounds, DataAccessContext dasContext) {
		super(executor, mappedStatement, parameterHandler, resultHandler, boundSql, rowBounds);
		this.dasContext = dasContext;
	}

	@Override
	public List handleResultSets(final Statement stmt) throws SQLException {
		if (traceEnabled) {
			logger.trace("handleResultSets ConnectedFastResultSetHandler");
		}

		// With a caller-supplied ResultHandler the superclass handles the rows, and no connected
		// list is built.
		if (super.resultHandler != null) {
			return super.handleResultSets(stmt);
		}

		// Fields below are the cursor state that every iterator of this list and the ResultQueue
		// share: the current ResultSet, its result map, the row counter and the disconnected flag.
		ConnectedDasResultList cdr = new ConnectedDasResultList<Object>() {
			private List<ResultMap> resultMaps;
			private int resultMapCount;
			ResultSet rset;
			private ResultMap resultMap;
			// Index of the next result map to use, so it is also the number of result sets begun.
			private int resultSetCount = 0;
			private DefaultResultContext resultContext;
			private boolean disconnected;
			private Logger logger = LoggerFactory.getLogger(ConnectedDasResultList.class);
			private int recordCount = 0;
			private int maxResultSet = -1;
			// A value of -1 or less turns the size check in doNext off, since that check runs only
			// when the value is positive.
			private long maxResultSize = Long
					.parseLong(System.getProperty("bxm.dbio.connected.batch.max.resultset.size", "-1"));
			private int checkCount = -1;
			private boolean isZeroCount = false;
			private boolean warnPrinted = false;
			private ResultQueue resultQueue;
			// Makes the first async hasNext or next put the first row on the queue and start the
			// producer, exactly once per list.
			private boolean isFirst = true;

			// Must run before iteration and does so in the constructing expression. It skips
			// update counts until a ResultSet appears, or until getMoreResults is false and
			// getUpdateCount is -1, which means no results remain.
			@SuppressWarnings("unchecked")
			public ConnectedDasResultList initialize() throws SQLException {

				resultMaps = ConnectedFastResultSetHandler.this.mappedStatement.getResultMaps();
				resultMapCount = resultMaps.size();
				rset = stmt.getResultSet();
				while (rset == null) {
					if (stmt.getMoreResults()) {
						rset = stmt.getResultSet();
					} else {
						if (stmt.getUpdateCount() == -1) {
							break;
						}
					}
				}
				// 先取最前面的一個 resultMap
				resultMap = resultMaps.get(resultSetCount++);
				// Applies the RowBounds offset before the first row is read.
				ConnectedFastResultSetHandler.this.skipRows(rset, rowBounds);
				ConnectedFastResultSetHandler.this.validateResultMapsCount(rset, resultMapCount);

				resultContext = new DefaultResultContext();
				// The rows are read right after this check, so a false result here means the first
				// set gives nothing, either because it has no row or because the RowBounds limit
				// is already reached. rset is then null, and doHasNext moves on to any later
				// result set.
				if (!ConnectedFastResultSetHandler.this.shouldProcessMoreRows(rset, resultContext, rowBounds)) {
					isZeroCount = true;
					ConnectedFastResultSetHandler.this.closeResultSet(rset);
					rset = null;
				} else if (executor instanceof ConnectedBatchExecutor) {
					if (isZeroCount) {
						disconnect();
					} else {
						((ConnectedBatchExecutor) executor).setConnected(true, isZeroCount);

						if (traceEnabled) {
							logger.trace("setconnected true {}", this);
						}
					}
				}

				// checkCount is a tenth of the DataAccessContext limit but at least 10: a limit of
				// 5000 gives 500, a limit of 50 or none gives 10.
				maxResultSet = dasContext != null ? dasContext.getMaxResultSet() : -1;
				checkCount = maxResultSet > 0 ? (maxResultSet / 10) : -1;
				checkCount = checkCount < 10 ? 10 : checkCount;
				Context context = ContextTrace.getCurrentContext();

				ServiceTraceContextImpl traceContext = context instanceof ServiceTraceContextImpl ? (ServiceTraceContextImpl) context : null;

				// Positive limits from the service trace context replace the earlier ones;
				// checkCount keeps the value computed from the DataAccessContext.
				if (traceContext != null && traceContext.getMaxResultsetCount() > 0) {
					maxResultSet = (int) (traceContext.getMaxResultsetCount());
				}

				if (traceContext != null && traceContext.getMaxResultsetSize() > 0) {
					maxResultSize = traceContext.getMaxResultsetSize();
				}

				logger.info("isConnectedBatchAsync value is : {}",isConnectedBatchAsync);
				if (isConnectedBatchAsync) {

					// The producer is only created here; hasNext or next starts it.
					resultQueue = new ResultQueue(this, connectedBatchAsyncQueueSize);

				}

				return this;
			}

			@Override
			public void disconnect() {
				// The producer of an async list leaves the disconnect to the reader's thread, whose
				// transaction and operation the list belongs to. There a disconnect also ends the
				// producer.
				if (resultQueue != null) {
					// The producer reaches disconnect through doHasNext at the end of the rows;
					// that call returns at once.
					if (Thread.currentThread() == resultQueue) {
						return;
					}
					// Wakes a producer blocked in put or in a read, so it stops.
					resultQueue.interrupt();
				}
				// Deregistration comes before the disconnected check, so every call removes the
				// list from the disposables.
				ApplicationContextTrace.removeDisposable(this);
				if (disconnected) {
					return;
				}
				if (traceEnabled) {
					logger.trace("ConnectedDasResultList will disconnect");
				}

				// The closeResultSet override accepts null, so this is safe after the set was
				// already dropped.
				ConnectedFastResultSetHandler.this.closeResultSet(rset);
				try {
					stmt.close();
				} catch (SQLException ignore) {
				}
				if (resultQueue != null) {
					// Frees a producer waiting to queue a row; its next read finds the set closed.
					resultQueue.blockingQueue.clear();
				}

				// Reported with isZeroCount so the executor knows whether the list returned any
				// rows.
				if (executor instanceof ConnectedBatchExecutor) {
					((ConnectedBatchExecutor) executor).setConnected(false, isZeroCount);
					if (traceEnabled) {
						logger.trace("disconnect - zeroResult : {}", isZeroCount);
						logger.trace("setconnected fasle {}", this);
						logger.trace("current connected fetch connection already closed or will be closed by transaction context.");
					}

				}

				// Later calls return at the check above, which makes disconnect idempotent.
				disconnected = true;

			}

			// Disconnects first so the result set and statement are closed before destroy closes
			// the connection beneath them.
			public void dispose() {
				if (traceEnabled) {
					logger.trace("try final disconnect.");
				}
				disconnect();
				if (traceEnabled) {
					logger.trace("try final destroy.");
				}
				destroy();
			}

			@Override
			public void destroy() {
				// Closes the physical connection, with logging proxies unwrapped, only when the
				// executor is open and its transaction has a live connection; a SQLException is
				// only traced.
				Connection connection = null;
				try {
					if (executor != null && !executor.isClosed() && executor.getTransaction() != null
							&& (connection = executor.getTransaction().getConnection()) != null
							&& (connection = unwrapConnection(connection)) != null && !connection.isClosed()) {

						if (traceEnabled) {
							logger.trace("connectedBatch Executor connection [{}] is closed by scoped bean termination.", connection);
						}

						connection.close();
					}
				} catch (SQLException e) {
					if (traceEnabled) {
						logger.trace("connectedBatch Executor connection [{}] is closed by scoped bean termination failed.", connection, e);
					}
				}
			}

			// Producer thread: it reads rows through the list's own doHasNext and doNext and hands
			// them to the reader over a bounded queue, with lock and notEmpty letting hasData wait
			// for each row or for the end.
			class ResultQueue extends Thread {

				private BlockingQueue<Object> blockingQueue;
				private ConnectedDasResultList<Object> connectedDasResultList;
				private int maxQueueSize;
				private volatile boolean isLoop = true;
				private boolean isNext = true;
				private final ReentrantLock lock;
				private final Condition notEmpty;
				private volatile RuntimeException failure;
				private ConnectedDasIterator<Object> iterator;

				private ResultQueue(ConnectedDasResultList<Object> connectedDasResultList, int maxQueueSize) {
					this.connectedDasResultList = connectedDasResultList;
					this.maxQueueSize = maxQueueSize;
					// The producer uses its own iterator of this list, calling doHasNext and
					// doNext directly, which keeps clear of the async branch in hasNext and next.
					this.iterator = (ConnectedDasIterator<Object>) this.connectedDasResultList.iterator();
					this.lock = new ReentrantLock();
					this.notEmpty = lock.newCondition();
					createBlockQueue();
				}

				private boolean isEmpty() {

					return blockingQueue.isEmpty();
				}

				private void createBlockQueue() {

					// ArrayBlockingQueue needs a capacity of at least 1, so a queue size property
					// of 0 makes initialize throw IllegalArgumentException.
					blockingQueue = new ArrayBlockingQueue<Object>(maxQueueSize);

				}

				public Object getData() {

					Object toReturn = null;

					// Past the end NoSuchElementException, after a failure of the producer that
					// failure, as a list read on the reader's thread gives them.
					if (!hasData()) {
						throw new NoSuchElementException();
					}
					try {
						// Takes the row hasData found; interruption is rethrown as
						// IllegalStateException.
						toReturn = blockingQueue.take();
					} catch (InterruptedException e) {
						throw new IllegalStateException(e.getMessage(), e);
					}

					return toReturn;
				}

				/**
				 * True if a row is queued; otherwise waits until the producer queues one or ends.
				 * At the end the list is disconnected on the reader's thread, and a failure of the
				 * producer is thrown here, unless the reader had disconnected the list.
				 */
				public boolean hasData() {

					ReentrantLock lock = this.lock;
					try {
						// Interruption of the reader while waiting becomes an
						// IllegalStateException.
						lock.lockInterruptibly();
						try {
							// Checked under the lock the producer signals with, so no signal is lost.
							while (isEmpty() && isLoop()) {
								notEmpty.await();
							}
						} finally {
							lock.unlock();
						}
					} catch (InterruptedException e) {
						throw new IllegalStateException(e.getMessage(), e);
					}
					// Only this thread takes from the queue, so a queue seen non-empty here still
					// holds the row when getData takes it.
					if (!isEmpty()) {
						return true;
					}
					// Read before disconnect sets disconnected, so a failure caused by the
					// reader's own disconnect is not rethrown.
					RuntimeException failed = disconnected ? null : failure;
					connectedDasResultList.disconnect();
					if (failed != null) {
						throw failed;
					}
					return false;
				}

				private boolean isLoop() {
					return isLoop;
				}

				/**
				 * put blocks while the queue is full, so with 1000 slots the producer runs at most
				 * 1000 rows ahead. An interrupt from disconnect becomes an IllegalStateException,
				 * which run stores as the failure.
				 */
				private void nextResultData() {

					try {

						Object resultObject = getObject();

						if (resultObject == null) {

							// ArrayBlockingQueue rejects null, so a null row, which the non-async
							// iterator would return, ends the async read with this exception.
							throw new IllegalStateException("Result object is null.");

						}

						blockingQueue.put(resultObject);

					} catch (InterruptedException e) {

						throw new IllegalStateException(e.getMessage(), e);

					}

				}

				/**
				 * Puts the first row, if any, on the caller's thread before the producer starts.
				 */
				private boolean firstResultData() {
					boolean result = false;
					// Read on the caller's thread, so an error on the first row reaches the caller
					// directly, wrapped in IllegalStateException.
					if (this.iterator.doHasNext()) {
						try {
							Object resultObject = getObject();
							if (resultObject == null) {
								throw new IllegalStateException("Result object is null.");
							}
							blockingQueue.put(resultObject);
							result = true;
						} catch (Exception e) {
							throw new IllegalStateException(e.getMessage(), e);
						}
					}
					return result;
				}

				private Object getObject() {
					return this.iterator.doNext();
				}

				/**
				 * Reads and queues rows until doHasNext is false, signalling the reader after each
				 * row.
				 */
				@Override
				public void run() {
					try {

						for (;;) {
							isNext = this.iterator.doHasNext();
							if (isNext) {
								nextResultData();
								lockRelease();
							} else {
								break;
							}

						}

					} catch (RuntimeException e) {
						// The reader gets it from hasData, after the rows read before it.
						failure = e;
					} finally {
						// Cleared before the final signal so a reader woken by it sees the end and
						// leaves its wait loop.
						isLoop = false;
						lockRelease();
					}

				}

				/**
				 * Condition.signal requires the lock, so it is taken just for the signal.
				 */
				private void lockRelease() {

					ReentrantLock lock = this.lock;
					try {
						lock.lock();
						notEmpty.signal();
					} catch (Exception e) {
						throw new IllegalStateException(e.getMessage(), e);
					} finally {
						lock.unlock();
					}

				}

			}

			// Each call returns a new iterator with its own buffered row and column cache, but all
			// of them advance the same shared ResultSet.
			@Override
			public Iterator<Object> iterator() {

				final ConnectedDasResultList<Object> resultList = this;

				return new ConnectedDasIterator<Object>() {
					private Object element = null;
					// True while element holds a row not yet returned, which may be null.
					private boolean hasElement;
					ResultColumnCache resultColumnCache;

					// Look-ahead: reads and maps one row into element, so repeated calls return
					// true without reading more until doNext takes the row.
					@Override
					boolean doHasNext() {
						if (hasElement) {
							return true;
						} else if (disconnected) {
							return false;
						} else {
							try {
								// Moves to the next ResultSet only while unused result maps
								// remain; a statement with more result sets than result maps stops
								// after the last map.
								while (rset == null && resultMapCount > resultSetCount) {
									rset = ConnectedFastResultSetHandler.this.getNextResultSet(stmt);
									ConnectedFastResultSetHandler.this.cleanUpAfterHandlingResultSet();
									if (rset == null) {
										// the statement has no further ResultSet
										break;
									}
									resultMap = resultMaps.get(resultSetCount++);
									ConnectedFastResultSetHandler.this.skipRows(rset, rowBounds);
									// reset resultContext and the column cache after each ResultSet
									resultContext = new DefaultResultContext();
									resultColumnCache = null;
									// An empty ResultSet is closed when another result map
									// remains, and ends the list otherwise.
									if (!shouldProcessMoreRows(rset, resultContext, rowBounds)) {
										// 這個 resultSet 沒有資料可以取
										if (resultMapCount > resultSetCount) {
											ConnectedFastResultSetHandler.this.closeResultSet(rset);
										} else {
											disconnect();
										}
										rset = null;
									}
								}

								if (rset == null) {
									// no more result sets: the statement is closed
									disconnect();
									return false;
								}

								// Picks the result map a discriminator selects for this row, or
								// the set's own map without one.
								ResultMap discriminatedResultMap = resolveDiscriminatedResultMap(rset, resultMap, null);
								// Built once per ResultSet from its first row's metadata; if
								// construction fails, null is passed on to getRowValue.
								if (resultColumnCache == null) {
									try {
										resultColumnCache = (ResultColumnCache) resultColumnCacheConstructor.newInstance(rset.getMetaData(),
												configuration);
									} catch (Throwable th) {
										logger.error("ResultColumCache construction failed.", th);
									}
								}
								Object rowValue = getRowValue(rset, discriminatedResultMap, null, resultColumnCache);
								if (rowValue == null) {
									logger.debug("handled Row value is null.");
								}
								// Counts the row toward the RowBounds limit; with a limit of 2 the
								// check below fails after the second row, so the list disconnects
								// while that row is still buffered.
								resultContext.nextResultObject(rowValue);
								element = rowValue;
								hasElement = true;

								// Disconnects as soon as the last row or the RowBounds limit is
								// reached, unless a further result map has a ResultSet to read;
								// the buffered row is still returned by doNext.
								if (!shouldProcessMoreRows(rset, resultContext, rowBounds)) {
									if (resultMapCount > resultSetCount) {
										ConnectedFastResultSetHandler.this.closeResultSet(rset);
									} else {
										disconnect();
									}
									rset = null;
								}
							} catch (Throwable th) {
								logger.warn("try disconnected resultset.", th);
								disconnect();
								throw new NestedRuntimeException(th.getMessage(), th);
							}

						}
						return hasElement;
					}

					// In async mode every iterator reads from the single ResultQueue instead of
					// the ResultSet.
					@Override
					public boolean hasNext() {

						if (isConnectedBatchAsync) {

							if (isFirst) {
								resultQueue.firstResultData();
								isFirst = false;
								resultQueue.start();
							}

							return resultQueue.hasData();

						} else {

							return doHasNext();

						}

					}

					@Override
					Object doNext() {

						// Calling doHasNext here lets next work without a preceding hasNext.
						if (doHasNext()) {
							long size = 0;
							// Counts rows returned by every iterator of this list together.
							recordCount++;
							if (traceEnabled) {
								logger.trace("maxResultSet [{}], isStandAloneBatch [{}], size [{}].", new Object[] { maxResultSet,
										isStandAloneBatchContext, maxResultSize });
								logger.trace("record count [{}], predictMessageLength() [{}], size [{}].", new Object[] { recordCount,
										element instanceof Predictable ? ((Predictable) element).predictMessageLength() : "NA", size });
							}

							// Every checkCount rows, e.g. rows 10, 20, 30 with checkCount 10, the
							// operation's remaining time is checked; standalone batch skips this.
							if (!isStandAloneBatchContext && recordCount % checkCount == 0) {
								// 到達 check point
								Operationcontext.checkRemainTimeout();
							}

							// Size is checked only past the row limit: with a limit of 1000 and a
							// predicted length of 200, row 1001 estimates 1001 × 200 = 200200 and
							// compares that with maxResultSize.
							if (!isStandAloneBatchContext && maxResultSet > 0 & recordCount > maxResultSet) {

								if (maxResultSize > 0 && element instanceof Predictable) {
									size = recordCount * ((Predictable) element).predictMessageLength();
									if (traceEnabled) {
										logger.trace("record count [{}], predictMessageLength() [{}], size [{}].",
												new Object[] { recordCount,
														element instanceof Predictable ? ((Predictable) element).predictMessageLength() : "NA",
														size });
									}

									if (size > maxResultSize) {
										// ERROR throws, WARN logs once per list, and any other
										// action, or none without a DataAccessContext, lets
										// iteration continue.
										if (dasContext != null && LimitExceededAction.ERROR == dasContext.getLimitExceededAction()) {
											// 丟出錯誤
											throw new ConnectedBatchLimitExceededResultsException(
													String.format(
															"[CONNECTED BATCH] current resultset count/size [%d/%d] is exceeded max-resultset-size limit [%d].",
															recordCount, size, maxResultSize), maxResultSet, maxResultSize);
										} else if (dasContext != null && LimitExceededAction.WARN == dasContext.getLimitExceededAction()) {
											if (!warnPrinted) {
												logger.warn(
														"[CONNECTED BATCH] current resultset count/size [{}/{}] is exceeded max-resultset-size limit [{}].",
														new Object[] { recordCount, size, maxResultSize });
												warnPrinted = true;
											}
										}
										// for LimitExceededAction.Ignore - skipped
									}
								}
							}

							// Clearing the buffer makes the next doHasNext read a new row.
							Object ret = element;
							element = null;
							hasElement = false;
							return ret;
						} else {
							// Past the last row the list is disconnected before
							// NoSuchElementException is thrown.
							disconnect();
							throw new NoSuchElementException();
						}
					}

					// Async mode starts the producer on the first call just as hasNext does, so
					// next may be called first.
					@Override
					public Object next() {

						if (isConnectedBatchAsync) {

							if (isFirst) {
								resultQueue.firstResultData();
								isFirst = false;
								resultQueue.start();
							}

							return resultQueue.getData();
						} else {

							return doNext();

						}

					}

					@Override
					public void remove() {
					}

					// Drops this iterator's column cache, then disconnects the whole list.
					@Override
					public void disconnect() {
						resultColumnCache = null;
						if (traceEnabled) {
							logger.trace("disconnect from iterator..");
						}

						resultList.disconnect();
					}

					@Override
					public void destroy() {
						resultList.destroy();
					}
				};
			}
		}.initialize();

		// Registers the list with ApplicationContextTrace; disconnect removes it again.
		ApplicationContextTrace.addDisposable(cdr);

		return cdr;
	}

	/**
	 * Set by the static block below; when it stays null, constructing the column cache fails, is
	 * logged, and rows are mapped with a null cache.
	 */
	static Constructor resultColumnCacheConstructor;
	static {
		try {
			// Loads FastResultSetHandler through the context class loader and takes the first
			// class from getDeclaredClasses as the column cache type, using its
			// (ResultSetMetaData, Configuration) constructor.
			Class cls = Thread.currentThread().getContextClassLoader().loadClass("org.apache.ibatis.executor.resultset.FastResultSetHandler");
			Class[] classes = cls.getDeclaredClasses();

			Class<?> fc = classes[0];
			Class[] cArg = new Class[2];
			cArg[0] = ResultSetMetaData.class;
			cArg[1] = Configuration.class;
			resultColumnCacheConstructor = fc.getDeclaredConstructor(cArg);
			resultColumnCacheConstructor.setAccessible(true);
		} catch (Throwable th) {
			logger.error("ResultColumnCache Class Constructor's setAcessible(true) method call failed", th);
		}
	}

	/**
	 * 代理的模式，把自己的connection返回
	 * 
	 * @param connection
	 *            對象
	 * @return 自己的connection對象
	 */
	static Connection unwrapConnection(Connection connection) {
		// 自己代理的
		if (Proxy.isProxyClass(connection.getClass())) {
			// 抽象代理對象
			InvocationHandler handler = Proxy.getInvocationHandler(connection);
			// Unwraps one proxy level, for this package's ConnectionLogger or MyBatis's; any other
			// proxy is returned unchanged.
			if (handler instanceof ConnectionLogger) {
				return ((ConnectionLogger) handler).getConnection();
			}

			// 兼容mybatis自己的代理
			if (handler instanceof org.apache.ibatis.logging.jdbc.ConnectionLogger) {
				return ((org.apache.ibatis.logging.jdbc.ConnectionLogger) handler).getConnection();
			}
		}

		// A connection that is not a proxy is returned as it was given.
		return connection;
	}

	/**
	 * Accepts null and swallows SQLException, which disconnect relies on when the set is already
	 * gone.
	 */
	@Override
	protected void closeResultSet(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException ignore) {
			}
		}
	}

}
