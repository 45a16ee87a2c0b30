/*
 * Holds one query's timings and outcome for reporting. It keeps nanoTime stamps and nanosecond
 * durations, converts them to seconds, and exposes them through getters that QStatsSender
 * serializes with Jackson; @JsonIgnore keeps the threads and the interface out of that JSON.
 * Creation stamps driver entry. startStatsSenderThread stamps driver exit and starts the sender,
 * which joins the threads given to setThreads before it serializes. getQueryLatencySum adds stored
 * fields, so the execution and client-fetch figures it uses are the ones last computed by their
 * getters, or zero if those getters have not run.
 */
package com.alvetor.jdbc.common.alvetor;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.simba.support.ILogger;

import java.util.Map;

public class QStats {

  /**
   * Nanoseconds per second: 2,500,000,000 ns divides to 2.5 s.
   */
  private final double NANOSEC_TO_SEC_DIVIDER = 1000000000d;

  private Thread waitForQueryToFinishTh;
  private Thread listResultTh;
  private ILogger log;
  private QInterface qInterface;
  private Map<String, Object> connectionProps;
  private long queryId;
  private QQuery.QueryStatus queryStatus;
  private int queryRetries;
  /**
   * Stays true unless a caller reports that the client did not get the full result.
   */
  private boolean completeResultSentToClient = true;
  private String resultToClientExcpMsg;
  private long queryDriverEntryTime;
  private long queryDriverExitTime;
  private long queryExecStartTime;
  private long queryExecEndTime;
  private long queryResultFetchEntryTime;
  private double queryPostLatency;
  private double queryExecLatency;
  private double cloudFileListingLatency;
  private double clientResultFetchLatency;

  public QStats(QInterface qInterface) {
    this.connectionProps = qInterface.getConnectionFeatures();
    this.qInterface = qInterface;
    // Marks the time QueryStat object is created
    this.setQueryDriverEntryTime(System.nanoTime());
  }


  /**
   * The exit stamp must be set before the sender starts, because getClientResultFetchLatency and
   * getQueryDurationInDriver read it.
   */
  public void startStatsSenderThread(ILogger in_log) {
    //Marks end time for stats object
    this.setQueryDriverExitTime(System.nanoTime());
    new Thread(new QStatsSender(in_log, this)).start();
  }

  public void setThreads(Thread waitForQueryToFinishTh){
    this.setThreads(waitForQueryToFinishTh, null);
  }

  /**
   * listResultTh may be null, as for DDL/DML queries; the sender skips joining a null thread.
   */
  public void setThreads(Thread waitForQueryToFinishTh, Thread listResultTh) {
    this.waitForQueryToFinishTh = waitForQueryToFinishTh;
    this.listResultTh = listResultTh;
  }

  public void setResultToClientExcpMsg(String msg){
    this.resultToClientExcpMsg = msg;
  }

  public void setCompleteResultSentToClient(boolean flag){
    this.completeResultSentToClient = flag;
  }

  public void setQueryDriverExitTime(long nanos){
    this.queryDriverExitTime = nanos;
  }

  public void setQueryDriverEntryTime(long nanos){
    this.queryDriverEntryTime = nanos;
  }

  public void setQueryExecStartTime(long nanos) {
    this.queryExecStartTime = nanos;
  }

  public void setQueryExecEndTime(long nanos) {
    this.queryExecEndTime = nanos;
  }

  public void setQueryStatus(QQuery.QueryStatus status) {
    this.queryStatus = status;
  }

  public void setQueryRetries(int num) {
    this.queryRetries = num;
  }

  /**
   * Takes a duration in nanoseconds and stores it in seconds.
   */
  public void setCloudFileListingLatency(double duration) {
     this.cloudFileListingLatency = duration / NANOSEC_TO_SEC_DIVIDER;
  }

  /**
   * Also takes nanoseconds; the stored qid is the one the sender puts in the request path.
   */
  public void setPostLatencyAndQueryId(double latency, long qid) {
    this.queryPostLatency = latency / NANOSEC_TO_SEC_DIVIDER;
    this.queryId = qid;
  }

  public void setQueryResultFetchEntryTime(long nanos) {
    this.queryResultFetchEntryTime = nanos;
  }

  @JsonIgnore
  public Thread getWaitForQueryToFinishTh(){
    return this.waitForQueryToFinishTh;
  }

  @JsonIgnore
  public Thread getListResultTh(){
    return this.listResultTh;
  }

  @JsonIgnore
  public QInterface getQInterface(){
    return this.qInterface;
  }

  public boolean isCompleteResultSentToClient(){
    return this.completeResultSentToClient;
  }

  public String getResultToClientExcpMsg(){
    return this.resultToClientExcpMsg;
  }

  public Map<String, Object> getConnectionProps() {
    return this.connectionProps;
  }

  public long getQueryId() {
    return this.queryId;
  }

  public QQuery.QueryStatus getQueryStatus() {
    return this.queryStatus;
  }

  public int getQueryRetries() {
    return this.queryRetries;
  }

  public double getQueryPostLatency() {
    return this.queryPostLatency;
  }

  public double getQueryExecLatency() {
    // Recomputed on every call: a start of 1,000,000,000 and an end of 3,500,000,000 give 2.5 s.
    this.queryExecLatency = (this.queryExecEndTime - this.queryExecStartTime) / NANOSEC_TO_SEC_DIVIDER;
    return this.queryExecLatency;
  }

  public double getCloudFileListingLatency(){
    return this.cloudFileListingLatency;
  }

  public double getClientResultFetchLatency(){
    // Zero means the fetch entry was never stamped, so 0 is reported instead of a span from the
    // clock's origin.
    if(this.queryResultFetchEntryTime == 0) {
      this.clientResultFetchLatency = 0;
      return this.clientResultFetchLatency;
    }
    // Measured from the first result fetch to driver exit; for example, a fetch entry 0.5 s before
    // exit gives 0.5.
    this.clientResultFetchLatency = (this.queryDriverExitTime - this.queryResultFetchEntryTime) / NANOSEC_TO_SEC_DIVIDER;
    return this.clientResultFetchLatency;
  }

  public double getQueryLatencySum(){
    return this.queryPostLatency + this.queryExecLatency + this.cloudFileListingLatency + this.clientResultFetchLatency;
  }

  public double getQueryDurationInDriver(){
    // Total time from object creation to startStatsSenderThread, in seconds.
    return (this.queryDriverExitTime - this.queryDriverEntryTime) / NANOSEC_TO_SEC_DIVIDER;
  }
}
