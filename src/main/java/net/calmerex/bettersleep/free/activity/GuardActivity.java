package net.calmerex.bettersleep.free.activity;

/**
 * Returned by getHelperClass; adds no behaviour of its own.
 */
public class GuardActivity extends
		net.calmerex.bettersleep.activity.GuardActivity 
{

}
