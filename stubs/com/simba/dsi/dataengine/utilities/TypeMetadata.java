// Stand-in for the vendor SDK's TypeMetadata (com.simba.dsi.dataengine.utilities): the SQL type of a
// column or parameter with its type name, precision and scale.
package com.simba.dsi.dataengine.utilities;

import java.sql.JDBCType;

public class TypeMetadata {
    private final int m_type;
    private String m_typeName;
    private int m_precision;
    private int m_scale;

    private TypeMetadata(int type) {
        m_type = type;
        m_typeName = JDBCType.valueOf(type).getName();
    }

    /** The metadata of a java.sql.Types code, named after it (e.g. "VARCHAR"). */
    public static TypeMetadata createTypeMetadata(int sqlType) {
        return new TypeMetadata(sqlType);
    }

    public int getType() {
        return m_type;
    }

    public String getTypeName() {
        return m_typeName;
    }

    public void setTypeName(String typeName) {
        m_typeName = typeName;
    }

    public int getPrecision() {
        return m_precision;
    }

    public void setPrecision(int precision) {
        m_precision = precision;
    }

    public int getScale() {
        return m_scale;
    }

    public void setScale(int scale) {
        m_scale = scale;
    }

    public boolean isCharacterType() {
        return TypeUtilities.isCharacterType(m_type);
    }

    public boolean isBinaryType() {
        return TypeUtilities.isBinaryType(m_type);
    }

    public boolean isExactNumericType() {
        return TypeUtilities.isExactNumericType(m_type);
    }

    public boolean isBooleanType() {
        return m_type == java.sql.Types.BOOLEAN || m_type == java.sql.Types.BIT;
    }
}
