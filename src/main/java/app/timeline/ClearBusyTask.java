/*
 * When run, resets the shared static ContactsFragment.isBusy flag to false.
 */
package app.timeline;

class ClearBusyTask implements Runnable
{
	@Override
	public void run()
	{
		ContactsFragment.isBusy = false;
	}
}
