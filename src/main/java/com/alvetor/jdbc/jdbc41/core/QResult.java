/*
 * Serves a query result to the DSI framework. It downloads result files from a cloud store chunk
 * by chunk and cuts each row's bytes into typed column values. File producers queue files through
 * the add methods, and the AWS and Google ones block in streaming mode while ten files are queued.
 * doMoveToNextRow drains that queue through getNextChunk, waiting on the same Vector monitor until
 * files arrive or listing is reported done. Columns, delimiter and client must be set before files
 * are added, since each file is built with the current column count and delimiter. getData then
 * reads the current row through the start/end offsets in m_columnIndexes.
 */
package com.alvetor.jdbc.jdbc41.core;

import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.oracle.bmc.objectstorage.ObjectStorageClient;
import com.oracle.bmc.objectstorage.responses.GetObjectResponse;
import com.alvetor.jdbc.Alvetor;
import com.alvetor.jdbc.common.core.ULDriver;
import com.alvetor.jdbc.common.exceptions.ULMessageKey;
import com.alvetor.jdbc.common.alvetor.QAWSFile;
import com.alvetor.jdbc.common.alvetor.QAmazonS3Client;
import com.alvetor.jdbc.common.alvetor.QAzureFile;
import com.alvetor.jdbc.common.alvetor.QBMCFile;
import com.alvetor.jdbc.common.alvetor.QFile;
import com.alvetor.jdbc.common.alvetor.QGoogleCloudFile;
import com.alvetor.jdbc.common.alvetor.QGoogleStorageClient;
import com.alvetor.jdbc.common.alvetor.QInterface;
import com.alvetor.jdbc.common.alvetor.QQuery;
import com.alvetor.jdbc.common.alvetor.ResultSet;
import com.simba.dsi.dataengine.impl.DSISimpleResultSet;
import com.simba.dsi.dataengine.utilities.DSITypeUtilities;
import com.simba.dsi.dataengine.utilities.DataWrapper;
import com.simba.dsi.dataengine.utilities.MetadataColumn;
import com.simba.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.simba.dsi.dataengine.utilities.Nullable;
import com.simba.dsi.dataengine.utilities.TypeMetadata;
import com.simba.dsi.dataengine.utilities.TypeUtilities;
import com.simba.support.ILogger;
import com.simba.support.conv.CharConverter;
import com.simba.support.conv.ConversionResult;
import com.simba.support.exceptions.ErrorException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Vector;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.DateTimeParser;

/**
 * The result set for the specific choice of driver
 */
// Driver requires to implement a ResultSet for each query performed, which must implement {@code IResult} interface
public class QResult extends DSISimpleResultSet {
    /**
     * Most files queued at once in streaming mode; addAWSFile and addGoogleCloudFile wait while
     * the queue holds this many.
     */
    private final int m_capacity = 10;
    private ILogger m_log = null;
    private ArrayList<MetadataColumn> m_columns = new ArrayList<MetadataColumn>();
    /**
     * Queue of result files still to read, head first; it is also the monitor that the producers
     * and the row reader wait on and notify each other through.
     */
    private Vector<QFile> m_files = new Vector<QFile>();
    /**
     * Chunk now being read: raw row bytes plus per-row column offsets. It is null between
     * getNextChunk clearing it and the next chunk arriving.
     */
    private ResultSet m_resultSet = null;
    /**
     * Index of the next row to serve within the current chunk; reset to zero for each new chunk
     * and by addRows.
     */
    private int m_currentRowIndex = 0;
    private boolean m_isParallelDownload = false; // does not have multi-threaded support yet
    private char m_delimiter = '\t';
    private QAmazonS3Client m_awsClient = null;
    private CloudBlobClient m_azureClient = null;
    private QGoogleStorageClient m_googleStorage = null;
    private ObjectStorageClient m_bmcClient = null;
    private int m_chunkSize;
    /**
     * Offsets of the current row, two per column: the start, then the end, into
     * m_resultSet.m_rowData.
     */
    private int[] m_columnIndexes = null;
    /**
     * Set through setFileListingStatus; tells the streaming reader that an empty queue means the
     * end of results rather than files still to come.
     */
    private boolean m_isFileListingDone;
    /**
     * When Failed, doMoveToNextRow throws QUERY_FAILED instead of serving rows.
     */
    private QQuery.QueryStatus m_queryStatus = QQuery.QueryStatus.Invalid;
    private boolean m_streamingEnabled;
    /**
     * Set when the reader finishes or is closed, which releases producers waiting for queue space.
     */
    private boolean m_sqlFetchFinished = false;

