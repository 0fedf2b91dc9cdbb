package billing.lib;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import mp.lib.model.Action;
import mp.lib.model.PaymentMessage;
import mp.lib.model.PaymentService;
import mp.lib.model.ServiceEvents;

/**
 * A DCB action that waits for an incoming message (trigger type "mt") containing its pattern;
 * SmsReceiver then queues its reactions with the message text as the param "content".
 */
public final class TriggerAction implements Action {
    private final String name;
    private final String triggerType;
    private final String pattern;
    private final List<Action> reactions = new ArrayList<>();

    TriggerAction(String name, String triggerType, String pattern) {
        this.name = name;
        this.triggerType = triggerType;
        this.pattern = pattern;
    }

    TriggerAction(Context context, PaymentService service, Bundle bundle) {
        this(bundle.getString("com.fortumo.android.bundle.NAME"),
                bundle.getString("com.fortumo.android.bundle.TRIGGER_TYPE"),
                bundle.getString("com.fortumo.android.bundle.PATTERN"));
        int count = bundle.getInt("com.fortumo.android.bundle.REACTION_COUNT");
        for (int i = 0; i < count; i++) {
            addReaction(MoAction.fromBundle(context, service,
                    bundle.getBundle("com.fortumo.android.bundle.REACTION_" + i)));
        }
    }

    void addReaction(Action reaction) {
        reactions.add(reaction);
    }

    public String getTriggerType() {
        return triggerType;
    }

    public String getPattern() {
        return pattern;
    }

    public String getType() {
        return "trigger " + name;
    }

    public int getReactionCount() {
        return reactions.size();
    }

    public Action getReaction(int index) {
        return reactions.get(index);
    }

    /**
     * A trigger does its work when its message arrives, so running it directly does nothing.
     */
    @Override
    public void execute(PaymentService service, PaymentMessage message, ServiceEvents.Listener listener) {
        Loggers.logger.d("Trigger " + name + " waits for a message containing " + pattern);
    }

    @Override
    public void addParam(Param param) {
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Bundle getExtras() {
        Bundle bundle = new Bundle();
        bundle.putString(MoAction.TYPE, "trigger");
        bundle.putString("com.fortumo.android.bundle.NAME", name);
        bundle.putString("com.fortumo.android.bundle.TRIGGER_TYPE", triggerType);
        bundle.putString("com.fortumo.android.bundle.PATTERN", pattern);
        bundle.putInt("com.fortumo.android.bundle.REACTION_COUNT", reactions.size());
        for (int i = 0; i < reactions.size(); i++) {
            bundle.putBundle("com.fortumo.android.bundle.REACTION_" + i, reactions.get(i).getExtras());
        }
        return bundle;
    }
}
