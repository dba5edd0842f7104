/*
 * Base class for replies that carry an error code, where 0 means success.
 */
package com.welleto.market.gson.objects;

import java.io.Serializable;

public class Result implements Serializable {
    protected static final long serialVersionUID = -3857660513682424679L;
    
    public static final int SUCCESS  = 0;
    
    public int error;
   
    /**
     * True only when error equals SUCCESS (0). A reply with no error key also passes, because int
     * fields default to 0.
     */
    public boolean isSuccess() {
        return error == SUCCESS;
    }

    /**
     * Returns false no matter what the object holds.
     */
    public boolean isEmpty() {
    	return false;
    }

}
