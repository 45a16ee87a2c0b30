// Stand-in for the vendor SDK's IMetadataSource (com.simba.dsi.dataengine.interfaces): a cursor over
// the rows of a metadata listing, read column by column.
package com.simba.dsi.dataengine.interfaces;

import com.simba.dsi.dataengine.utilities.DataWrapper;
import com.simba.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.simba.support.exceptions.ErrorException;

public interface IMetadataSource {
    boolean moveToNextRow() throws ErrorException;

    boolean getMetadata(MetadataSourceColumnTag columnTag, long offset, long maxSize, DataWrapper data) throws ErrorException;

    boolean hasMoreRows() throws ErrorException;

    void closeCursor() throws ErrorException;

    void close();
}
