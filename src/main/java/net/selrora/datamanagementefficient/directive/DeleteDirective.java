package net.selrora.datamanagementefficient.directive;

/**
 * Deletes the row of the given class with the given id.
 */
public class DeleteDirective extends Directive {
    private final Class<?> type;
    private final int id;

    public DeleteDirective(Class<?> type, int id) {
        this.type = type;
        this.id = id;
    }

    public Class<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }
}
