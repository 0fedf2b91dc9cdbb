package net.selrora.datamanagementefficient.directive;

/**
 * Inserts the object, with the id it was given when it was added.
 */
public class CreateDirective extends Directive {
    private final Object object;

    public CreateDirective(Object object) {
        this.object = object;
    }

    public Object getObject() {
        return object;
    }
}
