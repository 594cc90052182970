/*
 * Stand-in for the maker's common library com.tds.common.net.exception.ServerException: the server
 * answered with an error (its message), as opposed to a transport failure.
 */
package com.tds.common.net.exception;

public class ServerException extends Exception {

    public ServerException(String message) {
        super(message);
    }
}
