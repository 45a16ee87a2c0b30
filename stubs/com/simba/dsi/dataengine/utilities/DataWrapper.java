// Stand-in for the vendor SDK's DataWrapper (com.simba.dsi.dataengine.utilities): holds one value
// with its java.sql.Types code; a getter for another type throws IncorrectTypeException.
package com.simba.dsi.dataengine.utilities;

import com.simba.dsi.exceptions.IncorrectTypeException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.JDBCType;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

public class DataWrapper {
    private int m_type = Types.NULL;
    private Object m_value;

    private void set(int type, Object value) {
        m_type = type;
        m_value = value;
    }

    /** The value if the held type is one of types. */
    private Object get(int... types) throws IncorrectTypeException {
        for (int type : types) {
            if (type == m_type) {
                return m_value;
            }
        }
        throw new IncorrectTypeException("INCORRECT_TYPE", name(m_type), name(types[0]));
    }

    private static String name(int type) {
        try {
            return JDBCType.valueOf(type).getName();
        } catch (IllegalArgumentException e) {
            return String.valueOf(type);
        }
    }

    public int getType() {
        return m_type;
    }

    /** The value as held, null for NULL. */
    public Object getObject() {
        return m_value;
    }

    public void setNull(int type) {
        set(type, null);
    }

    public void setVarChar(String value) {
        set(Types.VARCHAR, value);
    }

    public String getVarChar() throws IncorrectTypeException {
        return (String) get(Types.VARCHAR, Types.CHAR, Types.LONGVARCHAR, Types.NVARCHAR, Types.NCHAR, Types.LONGNVARCHAR);
    }

    public void setSmallInt(int value) {
        set(Types.SMALLINT, value);
    }

    public void setInteger(long value) {
        set(Types.INTEGER, value);
    }

    public void setBigInt(BigInteger value) {
        set(Types.BIGINT, value);
    }

    public void setReal(float value) {
        set(Types.REAL, value);
    }

    public void setDouble(double value) {
        set(Types.DOUBLE, value);
    }

    public void setBoolean(boolean value) {
        set(Types.BOOLEAN, value);
    }

    public void setDecimal(BigDecimal value) {
        set(Types.DECIMAL, value);
    }

    public void setDate(Date value) {
        set(Types.DATE, value);
    }

    public void setTime(Time value) {
        set(Types.TIME, value);
    }

    public void setTimestamp(Timestamp value) {
        set(Types.TIMESTAMP, value);
    }

    public byte[] getBinary() throws IncorrectTypeException {
        return (byte[]) get(Types.BINARY);
    }

    public byte[] getVarBinary() throws IncorrectTypeException {
        return (byte[]) get(Types.VARBINARY);
    }

    public byte[] getLongVarBinary() throws IncorrectTypeException {
        return (byte[]) get(Types.LONGVARBINARY);
    }
}
