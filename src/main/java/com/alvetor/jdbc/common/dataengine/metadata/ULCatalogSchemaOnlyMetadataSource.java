package com.alvetor.jdbc.common.dataengine.metadata;

import com.alvetor.jdbc.common.core.ULCoreUtils;
import com.alvetor.jdbc.common.core.ULDriver;
import com.alvetor.jdbc.common.exceptions.ULMessageKey;
import com.alvetor.jdbc.common.alvetor.QInterface;
import com.alvetor.jdbc.common.alvetor.QPrestoInterface;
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
import java.util.Map;

import org.json.simple.parser.ParseException;

/**
 * Source of metadata for catalog/schema columns.
 */
public class ULCatalogSchemaOnlyMetadataSource implements IMetadataSource {
    /**
     * logger for the class
     */
    private ILogger m_logger;

    /**
     * True if we have started iterating over the schema results.
     */
    private boolean m_hasStartedFetch = false;

    /**
     * ArrayList of Alvetor Schemas
     */
    private ArrayList<QSchema> m_schemas;

    /**
     * Iterator for m_schemas
     */
    private Iterator<QSchema> m_schemaIter;

    /**
     * Current Alvetor Schema value
     */
    private QSchema m_curSchema;

    /**
     * Name of the catalog we have results for.
     */
    private String m_catalogName;


    /**
     * Constructor.
     *
     * @param restrictions   Restrictions passed for the catalog/schema specifiers.
     * @param queryInterface Interface to use for queries.
     * @param database       Name of the database we are using.
     * @param logger         Logger to use for the source.
     * @param qStats         Current Alvetor Statistics
     * @throws InterruptedException Thrown upon thread interruption.
     * @throws ParseException
     * @throws ErrorException
     * @throws IOException
     */
    public ULCatalogSchemaOnlyMetadataSource(Map<MetadataSourceColumnTag, String> restrictions, QInterface queryInterface,
                                             String database, ILogger logger, QStats qStats) throws InterruptedException, ParseException, ErrorException, IOException{
        // Schemas are fetched once, at construction, for the catalog resolved below. Failures from
        // the query interface propagate to the caller.
        LogUtilities.logFunctionEntrance(logger, logger);
        m_catalogName = restrictions.get(MetadataSourceColumnTag.CATALOG_NAME);
        // For the Presto interface, a null or empty catalog restriction falls back to the
        // catalog provided to the interface. If that is also null or empty, the match-all pattern
        // "%" is used. Other interfaces pass the restriction on unchanged, null included.
        if (queryInterface instanceof QPrestoInterface && !ULCoreUtils.checkNotNullNotEmpty(m_catalogName)) {
            m_catalogName = ((QPrestoInterface)queryInterface).getProvidedCatalog();
            LogUtilities.logInfo("Catalog name is empty. Setting to provided catalog: " + m_catalogName, logger);
            if (!ULCoreUtils.checkNotNullNotEmpty(m_catalogName)) {
                m_catalogName = "%";
            }
        }
        m_schemas = queryInterface.getSchemasForCatalog(m_catalogName, qStats);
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
        // Only the fetch flag is reset. The schema list is kept for the next pass.
        m_hasStartedFetch = false;
    }

    @Override
    public boolean getMetadata(MetadataSourceColumnTag columnTag, long offset, long maxSize, DataWrapper data)
            throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger, columnTag, offset, maxSize);

        boolean moreData = false;

        switch (columnTag) {
            case CATALOG_NAME:
                // Every row reports the same catalog: the resolved m_catalogName, which may be "%"
                // rather than a single catalog name.
                moreData = DSITypeUtilities.outputVarCharStringData(
                        m_catalogName,
                        data,
                        offset,
                        maxSize);
                break;

            case SCHEMA_NAME:
                // m_curSchema is set only by moveToNextRow, so a successful move must precede
                // this.
                moreData = DSITypeUtilities.outputVarCharStringData(
                        m_curSchema.getSchemaName(),
                        data,
                        offset,
                        maxSize);
                break;

            default:
                throw ULDriver.s_ULMessages.createGeneralException(ULMessageKey.METADATA_COLUMN_NOT_FOUND.name(), new String[]{columnTag.toString()});
        }

        return moreData;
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

        // The first call after construction or closeCursor restarts from the first schema.
        if (!m_hasStartedFetch) {
            m_hasStartedFetch = true;
            m_schemaIter = m_schemas.iterator();
        }

        if (m_schemaIter.hasNext()) {
            m_curSchema = m_schemaIter.next();
            return true;
        }

        return false;
    }
}
