/*
 * Keeps one process-wide RLang interpreter and URI executor pool, configured from observability
 * settings, and hands executors out to callers. getInstance builds the single helper under
 * double-checked locking. Its constructor tries to set up the interpreter at once, and if that
 * throws an Exception, setup is retried on each acquireExecutor call until it succeeds. Callers
 * pair each acquireExecutor with releaseExecutor so executors go back to the shared pool.
 */
package com.vmware.observability.common;

import com.vmware.rlang.common.Enums;
import com.vmware.rlang.compile.Interpreter;
import com.vmware.rlang.uri.UriExecutor;
import com.vmware.rlang.uri.UriExecutorPool;

import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RlangHelper {

  private static boolean IS_INITIALIZED = false;
  private static Interpreter moInterpreter;
  private static UriExecutorPool moExecutorPool;
  private static Log moLogger = LogFactory.getLog(RlangHelper.class);

  /**
   * volatile lets the double-checked lock in getInstance publish a fully constructed helper to
   * other threads.
   */
  private static volatile RlangHelper _instance;

  public static RlangHelper getInstance() throws Exception {
    if (_instance == null) {
      synchronized (RlangHelper.class) {
        if (_instance == null) {
          _instance = new RlangHelper();
        }
      }
    }
    return _instance;
  }

  private RlangHelper() {
    try {
      init();
    } catch (Exception e) {
      moLogger.warn("RLang helper failed to initialize hence will be doing lazy initialization " + e.getMessage());
      IS_INITIALIZED = false;
    }
  }

  private static void init() throws Exception {
    final String rlangDefsDir = Cache.getInstance().getObservabilitySetting("rlang.definitions.path");
    final String maxDbConnections = Cache.getInstance().getObservabilitySetting("rlang.max.db.connections");
    final String maxConnectionTimeSec = Cache.getInstance().getObservabilitySetting("rlang.max.db.connection.timeSec");
    if (rlangDefsDir == null) {
      moLogger.error(MessageConstants.gsRlangDefnDirNotset);
      throw new ExceptionInInitializerError(MessageConstants.gsRlangDefnDirNotset);
    }
    moLogger.info(String.format(MessageConstants.gsRlangDir, rlangDefsDir));
    // Hashtable refuses null values, so a missing max connections or timeout setting makes put
    // throw NullPointerException, which the constructor turns into a deferred retry.
    Hashtable<String, String> properties = new Hashtable<String, String>() {
      {
        this.put(Enums.geRlangProperties.MaxDbConnections.value(), maxDbConnections);
        this.put(Enums.geRlangProperties.MaxConnectionTime.value(), maxConnectionTimeSec);
        this.put(Enums.geRlangProperties.RlangPath.value(), rlangDefsDir);
        this.put(Enums.geRlangProperties.SqliteDbPath.value(),
            com.vmware.stellar.common.Constants.gsDefaultSqliteDbPath);
      }
    };
    moInterpreter = Interpreter.instance(properties);
    moExecutorPool = UriExecutorPool.instance();
    // Set last, so the flag turns true only after both the interpreter and the pool exist.
    IS_INITIALIZED = true;
  }

  public UriExecutor acquireExecutor() throws Exception {
    if (!IS_INITIALIZED) {
      synchronized (this) {
        if (!IS_INITIALIZED) {
          init();
        }
      }
    }
    return moExecutorPool.acquire();
  }

  public void releaseExecutor(UriExecutor uriExecutor) {
    try {
      moExecutorPool.release(uriExecutor);
    } catch (Exception ex) {
      moLogger.error(ex.getMessage(), ex);
    }
  }
}
