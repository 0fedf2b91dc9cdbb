package net.selrora.datamanagementefficient.exception;

/**
 * Thrown when the database is used before open() or after close().
 */
public class DatabaseNotOpenExpection extends RuntimeException {
}
