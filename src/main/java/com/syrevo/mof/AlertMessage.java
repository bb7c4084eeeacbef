/*
 * Holds the title, text and three integer codes for one dialog request; mof's handler reads these
 * fields.
 */
package com.syrevo.mof;

public class AlertMessage {
	
	 public AlertMessage(String title, String msg, int isPauseApp, int func1,
			int func2) {
		super();
		this.title = title;
		this.msg = msg;
		this.isPauseApp = isPauseApp;
		this.func1 = func1;
		this.func2 = func2;
		
		
	}
	public String title;
	public String msg;
	public int isPauseApp;
	public int func1;
	public int func2;

}
