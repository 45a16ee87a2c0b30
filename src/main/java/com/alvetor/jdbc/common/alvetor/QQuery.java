/*
 * Drives one query through a QInterface: issuing it, waiting for it to finish, tracking its status
 * and adding result columns from the qlog schema. GetQueryMetadata issues the command and reads
 * the qlog. ExecuteQuery then issues the command itself only in direct mode, marks the query
 * Running, and either blocks on the interface's WaitForQueryToFinish or hands off to
 * ExecuteStreamingQuery. ExecuteStreamingQuery starts a polling thread and, for result-set
 * queries, a file-listing thread, then returns without joining them. Status is shared between the
 * caller and these threads through the synchronized accessors.
 */
package com.alvetor.jdbc.common.alvetor;

import com.alvetor.jdbc.common.core.ULDriver;
import com.alvetor.jdbc.common.exceptions.ULMessageKey;
import com.alvetor.jdbc.jdbc41.core.QResult;
import com.alvetor.jdbc.jdbc41.core.QResultForStats;
import com.alvetor.jdbc.jdbc41.core.QRowCountResult;
import com.alvetor.jdbc.jdbc41.core.QRowCountResultForStats;
import com.simba.support.ILogger;
import com.simba.support.LogUtilities;
import com.simba.support.exceptions.ErrorException;

import java.io.IOException;
import java.util.Iterator;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

public class QQuery {

  /**
   * Starts at -1 and is passed to every interface call: GetQlog, WaitForQueryToFinish and
   * CancelQuery.
   */
  protected long m_queryId;

  protected ILogger m_log;

  private boolean m_isDirectExecute;

  /**
   * Null until a query is issued or cancelled; the constructor does not set it to Invalid.
   */
  private QueryStatus m_queryStatus;

  private QInterface m_interface;

  /**
   * Indicates query state. <br>
   * Invalid - Query state not yet set <br>
   * Running - Valid query id and currently being executed <br>
   * Completed - Query has run to completion <br>
   * Failed - Failed to query <br>
   * Canceled - Query canceled
   */

  public enum QueryStatus {
    Invalid, Running, Completed, Failed, Cancelled
  }

  public QQuery(QInterface qInterface, ILogger in_log) {
    m_interface = qInterface;
    m_log = in_log;
    m_queryId = -1;
    m_isDirectExecute = false;
  }

  /**
   * Set directly to true if we know that we can execute query directly without requiring explicit
   * queryID check.
   * 
   * @param in_isDirect
   */
  public void setDirectExecute(boolean in_isDirect) {
    m_isDirectExecute = in_isDirect;
  }

  public boolean getDirectExecute() {
    return m_isDirectExecute;
  }

  /**
   * The first pass calls GetQlog with retry true. If that returns true, the command is issued and
   * read a second time with retry false, so at most two commands go out. For a DDL or DML query no
   * qlog is read, so the first pass returns its retry argument, true, and the command is issued
   * twice.
   */
  public void GetQueryMetadata(String query, boolean DDLOrDMLQuery, Object result)
      throws ParseException, IOException, ErrorException {
    boolean retry = issueQueryAndGetQlog(query, DDLOrDMLQuery, result, true);
    if (retry)
      issueQueryAndGetQlog(query, DDLOrDMLQuery, result, false);
  }

