/*
 * Replacement of the fuse library (com.drarenor.gateway.fuse), which no registry serves: only the
 * members the sidecar calls, with the work handed on to resilience4j.
 */
package com.drarenor.gateway.fuse;

import com.drarenor.gateway.fuse.execute.DWFuseParameter;

/**
 * The work that DWFuseExecutor guards.
 */
public interface DWVoidFuse {

    void execute(DWFuseParameter fuseParameter) throws Exception;
}
