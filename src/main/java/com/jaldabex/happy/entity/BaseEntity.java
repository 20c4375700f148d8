/*
 * Base entity type whose getId returns the constant 0 and which holds no state.
 */
package com.jaldabex.happy.entity;

public class BaseEntity {
    public long getId() {
        return 0;
    }
}
