package com.alvetor.jdbc.common.dataengine.metadata;

import com.alvetor.jdbc.Alvetor;
import com.alvetor.jdbc.common.core.ULCoreUtils;
import com.alvetor.jdbc.common.core.ULDriver;
import com.alvetor.jdbc.common.exceptions.ULMessageKey;
import com.alvetor.jdbc.common.alvetor.QInterface;
import com.alvetor.jdbc.common.alvetor.QPrestoInterface;
import com.alvetor.jdbc.common.alvetor.QStats;
import com.alvetor.jdbc.jdbc41.core.QTable;
import com.simba.dsi.dataengine.interfaces.IMetadataSource;
import com.simba.dsi.dataengine.utilities.DSITypeUtilities;
import com.simba.dsi.dataengine.utilities.DataWrapper;
import com.simba.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.simba.dsi.dataengine.utilities.Nullable;
import com.simba.dsi.dataengine.utilities.TypeUtilities;
import com.simba.support.ILogger;
import com.simba.support.LogUtilities;
import com.simba.support.Pair;
import com.simba.support.exceptions.ErrorException;

import java.io.IOException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.simple.parser.ParseException;

/**
 * Source of metadata for column
 */
public class ULColumnsMetadataSource implements IMetadataSource {
    /**
     * ArrayList to store all tables that meet specified parameters.
     */
    private ArrayList<QTable> m_tables;

    /**
     * Iterator for m_tables
     */
    private Iterator<QTable> m_tableIter;

    /**
     * Iterator over the current table's columns
     */
    private Iterator<Pair<String, String>> m_colIter;

    /**
     * Current Table
     */
    private QTable m_curTable;

    /**
     * Current Column name and datatype
     */
    private Pair<String, String> m_curCol;

    /**
     * Ordinal position of the current column in its table, from 1
     */
    private int m_columnIndex = 0;

    /**
     * Whether we are currently fetching data
     */
    private boolean m_isFetching = false;

    private ILogger m_logger;


    /**
     * Constructor.
     *
     * @param restrictions   Restrictions on returned values.
     * @param queryInterface Interface to use for queries.
     * @param logger         Logger to use for the source.
     * @param qStats         Current Alvetor Statistics
     * @throws InterruptedException Thrown upon thread interruption.
     * @throws ErrorException
     * @throws ParseException
     * @throws IOException
     */
    public ULColumnsMetadataSource(Map<MetadataSourceColumnTag, String> restrictions, QInterface queryInterface,
                                   ILogger logger, QStats qStats) throws InterruptedException, ErrorException, ParseException, IOException {
        // Columns are fetched once, at construction. Exceptions from the query interface propagate
        // and no source is built.
        LogUtilities.logFunctionEntrance(logger, logger);
        m_logger = logger;
        String catalogName = restrictions.get(MetadataSourceColumnTag.CATALOG_NAME);
        String schemaName = restrictions.get(MetadataSourceColumnTag.SCHEMA_NAME);
        String tableName = restrictions.get(MetadataSourceColumnTag.TABLE_NAME);

        // This is the same Presto fallback as for schemas. A null or empty catalog becomes the
        // provided catalog, or "%" if none is set, so past this point the catalog is never empty
        // for the Presto interface.
        if (queryInterface instanceof QPrestoInterface && !ULCoreUtils.checkNotNullNotEmpty(catalogName)) {
            catalogName = ((QPrestoInterface)queryInterface).getProvidedCatalog();
            LogUtilities.logInfo("Catalog name is empty. Setting to provided catalog: " + catalogName, logger);
            if (!ULCoreUtils.checkNotNullNotEmpty(catalogName)) {
                catalogName = "%";
            }
        }

        // A targeted lookup needs a table name plus a catalog or a schema. Otherwise every column
        // of every table is fetched and the other restrictions are not applied. For example, a
        // schema "s" with an empty table name takes the GetAllColumns path.
        if ((ULCoreUtils.checkNotNullNotEmpty(catalogName) || ULCoreUtils.checkNotNullNotEmpty(schemaName))
                && ULCoreUtils.checkNotNullNotEmpty(tableName)) {

            // The QTable constructor takes schema, table, catalog in that order.
            QTable table = new QTable(schemaName, tableName, catalogName);
            m_tables = queryInterface.GetColumnsForTable(table, qStats);

        } else {
            /*
             * Get ALL columns
             */
            m_tables = queryInterface.GetAllColumns(qStats);
        }

        // Initialize the first batch of data.
        initializeData();
    }

