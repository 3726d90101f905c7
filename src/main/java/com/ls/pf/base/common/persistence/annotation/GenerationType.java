/*
 * Lists four strategies for generating identifier values, as enum constants.
 */
package com.ls.pf.base.common.persistence.annotation;

public enum GenerationType { TABLE, SEQUENCE, IDENTITY, AUTO }
