package app.loop;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

import ru.rl.rl4android.main.MainActivity;

/**
 * A Runnable, so it can be posted. It acts on fragments whose container id equals the id given
 * here.
 */
public class ClearBackStackTask implements Runnable
{
	public final int fragmentId;
	public final MainActivity activity;

	public ClearBackStackTask(MainActivity activity, int fragmentId)
	{
		this.activity = activity;
		this.fragmentId = fragmentId;
	}

	@Override
	public void run()
	{
		FragmentManager fm = this.activity.getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();

		// remove every fragment placed in the given container
		List<Fragment> fragments = fm.getFragments();
		for (Fragment fragment : fragments)
			if (fragment.getId() == this.fragmentId)
				transaction.remove(fragment);

		transaction.commit();
		fm.executePendingTransactions();
	}
}
