/*
 * Declares one step of a payment flow: an action runs against the payment service and message and
 * reports through a listener. It can take extra parameters and exposes a name and extras. Param is
 * a serializable key/value pair. Its value can be replaced later, while the key and the sent flag
 * stay as constructed.
 */
package mp.lib.model;

import android.os.Bundle;

import java.io.Serializable;

import billing.lib.ServiceException;

/**
 * Base interface for a payment action.
 */
public interface Action
{
    public void execute(PaymentService service, PaymentMessage message,
                        ServiceEvents.Listener listener) throws ServiceException;

    public void addParam(Param param);

    public String getName();

    public Bundle getExtras();
    
    public static final class Param implements Serializable
    {
        private String key;
        private String value;
        private boolean isSent;

        public Param(String key, String value, boolean isSent)
        {
            this.key = key;
            this.value = value;
            this.isSent = isSent;
        }

        public final String getKey()
        {
            return key;
        }

        public final void setValue(String value)
        {
            this.value = value;
        }

        public final String getValue()
        {
            return value;
        }

        public final boolean isSent()
        {
            return isSent;
        }
    }
}
