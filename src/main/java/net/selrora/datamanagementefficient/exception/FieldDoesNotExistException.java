package net.selrora.datamanagementefficient.exception;

/**
 * Thrown when a find names a field that the class does not persist.
 */
public class FieldDoesNotExistException extends RuntimeException {
}
