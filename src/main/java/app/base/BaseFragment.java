package app.base;

import a.i.b.m;

/**
 * Base class for the app's fragments.
 */
public class BaseFragment extends m
{
}
