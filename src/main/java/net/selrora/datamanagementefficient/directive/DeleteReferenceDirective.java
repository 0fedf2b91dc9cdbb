package net.selrora.datamanagementefficient.directive;

/**
 * Deletes an object that another record referred to.
 */
public class DeleteReferenceDirective extends DeleteDirective {
    public DeleteReferenceDirective(Class<?> type, int id) {
        super(type, id);
    }
}
