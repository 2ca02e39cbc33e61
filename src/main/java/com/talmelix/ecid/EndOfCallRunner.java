package com.talmelix.ecid;

/**
 * Runs showPopup on whichever thread posts this runnable.
 */
class EndOfCallRunner implements Runnable
{
	final EndOfCallService service;

	EndOfCallRunner(EndOfCallService owner) {
		this.service = owner;
	}

	@Override
	public void run()
	{
		// Nothing here is caught, so an exception from showPopup reaches the posting thread.
		service.showPopup();
	}
}
