// Stand-in for the vendor SDK's MetadataSourceID (com.simba.dsi.dataengine.utilities): which
// metadata listing the host asks the data engine for.
package com.simba.dsi.dataengine.utilities;

public enum MetadataSourceID {
    CATALOG_ONLY,
    SCHEMA_ONLY,
    CATALOG_SCHEMA_ONLY,
    COLUMNS
}
