/*
 * Plain holder for one environment's monitor snapshot; readStatus fills it, and the monitor
 * screens show or report it.
 */
package com.talmelix.ecid.monitor;

public class MonitorStatus {
	public String status;
	public String tokens;
	public String licenses;
	public String wssStatus;
	public int wssStatusIcon;
	public String hipriStatus;
	public int hipriStatusIcon;
	
	@Override
	public String toString() {
		return " Status: " + status + " tokens: " + tokens + " licenses: " + licenses 
			+ " wwwStatus: " + wssStatus + " hipriStatus: " + hipriStatus;
	}
}