    @Override
    public void close() {
        LogUtilities.logFunctionEntrance(m_logger);

        try {
            // Close cursor.
            closeCursor();
        } catch (ErrorException e) {
            // The cursor is already closed, do nothing.
        }
    }

    @Override
    public void closeCursor() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);

        m_isFetching = false;
    }

    @Override
    public boolean getMetadata(MetadataSourceColumnTag columnTag, long offset, long maxSize, DataWrapper data)
            throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger, columnTag, offset, maxSize);

        boolean moreData = false;

        switch (columnTag) {
            case CATALOG_NAME:
                moreData = DSITypeUtilities.outputVarCharStringData(m_curTable.getCatalogName(), data, offset, maxSize);
                break;

            case SCHEMA_NAME:
                moreData = DSITypeUtilities.outputVarCharStringData(m_curTable.getSchemaName(), data, offset, maxSize);
                break;

            case TABLE_NAME:
                moreData = DSITypeUtilities.outputVarCharStringData(m_curTable.getTableName(), data, offset, maxSize);
                break;

            case COLUMN_NAME:
                moreData = DSITypeUtilities.outputVarCharStringData(m_curCol.key(), data, offset, maxSize);
                break;

            case DATA_TYPE: {
                // The Alvetor type string is mapped to a SQL type name and then to its type code.
                // DECIMAL_DIGITS, NUM_PREC_RADIX, SQL_DATA_TYPE, SQL_DATETIME_SUB and
                // CHAR_OCTET_LENGTH repeat this mapping.
                data.setSmallInt(TypeUtilities.getTypeForSqlTypeString(
                        Alvetor.getSQLDataTypeFromAlvetorDataType(m_curCol.value())));
            }
            break;

            case DATA_TYPE_NAME: {
                moreData = DSITypeUtilities.outputVarCharStringData(m_curCol.value(), data, offset, maxSize);
            }
            break;

            case COLUMN_SIZE: {
                // Every column reports the same fixed size, whatever its type.
                data.setInteger(65355);
            }
            break;

            // Nothing is written to data here, and moreData stays false.
            case BUFFER_LENGTH: {
                /*
                  NOT USED
                 */
            }
            break;

            case DECIMAL_DIGITS: {
                // Set decimal digits based on the column's type.
                int sqlType = TypeUtilities.getTypeForSqlTypeString(
                        Alvetor.getSQLDataTypeFromAlvetorDataType(m_curCol.value()));

                // Integer types are tested first, so they get 0 before any broader numeric check
                // is reached.
                if (TypeUtilities.isIntegerType(sqlType)) {
                    data.setSmallInt(0);
                } else if (TypeUtilities.isExactNumericType(sqlType)) {
                    data.setSmallInt(38);
                } else if (TypeUtilities.isApproximateNumericType(sqlType)) {
                    data.setSmallInt(53);
                } else if (TypeUtilities.isDateTimeType(sqlType)) {
                    data.setSmallInt(10);
                } else if (TypeUtilities.isTimeType(sqlType)) {
                    data.setSmallInt(8);
                } else {
                    data.setNull(Types.SMALLINT);
                }
            }
            break;

            case NUM_PREC_RADIX: {
                // Set radix based on the column's type.
                int sqlType = TypeUtilities.getTypeForSqlTypeString(
                        Alvetor.getSQLDataTypeFromAlvetorDataType(m_curCol.value()));

                // Approximate types report radix 2, integer and exact types report 10, and
                // everything else gets a SMALLINT null.
                if (TypeUtilities.isApproximateNumericType(sqlType)) {
                    data.setSmallInt(2);
                } else if (TypeUtilities.isIntegerType(sqlType) || TypeUtilities.isExactNumericType(sqlType)) {
                    data.setSmallInt(10);
                } else {
                    data.setNull(Types.SMALLINT);
                }
            }
            break;

            case NULLABLE: {
                // Every column is reported as nullable, which matches IS_NULLABLE "YES" below.
                data.setSmallInt(Nullable.NULLABLE.ordinal());
            }
            break;

            case REMARKS: {
                moreData = DSITypeUtilities.outputVarCharStringData("", data, offset, maxSize);
            }
            break;

            case COLUMN_DEF: {
                    moreData = DSITypeUtilities.outputVarCharStringData("", data, offset, maxSize);
            }
            break;

            case SQL_DATA_TYPE: {
                int sqlType = TypeUtilities.getTypeForSqlTypeString(
                        Alvetor.getSQLDataTypeFromAlvetorDataType(m_curCol.value()));
                // The concise type code is converted to its verbose form, so datetime and interval
                // types share a verbose code.
                data.setSmallInt(TypeUtilities.getVerboseTypeFromConciseType(sqlType));
            }
            break;
            case SQL_DATETIME_SUB: {
                int sqlType = TypeUtilities.getTypeForSqlTypeString(
                        Alvetor.getSQLDataTypeFromAlvetorDataType(m_curCol.value()));
                short datetimeSub = TypeUtilities.getIntervalCodeFromConciseType(sqlType);

                // An interval code of 0 means the type has no datetime or interval subcode, so a
                // SMALLINT null is reported.
                if (0 == datetimeSub) {
                    data.setNull(Types.SMALLINT);
                } else {
                    data.setSmallInt(datetimeSub);
                }
            }
            break;
            case CHAR_OCTET_LENGTH: {
                int sqlType = TypeUtilities.getTypeForSqlTypeString(
                        Alvetor.getSQLDataTypeFromAlvetorDataType(m_curCol.value()));
                if (!TypeUtilities.isCharacterOrBinaryType(sqlType)) {
                    data.setNull(Types.INTEGER);
                } else {
                    // Character and binary columns all report the same fixed octet length. Other
                    // types get an INTEGER null.
                    data.setInteger(100000);
                }
            }
            break;
            case ORDINAL_POSITION: {
                // moveToNextRow counts the columns of each table from 1, so reading this does not
                // change it. For example, two columns in table A and one in table B read 1, 2, 1.
                data.setInteger(m_columnIndex);
            }
            break;

            case IS_NULLABLE: {
                moreData = DSITypeUtilities.outputVarCharStringData("YES", data, offset, maxSize);
            }
            break;

            case USER_DATA_TYPE: {
                data.setSmallInt(0);
            }
            break;

            case IS_AUTOINCREMENT: {
                moreData = DSITypeUtilities.outputVarCharStringData("NO", data, offset, maxSize);
            }
            break;

            case IS_GENERATEDCOLUMN: {
                moreData = DSITypeUtilities.outputVarCharStringData("NO", data, offset, maxSize);
            }
            break;

            default:
                throw ULDriver.s_ULMessages.createGeneralException(ULMessageKey.METADATA_COLUMN_NOT_FOUND.name(), new String[]{columnTag.toString()});
        }

        return moreData;
    }


    @Override
    public boolean hasMoreRows() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        // Both iterators are assigned only in moveToNextRow, and m_colIter is assigned there only
        // when at least one table exists. This call therefore expects a prior move.
        return (m_tableIter.hasNext() || (m_colIter != null && m_colIter.hasNext()));
    }

    @Override
    public boolean moveToNextRow() {
        LogUtilities.logFunctionEntrance(m_logger);

        // The first call after construction or closeCursor restarts from the first table and its
        // first column.
        if (!m_isFetching) {
            // Initialize state for this fetch
            m_isFetching = true;
            m_tableIter = m_tables.iterator();
            if (m_tableIter.hasNext()) {
                m_curTable = m_tableIter.next();
                m_colIter = m_curTable.getColumns().iterator();
                m_columnIndex = 0;
            }
        }

        // First, try to retrieve the next column from the current table.
        if (m_colIter != null && m_colIter.hasNext()) {
            m_curCol = m_colIter.next();
            m_columnIndex++;
            return true;
        }
        // Otherwise the next table with a column, passing over tables that have none.
        while (m_tableIter.hasNext()) {
            m_curTable = m_tableIter.next();
            m_colIter = m_curTable.getColumns().iterator();
            m_columnIndex = 0;
            if (m_colIter.hasNext()) {
                m_curCol = m_colIter.next();
                m_columnIndex++;
                return true;
            }
        }

        return false;
    }

    /**
     * Initializes our data for metadata source.
     */
    private void initializeData() {
        // This only logs. All iteration state is set up by the first moveToNextRow.
        LogUtilities.logFunctionEntrance(m_logger);
    }
}
