package com.alvetor.jdbc.common.dataengine.metadata;

import com.alvetor.jdbc.common.core.ULDriver;
import com.alvetor.jdbc.common.exceptions.ULMessageKey;
import com.alvetor.jdbc.common.alvetor.QInterface;
import com.alvetor.jdbc.common.alvetor.QStats;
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
 * Source of metadata for catalog columns.
 */
public class ULCatalogOnlyMetadataSource implements IMetadataSource {
    /**
     * logger for the class
     */
    private ILogger m_logger;

    /**
     * True if we have started iterating over the catalog results.
     */
    private boolean m_hasStartedFetch = false;

    /**
     * ArrayList of Alvetor Catalogs
     */
    private ArrayList<String> m_catalogs;

    /**
     * Iterator for m_catalogs
     */
    private Iterator<String> m_catalogIter;
    /**
     * Current catalog name
     */
    private String m_curCatalog;


    /**
     * Constructor.
     *
     * @param queryInterface Interface to use for queries.
     * @param logger         Logger to use for the source.
     * @param qStats         Current Alvetor Statistics
     * @throws InterruptedException Thrown upon thread interruption.
     * @throws ParseException
     * @throws ErrorException
     * @throws IOException
     */
    public ULCatalogOnlyMetadataSource(QInterface queryInterface, ILogger logger, QStats qStats)
            throws InterruptedException, ParseException, ErrorException, IOException {
        // Catalogs are fetched once, at construction. Any failure from getCatalogs propagates, so
        // no source is built without a catalog list.
        LogUtilities.logFunctionEntrance(logger, logger);
        m_catalogs = queryInterface.getCatalogs(qStats);
        m_catalogIter = m_catalogs.iterator();
        m_logger = logger;
    }

    @Override
    public void close() {
        LogUtilities.logFunctionEntrance(m_logger);

        try {
            // Close our cursor.
            closeCursor();
        } catch (ErrorException e) {
            // The cursor is already closed, do nothing.
        }
    }

    @Override
    public void closeCursor() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        // The catalog list is kept. Clearing the flag only makes the next moveToNextRow restart
        // from the first catalog.
        m_hasStartedFetch = false;
    }

    @Override
    public boolean getMetadata(MetadataSourceColumnTag columnTag, long offset, long maxSize, DataWrapper data)
            throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger, columnTag, offset, maxSize);

        boolean moreData = false;

        switch (columnTag) {
            case CATALOG_NAME:
                // m_curCatalog is set only by moveToNextRow, so a successful move must come first.
                // offset and maxSize let the caller read the name in chunks, and the return value
                // says whether more of it remains.
                moreData = DSITypeUtilities.outputVarCharStringData(m_curCatalog, data, offset, maxSize);
                break;

            default:
                // This source serves only CATALOG_NAME, and any other tag is an error.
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

        // The first call after construction or closeCursor replaces the iterator, so a reopened
        // cursor starts again at the first catalog.
        if (!m_hasStartedFetch) {
            m_hasStartedFetch = true;
            m_catalogIter = m_catalogs.iterator();
        }

        if (m_catalogIter.hasNext()) {
            m_curCatalog = m_catalogIter.next();
            return true;
        }

        // With an empty catalog list, the very first call lands here.
        return false;
    }
}
