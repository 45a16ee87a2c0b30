// Stand-in for the vendor SDK's MetadataColumn (com.simba.dsi.dataengine.utilities): name, label,
// type and nullability of one result column.
package com.simba.dsi.dataengine.utilities;

public class MetadataColumn {
    private final TypeMetadata m_typeMetadata;
    private final MetadataSourceColumnTag m_tag;
    private String m_name;
    private String m_label;
    private Nullable m_nullable = Nullable.UNKNOWN;

    public MetadataColumn(TypeMetadata typeMetadata, MetadataSourceColumnTag tag) {
        m_typeMetadata = typeMetadata;
        m_tag = tag;
    }

    public TypeMetadata getTypeMetadata() {
        return m_typeMetadata;
    }

    public String getName() {
        return m_name;
    }

    public void setName(String name) {
        m_name = name;
    }

    public void setLabel(String label) {
        m_label = label;
    }

    public void setNullable(Nullable nullable) {
        m_nullable = nullable;
    }
}
