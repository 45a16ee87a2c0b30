package com.alvetor.jdbc.common.dataengine.metadata;

import com.alvetor.jdbc.common.core.ULDriver;
import com.alvetor.jdbc.common.exceptions.ULMessageKey;
import com.alvetor.jdbc.common.alvetor.QInterface;
import com.alvetor.jdbc.common.alvetor.QStats;
import com.alvetor.jdbc.jdbc41.core.QSchema;
import com.simba.dsi.dataengine.interfaces.IMetadataSource;
import com.simba.dsi.dataengine.utilities.DSITypeUtilities;
import com.simba.dsi.dataengine.utilities.DataWrapper;
import com.simba.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.simba.support.ILogger;
import com.simba.support.LogUtilities;
import com.simba.support.exceptions.ErrorException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.simple.parser.ParseException;

/**
 * Source of metadata for schema columns.
 */
public class ULSchemaOnlyMetadataSource implements IMetadataSource {
    /**
     * logger for the class
     */
    private ILogger m_logger;

    /**
     * True if we have started iterating over the schema results.
     */
    private boolean m_hasStartedFetch = false;

    /**
     * ArrayList of QSchema instances
     */
    private ArrayList<QSchema> m_schemas;

    /**
     * Iterator for m_schemas
     */
    private Iterator<QSchema> m_schemaIter;

    /**
     * Current schema
     */
    private QSchema m_curSchema;

    /**
     * Name of the database we have results for.
     */
    private String m_database;


    /**
     * Constructor.
     *
     * @param queryInterface Interface to use for queries.
     * @param database       Name of the database we are using.
     * @param logger         Logger to use for the source.
     * @param qStats         Current Alvetor Statistics
     * @throws InterruptedException Thrown upon thread interruption.
     * @throws ParseException
     * @throws ErrorException
     * @throws IOException
     */
    public ULSchemaOnlyMetadataSource(QInterface queryInterface, String database, ILogger logger, QStats qStats)
            throws InterruptedException, ErrorException, ParseException, IOException {
        // All schemas are fetched once, at construction, with no catalog or schema filter.
        // Failures from GetSchemas propagate to the caller.
        LogUtilities.logFunctionEntrance(logger, logger);
        m_database = database;
        m_schemas = queryInterface.GetSchemas(qStats);
        m_schemaIter = m_schemas.iterator();
        m_logger = logger;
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
        // Only the fetch flag is reset, so the next moveToNextRow starts again at the first
        // schema.
        m_hasStartedFetch = false;
    }

    @Override
    public boolean getMetadata(MetadataSourceColumnTag columnTag, long offset, long maxSize, DataWrapper data)
            throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger, columnTag, offset, maxSize);


        // This source serves only SCHEMA_NAME. m_curSchema is set only by moveToNextRow, so a
        // successful move must come first.
        if (columnTag == MetadataSourceColumnTag.SCHEMA_NAME) {
            return DSITypeUtilities.outputVarCharStringData(m_curSchema.getSchemaName(), data, offset, maxSize);
        } else {
            throw ULDriver.s_ULMessages.createGeneralException(ULMessageKey.METADATA_COLUMN_NOT_FOUND.name(), new String[]{columnTag.toString()});
        }
    }

    @Override
    public boolean hasMoreRows() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);

        // This is true only until the first moveToNextRow. After that, the end of the rows is
        // signalled by moveToNextRow returning false.
        return !m_hasStartedFetch;
    }

    @Override
    public boolean moveToNextRow() {
        LogUtilities.logFunctionEntrance(m_logger);

        // The first call after construction or closeCursor replaces the iterator and restarts from
        // the first schema.
        if (!m_hasStartedFetch) {
            m_hasStartedFetch = true;
            m_schemaIter = m_schemas.iterator();
        }

        if (m_schemaIter.hasNext()) {
            m_curSchema = m_schemaIter.next();
            return true;
        }

        // With an empty schema list, the first call lands here.
        return false;
    }
}
