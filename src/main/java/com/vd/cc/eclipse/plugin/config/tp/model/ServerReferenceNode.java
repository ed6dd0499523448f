/*
 * Base for id/name tree nodes that run as server jobs: schedule wraps the node in a
 * JenerateITServerWorkspaceJob and schedules it, and the node keeps the last error passed to
 * setError until reset or clear sets it back to null.
 */
package com.vd.cc.eclipse.plugin.config.tp.model;

import org.w3c.dom.Element;

/**
 * This base class encapsulates the common characteristic of all
 * nodes which will be scheduled with JenerateIT server.
 *
 */
public abstract class ServerReferenceNode<P extends IdNameNode<?, ?>, C extends IdNameNode<?, ?>> extends IdNameNode<P, C> implements JenerateITServerJobI<P, C> {

    private Throwable error = null;
    
    public ServerReferenceNode(P parent, Element node) {
        super(parent, node);
    }

    @Override
    public final void schedule() {
        new JenerateITServerWorkspaceJob(this).schedule();
    }
    
    /**
     * reset and clear are final and only drop the stored error.
     */
    @Override
    public final void reset() {
        this.clear();
    }

    @Override
    public final void clear() {
        this.error = null;
    }

    @Override
    public final Throwable getError() {
        return this.error;
    }

    public final void setError(Throwable error) {
        this.error = error;
    }

}
