/*
 * Callback told as the pager attaches a screen page and as it removes one.
 */
package app.adapters;

import app.alerts2.Screen;

public interface PagerListener
{
	public void addScreen(Screen screen);

	public void removeScreen(Screen screen);
}
