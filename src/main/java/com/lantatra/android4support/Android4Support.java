/*
 * Extension context with no registered functions and empty initialization; dispose defers to the
 * base.
 */
package com.lantatra.android4support;

import com.jesusla.ane.Context;

public class Android4Support extends Context {

    @Override
    protected void initContext() {
    }

    @Override
    public void dispose() {
        super.dispose();
    }

}
