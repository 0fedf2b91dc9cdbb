package net.selrora.datamanagementefficient.directive;

/**
 * Inserts an object that another record refers to; it is stored like any other record.
 */
public class CreateReferenceDirective extends CreateDirective {
    public CreateReferenceDirective(Object object) {
        super(object);
    }
}
