/*
 * Runs the DCB actions queued on the payment service, one at a time, on its own thread for each
 * payment update. Before running them it adds SIM and opt-in parameters to them. Trigger actions
 * are handed to an SMS receiver, and the thread blocks on waitLock while only those remain. The
 * loop shares the throttle timer, the stop flag and the message with the base class's worker
 * thread. If the loop stops after a confirm action, a cancel runnable is started, and the throttle
 * is released at the end so the worker can report the result.
 */
package mp.lib.model;

import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mp.Statistics;
import billing.lib.DcbDialogAction;
import billing.lib.MoAction;
import billing.lib.ServiceException;
import billing.lib.TriggerAction;
import billing.lib.UiPromptAction;

/**
 * Work dealer. Executes actions from the list and waits for SMSes to match the pattern if asked to.
 */
public final class ActionProcessor extends PaymentProcessor {
   /**
    * Monitor the action thread blocks on once the service queue is empty but trigger actions are
    * still pending.
    */
   final Object waitLock = new Object();
   /**
    * Trigger actions handed to the SMS listener; filled only while an SMS receiver is registered.
    */
   List<TriggerAction> pendingTriggers = new ArrayList<>();
   private SmsReceiver smsReceiver = null;
   /**
    * Opt-in values from onOptin; a synchronized map, and the action loop also locks it while
    * iterating its keys.
    */
   private Map params;
   private SmsReceiver.SmsMatcher smsListener;
   /**
    * Volatile so a stop set from another thread is seen at the loop's next check; the loop also
    * sets it itself after a failure once a confirm action has been seen.
    */
   volatile boolean stopRequested;

   public ActionProcessor() {
      this.params = Collections.synchronizedMap(new HashMap());
      this.smsListener = new SmsReceiver.SmsMatcher(this);
   }

   @Override
   public final void onOptin(String param, String value) {
      this.params.put(param, value);
   }

   public final void requestStop() {
      this.stopRequested = true;
   }

   @Override
   public final void onPaymentUpdated(final PaymentMessage message, final Map parsedMessage) {
      // The base call must come first: it queues the message, builds the throttle timer and starts
      // the worker waiting on it, which this thread later resumes, pauses and releases.
      super.onPaymentUpdated(message, parsedMessage);
      final ActionProcessor processor = this;
      this.mainThread = new Thread() {
         @Override
         public final void run() {
            boolean needsConfirm = false;

            // The loop also ends when the service is null or has no queued actions, and on the
            // first execution failure.
            while (!this.isInterrupted() && !processor.stopRequested) {
               if (processor.service != null && processor.service.getDcbActionCount() > 0) {
                  synchronized (message) {
                     // Before each polled action the status is reset to 0 and persisted while
                     // holding the message lock, which the cancel step below also takes.
                     message.setBillingStatus(0);
                     message.save(processor.database);
                  }
                  Action action = processor.service.pollDcbAction();
                  final HashMap params = new HashMap();
                  params.put("name", action.getName());
                  params.put("type", action.getClass().getName());
                  Statistics.logEventWithParams("DCB action", params);
                  // A "start" action gets mcc and mnc from the SIM marked as sent, plus the msisdn
                  // from the parsed response, when present, marked as not sent.
                  if (processor.context != null && action.getName().equalsIgnoreCase("start")) {
                     SimInfo simInfo = MoAction.getMccMnc(processor.context);
                     action.addParam(new Action.Param("mcc", simInfo.getMajor(), true));
                     action.addParam(new Action.Param("mnc", simInfo.getMinor(), true));
                     if (parsedMessage != null) {
                        String msisdn = (String) parsedMessage.get("msisdn");
                        if (msisdn != null) {
                           action.addParam(new Action.Param("msisdn", msisdn, false));
                        }
                     }
                  }
                  if (action instanceof HttpAction) {
                     processor.activeAction = (HttpAction) action;
                     // Opt-in values only replace parameters the HTTP action already has; for
                     // example, with a stored key pin and an action lacking pin, nothing is added.
                     Set keys = processor.params.keySet();
                     synchronized (processor.params) {
                        Iterator keyIterator = keys.iterator();

                        while (true) {
                           if (!keyIterator.hasNext()) {
                              break;
                           }

                           String key = (String) keyIterator.next();
                           if (((HttpAction) action).getParam(key) != null) {
                              ((HttpAction) action).addParam(new Action.Param(key, (String) processor.params.get(key), true));
                           }
                        }
                     }
                  }

                  try {
                     // Set before execution, so a confirm action that itself fails still counts.
                     if ("confirm".equalsIgnoreCase(action.getName())) {
                        needsConfirm = true;
                     }
                     // Without a registered receiver a trigger action falls through to direct
                     // execution below.
                     if (action instanceof TriggerAction && processor.smsReceiver != null) {
                        processor.pendingTriggers.add((TriggerAction) action);
                        processor.smsReceiver.setListener(processor.smsListener);
                     } else if (action instanceof UiPromptAction || action instanceof DcbDialogAction) {
                        // The throttle timer runs only while a UI prompt or dialog action
                        // executes.
                        processor.throttle.resume();
                        action.execute(processor.service, message, processor.listener);
                        processor.throttle.pause();
                     } else {
                        action.execute(processor.service, message, processor.listener);
                     }
                  } catch (SecurityException e) {
                     if (needsConfirm) {
                        processor.stopRequested = true;
                     }
                     break;
                  } catch (ServiceException e) {
                     if (needsConfirm) {
                        processor.stopRequested = true;
                     }
                     break;
                  }

                  // Blocks until another thread notifies waitLock; an interrupt is swallowed, and
                  // the loop condition then sees it.
                  if (processor.service != null && processor.service.getDcbActionCount() == 0 && !processor.pendingTriggers.isEmpty()) {
                     Object lock = processor.waitLock;
                     synchronized (lock) {
                        try {
                           processor.waitLock.wait();
                        } catch (InterruptedException e) {
                        }
                     }
                  }
               } else {
                  break;
               }
            }

            synchronized (message) {
               // The cancel runs on a separate thread, and ActionRunnable rechecks the stop flag
               // before executing it.
               if (needsConfirm && processor.stopRequested) {
                  message.setBillingStatus(0);
                  (new Thread(new ActionRunnable(processor, processor.service, message))).start();
               }
            }

            message.save(processor.database);

            // Releasing the throttle lets the base worker stop waiting and log the final status.
            processor.throttle.release();
         }
      };
      this.mainThread.start();
   }

   @Override
   public final void register() {
      // The SMS receiver is registered at most once, on the application context.
      if (this.smsReceiver == null) {
         this.smsReceiver = new SmsReceiver();
         IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
         this.context.getApplicationContext().registerReceiver(this.smsReceiver, filter);
      }
   }

   @Override
   public final void unregister() {
      if (this.smsReceiver != null) {
         try {
            this.context.getApplicationContext().unregisterReceiver(this.smsReceiver);
         } catch (IllegalArgumentException e) {
            // receiver was not registered
         }

         // The reference is cleared even when unregistering failed, so a later register creates a
         // fresh receiver.
         this.smsReceiver = null;
      }
   }
}
