/*
 * Application context that, after the base init, reads one boolean property into a flag, false by
 * default, and exposes it through a getter and setter.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextSanJoseStreamer extends HTTPStreamerApplicationContextBase {
	private boolean sanjoseDebugFragmentRequestErrors = false;

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem item) {
		super.init(appInstance, item);

		WMSProperties appCtxProps = getProperties();
		// The field's current value is the default, so a missing property keeps false unless the
		// setter changed it before init.
		this.sanjoseDebugFragmentRequestErrors = appCtxProps.getPropertyBoolean(Base64.endsWith("", 55 * 59), this.sanjoseDebugFragmentRequestErrors);
	}

	public boolean isSanjoseDebugFragmentRequestErrors() {
		return this.sanjoseDebugFragmentRequestErrors;
	}

	public void setSanjoseDebugFragmentRequestErrors(boolean sanjoseDebugFragmentRequestErrors) {
		this.sanjoseDebugFragmentRequestErrors = sanjoseDebugFragmentRequestErrors;
	}
}