  /**
   * Returns as soon as the threads are started. When stats are enabled, the threads are handed to
   * the stats details so that the stats sender can join them before reporting.
   */
  public void ExecuteStreamingQuery(String query, boolean DDLorDMLQuery, Object result, String hiveQuery)
      throws ParseException, ErrorException, IOException {
    LogUtilities.logFunctionEntrance(m_log);
    // In direct mode a result-set query reads its qlog here, before any thread starts; the boolean
    // GetQlog returns is not used.
    if (!DDLorDMLQuery && m_isDirectExecute) {
      m_interface.GetQlog(m_queryId, this, (QResult) result, true);
    }
    // Polls until the query ends. On any listed exception it marks both the result and the query
    // Failed, unless the query was already Cancelled.
    class WaitForQueryToFinish implements Runnable {
      public Object result;
      boolean DDLorDMLQuery;

      public WaitForQueryToFinish(Object result, boolean DDLorDMLQuery) {
        this.result = result;
        this.DDLorDMLQuery = DDLorDMLQuery;
      }

      public void run() {
        LogUtilities.logFunctionEntrance(m_log);
        try {
          m_interface.WaitForQueryToFinish(m_queryId, QQuery.this, DDLorDMLQuery, result,
              hiveQuery);
          setQueryStatus(getQueryStatus());
          if (this.DDLorDMLQuery) {
            ((QRowCountResult) result).close();
          }
          m_log.logInfo("AlvetorJDBC", "QQuery", "ExecuteStreamingQuery", "Exiting Polling Thread");
        } catch (ErrorException | IOException | ParseException | InterruptedException e) {
          m_log.logError("AlvetorJDBC", "QQuery", "ExecuteStreamingQuery",
              "Exception:" + e.getMessage());
          // Failed stops the listing thread and makes the reader of the result throw; a
          // cancellation keeps its status.
          if (getQueryStatus() != QueryStatus.Cancelled) {
            if (!this.DDLorDMLQuery) {
              ((QResult) result).setQueryStatus(QueryStatus.Failed);
            }
            setQueryStatus(QueryStatus.Failed);
          }
        }
      }
    }
    Thread waitForQueryToFinishThread = new Thread(new WaitForQueryToFinish(result, DDLorDMLQuery));
    // Lists the cloud result files into the result. It sets the listing flag to true on success
    // and on error, so the flag means listing has ended, not that it succeeded.
    class ListResultFiles implements Runnable {
      public Object result;

      public ListResultFiles(Object result) {
        this.result = result;
      }

      public void run() {
        LogUtilities.logFunctionEntrance(m_log);
        try {
          JSONArray resultLocations = m_interface.getCloudStorageClient().getResultLocations();
          m_interface.getCloudStorageClient().collectFileListingLatencyAndCallHelper((QResult) result, QQuery.this,
              resultLocations, m_log);
          ((QResult) result).setFileListingStatus(true);
          m_log.logInfo("AlvetorJDBC", "QQuery", "ExecuteStreamingQuery", "Exiting Listing Thread");
        } catch (IOException | ErrorException e) {
          m_log.logError("AlvetorJDBC", "QQuery", "ExecuteStreamingQuery",
              "Exception " + e.getMessage());
          ((QResult) result).setFileListingStatus(true);
        }
      }
    }
    Thread listResultFilesThread = new Thread(new ListResultFiles(result));
    // The listing thread starts only for result-set queries, because ListResultFiles casts its
    // result to QResult.
    waitForQueryToFinishThread.start();
    if (!DDLorDMLQuery) {
      listResultFilesThread.start();
    }
    // With stats enabled, result must be a QRowCountResultForStats or a QResultForStats, or the
    // cast throws ClassCastException.
    if(m_interface.isSendStats()){
      if (DDLorDMLQuery) {
        ((QRowCountResultForStats)result).getQStatsQueryDetails().setThreads(waitForQueryToFinishThread);
      } else{
        ((QResultForStats) result).getQStatsQueryDetails().setThreads(waitForQueryToFinishThread, listResultFilesThread);
      }
    }
  }

  public void ExecuteQuery(String query, boolean DDLorDMLQuery, Object result, String hiveQuery)
      throws ErrorException, IOException, ParseException, InterruptedException {
    // Outside direct mode nothing is issued here; this relies on an earlier issue, such as
    // GetQueryMetadata, having set m_queryId.
    if (m_isDirectExecute) {
      m_interface.IssueCommandAndFetchQueryId(query, this, false, DDLorDMLQuery, result);
    }
    // Keeps a cancellation that arrived before this point instead of overwriting it with Running.
    if(this.m_queryStatus != QueryStatus.Cancelled){
      m_queryStatus = QueryStatus.Running;
    }
    if (!DDLorDMLQuery) {
      ((QResult) result).setStreamingStatus(m_interface.isStreamingEnabled());
    }
    if (m_interface.isStreamingEnabled()) {
      ExecuteStreamingQuery(query, DDLorDMLQuery, result, hiveQuery);
    } else {
      // Blocking path: the call returns only when the interface's wait returns or throws.
      m_interface.WaitForQueryToFinish(m_queryId, this, DDLorDMLQuery, result, hiveQuery);
      // Under the lock the accessors take, so a cancellation made meanwhile is kept.
      synchronized (this) {
        if (m_queryStatus != QueryStatus.Cancelled) {
          m_queryStatus = QueryStatus.Completed;
        }
      }
      if (DDLorDMLQuery) {
        ((QRowCountResult) result).close();
      }
    }
  }

