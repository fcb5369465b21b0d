package net.calmerex.bettersleep.free.activity;

/**
 * Returned by getGuardActivityClass; adds no behaviour of its own.
 */
public class GuardActivity extends
		net.calmerex.bettersleep.activity.GuardActivity 
{

}
