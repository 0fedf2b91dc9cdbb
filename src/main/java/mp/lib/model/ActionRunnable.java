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
      // The stop flag is checked again at run time; failures of the cancel action are ignored.
      if (this.processor.stopRequested) {
         Action cancel = this.service.getDcbCancelAction();

         try {
            cancel.execute(this.service, this.message, this.processor.listener);
         } catch (ServiceException e) {
         }

      }
   }
}