    public void setStreamingStatus(boolean streaming) {
        m_streamingEnabled = streaming;
    }

    public boolean isStreamingEnabled() {
        return m_streamingEnabled;
    }

    /**
     * Synchronized because the reader and close set this value while the AWS and Google add loops
     * poll it.
     */
    synchronized public boolean isSqlFetchDone() {
        return m_sqlFetchFinished;
    }

    synchronized public void setSqlFetchDone(boolean status) {
        m_log.logInfo("AlvetorJDBC", "QResult", "setSqlFetchDone", "Updating SQLFetch status " + status);
        this.m_sqlFetchFinished = status;
    }

    synchronized public void setQueryStatus(QQuery.QueryStatus queryStatus) {
        m_queryStatus = queryStatus;
    }

    // Constructor to initialize the local variables as each driver creates a new ResultSet Instance
    public QResult(int chunkSize, ILogger logger) {
        // The chunk size is handed unchanged to every file created later; the ResultSet made here
        // is the one addRows fills.
        m_chunkSize = chunkSize;
        this.m_log = logger;
        m_resultSet = new ResultSet(m_log);
    }

    public ILogger getLog() {
        return m_log;
    }

    public ResultSet getResultSet() {
        return m_resultSet;
    }

    /**
     * Decodes column iColumn of the current row as UTF-8 text and converts it according to the
     * column's SQL type; m_columnIndexes must already be set by doMoveToNextRow. The text is the
     * byte range from m_columnIndexes[2*iColumn] up to m_columnIndexes[2*iColumn+1], so with
     * offsets {0,2,3,5} over the bytes of "12\tab", column 0 is "12" and column 1 is "ab". Returns
     * the helper's result for VARCHAR and false for every other type.
     */
    @Override
    /*
     *  Method to generate DataWrapper with the appropriate data based on the data type of current column
     */
    public boolean getData(int iColumn,
                           long iOffset,
                           long iMaxSize, DataWrapper data) throws ErrorException {
        MetadataColumn currentColumn = m_columns.get(iColumn);
        TypeMetadata currentColumnTypeData = currentColumn.getTypeMetadata();
        byte[] buffer = m_resultSet.m_rowData;
        int colIndex = m_columnIndexes[2 * iColumn];
        int colEndIndex = m_columnIndexes[2 * iColumn + 1];

        String dataToConvert = new String(buffer, colIndex, colEndIndex - colIndex, StandardCharsets.UTF_8);
        // Switches on the type's name string, so each case label corresponds to the SQL type code
        // stored in the column metadata.
        String typeToCastTo = TypeUtilities.sqlTypeToString(currentColumnTypeData.getType());
        switch (typeToCastTo) {
            case "SQL_VARCHAR":
                // The literal string "null" and "\N" both denote a NULL value
                if (isNullString(dataToConvert) || isNullChar(dataToConvert)) {
                    data.setNull(currentColumnTypeData.getType());
                    return false;
                }
                return DSITypeUtilities.outputVarCharStringData(dataToConvert, data, iOffset, iMaxSize);

            case "SQL_BIGINT": {
                if (isNullString(dataToConvert) || isNullChar(dataToConvert)) {
                    data.setNull(currentColumnTypeData.getType());
                    return false;
                }
                // BigInteger takes any number of digits; text that is not an integer makes the
                // constructor throw NumberFormatException.
                BigInteger typeCastedValue = new BigInteger(dataToConvert);
                data.setBigInt(typeCastedValue);
                return false;
            }
            case "SQL_INTEGER": {
                if (isNullString(dataToConvert) || isNullChar(dataToConvert)) {
                    data.setNull(currentColumnTypeData.getType());
                    return false;
                }
                // Parsed as a long; text that is not numeric or is outside the long range throws
                // NumberFormatException.
                Long typeCastedValue = new Long(dataToConvert);
                data.setInteger(typeCastedValue);

                return false;
            }
            case "SQL_REAL": {
                if (isNullString(dataToConvert) || isNullChar(dataToConvert)) {
                    data.setNull(currentColumnTypeData.getType());
                    return false;
                }
                ConversionResult cr = new ConversionResult();
                // The converter reports bad text through cr rather than throwing. Only
                // INVALID_CHAR_VAL_FOR_CAST becomes a ConversionError naming the text and the
                // target type, and the cases below use the same check.
                float typeCastedValue = CharConverter.toReal(dataToConvert, cr);
                if (cr.getState() == ConversionResult.TypeConversionState.INVALID_CHAR_VAL_FOR_CAST) {
                    String[] errArray = {dataToConvert, typeToCastTo};
                    throw ULDriver.s_ULMessages
                        .createGeneralException(ULMessageKey.ConversionError.name(), errArray);
                }
                data.setReal(typeCastedValue);
                break;
            }
            case "SQL_DOUBLE": {
                if (isNullString(dataToConvert) || isNullChar(dataToConvert)) {
                    data.setNull(currentColumnTypeData.getType());
                    return false;
                }
                ConversionResult cr = new ConversionResult();
                double typeCastedValue = CharConverter.toDouble(dataToConvert, cr);
                if (cr.getState() == ConversionResult.TypeConversionState.INVALID_CHAR_VAL_FOR_CAST) {
                    String[] errArray = {dataToConvert, typeToCastTo};
                    throw ULDriver.s_ULMessages
                        .createGeneralException(ULMessageKey.ConversionError.name(), errArray);
                }
                data.setDouble(typeCastedValue);
                break;
            }
            case "SQL_BOOLEAN": {
                if (isNullString(dataToConvert) || isNullChar(dataToConvert)) {
                    data.setNull(currentColumnTypeData.getType());
                    return false;
                }
                ConversionResult cr = new ConversionResult();
                boolean typeCastedValue = CharConverter.toBoolean(dataToConvert, cr);
                if (cr.getState() == ConversionResult.TypeConversionState.INVALID_CHAR_VAL_FOR_CAST) {
                    String[] errArray = {dataToConvert, typeToCastTo};
                    throw ULDriver.s_ULMessages
                        .createGeneralException(ULMessageKey.ConversionError.name(), errArray);
                }
                data.setBoolean(typeCastedValue);
                break;
            }
            case "SQL_DECIMAL": {
                if (isNullString(dataToConvert) || isNullChar(dataToConvert)) {
                    data.setNull(currentColumnTypeData.getType());
                    return false;
                }
                ConversionResult cr = new ConversionResult();
                // Passes the precision and scale that addColumn read from the Alvetor type name.
                BigDecimal typeCastedValue = CharConverter.toExactNum(dataToConvert, cr,
                    currentColumnTypeData.getPrecision(), currentColumnTypeData.getScale());
                if (cr.getState() == ConversionResult.TypeConversionState.INVALID_CHAR_VAL_FOR_CAST) {
                    String[] errArray = {dataToConvert, typeToCastTo};
                    throw ULDriver.s_ULMessages
                        .createGeneralException(ULMessageKey.ConversionError.name(), errArray);
                }
                data.setDecimal(typeCastedValue);
                break;
            }
            case "SQL_TYPE_TIMESTAMP": {
                if (isNullString(dataToConvert) || isNullChar(dataToConvert)) {
                    data.setNull(currentColumnTypeData.getType());
                    return false;
                }
                // Zoned timestamps bypass CharConverter. The parser accepts either a numeric
                // offset (Z) or a zone id (ZZZ) after the milliseconds, and withOffsetParsed keeps
                // the offset read from the text.
                if (currentColumn.getTypeMetadata().getTypeName().equalsIgnoreCase("timestamp with time zone")) {
                    DateTimeFormatter TIMESTAMP_WITH_TIME_ZONE_FORMATTER = new DateTimeFormatterBuilder()
                        .append(DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS ZZZ").getPrinter(),
                            new DateTimeParser[]{DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS Z").getParser(),
                            DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS ZZZ").getParser()})
                        .toFormatter()
                        .withOffsetParsed();
                    // parseMillis yields the epoch milliseconds of the parsed instant, so the
                    // Timestamp holds that moment whatever the offset in the text.
                    data.setTimestamp(new Timestamp(TIMESTAMP_WITH_TIME_ZONE_FORMATTER.parseMillis(dataToConvert)));
                    break;
                }
                ConversionResult cr = new ConversionResult();

                // Each value gets a new GregorianCalendar in the JVM's default time zone.
                GregorianCalendar cal = new GregorianCalendar();
                Timestamp typeCastedValue = CharConverter.toTimestamp(dataToConvert, cr, (short) 9, cal);
                if (cr.getState() == ConversionResult.TypeConversionState.INVALID_CHAR_VAL_FOR_CAST) {
                    String[] errArray = {dataToConvert, typeToCastTo};
                    throw ULDriver.s_ULMessages
                        .createGeneralException(ULMessageKey.ConversionError.name(), errArray);
                }
                data.setTimestamp(typeCastedValue);
                break;
            }
            case "SQL_TYPE_DATE": {
                if (isNullString(dataToConvert) || isNullChar(dataToConvert)) {
                    data.setNull(currentColumnTypeData.getType());
                    return false;
                }
                ConversionResult cr = new ConversionResult();
                GregorianCalendar cal = new GregorianCalendar();
                Date typeCastedValue = CharConverter.toDate(dataToConvert, cr, cal);
                if (cr.getState() == ConversionResult.TypeConversionState.INVALID_CHAR_VAL_FOR_CAST) {
                    String[] errArray = {dataToConvert, typeToCastTo};
                    throw ULDriver.s_ULMessages
                        .createGeneralException(ULMessageKey.ConversionError.name(), errArray);
                }
                data.setDate(typeCastedValue);
                break;
            }
            case "SQL_TYPE_TIME": {
                if (isNullString(dataToConvert) || isNullChar(dataToConvert)) {
                    data.setNull(currentColumnTypeData.getType());
                    return false;
                }

                // Same two-format parsing as the zoned timestamp case, for time values without a
                // date part.
                if (currentColumn.getTypeMetadata().getTypeName().equalsIgnoreCase("time with time zone")) {
                    DateTimeFormatter TIME_WITH_TIME_ZONE_FORMATTER = new DateTimeFormatterBuilder()
                        .append(DateTimeFormat.forPattern("HH:mm:ss.SSS ZZZ").getPrinter(),
                            new DateTimeParser[]{DateTimeFormat.forPattern("HH:mm:ss.SSS Z").getParser(),
                            DateTimeFormat.forPattern("HH:mm:ss.SSS ZZZ").getParser()})
                        .toFormatter()
                        .withOffsetParsed();
                    data.setTime(new Time(TIME_WITH_TIME_ZONE_FORMATTER.parseMillis(dataToConvert)));
                    break;
                }
                ConversionResult cr = new ConversionResult();
                GregorianCalendar cal = new GregorianCalendar();
                Time typeCastedValue = CharConverter.toTime(dataToConvert, cr, (short) 9, cal);
                if (cr.getState() == ConversionResult.TypeConversionState.INVALID_CHAR_VAL_FOR_CAST) {
                    String[] errArray = {dataToConvert, typeToCastTo};
                    throw ULDriver.s_ULMessages
                        .createGeneralException(ULMessageKey.ConversionError.name(), errArray);
                }
                data.setTime(typeCastedValue);
                break;
            }

            default:
                // Reached for any SQL type not handled above, so adding a type in addColumn also
                // needs a case here.
                throw ULDriver.s_ULMessages.createGeneralException(ULMessageKey.UNSUPPORTED_DATATYPE.name(), typeToCastTo);
        }
        return false;
    }

    @Override
    // Gives the current number of Rows if all the files are downloaded otherwise return back -1.
    public long getRowCount() throws ErrorException {
        // The count is only known once no files remain queued. It is then the number of rows held
        // in the current chunk, none once the last file has been read to its end.
        if (m_files.isEmpty()) {
            return null == m_resultSet ? 0 : m_resultSet.m_rowIndexes.length;
        }
        return -1;
    }

    // Driver function to return the meta data of each column of the result
    @Override
    public ArrayList<MetadataColumn> getSelectColumns() throws ErrorException {
        return m_columns;
    }

    // Always false; hasMoreRows is not supported by this result set
    @Override
    public boolean hasMoreRows() throws ErrorException {
        return false;
    }

    // Return true if no result files remain to be downloaded, false otherwise.
    @Override
    public boolean hasRowCount() {
        if (m_files.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Case-insensitive, so NULL, Null and null all count as a null value.
     */
    boolean isNullString(String value) {
        return value.equalsIgnoreCase("null");
    }

    /**
     * True only for the exact two-character text \N, not for longer text that starts with it.
     */
    boolean isNullChar(String value) {
        return (2 == value.length()) && (('\\' == value.charAt(0)) && ('N' == value.charAt(1)));
    }

    // Tells whether the result set supports the hasMoreRows function or not.
    @Override
    public boolean supportsHasMoreRows() {
        return false;
    }

    /**
     * This method is responsible for cleaning up the cursor resources associated with the result
     * set.
     *
     * @throws ErrorException
     */
    @Override
    protected void doCloseCursor() throws ErrorException {
        m_log.logFunctionEntrance("AlvetorJDBC", "QResult", "doCloseCursor");
        // Marking fetch done stops any AWS or Google add call that is waiting for queue space, so
        // closing does not leave producers blocked.
        setSqlFetchDone(true);
    }

    @Override
    public void close() {
        m_log.logFunctionEntrance("AlvetorJDBC", "QResult", "close");
        // Same effect as doCloseCursor: producers waiting for queue space are released.
        setSqlFetchDone(true);
    }

    /**
     * Advances to the next row, fetching the next chunk when the current one is used up. Rows come
     * from the current chunk first, and only when it is exhausted does getNextChunk read from the
     * head of the file queue. In streaming mode an empty queue or a row-less chunk is not the end
     * until isFileListingDone, so the method waits or calls itself again. Returns false at the
     * end, and throws QUERY_FAILED if the query is marked failed.
     */
    @Override
    protected boolean doMoveToNextRow() throws ErrorException {
        m_log.logFunctionEntrance("AlvetorJDBC", "QResult", "doMoveToNextRow");
        // Checked on every call, so a failure reported mid-read stops iteration at the next row
        // request.
        if (m_queryStatus == QQuery.QueryStatus.Failed) {
            m_log.logInfo("AlvetorJDBC", "QResult", "doMoveToNextRow", "Query Failed");
            throw ULDriver.s_ULMessages.createGeneralException(ULMessageKey.QUERY_FAILED.name());
        }
        // In streaming mode the file list may still be empty, so let
        // the result pollers populate it first.
        while (m_files.size() == 0 && isStreamingEnabled()) {
            // Listing finished with nothing queued means the result is empty, unless the query
            // failed.
            if (isFileListingDone()) {
                setSqlFetchDone(true);
                if (m_queryStatus == QQuery.QueryStatus.Failed) {
                    throw ULDriver.s_ULMessages.createGeneralException(ULMessageKey.QUERY_FAILED.name());
                }
                return false;
            }
            try {
                synchronized (m_files) {
                    // Timed wait: a notify from an add method wakes it early, and the 500 ms limit
                    // lets it recheck the listing flag, which is set without a notify.
                    m_files.wait(500);
                }
            } catch (InterruptedException e) {
                // An interrupt is only logged, and the loop goes on waiting.
                m_log.logError("AlvetorJDBC", "QResult", "doMoveToNextRow", "Exception" + e.getMessage());
            }
        }
        // The null checks cover the state before any chunk is read and after getNextChunk cleared
        // m_resultSet.
        if (null != m_resultSet
            && m_resultSet.m_rowIndexes != null
            && m_currentRowIndex < m_resultSet.m_rowIndexes.length) {
            // The post-increment leaves m_currentRowIndex one past the row now current, which
            // next() relies on.
            m_columnIndexes = m_resultSet.m_rowIndexes[m_currentRowIndex];
            m_currentRowIndex++;
            return true;
        } else {
            try {
                // else download the resultSet of next file
                boolean isDownloadSuccessful = getNextChunk();
                if (isDownloadSuccessful) {
                    // getNextChunk has reset m_currentRowIndex to zero and returned true only for
                    // a chunk with rows, so index 0 exists.
                    m_columnIndexes = m_resultSet.m_rowIndexes[m_currentRowIndex];
                    m_currentRowIndex++;
                    return true;
                } else {
                    // Without streaming the queue was complete before reading began, so no more
                    // rows can arrive.
                    if (!isStreamingEnabled()) {
                        return false;
                    }
                    if (isFileListingDone()) {
                        setSqlFetchDone(true);
                        if (m_queryStatus == QQuery.QueryStatus.Failed) {
                            throw ULDriver.s_ULMessages.createGeneralException(ULMessageKey.QUERY_FAILED.name());
                        }
                        return false;
                    }

                    // The recursive call re-enters the wait loop above until more files are queued
                    // or listing is done.
                    return doMoveToNextRow();
                }
            } catch (IOException e) {
                // An IOException from a download is wrapped with its cause kept, so callers only
                // see ErrorException.
                ErrorException ex = ULDriver.s_ULMessages.createGeneralException(ULMessageKey.GeneralException.name(), e.toString());
                ex.initCause(e);
                throw ex;
            }
        }
    }

    /**
     * Only affects files added after this call, because each file takes the delimiter when it is
     * created.
     */
    public void setDelimiter(char delim) {
        m_delimiter = delim;
    }

    /**
     * Each add method uses the client of its own store, so the matching setClient must come before
     * files are added.
     */
    public void setClient(QAmazonS3Client client) {
        this.m_awsClient = client;
    }

    public void setClient(CloudBlobClient client) {
        this.m_azureClient = client;
    }

    public void setClient(QGoogleStorageClient client) {
        this.m_googleStorage = client;
    }

    public void setClient(ObjectStorageClient client) {
        this.m_bmcClient = client;
    }

    // To fill the MetaData of each column in the result set to present it in a tabular form
    public void addColumn(String columnName, String typeName, QInterface alvetor) throws ErrorException {
        // Maps the Alvetor type name to an SQL type name and then to its SQL type code.
        int sqlType = TypeUtilities
            .getTypeForSqlTypeString(Alvetor.getSQLDataTypeFromAlvetorDataType(typeName));
        // The type code comes from mapping the Alvetor type name. That name itself is kept as the
        // type name so getData can recognise the zoned time types.
        TypeMetadata md = TypeMetadata.createTypeMetadata(sqlType);

        md.setTypeName(typeName);

        // Only exact numeric types get scale and precision, which getData passes to the decimal
        // conversion.
        if (md.isExactNumericType()) {
            md.setScale(Alvetor.getScale(typeName));
            md.setPrecision(Alvetor.getPrecision(typeName));
        }

        MetadataColumn column = new MetadataColumn(md, MetadataSourceColumnTag.COLUMN_NAME);
        column.setName(columnName);
        column.setLabel(columnName);
        // Every column is reported nullable, in line with the null markers getData accepts.
        column.setNullable(Nullable.NULLABLE);
        // Column order follows the order of calls, and files and addRows get this list's size at
        // the time they are called.
        m_columns.add(column);
    }

    // To fill the rows of the resulSet in proper format (delimited by Tab, Null Row input according to driver
    // details)
    public void addRows(String strRow, Alvetor.DeleteRow nullRows) throws UnsupportedEncodingException {
        // Data containing \001 is delimited by \001 instead of the default delimiter
        if (strRow.contains("\001")) {
            // Once switched, the delimiter stays \001 for later rows too; nothing in this class
            // switches it back.
            m_resultSet.SetDelimiter('\001');
        }
        strRow = QResult.chomp(strRow);
        m_resultSet.AddRows(strRow.getBytes("UTF-8"), nullRows, m_columns.size());
        // Reset so the next doMoveToNextRow starts at the first of the rows just added.
        m_currentRowIndex = 0;
    }

    /**
     * Removes a lone newline, or the last newline when the string ends with two newlines
     *
     * @param str
     * @return
     */
    public static String chomp(String str) {
        if (str.isEmpty()) {
            return str;
        }

        if (str.length() == 1) {
            char ch = str.charAt(0);
            if (ch == '\n') {
                return "";
            } else {
                return str;
            }
        }

        int length = str.length();
        char last = str.charAt(length - 1);

        // For "a\n\n" the length drops from 3 to 2, giving "a\n". "a\n" comes back unchanged
        // because the character before its newline is not a newline.
        if (last == '\n' && str.charAt(length - 2) == '\n') {
            length--;
        }
        return str.substring(0, length);
    }

    // Add all the location of the Result Files in AWS to be downloaded
    public void addAWSFile(String bucket, String key) {
        // A size of -1 means unknown, so the overload asks the store for the object's length.
        addAWSFile(bucket, key, -1);
    }

    public void addAWSFile(String bucket, String key, long filesize) {
        m_log.logFunctionEntrance("AlvetorJDBC", "QResult", "addAWSFile");
        synchronized (m_files) {
            // Waits while the queue is full, rechecking every 500 ms; the notify the reader sends
            // after removing a file wakes it sooner. It stops waiting once fetch is done, so a
            // closed reader does not block producers.
            while (m_files.size() == m_capacity && isStreamingEnabled() && !isSqlFetchDone()) {
                try {
                    m_files.wait(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        if (-1 == filesize) {
            // Asks the client for the object's content length only when no size was given.
            filesize = m_awsClient.getObjectMetadata(bucket, key).getContentLength();
        }
        // Zero-byte files are never queued, so the reader never opens one.
        if (0 != filesize) {
            m_files.add(new QAWSFile(bucket, key, filesize, m_chunkSize, m_columns.size(), m_delimiter, m_awsClient, m_log));
        }
        synchronized (m_files) {
            // Wakes the reader waiting in doMoveToNextRow for a file to appear.
            m_files.notify();
        }
    }

    public void addAzureFile(String container, String blob, CloudBlockBlob blockBlob) {
        addAzureFile(container, blob, blockBlob, -1);
    }

    public void addAzureFile(String container, String blob, CloudBlockBlob blockBlob, long filesize) {
        // Adds without the capacity wait or notify used by the AWS and Google paths; -1 takes the
        // length from the blob properties.
        if (-1 == filesize) {
            filesize = blockBlob.getProperties().getLength();
        }
        if (0 != filesize) {
            m_files.add(new QAzureFile(container, blob, filesize, m_chunkSize, m_columns.size(), m_delimiter, m_azureClient, m_log));
        }
    }

    public void addGoogleCloudFile(String bucket, String object) {
        addGoogleCloudFile(bucket, object, -1);
    }

    // Add all the location of the Result Files in Google Cloud Storage to be downloaded
    public void addGoogleCloudFile(String bucket, String object, long filesize) {
        m_log.logFunctionEntrance("AlvetorJDBC", "QResult", "addGoogleCloudFile");
        synchronized (m_files) {
            while (m_files.size() == m_capacity && isStreamingEnabled() && !isSqlFetchDone()) {
                try {
                    m_files.wait(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        if (-1 == filesize) {
            // The size is looked up through the storage client only when the caller gave -1.
            filesize = this.m_googleStorage.getSize(bucket, object);
        }
        if (0 != filesize) {
            m_files.add(new QGoogleCloudFile(bucket, object, filesize, m_chunkSize, m_columns.size(), m_delimiter, m_googleStorage, m_log));
        }
        synchronized (m_files) {
            m_files.notify();
        }
    }

    public void addBMCFile(String bucket, String namespaceName, String objectName, GetObjectResponse bmcObjectResponse) {
        addBMCFile(bucket, namespaceName, objectName, bmcObjectResponse, -1);
    }

    public void addBMCFile(String bucket, String namespaceName, String objectName, GetObjectResponse bmcObjectResponse, long filesize) {
        // -1 takes the length from the GetObjectResponse already in hand; as with Azure, there is
        // no capacity wait or notify.
        if (-1 == filesize) {
            filesize = bmcObjectResponse.getContentLength();
        }
        if (0 != filesize) {
            m_files.add(new QBMCFile(bucket, namespaceName, objectName, filesize, m_chunkSize, m_columns.size(), m_delimiter, m_bmcClient, m_log));
        }
    }

    // Download the next content chunk and return true if there are some rows in the chunk false otherwise
    public boolean getNextChunk() throws IOException, ErrorException {
        // Reads the next chunk from the head file and drops files as they run out. Returns true
        // only when a chunk with at least one row is in m_resultSet and m_currentRowIndex is zero.
        // Returns false when the queue is empty or the chunk has no rows.
        m_log.logFunctionEntrance("AlvetorJDBC", "QResult", "getNextChunk");
        if (m_files.isEmpty()) {
            return false;
        }
        m_currentRowIndex = 0; // reset current row index
        // Cleared before reading, so a read that throws never leaves the previous chunk's rows to
        // be served again.
        m_resultSet = null;
        //If Download files are not parallel, Download the files one by one and return the rowset back
        if (!m_isParallelDownload) {
            m_resultSet = m_files.firstElement().getChunk(isStreamingEnabled());
            if (m_resultSet == null) { // The file has no more chunks
                // A null chunk means the head file is exhausted. Removing it frees a queue slot,
                // and the notify wakes a producer waiting for space.
                m_files.remove(0);
                synchronized (m_files) {
                    m_files.notify();
                }
                // Recurses to the next file; once the queue is empty it returns false.
                return getNextChunk();
            }
            // A row-less chunk returns false without removing the file, and the caller decides
            // whether to keep reading.
            if (m_resultSet.m_rowIndexes.length == 0) {
                return false;
            }
            return true;
        } else {
            // Parallel download is not supported
            return false;
        }
    }

    /**
     * Set by the file-listing side and read by doMoveToNextRow, which uses it to tell an empty
     * streaming queue from the end of results.
     */
    synchronized public void setFileListingStatus(boolean fileListingDone) {
        this.m_isFileListingDone = fileListingDone;
    }

    synchronized public boolean isFileListingDone() {
        return m_isFileListingDone;
    }

    /**
     * Returns the zero-based index, within the current chunk, of the row just moved to, or -1 at
     * the end. After the first row of a chunk, m_currentRowIndex is 1 and this returns 0.
     */
    public int next() throws ErrorException {
        if (doMoveToNextRow()) {
            return m_currentRowIndex - 1; //preserving row index behavior for odbc driver
        } else {
            return -1;
        }
    }
}
