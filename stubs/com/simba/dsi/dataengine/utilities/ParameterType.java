// Stand-in for the vendor SDK's ParameterType (com.simba.dsi.dataengine.utilities).
package com.simba.dsi.dataengine.utilities;

public enum ParameterType {
    INPUT,
    OUTPUT,
    INPUT_OUTPUT
}
