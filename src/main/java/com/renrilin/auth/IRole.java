package com.renrilin.auth;

/**
 * A role.
 */
public interface IRole {
}
