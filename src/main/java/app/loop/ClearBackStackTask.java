package app.loop;

import a.i.b.a_2;
import a.i.b.c0;
import a.i.b.m;

import java.util.List;

import ru.rl.rl4android.main.MainActivity;

/**
 * A Runnable, so it can be posted. It acts on fragments whose x equals the id given here.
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
		c0 fm = this.activity.o();
		a_2 transaction = new a_2(fm);

		// remove every fragment placed in the given container
		List<m> fragments = fm.M();
		for (m fragment : fragments)
			if (fragment.x == this.fragmentId)
				transaction.n(fragment);

		transaction.g();
		fm.C(true);
		fm.I();
	}
}
