package app.timeline;

/**
 * Clears the shared ContactsFragment.isBusy flag when run.
 */
class ContactsFragment$1 implements Runnable
{
	final ContactsFragment this$0;

	ContactsFragment$1(ContactsFragment this$0)
	{
		this.this$0 = this$0;
	}

	@Override
	public void run()
	{
		ContactsFragment.isBusy = false;
	}
}
