package net.selrora.datamanagementefficient.exception;

/**
 * Thrown when a find names a field that is not stored in a column of its own.
 */
public class MisMatchedFieldValueTypeException extends RuntimeException {
}
