package mp.lib.model;

import billing.lib.ServiceException;

/**
 * Runs the service's cancel action for a message after the processor was asked to stop.
 */
final class ActionRunnable implements Runnable {
   private PaymentMessage message;
   private ActionProcessor processor;
   private PaymentService service;

   ActionRunnable(ActionProcessor processor, PaymentService service, PaymentMessage message) {
      this.processor = processor;
      this.service = service;
      this.message = message;
   }

   @Override
   public final void run() {
      // The stop flag is checked again at run time; a missing cancel action is skipped and failures
      // of the cancel action are ignored.
      Action cancel = this.service.getDcbCancelAction();
      if (this.processor.stopRequested && cancel != null) {
         try {
            cancel.execute(this.service, this.message, this.processor.listener);
         } catch (ServiceException e) {
         }

      }
   }
}
