/*
 * Contract shared by every form pane. createView builds the pane's views and records their ids,
 * readValue, collectState and validate look those views up in the form frame, and toBundle
 * captures the pane's state for rebuilding.
 */
package billing.lib;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

public abstract class Pane {
    public abstract View createView(Context context, DialogHelper dialogHelper);

    public abstract Bundle toBundle();

    public abstract String getParam();

    public abstract String readValue(View view);

    public abstract Bundle collectState(View view);

    public abstract boolean isRemember();

    public abstract boolean validate(View frame);
}
