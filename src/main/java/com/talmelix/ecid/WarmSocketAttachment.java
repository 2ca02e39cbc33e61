/*
 * On register, makes itself the service's active handler and refreshes the session manager if one
 * exists. It then starts a DNS resolve thread; the null check under the lock means each instance
 * starts that thread at most once, even across repeated register calls.
 */
package com.talmelix.ecid;

class WarmSocketAttachment extends WarmSocketHandler {
	final WarmSocketService service;
	Thread thread = null;

	WarmSocketAttachment (final WarmSocketService service) {
	    super(service);
	    this.service = service;
	}

	private void startDnsThread () {
		TraceLog.acquireStatic("wlDns");
		synchronized (this) {
			if (thread == null) {
				thread = new Thread(new DnsResolveTask(this));
				thread.start();
			}
		}
	}

	@Override
	public boolean register(WarmSocketHandler existing) {
		service.activeHandler = this;
		if (WarmSocketService.sessionManager != null)
			WarmSocketService.sessionManager.refresh();
		startDnsThread();
		return true;
	}
}
