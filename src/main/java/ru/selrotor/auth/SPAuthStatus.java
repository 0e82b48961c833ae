/*
 * Integer outcomes of an authentication attempt; only SUCCESS means signed in.
 */
package ru.selrotor.auth;

public interface SPAuthStatus {

    static final int SUCCESS = 1;
    static final int FAIL = 2;
    static final int NOT_FOUND = 3;
    static final int ERROR = 4;
}
