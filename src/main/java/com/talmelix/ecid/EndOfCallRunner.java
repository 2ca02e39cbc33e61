/*
 * Runnable that calls the service's showPopup with the stored numbers, on whichever thread runs
 * it.
 */
package com.talmelix.ecid;

class EndOfCallRunner implements Runnable
{
	final EndOfCallService service;
	final String[] numbers;

	EndOfCallRunner(EndOfCallService owner, String[] numbers) {
		this.service = owner;
		this.numbers = numbers;
	}

	@Override
	public void run()
	{
		service.showPopup(numbers);
	}
}
