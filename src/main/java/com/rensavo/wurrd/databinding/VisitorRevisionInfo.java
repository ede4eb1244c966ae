/*
 * Bundles the thread revision with the list of active threads, starting at revision 0 with an
 * empty list.
 */
package com.rensavo.wurrd.databinding;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class VisitorRevisionInfo
{

    @JsonProperty
    private Long threadrevision;

    @JsonProperty
    private List<VRIActiveThread> activethreads;


    public VisitorRevisionInfo()
    {
        threadrevision = new Long(0);
        activethreads = new ArrayList<VRIActiveThread>();
    }


    public Long getThreadrevision() {
        return threadrevision;
    }

    /**
     * Null is stored as 0, which keeps the revision non-null. setActivethreads has no such guard
     * and stores a null list as given.
     */
    public void setThreadrevision(Long threadrevision) {

        if (threadrevision != null)
        {
            this.threadrevision = threadrevision;
        }
        else
        {
            this.threadrevision = new Long(0);
        }
    }

    public List<VRIActiveThread> getActivethreads() {
        return activethreads;
    }

    public void setActivethreads(List<VRIActiveThread> activethreads) {
        this.activethreads = activethreads;
    }
}
