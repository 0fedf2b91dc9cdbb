/*
 * Opens the shared DataManager, loads every DataSample record, closes the manager and shows an
 * empty TextView. The list returned by getAll is discarded.
 */
package net.selrora.datamanagementefficient.test;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import net.selrora.datamanagementefficient.user.DataManager;

public class TestActivity extends Activity {
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView tv = new TextView(this);

		DataManager dm = DataManager.getInstance(this);
		dm.open();
		dm.getAll(DataSample.class);
		dm.close();
		
		setContentView(tv);
	}
}
