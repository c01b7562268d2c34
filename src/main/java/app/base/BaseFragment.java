package app.base;

import androidx.fragment.app.Fragment;

/**
 * Base class for the app's fragments.
 */
public class BaseFragment extends Fragment
{
}
