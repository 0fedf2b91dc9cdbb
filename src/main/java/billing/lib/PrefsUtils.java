/*
 * Saves SharedPreferences edits with Editor.apply when that method exists, looked up once by
 * reflection when the class loads. If the method is absent, or invoking it throws, the edit is
 * written with commit instead.
 */
package billing.lib;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class PrefsUtils {
    private static final Method applyMethod = findApplyMethod();

    private static Method findApplyMethod() {
        try {
            return SharedPreferences.Editor.class.getMethod("apply");
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    public static void applyPrefs(SharedPreferences.Editor editor) {
        Method method = applyMethod;
        if (method != null) {
            try {
                // The editor is the sole argument passed; apply takes no parameters.
                method.invoke(editor);
                return;
            } catch (InvocationTargetException e) {
                // falls back to commit()
            } catch (IllegalAccessException e) {
                // falls back to commit()
            }
        }
        editor.commit();
    }
}
