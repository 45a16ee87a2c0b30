// Stand-in for the vendor SDK's ConversionResult (com.simba.support.conv): the outcome of one
// CharConverter conversion.
package com.simba.support.conv;

public class ConversionResult {
    public enum TypeConversionState {
        NO_ERROR,
        /** The text is not a value of the target type; the returned value is meaningless. */
        INVALID_CHAR_VAL_FOR_CAST,
        /** Digits beyond the target's scale or fractional-second precision were rounded away. */
        FRACTIONAL_TRUNCATION,
        /** The value has more digits than the target's precision allows. */
        NUMERIC_OUT_OF_RANGE
    }

    private TypeConversionState m_state = TypeConversionState.NO_ERROR;

    public TypeConversionState getState() {
        return m_state;
    }

    public void setState(TypeConversionState state) {
        m_state = state;
    }
}
