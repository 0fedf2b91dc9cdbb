package mp.lib.model;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import billing.lib.ErrorReporter;
import billing.lib.Loggers;
import billing.lib.MoAction;
import billing.lib.PaymentStatusPoller;
import mp.Statistics;

public final class SmsPaymentHandler extends PaymentProcessor{
	
	private BroadcastReceiver smsReceiver = null;
	private BroadcastReceiver deliveryReceiver = null;
	volatile boolean silent;
	
	@Override
	public void onOptin(String shortCode, String keyword) {
	}

	@Override
	public void register() {
		Loggers.logger.debug("SmsPaymentHandler:register");
		if (this.smsReceiver != null || this.deliveryReceiver != null) {
			Loggers.logger.debug("Receivers already registered. Skipping.");
			return;
		}
		
		final SmsPaymentHandler self = this;
		smsReceiver = new BroadcastReceiver(){

			@Override
			public void onReceive(Context cxt, Intent data) {
				Loggers.logger.debug("SmsPaymentHandler.onReceive");
				
				try {
					// Copy the list to avoid concurrent modification.
					List<PaymentMessage> messages = new LinkedList<PaymentMessage>();
					synchronized (SmsPaymentHandler.this.pendingPayments) {
						messages.addAll(SmsPaymentHandler.this.pendingPayments);
					}
					
					// Retrieve the sms message chunks from the intent.
					Bundle bundle = data.getExtras();
					Object[] pdus = (Object[]) bundle.get("pdus");
					for (Object pdu : pdus) {
						SmsMessage msg = SmsMessage.createFromPdu((byte[]) pdu);
						// Skip messages with an empty body.
						if (TextUtils.isEmpty(msg.getMessageBody())) {
							continue;
						}

						// We iterate over the list of received sms and compare with the list of current payment messages.
						for (PaymentMessage message : messages) {
							if (message.getBillingStatus() != 1) 
								continue;
							
							String messageBody = msg.getMessageBody();
							if (matchesConfirmation(messageBody, message)) {
								Loggers.logger.debug("Purchase sms received");
								if(!self.silent){
									Map<String,String> params = new HashMap<String,String>();
									params.put("service id", message.getServiceId());
									Statistics.logEventWithParams("purchase sms received", params);
								}
								
								synchronized (message) {
									message.setBillingStatus(2);
									message.save(database);
								}
								
								// reset the cooldown timer
								throttle.release();
								// No need to keep this message in the pendingPayments list.
								synchronized (SmsPaymentHandler.this.pendingPayments) {
									SmsPaymentHandler.this.pendingPayments.remove(message);
								}
								continue;							
							}
							
							if ((message.getOptinStatus() == 1 || message.getOptinStatus() == 3)
									&& !TextUtils.isEmpty(message.getOptinMtPattern()) && messageBody.contains(message.getOptinMtPattern())) {
								Loggers.logger.debug("Optin reply sms received");
								if(message.getOptinStatus() == 3)
									Loggers.logger.debug("Duplicate optin reply.");
								
								synchronized (message) {
									message.onOptinReply(messageBody);
									message.save(database);
								}
								
								continue;
							}
							
							if (matchesFailure(messageBody, message)) {
								Loggers.logger.debug("Error confrmation SMS received");
								
								synchronized (message) {
									message.setBillingStatus(3);
									message.setCallbackData("Error confrmation SMS received - probably old XML?");
									message.save(database);
								}
								// Invalidate the stored bundles for this service.
								BigXmlLoader loader  = new BigXmlLoader(cxt, message.getServiceId(), message.getAppId());
								loader.lock();
								SmallXmlCache cache = new SmallXmlCache(cxt, message.getServiceId(), message.getAppId());
								cache.lockCache();
								
								synchronized (SmsPaymentHandler.this.pendingPayments) {
									SmsPaymentHandler.this.pendingPayments.remove(message);
								}
								// reset the cooldown timer
								throttle.release();
							}
						}
					}
				} catch (Exception e) {
					ErrorReporter.logError(e);
				} 

			}
		};
		
		IntentFilter receiveFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		receiveFilter.setPriority(999);
		context.getApplicationContext().registerReceiver(this.smsReceiver, receiveFilter);
		
		deliveryReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context arg0, Intent data) {
				long messageId = data.getLongExtra("com.fortumo.android.extra.MESSAGE_ID", -1);
				if (messageId == -1)
					return;

				int resultCode = getResultCode();
				switch (resultCode) {
				case Activity.RESULT_OK:
					ErrorReporter.debug(SmsPaymentHandler.describeSendResult(resultCode));
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				case SmsManager.RESULT_ERROR_RADIO_OFF:
				case SmsManager.RESULT_ERROR_NULL_PDU:
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					ErrorReporter.error(describeSendResult(resultCode));
				default:
					break;
				}

				if(resultCode == Activity.RESULT_OK)
					return;
					
				boolean found = false;
				synchronized (SmsPaymentHandler.this.pendingPayments) {
					for (PaymentMessage message : SmsPaymentHandler.this.pendingPayments) {
						if (message.getId() != messageId)
							continue;

						synchronized (message) {
							message.setBillingStatus(3);
							message.setCallbackData(describeSendResult(resultCode));
							if (message.isSaved() && !message.save(database))
								ErrorReporter.error("Could not persist failed payment");
							found = true;
						}
						break;
					}
				}

				if (found) {
					Loggers.logger.debug("Aborting payment for message id=" + messageId + " because of SMS send failure ..");
					// reset the cooldown timer
					throttle.release();
				}
			}
		};

		context.getApplicationContext().registerReceiver(deliveryReceiver, new IntentFilter("com.fortumo.android.intent.MESSAGE_DELIVERY"));
	}

	@Override
	public void unregister() {
		Loggers.logger.debug("SmsPaymentHandler:unregister");
		try {
			if (smsReceiver != null) {
				context.getApplicationContext().unregisterReceiver(smsReceiver);
			}

			if (deliveryReceiver != null) {
				context.getApplicationContext().unregisterReceiver(deliveryReceiver);
			}
		} catch (IllegalArgumentException e) {
			Loggers.logger.debug("Could not unregister receiver to observe current SMS");
		}

		smsReceiver = null;
		deliveryReceiver = null;		
	}
	
	protected final void sendSms(PaymentMessage message) {
		Loggers.logger.debug("Sending message");
		String build = Statistics.getBuildCode(context);
		Intent intent = new Intent("com.fortumo.android.intent.MESSAGE_DELIVERY");
		intent.putExtra("com.fortumo.android.extra.MESSAGE_ID", message.getId());
		PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		MoAction.sendSms(message.getShortcode(), message.describe(build), pending);
	}
	
	public static String describeSendResult(int resultCode) {
		switch (resultCode) {
		case Activity.RESULT_OK:
			return "SMS sent";
		case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
			return "SMS not sent - generic failure";
		case SmsManager.RESULT_ERROR_RADIO_OFF:
			return "SMS not sent - radio off";
		case SmsManager.RESULT_ERROR_NULL_PDU:
			return "SMS not sent - null pdu";
		case SmsManager.RESULT_ERROR_NO_SERVICE:
			return "SMS not sent - no service";
		case 5:
			return "SMS not sent - android confirmation dialog cancelled";
		default:
			return "Unknown reason: " + resultCode;
		}
	}
	
	static boolean matchesConfirmation(String body, PaymentMessage current) {
		boolean match = false;
		final String normalizedBody = body;
		boolean shortCodeConfirm = normalizedBody.contains(current.computeShortCode());
		boolean explictConfirm = !TextUtils.isEmpty(current.getConfirmPattern()) && normalizedBody.contains(current.getConfirmPattern());
		match = shortCodeConfirm;
		match = match || explictConfirm;
		return match;			
	}
	
	static boolean matchesFailure(String body, PaymentMessage current) {
		boolean match = false;
		final String normalizedBody = body;
		boolean shortCodeConfirm = normalizedBody.contains(current.computeExtendedCode());
		boolean explictConfirm = !TextUtils.isEmpty(current.getFailedPattern()) && normalizedBody.contains(current.getFailedPattern());
		match = shortCodeConfirm;
		match = match || explictConfirm;
		return match;			
	}

	@Override
	public void onPaymentUpdated(final PaymentMessage message, Map status) {
		super.onPaymentUpdated(message, status);
		Loggers.logger.debug("SmsPaymentHandler.onPaymentUpdated");
		Loggers.logger.debug("SmsPaymentHandler.onPaymentUpdated: preparing message");

		message.describe(Statistics.getBuildCode(context));

		mainThread = new Thread() {

			@Override
			public void run() {
				try {
					Loggers.logger.debug("confirmation pattern:" + message.getConfirmPattern());
					Loggers.logger.debug("failed pattern:" + message.getFailedPattern());

					message.setBillingStatus(1);
					synchronized (message) {
						if (!message.isValid()) {
							finishPayment(false);
							message.setCallbackData("message does not validate");
							return;
						}

						if (!message.save(database)) {
							finishPayment(false);
							message.setCallbackData("message does not compute");
							return;
						}
					}
					
					message.broadcastStatusChange(context);
					sendSms(message);
					
					PaymentStatusPoller poller = new PaymentStatusPoller(database);
					poller.setFinished(false);
					poller.poll(message, new PaymentStatusPoller.PaymentCallback() {
						
						@Override
						public void onPayment(PaymentMessage message) {
							synchronized (message) {
								if (message.getBillingStatus() != 1) {
									if(!silent)
										Statistics.logEvent("purchase info from server");
									
									throttle.release();
								}
							}	
								
						}
					}, false, 12, false);
					
				} catch (SecurityException e) {
					finishPayment(true);
				} catch (Exception e) {
					if(!(e instanceof InterruptedException))
						ErrorReporter.logError(e);
					if (listener != null)
						listener.onMessage(message);
				}
			}

			private void finishPayment(boolean fail){
				Loggers.logger.debug("BLComponent:finishing payment ...");
				synchronized (message) {
					message.setBillingStatus(3);
					
					if (fail)
						message.save(database);
					throttle.release();					
				}
			}
		};

		mainThread.start();
	}

}
