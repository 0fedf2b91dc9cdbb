package net.selrora.datamanagementefficient.directive;

/**
 * Writes the object's current field values over its row.
 */
public class UpdateDirective extends Directive {
    private final Object object;

    public UpdateDirective(Object object) {
        this.object = object;
    }

    public Object getObject() {
        return object;
    }
}
