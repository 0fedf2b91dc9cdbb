/*
 * Base for payment processors that track a payment message from update to final status. start
 * stores the context, opens the database and registers subclass receivers, and onInit undoes all
 * of it. Each payment update queues the message in a list shared by all instances and starts a
 * worker thread. That worker waits on the throttle timer unless the status is already final, may
 * force a double opt-in to failed, and logs purchase statistics. It then hands the message to the
 * listener. Subclasses release or run the throttle to end the wait early.
 */
package mp.lib.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import mp.MpUtils;
import mp.Statistics;
import billing.lib.DatabaseHelper;
import billing.lib.ErrorReporter;
import billing.lib.PausableTimer;

/**
 * Base class for all payment processors.
 */
public abstract class PaymentProcessor implements ServiceEvents
{

    /**
     * Static, so shared by all processors; every access locks the list itself.
     */
    protected static List<PaymentMessage> pendingPayments = new LinkedList<>();
    private Thread worker = null;
    protected SQLiteDatabase database;
    private DatabaseHelper dbHelper;
    protected PaymentService service;
    protected volatile HttpAction activeAction;
    protected Thread mainThread = null;
    protected Listener listener = null;
    protected Context context;
    /**
     * Replaced on each payment update, so callers must read the field after onPaymentUpdated.
     */
    protected PausableTimer throttle = new PausableTimer(60000);

    @Override
    public final void onInit()
    {
        // Teardown order: stop SMS listening, finish the active HTTP action, release the throttle
        // so a waiting worker wakes, then stop threads.
        unregister();
        if (activeAction != null)
        {
            activeAction.onFinished();
        }
        try
        {
            throttle.release();
            if (mainThread != null)
            {
                mainThread.interrupt();
            }
            if (worker != null)
            {
                worker.interrupt();
                // Waits at most 500 ms for the worker before closing the database it may still
                // use.
                worker.join(500);
            }
        } catch (Exception e)
        {
            //irrelevant
        }
        dbHelper.closeDatabase();
        this.context = null;
    }

    @Override
    public final void start(Context context, DatabaseHelper dbHelper)
    {
        this.dbHelper = dbHelper;
        this.context = context;
        // The database is reopened only if it is missing or closed, so repeated starts reuse one
        // handle.
        if (database == null || !database.isOpen())
        {
            database = dbHelper.openDatabase();
        }

        register();
    }

    @Override
    public final void onServiceInfo(final PaymentService service)
    {
        this.service = service;
    }

    @Override
    public void onPaymentUpdated(final PaymentMessage message, final Map responseParams)
    {
        synchronized (pendingPayments)
        { pendingPayments.add(message); }
        if (service != null)
        {
            // The service timeout is scaled by 1000 to match the 60000 default; a timeout of 30
            // gives 30000.
            throttle = new PausableTimer((long) service.getTimeout() * 1000);
        } else
        {
            throttle = new PausableTimer(60000);
        }

        worker = new Thread(new Runnable()
        {
            @Override
            public void run()
            {   
                try {
                boolean success = message.getBillingStatus() == 2;
                boolean failed = message.getBillingStatus() == 3;
                // Statuses 2 and 3 are final (logged as successful and failed), so only non-final
                // messages wait for the throttle.
                if (!success && !failed)
                {
                    try
                    {
                        throttle.await();
                    } catch (Exception e)
                    {
                    }
                }
                // An opt-in of 1 with billing still pending (1) is forced to failed under the
                // stated conditions, so it is logged and reported as failed below.
                if (message.getOptinStatus() == 1 && message.getBillingStatus() == 1)
                {
                    if (!MpUtils.isPaymentBroadcastEnabled(context) && service.getFlowType() == 0)
                    {
                        // empty body message not broadcasted, SMS parse impossible
                        String callbackData = "Double optin message was not sent, payment status overridden to MESSAGE_STATUS_FAILED";
                        ErrorReporter.warn(callbackData);
                        message.setCallbackData(callbackData);
                        message.setBillingStatus(3);
                    }
                }

                synchronized (pendingPayments)
                {
                    pendingPayments.remove(message);
                }
                int status = message.getBillingStatus();
                HashMap params = Statistics.buildPriceParams(message, context);
                long billingTime = System.currentTimeMillis() - message.getCreatedAt();
                // Elapsed time in seconds, rounded down to a multiple of 10: 37500 ms gives
                // 37500/10000 = 3, then 30.
                params.put("time", String.valueOf(10 * (billingTime / 10000)));
                params.put("Double opt-in", String.valueOf(message.getOptinStatus() != 0));
                String paymentCode = message.getPaymentCode();
                Statistics.addParam("payment code", paymentCode);
                params.put("credits multiplier", String.valueOf(message.getMultiplier()));
                if (message.getOptinStatus() != 0)
                {
                    // A successful payment with opt-in status 3 is reported with opt-in status 0.
                    if (status == 2 && message.getOptinStatus() == 3)
                    {
                        params.put("Double opt-in status",  String.valueOf(0));
                    } else
                    {
                        params.put("Double opt-in status", String.valueOf(message.getOptinStatus()));
                    }
                }
                switch (status)
                {
                    case 3:
                        params.put("payment failure reason", message.getCallbackData());
                        Statistics.logEventWithParams("Purchase failed", params);
                        break;
                    case 2:
                        Statistics.logEventWithParams("Purchase successful", params);
                        break;
                    case 1:
                        Statistics.logEventWithParams("Purchase pending", params);
                        break;
                }

                if (listener != null)
                {
                    listener.onMessage(message);
                }
                }
                catch (Exception e) {
                    // The listener still receives the message on any failure; an
                    // InterruptedException is not logged.
                    if (listener != null)
                      {
                          listener.onMessage(message);
                      }
                    if (!(e instanceof InterruptedException))
                    {
                        ErrorReporter.logError(e);
                    }      
                }
            }
        });
        worker.start();
    }

    @Override
    public final void setListener(Listener listener)
    {
        this.listener = listener;
    }

    protected abstract void register();

    protected abstract void unregister();
}
