/*
 * Callback receiving an upload's success, a flag and a reason.
 */
package com.solvovex.rsmc;

public interface ReviewJs {
    Boolean returnJs(boolean isSuccess , String flag, String reason);
}
