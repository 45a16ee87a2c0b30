// Stand-in for the vendor SDK's IWarningListener (com.simba.support): receives warnings raised while
// a statement runs.
package com.simba.support;

public interface IWarningListener {
    void postWarning(String message);
}
