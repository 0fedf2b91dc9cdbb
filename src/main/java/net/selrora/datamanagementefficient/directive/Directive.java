package net.selrora.datamanagementefficient.directive;

/**
 * A write queued by the PersistenceContext until the next commit.
 */
public abstract class Directive {
}
