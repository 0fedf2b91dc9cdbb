/*
 * Holds the description of a carrier-billing dialog as a BundleActionDialogBuilder and hands it to
 * the listener when executed. The description is built either from the child elements of an action
 * in the server XML, through BundleActionDialogBuilder.Builder, or from a Bundle written earlier
 * by getExtras. The XML constructor and parseOptions both walk the parser and leave it on a
 * closing tag. The caller's loop relies on that position.
 */
package billing.lib;

import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mp.lib.model.Action;
import mp.lib.model.PaymentMessage;
import mp.lib.model.PaymentService;
import mp.lib.model.ServiceEvents;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class DcbDialogAction implements Action {

    /**
     * Reads the action's children until the first END_TAG or END_DOCUMENT at this level, which is
     * the action's closing tag. Each child's handler must leave the parser on that child's own
     * END_TAG, or this loop ends early.
     */
    public DcbDialogAction(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
        BundleActionDialogBuilder.Builder builder = new BundleActionDialogBuilder.Builder();
        while (true) {
            int event = xmlPullParser.next();
            if (event == XmlPullParser.END_TAG
                    || event == XmlPullParser.END_DOCUMENT) {
                break;
            }
            if (event == XmlPullParser.START_TAG) {
                String name = xmlPullParser.getName();
                // Text
                if (name.equalsIgnoreCase("text")) {
                    // nextText already stops on the child's END_TAG, so continue avoids the
                    // skipElement below, which would swallow the next closing tag.
                    builder.addTextPane(xmlPullParser.nextText());
                    continue;
                }
                // Link
                if (name.equalsIgnoreCase("webview")) {
                    builder.addLinkPane(xmlPullParser.nextText());
                    continue;
                }
                // Input
                if (name.equalsIgnoreCase("input")) {
                    String label = xmlPullParser.getAttributeValue(null, "label");
                    String param = xmlPullParser.getAttributeValue(null, "param");
                    String value = xmlPullParser.getAttributeValue(null, "value");
                    String pattern = xmlPullParser.getAttributeValue(null, "pattern");
                    String errorLabel = xmlPullParser.getAttributeValue(null, "error_label");
                    // Defaults: compact and remember true, type 1. The compact value is passed in
                    // the builder's last argument.
                    boolean icon = MoAction.parseBooleanAttribute(xmlPullParser, "compact", true);
                    boolean remember = MoAction.parseBooleanAttribute(xmlPullParser, "remember", true);
                    int type = MoAction.parseIntAttribute(xmlPullParser, "type", 1);
                    builder.addInputPane(label, param, value, pattern, errorLabel, type, remember, icon);
                    // Checkbox
                } else if (name.equalsIgnoreCase("checkbox")) {
                    String label = xmlPullParser.getAttributeValue(null, "label");
                    String param = xmlPullParser.getAttributeValue(null, "param");
                    String errorLabel = xmlPullParser.getAttributeValue(null, "error_label");
                    boolean checked = MoAction.parseBooleanAttribute(xmlPullParser, "checked", false);
                    boolean remember = MoAction.parseBooleanAttribute(xmlPullParser, "remember", true);
                    String expected = xmlPullParser.getAttributeValue(null, "expected");
                    // The expected attribute maps "true" to 1, "false" to 2, and a missing or
                    // other value to 0. For example, expected="FALSE" gives 2, because the test
                    // ignores case.
                    int expectedInt = 0;
                    if ("true".equalsIgnoreCase(expected)) {
                        expectedInt = 1;
                    }
                    if ("false".equalsIgnoreCase(expected)) {
                        expectedInt = 2;
                    }
                    builder.addCheckBoxPane(label, param, checked, expectedInt, errorLabel, remember);
                    // Radio
                } else if (name.equalsIgnoreCase("radiogroup")) {
                    String param = xmlPullParser.getAttributeValue(null, "param");
                    String errorLabel = xmlPullParser.getAttributeValue(null, "error_label");
                    // Defaults: selected 0, expected -1. parseOptions consumes the radiobutton
                    // children and ends on the group's closing tag, hence the continue.
                    int selected = MoAction.parseIntAttribute(xmlPullParser, "selected", 0);
                    int expected = MoAction.parseIntAttribute(xmlPullParser, "expected", -1);
                    boolean remember = MoAction.parseBooleanAttribute(xmlPullParser, "remember", true);
                    BundleActionDialogBuilder.Option[] options = parseOptions(xmlPullParser, "radiobutton");
                    builder.addRadioPane(param, options, selected, expected, errorLabel, remember);
                    continue;
                    // Listbox
                } else if (name.equalsIgnoreCase("select")) {
                    String param = xmlPullParser.getAttributeValue(null, "param");
                    String errorLabel = xmlPullParser.getAttributeValue(null, "error_label");
                    int selected = MoAction.parseIntAttribute(xmlPullParser, "selected", 0);
                    int expected = MoAction.parseIntAttribute(xmlPullParser, "expected", -1);
                    boolean remember = MoAction.parseBooleanAttribute(xmlPullParser, "remember", true);
                    BundleActionDialogBuilder.Option[] options = parseOptions(xmlPullParser, "option");
                    builder.addSpinnerPane(param, options, selected, expected, errorLabel, remember);
                    continue;
                    // Button texts
                } else if (name.equalsIgnoreCase("accept_button")) {
                    builder.setSubmitText(xmlPullParser.nextText());
                    continue;
                } else if (name.equalsIgnoreCase("cancel_button")) {
                    builder.setCancelText(xmlPullParser.nextText());
                    continue;
                    // Show icon
                } else if (name.equalsIgnoreCase("show_icon")) {
                    // show_icon carries no data of its own, so it falls through to be skipped like
                    // input and checkbox.
                    builder.withIcon();
                }
                // unexpected tags are skipped as well
                MoAction.skipElement(xmlPullParser);
            }
        }
        this.wrapper = builder.build();
    }

    /**
     * Collects the children named tagName, in document order, as Option(label, value) objects. A
     * missing attribute gives null. It stops at the parent's END_TAG. An empty group gives a
     * zero-length array.
     */
    private static BundleActionDialogBuilder.Option[] parseOptions(final XmlPullParser xmlPullParser, final String tagName) throws IOException, XmlPullParserException {
        List options = new ArrayList();
        int event = xmlPullParser.next();
        while (true) {
            if ((event == XmlPullParser.END_TAG) || (event == XmlPullParser.END_DOCUMENT)) {
                break;
            }
            if ((xmlPullParser.getEventType() == XmlPullParser.START_TAG)
                    && (xmlPullParser.getName().equalsIgnoreCase(tagName))) {
                String optionLabel = xmlPullParser.getAttributeValue(null, "label");
                String optionValue = xmlPullParser.getAttributeValue(null, "value");
                options.add(new BundleActionDialogBuilder.Option(optionLabel, optionValue));
                // This moves to the option's own END_TAG, so the next call to next() reads the
                // following sibling.
                MoAction.skipElement(xmlPullParser);
            }
            event = xmlPullParser.next();
        }
        return (BundleActionDialogBuilder.Option[]) options.toArray(new BundleActionDialogBuilder.Option[options.size()]);
    }

    /**
     * Reads the nested bundle under the same key that getExtras writes, so a Bundle from getExtras
     * rebuilds an equal dialog description.
     */
    public DcbDialogAction(Bundle bundle) {
        Bundle wrappedBundle = bundle.getBundle("com.fortumo.android.bundle.WRAPPER");
        wrapper = new BundleActionDialogBuilder(wrappedBundle);
    }

    @Override
    public final String getName() {
        return "DCB Dialog";
    }

    /**
     * Parameters are ignored, because the dialog's values come from the XML or the Bundle.
     */
    @Override
    public final void addParam(Action.Param param) {

    }

    /**
     * The service and message are not used; the result sent to the listener is the dialog builder
     * itself.
     */
    @Override
    public final void execute(PaymentService service, PaymentMessage paymentMessage, ServiceEvents.Listener listener) {
        listener.onResult(wrapper);
    }

    @Override
    public final Bundle getExtras() {
        // The name and type entries are always written; the wrapper entry is added only when a
        // dialog builder is present.
        Bundle action = new Bundle();
        action.putString("com.fortumo.android.bundle.NAME", "DCB Dialog");
        action.putString("com.fortumo.android.bundle.TYPE", "ui_dialog");
        if (wrapper != null) {
            action.putBundle("com.fortumo.android.bundle.WRAPPER", wrapper.toBundle());
        }
        return action;
    }


    private BundleActionDialogBuilder wrapper;

}
