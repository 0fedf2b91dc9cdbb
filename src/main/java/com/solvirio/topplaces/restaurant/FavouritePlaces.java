/*
 * Empty activity with the action bar from ActionBarSherlock; it declares no behaviour yet.
 */
package com.solvirio.topplaces.restaurant;

import com.actionbarsherlock.app.SherlockActivity;

public class FavouritePlaces extends SherlockActivity
{

}
