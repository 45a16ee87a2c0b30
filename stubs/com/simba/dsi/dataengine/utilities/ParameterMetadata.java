// Stand-in for the vendor SDK's ParameterMetadata (com.simba.dsi.dataengine.utilities): number,
// direction, type, length, name and nullability of a statement parameter.
package com.simba.dsi.dataengine.utilities;

import com.simba.support.exceptions.ErrorException;

public class ParameterMetadata {
    private final int m_parameterNumber;
    private final ParameterType m_parameterType;
    private final TypeMetadata m_typeMetadata;
    private long m_columnLength;
    private String m_name;
    private final boolean m_isUnnamed;
    private final Nullable m_nullable;

    public ParameterMetadata(int parameterNumber, ParameterType parameterType, int sqlType) throws ErrorException {
        this(parameterNumber, parameterType, TypeMetadata.createTypeMetadata(sqlType), 0, "", true, Nullable.NULLABLE);
    }

    public ParameterMetadata(int parameterNumber, ParameterType parameterType, TypeMetadata typeMetadata,
                             long columnLength, String name, boolean isUnnamed, Nullable nullable) {
        m_parameterNumber = parameterNumber;
        m_parameterType = parameterType;
        m_typeMetadata = typeMetadata;
        m_columnLength = columnLength;
        m_name = name;
        m_isUnnamed = isUnnamed;
        m_nullable = nullable;
    }

    public int getParameterNumber() {
        return m_parameterNumber;
    }

    public TypeMetadata getTypeMetadata() {
        return m_typeMetadata;
    }

    public void setColumnLength(long columnLength) {
        m_columnLength = columnLength;
    }

    public void setName(String name) {
        m_name = name;
    }
}
