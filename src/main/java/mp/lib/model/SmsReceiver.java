package mp.lib.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import billing.lib.ErrorReporter;
import billing.lib.Loggers;
import billing.lib.TriggerAction;
import mp.Statistics;

public final class SmsReceiver extends BroadcastReceiver{
	
	public static final class SmsMatcher{
		private ActionProcessor owner;
		
		SmsMatcher(ActionProcessor parent){
			owner = parent;
		}
		
		public final boolean match(SmsMessage msg){
			List<TriggerAction> usedTriggers = new ArrayList<TriggerAction>(owner.pendingTriggers.size());
			boolean matced = false;
			for(TriggerAction trigger : owner.pendingTriggers){
				if(trigger.getTriggerType().equalsIgnoreCase("mt")){
					if(msg.getMessageBody().contains(trigger.getPattern())){
						// Report the DCB event.
						Map<String, String> params = new HashMap<String, String>();
						params.put("name", trigger.getType());
						Statistics.logEventWithParams("DCB event", params);
						
						for(int i=0; i<trigger.getReactionCount(); i++){
							// Create Param object that will hold the sms message body.
							Action.Param content = new Action.Param("content", msg.getMessageBody(), true);
							trigger.getReaction(i).addParam(content);
							owner.service.addDcbAction(trigger.getReaction(i));
							synchronized(owner.waitLock){
								owner.waitLock.notify();
							}
						}
						usedTriggers.add(trigger);
						matced = true;
					}
				}
			}
			owner.pendingTriggers.removeAll(usedTriggers);
			return matced;
		}
	}
	
	private SmsMatcher listener = null;
	
	private Queue<SmsMessage> pendingMessages = new LinkedList<SmsMessage>();
	
	public final void setListener(SmsMatcher listener){
		this.listener = listener;
		if(this.listener != null){
			while(!pendingMessages.isEmpty()){
				listener.match(pendingMessages.poll());
			}
		}
	}
	
	@Override
	public final void onReceive(Context arg0, Intent data) {
		if (!"android.provider.Telephony.SMS_RECEIVED".equals(data.getAction())) {
			Loggers.logger.debug("SmsBroadcastReceiver.onReceive : invalid broadcast " + data.getAction());
			return;
		}

		try {
			// Retrieve the sms message chunks from the intent
			Bundle bundle = data.getExtras();
			Object[] pdus = (Object[]) bundle.get("pdus");
			for (Object pdu : pdus) {
				SmsMessage msg = SmsMessage.createFromPdu((byte[]) pdu);
				// Skip messages with an empty body.
				if (TextUtils.isEmpty(msg.getMessageBody())) {
					continue;
				}
				
				if(listener != null){
					listener.match(msg);		
				}
				else{
					pendingMessages.add(msg);
				}
			}
		} catch (Exception e) {
			ErrorReporter.logError(e);
		}
		
	}
}