  /**
   * Initialize the result columns using the qlog.
   * 
   * @param qlog Query log containing the query schema
   */

  @SuppressWarnings("unchecked")
  public void InitializeMetadata(JSONObject qlog, QResult result) throws ErrorException, ParseException {
    // A null qlog is an error. A qlog without a schema key returns early and leaves the result
    // with no columns.
    if (qlog == null)
      throw ULDriver.s_ULMessages.createGeneralException(ULMessageKey.EMPTY_QLOG.name());
    m_log.logInfo("AlvetorJDBC", "Interface", "InitializeMetadata", " qlog: " + qlog);

    @SuppressWarnings("rawtypes")
    Iterator iter;
    if (qlog.get("QBOL-QUERY-SCHEMA") == null) {
      m_log.logInfo("AlvetorJDBC", "Interface", "InitializeMetadata",
          "Received empty qlog for query id " + m_queryId);
      return;
    }

    // The layout is interface-specific; the Spark interface, for example, returns the array stored
    // under the schema's first key.
    JSONArray schemaArray = m_interface.parseQlog(((JSONObject) qlog.get("QBOL-QUERY-SCHEMA")));
    iter = schemaArray.iterator();

    // Each element must be a JSONObject with string ColumnName and ColumnType values, and columns
    // are added in array order.
    while (iter.hasNext()) {
      JSONObject col = (JSONObject) iter.next();
      result.addColumn(((String) col.get("ColumnName")), ((String) col.get("ColumnType")), m_interface);
    }
  }

  /**
   * Cancel the currently executing query
   */
  public void CancelCurrentQuery() throws IOException, ErrorException {
    // The status becomes Cancelled only if CancelQuery returns without throwing.
    m_interface.CancelQuery(m_queryId);
    setQueryStatus(QueryStatus.Cancelled);
  }

  /**
   * Function returns status of a query from a string
   *
   * @param status
   */

  public static QueryStatus getStatusFromString(String status) {
    // Matching ignores case, so "DONE" gives Completed, and any unlisted string gives Invalid. A
    // null status throws NullPointerException.
    QueryStatus qStatus = QueryStatus.Invalid;
    switch (status.toLowerCase()) {
      case "done":
        qStatus = QueryStatus.Completed;
        break;
      case "running":
        qStatus = QueryStatus.Running;
        break;
      case "cancelled":
        qStatus = QueryStatus.Cancelled;
        break;
      case "error":
        qStatus = QueryStatus.Failed;
        break;
    }
    return qStatus;
  }

  public synchronized QueryStatus getQueryStatus() {
    return m_queryStatus;
  }

  public synchronized void setQueryStatus(QueryStatus status) {
    m_queryStatus = status;
  }
  
  public void setQueryId(long queryId) {
    this.m_queryId = queryId;
  }

  public long getQueryId() {
      return this.m_queryId;
  }

  /**
   * Sets Running even over a Cancelled status. For a result-set query it returns what GetQlog
   * returns; otherwise it returns the retry argument unchanged.
   */
  private boolean issueQueryAndGetQlog(String query, boolean DDLOrDMLQuery, Object result,
      boolean retry) throws ParseException, IOException, ErrorException {
    m_interface.IssueCommandAndFetchQueryId(query, this, true, DDLOrDMLQuery, result);
    this.m_queryStatus = QueryStatus.Running;
    if (!DDLOrDMLQuery) {
      retry = m_interface.GetQlog(m_queryId, this, (QResult) result, retry);
    }
    return retry;
  }
}
